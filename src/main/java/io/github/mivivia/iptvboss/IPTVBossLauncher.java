package io.github.mivivia.iptvboss;

import io.github.mivivia.iptvboss.utils.Utils;
import javafx.application.Application;

/**
 * The program's start. Not an Application, so "-nogui" (as the installed schedules call it) runs the sync without a
 * JavaFX toolkit or display; everything else opens the window.
 */
public final class IPTVBossLauncher {

    private IPTVBossLauncher() {
    }

    public static void main(String[] args) {
        if (Utils.isArgsContains(args, "-nogui")) SyncHeadlessMain.main(args);
        else Application.launch(IPTVBoss.class, args);
    }
}
