package io.github.mivivia.iptvboss;

import io.github.mivivia.iptvboss.layouts.Layout;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

/** Starts the program's headless runtime once per test JVM (surefire forks one JVM per test class) on a fresh main folder. */
public final class HeadlessRuntime {

    private static Path home;

    private HeadlessRuntime() {
    }

    public static synchronized Path start() throws IOException {
        // The runtime is started only once per JVM. Later calls return the same folder, so the
        // tests of one class share its database.
        if (home == null) {
            home = Files.createTempDirectory("iptvboss-test");
            // The home property is set before the bootstrap so the runtime uses the fresh
            // temporary folder.
            System.setProperty("iptvboss.home", home.toString());
            HeadlessBootstrap.initializeSyncProcess(new String[0]);
        }
        return home;
    }

    /** Adds an empty layout as the Add Layout dialog makes it, writing into the main folder's output folder. */
    public static Layout addLayout(String name) {
        // Takes the next free layout id so that repeated calls do not collide.
        Layout layout = new Layout(IPTVBoss.getLayoutManager().getNextLayoutId(), name);
        layout.setStartingChannelNumber(1);
        layout.setM3uFileName(name + ".m3u");
        layout.setEpgFileName(name + ".xml");
        layout.setOutputDirectory(IPTVBoss.getMainFolder() + "output");
        layout.setNewSourceCategories(new ArrayList<>());
        IPTVBoss.getLayoutManager().addNewLayout(layout);
        return layout;
    }
}
