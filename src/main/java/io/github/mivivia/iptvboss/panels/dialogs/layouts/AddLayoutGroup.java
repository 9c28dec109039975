/*
 * Prompts for a new group name and a category type for a layout. It then queues the group's
 * creation as an AddLayoutGroupEvent on the application event handler, instead of changing the
 * layout directly. The caller's current channel and group lists and the target order position pass
 * through to the event unchanged; the dialog itself only collects the name and type.
 */
package io.github.mivivia.iptvboss.panels.dialogs.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.layout.group.AddLayoutGroupEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class AddLayoutGroup {


    public AddLayoutGroup(ArrayList<LayoutChannel> currentChannels, ArrayList<LayoutGroup> currentGroups, Layout layout, int order) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.addLayoutGroup"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        IPTVBoss.initDialogOwner(dialog);

        Label groupNameLabel = new Label(new TextFormatter().format("dialogs.newGroupName"));
        TextField groupName = new TextField();

        //HBox for Group Name text field.
        HBox addGroup = new HBox(groupNameLabel, groupName);
        addGroup.setSpacing(10);
        addGroup.setAlignment(Pos.CENTER_LEFT);

        //Label for group type combo box
        Label typeLabel = new Label(new TextFormatter().format("dialogs.groupType"));
        ComboBox<Category.Type> types = new ComboBox<>();
        // Lists every Category.Type constant in declaration order and preselects the first, so a
        // type is chosen even if the user never opens the list.
        types.setItems(FXCollections.observableList(new ArrayList<>(Arrays.asList(Category.Type.values()))));
        types.getSelectionModel().select(0);
        VBox typeBox = new VBox(typeLabel, types);
        VBox contentBox = new VBox(addGroup, typeBox);
        contentBox.setSpacing(10);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(contentBox);

        // Queued because showAndWait blocks; it runs once the dialog is showing, giving the name
        // field focus.
        Platform.runLater(groupName::requestFocus);

        Optional<ButtonType> result = dialog.showAndWait();

        // Only OK with a non-empty name creates a group; a name made only of whitespace still
        // passes.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            if (!groupName.getText().isEmpty()) {
                String name = groupName.getText();
                // The trailing arguments (-1, -1, an empty list, false, false and an empty string)
                // are fixed values this dialog always passes. Only the name, layout, order, the
                // two lists and the chosen type come from the caller or the user.
                IPTVBoss.getEventHandler().addEvent(new AddLayoutGroupEvent(name, layout, order,
                        currentGroups, currentChannels, -1, -1, new ArrayList<>(),
                        types.getValue(), false, false, ""));
            }
        }
    }

}
