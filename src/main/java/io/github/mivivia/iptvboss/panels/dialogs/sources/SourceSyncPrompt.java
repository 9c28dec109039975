/*
 * Shows a Yes/No confirmation for a source and runs the given sync action only when the user picks
 * Sync Now. Calls from any thread are moved onto the JavaFX application thread, so the dialog and
 * the sync action both run there.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Source;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

/** Asks after a source's settings changed whether to sync it now, and runs the sync when the user agrees. */
public final class SourceSyncPrompt {

    private SourceSyncPrompt() {
    }

    public static void ask(Source source, Runnable sync) {
        // Off the FX thread the call reposts itself and returns at once, so callers never wait for
        // the user's answer.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> ask(source, sync));
            return;
        }
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        IPTVBoss.initDialogOwner(alert);
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.setTitle("Sync Source");
        alert.setHeaderText("Sync " + source.getName() + " now?");
        alert.setContentText("The changed settings take effect at the source's next sync.");
        ButtonType syncNow = new ButtonType("Sync Now", ButtonBar.ButtonData.YES);
        ButtonType later = new ButtonType("Later", ButtonBar.ButtonData.NO);
        alert.getButtonTypes().setAll(syncNow, later);
        // Closing the dialog or choosing Later gives an empty or non-matching result, and nothing
        // runs.
        if (alert.showAndWait().filter(syncNow::equals).isPresent()) {
            sync.run();
        }
    }
}
