/*
 * Asks for a file name and exports the given layouts under the main folder's Layout_Exports
 * directory through LayoutExporter. First it checks for an existing file with that name plus the
 * ".mv.db" suffix. If one exists, the export is handed to a ConfirmAction whose task deletes the
 * old file first; otherwise the export runs directly inside a ProgressWait on the layouts pane.
 * The exporter receives the bare name, so this class only decides whether an existing file is
 * replaced.
 */
package io.github.mivivia.iptvboss.panels.dialogs.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.panels.dialogs.ConfirmAction;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.utils.LayoutExporter;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class GetExportName {
    public GetExportName(ObservableList<Layout> layoutsToExport) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.layoutExportName"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        IPTVBoss.initDialogOwner(dialog);

        Label groupNameLabel = new Label(new TextFormatter().format("dialogs.filename"));
        TextField groupName = new TextField();

        //HBox for File Name text field.
        HBox addGroup = new HBox(groupNameLabel, groupName);
        addGroup.setSpacing(10);
        addGroup.setAlignment(Pos.CENTER_LEFT);

        VBox contentBox = new VBox(addGroup);
        contentBox.setSpacing(10);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(contentBox);

        Platform.runLater(groupName::requestFocus);

        Optional<ButtonType> result = dialog.showAndWait();

        if (result.isPresent() && result.get() == ButtonType.OK) {
            // Cancel or an empty name exports nothing; the name is used exactly as typed when
            // building the path.
            if (!groupName.getText().isEmpty()) {
                String name = groupName.getText();
                // For example, the name "backup" leads to a check for "backup.mv.db" inside
                // Layout_Exports under the main folder.
                String path = IPTVBoss.getMainFolder() + "Layout_Exports/" + name;
                File file = new File(path + ".mv.db");

                if (file.exists()) {
                    Runnable runnable = () -> {
                        // A failed delete is only logged, at INFO level, and the export still runs
                        // after it.
                        if (!file.delete()) {
                            IPTVBoss.getMainLogger().write("Failed to delete file: " + file.getName(), LogLevel.INFO);
                        }
                        // The list is copied when the runnable runs, so it holds the observable
                        // list's contents at that moment, not at the moment the dialog closed.
                        LayoutExporter layoutExporter = new LayoutExporter(name, new ArrayList<>(layoutsToExport));
                        layoutExporter.exportLayouts();
                    };

                    // The delete and the export both live in this runnable, which is handed to
                    // ConfirmAction together with the same export title, a message and the error
                    // text.
                    new ConfirmAction(new TextFormatter().format("dialogs.exportingLayouts"), new TextFormatter().format("dialogs.exportingLayoutsMessage"),
                            runnable,
                            new TextFormatter().format("errors.exportingLayoutsError"));
                } else {
                    Runnable runnable = () -> {
                        LayoutExporter layoutExporter = new LayoutExporter(name, new ArrayList<>(layoutsToExport));
                        layoutExporter.exportLayouts();
                    };
                    // With no existing file there is nothing to confirm, so the same export runs
                    // under a ProgressWait with the same title and error text.
                    new ProgressWait(IPTVBoss.getLayoutsGUIPane().getStackPane(), runnable, new TextFormatter().format("dialogs.exportingLayouts"), new TextFormatter().format("errors.exportingLayoutsError"));
                }

            }
        }
    }
}
