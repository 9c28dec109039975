/*
 * Owns a reusable, always-on-top import window that swaps between a source-import scene and a
 * layout-import scene on one stage. The width and height fields carry the window size across scene
 * swaps and across closing and re-showing, and each restore is clamped to the screen around the
 * main stage. The constructor already shows the window, so show() serves for reopening it later.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.dialogs.sources.ImportFromLayoutScene;
import io.github.mivivia.iptvboss.panels.dialogs.sources.ImportFromSourceScene;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import javafx.application.Platform;
import javafx.stage.Stage;

public class ImportDialog {

    private final Stage importStage;
    private final ImportFromSourceScene importFromSourceScene;
    private final ImportFromLayoutScene importFromLayoutScene;
    /**
     * Zero means no size has been captured yet, and show() skips restoring in that case.
     */
    private double height = 0;
    private double width = 0;

    public ImportDialog() {
        importStage = new Stage();
        IPTVBoss.initStageOwner(importStage, IPTVBoss.getStage());
        importStage.setTitle(new TextFormatter().format("dialogs.importChannels"));
        importStage.setMinWidth(600);
        importStage.setMinHeight(400);
        importStage.setResizable(true);
        importStage.setAlwaysOnTop(true);
        WindowBoundsUtil.configureStage(importStage, IPTVBoss.getStage(), WindowBoundsUtil.STAGE_POLICY);

        importFromSourceScene = new ImportFromSourceScene(importStage);
        importFromLayoutScene = new ImportFromLayoutScene(importStage);
        importStage.setScene(importFromSourceScene.getScene());
        importStage.sizeToScene();

        // Remember the size so it can be restored when the dialog is shown again
        importStage.setOnCloseRequest(windowEvent -> {
            height = importStage.getHeight();
            width = importStage.getWidth();
        });
        importStage.show();
    }

    public void show() {
        importStage.show();
        // Before the first close both fields are still zero, so the size from sizeToScene is kept.
        // The restore is queued with Platform.runLater and runs after show() has returned.
        if (height != 0 && width != 0) {
            Platform.runLater(() -> {
                importStage.setHeight(height);
                importStage.setWidth(width);
                WindowBoundsUtil.clampToScreen(importStage, IPTVBoss.getStage(), WindowBoundsUtil.STAGE_POLICY);
            });
        }
    }

    /**
     * Returns the source scene built in the constructor; that same instance is reused on every
     * switch back.
     */
    public ImportFromSourceScene getImporrtFromSourceScene() {
        return importFromSourceScene;
    }

    public void switchToLayoutScene() {
        // The current size is captured before setScene, so the new scene opens at the size the
        // user left; it is reapplied later via runLater and clamped to the screen.
        height = importStage.getHeight();
        width = importStage.getWidth();
        importStage.setScene(importFromLayoutScene.getScene());
        Platform.runLater(() -> {
            importStage.setHeight(height);
            importStage.setWidth(width);
            WindowBoundsUtil.clampToScreen(importStage, IPTVBoss.getStage(), WindowBoundsUtil.STAGE_POLICY);
        });
    }

    public void switchToSourceScene() {
        // Mirrors switchToLayoutScene: capture the size, swap back to the source scene, then
        // reapply and clamp it.
        height = importStage.getHeight();
        width = importStage.getWidth();
        importStage.setScene(importFromSourceScene.getScene());
        Platform.runLater(() -> {
            importStage.setHeight(height);
            importStage.setWidth(width);
            WindowBoundsUtil.clampToScreen(importStage, IPTVBoss.getStage(), WindowBoundsUtil.STAGE_POLICY);
        });
    }

    public Stage getStage() {
        return importStage;
    }

    public ImportFromLayoutScene getImportFromLayoutScene() {
        return importFromLayoutScene;
    }
}
