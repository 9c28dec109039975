/*
 * Shows a modal dialog that asks for a layout name. On OK with a non-empty name, it either creates
 * a new layout or copies an existing one. The constructor builds the dialog, blocks in
 * showAndWait, and then calls one of the two addNewLayout overloads, depending on whether a source
 * layout was passed. A copy runs inside a ProgressWait on the layouts pane, while a new layout is
 * added directly.
 */
package io.github.mivivia.iptvboss.panels.dialogs.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class AddLayout {
    public AddLayout(Layout layout) {
        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        // Any key, mouse or other input inside the dialog restarts IPTVBoss.getTransition() from
        // the beginning.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        // A non-null layout means copy mode; its title is a fixed string, while the add-mode title
        // comes from the text formatter.
        if (layout != null) {
            dialog.setTitle("Copy Layout");
        } else {
            dialog.setTitle(new TextFormatter().format("dialogs.addLayout"));
        }
        
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label projectNameLabel = new Label(new TextFormatter().format("dialogs.layoutName"));
        TextField layoutName = new TextField();

        //HBox for Layout Name text field.
        HBox addProject = new HBox(projectNameLabel, layoutName);
        addProject.setSpacing(10);
        addProject.setAlignment(Pos.CENTER_LEFT);

        HBox nameBox = new HBox(projectNameLabel);
        nameBox.setSpacing(3);
        VBox layoutNameBox = new VBox(nameBox, addProject);

        VBox pane = new VBox(layoutNameBox);
        pane.setSpacing(25);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(pane);
        // Queued instead of called directly because showAndWait blocks; the request runs once the
        // dialog's window is up, so the name field starts with focus.
        Platform.runLater(layoutName::requestFocus);
        Optional<ButtonType> result = dialog.showAndWait();

        // Cancel, closing the window or an empty name all fall through with no change; a name of
        // only spaces is not empty and is accepted.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            if (!layoutName.getText().isEmpty()) {
                String name = layoutName.getText();
                if (layout == null) {
                    addNewLayout(name);
                } else {
                    addNewLayout(layout, name);
                }
            }
        }
    }

    /**
     * Builds a layout whose defaults come from the name, e.g. "Sports" gives "Sports.m3u" and
     * "Sports.xml". Channel numbering starts at 1, output goes to the main folder plus "output",
     * and the new-source category list starts empty. The layout is then registered with the layout
     * manager under the id from getNextLayoutId().
     */
    private void addNewLayout(String name) {
        Layout layout = new Layout(IPTVBoss.getLayoutManager().getNextLayoutId(), name);
        layout.setStartingChannelNumber(1);
        layout.setM3uFileName(layout.getName() + ".m3u");
        layout.setEpgFileName(layout.getName() + ".xml");
        layout.setOutputDirectory(IPTVBoss.getMainFolder() + "output");
        layout.setNewSourceCategories(new ArrayList<>());
        IPTVBoss.getLayoutManager().addNewLayout(layout);
    }

    /**
     * The layout manager does the copy under the new name, while ProgressWait covers the layouts
     * pane's stack pane with the given progress and error titles.
     */
    private void addNewLayout(Layout layout, String name) {
        Runnable runnable = () -> {
            IPTVBoss.getLayoutManager().copyLayout(name, layout);
        };
        new ProgressWait(IPTVBoss.getLayoutsGUIPane().getStackPane(), runnable, "Duplicating Layout", "Error Duplicating Layout");
    }
}
