/*
 * Lets the user edit a list of M3U output tags in a modal table and returns the cleaned result, or
 * null when the dialog is cancelled or closed. The table works on new M3uOutputTag objects built
 * from the given list, so cell edits act on those objects and not on the caller's. Each row holds
 * a target chosen from two values, a name and a value, all edited in the table cells. The OK
 * button is blocked while a named row has no target, and the result converter then drops unnamed
 * rows and trims the rest.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.M3uOutputTag;
import io.github.mivivia.iptvboss.sources.M3uOutputTagTarget;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;

import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.StringConverter;

public final class M3uOutputTagsDialog {
    private M3uOutputTagsDialog() {
    }

    public static ArrayList<M3uOutputTag> editTags(Window owner, String title, ArrayList<M3uOutputTag> tags) {
        Dialog<ArrayList<M3uOutputTag>> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog, owner);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, event -> IPTVBoss.getTransition().playFromStart());
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        dialog.setTitle(title);
        dialog.setResizable(true);
        // With no owner given, placement falls back to the application's dialog owner.
        WindowBoundsUtil.configureDialog(dialog, owner == null ? IPTVBoss.getDialogOwner() : owner, WindowBoundsUtil.LARGE_DIALOG_POLICY);

        ObservableList<M3uOutputTag> items = FXCollections.observableArrayList();
        // A null input list simply opens an empty table.
        if (tags != null) {
            for (M3uOutputTag tag : tags) {
                items.add(new M3uOutputTag(tag));
            }
        }

        TableView<M3uOutputTag> tableView = new TableView<>(items);
        tableView.setEditable(true);
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

        TableColumn<M3uOutputTag, M3uOutputTagTarget> targetColumn = new TableColumn<>("Target");
        targetColumn.setCellValueFactory(new PropertyValueFactory<>("target"));
        // The converter maps the two targets to display labels and back; null shows as an empty
        // cell, and any text other than "URL Suffix" reads back as EXTINF_ATTRIBUTE.
        targetColumn.setCellFactory(ComboBoxTableCell.forTableColumn(new StringConverter<M3uOutputTagTarget>() {
            @Override
            public String toString(M3uOutputTagTarget object) {
                if (object == null) {
                    return "";
                }
                return object == M3uOutputTagTarget.EXTINF_ATTRIBUTE ? "EXTINF Attribute" : "URL Suffix";
            }

            @Override
            public M3uOutputTagTarget fromString(String string) {
                return "URL Suffix".equals(string) ? M3uOutputTagTarget.URL_SUFFIX : M3uOutputTagTarget.EXTINF_ATTRIBUTE;
            }
        }, M3uOutputTagTarget.EXTINF_ATTRIBUTE, M3uOutputTagTarget.URL_SUFFIX));
        // Each commit writes directly into the row's tag object through its setter; the name and
        // value columns follow the same pattern.
        targetColumn.setOnEditCommit(event -> event.getRowValue().setTarget(event.getNewValue()));

        TableColumn<M3uOutputTag, String> nameColumn = new TableColumn<>("Name");
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        nameColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        nameColumn.setOnEditCommit(event -> event.getRowValue().setName(event.getNewValue()));

        TableColumn<M3uOutputTag, String> valueColumn = new TableColumn<>("Value");
        valueColumn.setCellValueFactory(new PropertyValueFactory<>("value"));
        valueColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        valueColumn.setOnEditCommit(event -> event.getRowValue().setValue(event.getNewValue()));

        tableView.getColumns().addAll(targetColumn, nameColumn, valueColumn);

        Button addButton = new Button("Add");
        addButton.setOnAction(event -> {
            // A new row is selected and scrolled into view so it can be edited at once.
            M3uOutputTag tag = new M3uOutputTag();
            items.add(tag);
            tableView.getSelectionModel().select(tag);
            tableView.scrollTo(tag);
        });

        Button removeButton = new Button("Remove");
        // Only the selected row is removed; with no selection the click does nothing.
        removeButton.setOnAction(event -> {
            M3uOutputTag selected = tableView.getSelectionModel().getSelectedItem();
            if (selected != null) {
                items.remove(selected);
            }
        });

        HBox buttonBox = new HBox(addButton, removeButton);
        buttonBox.setSpacing(8);
        buttonBox.setAlignment(Pos.CENTER_LEFT);

        Label help = new Label("Use EXTINF Attribute for tags like tvc-stream-timestamps and URL Suffix for tags like user-agent.");
        help.setWrapText(true);

        VBox content = new VBox(help, tableView, buttonBox);
        content.setSpacing(10);
        content.setPadding(new Insets(10));
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // Keep the dialog open while a named tag has no target
        Node okButton = dialog.getDialogPane().lookupButton(ButtonType.OK);
        // Consuming the ACTION event stops the dialog from closing, with no message shown; the
        // scan stops at the first offending row. Rows with a null or blank name are skipped here
        // because the converter discards them anyway.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            for (M3uOutputTag tag : items) {
                if (tag.getName() != null && !tag.getName().trim().isEmpty() && tag.getTarget() == null) {
                    event.consume();
                    break;
                }
            }
        });

        dialog.setResultConverter(buttonType -> {
            // Cancel yields null from the converter, so showAndWait returns an empty Optional and
            // the method returns null.
            if (buttonType != ButtonType.OK) {
                return null;
            }
            ArrayList<M3uOutputTag> cleaned = new ArrayList<>();
            for (M3uOutputTag tag : items) {
                // A null or blank name drops the row; the rest are rebuilt with trimmed name and
                // value, a null value becoming an empty string. For example URL_SUFFIX with name "
                // user-agent " and value null becomes URL_SUFFIX, "user-agent", "".
                String name = tag.getName() == null ? "" : tag.getName().trim();
                if (name.isEmpty()) {
                    continue;
                }
                cleaned.add(new M3uOutputTag(tag.getTarget(), name, tag.getValue() == null ? "" : tag.getValue().trim()));
            }
            return cleaned;
        });

        return dialog.showAndWait().orElse(null);
    }
}
