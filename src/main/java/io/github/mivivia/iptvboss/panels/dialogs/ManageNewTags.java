/*
 * Shows a modal dialog for editing the tag-matching rules held by the EPG manager and the two
 * marker strings kept in the config. The constructor builds the controls, fills the table through
 * updateTableView and then blocks in showAndWait. Add and remove write through to the EPG manager
 * and the database at once. Edits made in table cells change only the NewTag objects in memory.
 * When the dialog yields a result, every tag from the EPG manager is written back to the database
 * and both marker fields are saved to the config.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.NewTag;
import io.github.mivivia.iptvboss.panels.listcells.NewTagCell;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ManageNewTags {

    /**
     * A single table that lives for the whole dialog; its columns are added once, and later
     * refreshes only replace its items.
     */
    private final TableView<NewTag> tableView = new TableView<>();
    /**
     * Guards column creation so the add and remove buttons, which call updateTableView again,
     * don't append a second set of columns.
     */
    private boolean firstTableViewUpdateCompleted = false;

    public ManageNewTags() {
        final Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        // Any input inside the dialog restarts the application's shared transition from its start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt ->
            IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.manageNewTags"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Button addNewTag = new Button(new TextFormatter().format("dialogs.addNewTag"));
        // A new tag starts with the localized default text as its key and type NEW, with
        // sports-as-live and title checking on and subtitle and description checking off.
        addNewTag.setOnAction(e -> {
            NewTag newTag = new NewTag();
            newTag.setKey(new TextFormatter().format("dialogs.defaultTagText"));
            newTag.setType("NEW");
            newTag.setSportsAreLive(true);
            newTag.setCheckTitle(true);
            newTag.setCheckSubtitle(false);
            newTag.setCheckDescription(false);
            // The tag is registered with the EPG manager before the database insert, and the id
            // the database returns is set on the same object, so the in-memory entry carries the
            // stored id.
            IPTVBoss.getEpgManger().addNewTag(newTag);
            int id = IPTVBoss.getDatabase().addNewTag(newTag);
            newTag.setId(id);
            updateTableView();
        });
        Button removeNewTag = new Button(new TextFormatter().format("dialogs.removeNewTag"));
        removeNewTag.setOnAction(e -> {
            NewTag newTag = tableView.getSelectionModel().getSelectedItem();
            // Nothing happens when no row is selected; otherwise the tag is removed from both the
            // EPG manager and the database before the table is refreshed.
            if (newTag != null) {
                IPTVBoss.getEpgManger().removeNewTag(newTag);
                IPTVBoss.getDatabase().removeNewTag(newTag);
                updateTableView();
            }
        });

        // This first call creates the columns and loads the current tags.
        updateTableView();

        HBox buttons = new HBox(addNewTag, removeNewTag);
        buttons.setSpacing(25.0);

        //Set the new tag to use
        Button restoreNewTag = new Button(new TextFormatter().format("dialogs.restoreDefaultTags"));
        HBox restoreNewTagBox = new HBox(restoreNewTag);
        restoreNewTagBox.setAlignment(Pos.CENTER_LEFT);

        Label newTagLabel = new Label(new TextFormatter().format("dialogs.newTagFormat"));
        TextField newTagFormat = new TextField("");
        newTagFormat.setMaxWidth(200.0);
        // The handler is installed before the text is filled in; true routes an Enter press to the
        // config's new-tag value.
        setupSaveOnEnter(newTagFormat, true);
        newTagFormat.setText(IPTVBoss.getConfig().getNewTag());

        VBox newTagVBox = new VBox(newTagLabel, newTagFormat);
        HBox newTagBox = new HBox(newTagVBox, restoreNewTagBox);
        newTagBox.setSpacing(10.0);

        // Restore writes the default to the config at once and mirrors it into the field, so the
        // later save on close stores the same text.
        restoreNewTag.setOnAction(e -> {
            IPTVBoss.getConfig().setNewTag("ᴺᵉʷ");
            newTagFormat.setText("ᴺᵉʷ");
        });

        //set the Live TAG to use
        Button restoreLiveTag = new Button(new TextFormatter().format("dialogs.restoreDefaultTags"));
        HBox restoreLiveTagBox = new HBox(restoreLiveTag);
        restoreLiveTagBox.setAlignment(Pos.CENTER_LEFT);

        Label liveTagLabel = new Label(new TextFormatter().format("dialogs.liveTagFormat"));


        TextField liveTagFormat = new TextField("");
        liveTagFormat.setMaxWidth(200.0);
        // false routes an Enter press to the config's live-tag value.
        setupSaveOnEnter(liveTagFormat, false);
        liveTagFormat.setText(IPTVBoss.getConfig().getLiveTag());

        VBox liveTagVBox = new VBox(liveTagLabel, liveTagFormat);
        HBox liveTagBox = new HBox(liveTagVBox, restoreLiveTagBox);
        liveTagBox.setSpacing(10.0);



        // Same pattern as the new-tag restore, for the live tag.
        restoreLiveTag.setOnAction(e -> {
            IPTVBoss.getConfig().setLiveTag("\u1d38\u1da6\u1d5b\u1d49");
            liveTagFormat.setText("\u1d38\u1da6\u1d5b\u1d49");
        });

        VBox content = new VBox(buttons, tableView, newTagBox, liveTagBox);
        content.setSpacing(25.0);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);
        dialog.getDialogPane().setContent(content);

        // showAndWait blocks this call, so focus is requested through the event queue and takes
        // effect once the dialog is showing.
        Platform.runLater(tableView::requestFocus);
        Optional<ButtonType> result = dialog.showAndWait();

        // Saves every tag's in-memory state, including cell edits. The field texts then overwrite
        // anything saved earlier through Enter or a restore button.
        if (result.isPresent()) {
            for (NewTag newTag : IPTVBoss.getEpgManger().getNewTags()) {
                IPTVBoss.getDatabase().updateNewTag(newTag);
            }
            IPTVBoss.getConfig().setNewTag(newTagFormat.getText());
            IPTVBoss.getConfig().setLiveTag(liveTagFormat.getText());
        }
    }

    /**
     * Reapplies sizing and editability, then backs the table's items with the list returned by
     * getNewTags. FXCollections.observableList wraps the list rather than copying it, so cell
     * edits land on the same NewTag objects.
     */
    private void updateTableView() {
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        tableView.setPrefHeight(250.0);
        tableView.setPrefWidth(700.0);
        tableView.setItems(FXCollections.observableList((IPTVBoss.getEpgManger().getNewTags())));
        tableView.setEditable(true);

        if (!firstTableViewUpdateCompleted) {
            TableColumn<NewTag, String> keyColumn = new TableColumn<>("Matcher");
            keyColumn.setCellValueFactory(new PropertyValueFactory<NewTag, String>("key"));
            keyColumn.setEditable(true);
            keyColumn.setCellFactory(tc -> new NewTagCell(true));
            // The commit writes the edited key into the NewTag on the edited row. The database
            // only sees the change when the dialog closes with a result.
            keyColumn.setOnEditCommit(t -> t.getTableView().getItems().get(t.getTablePosition().getRow()).setKey(t.getNewValue()));

            TableColumn<NewTag, String> typeCol = new TableColumn<>("Type");
            typeCol.setCellValueFactory(new PropertyValueFactory<>("type"));
            typeCol.setEditable(true);
            typeCol.setCellFactory(tc -> new NewTagCell(false));
            // Same as the key column, but for the type; the false flag gives this column's
            // NewTagCell a different mode.
            typeCol.setOnEditCommit(t -> t.getTableView().getItems().get(t.getTablePosition().getRow()).setType(t.getNewValue()));

            TableColumn<NewTag, Boolean> sportAreLiveCol = new TableColumn<>("Always Mark\nSports As Live");
            sportAreLiveCol.setCellValueFactory(new PropertyValueFactory<>("sportsAreLive"));
            // The four boolean columns show check boxes and, unlike the two text columns, have no
            // commit handler.
            sportAreLiveCol.setCellFactory(tc -> new CheckBoxTableCell<>());

            TableColumn<NewTag, Boolean> checkTitleCol = new TableColumn<>("Check\nTitle");
            checkTitleCol.setCellValueFactory(new PropertyValueFactory<>("checkTitle"));
            checkTitleCol.setCellFactory(tc -> new CheckBoxTableCell<>());

            TableColumn<NewTag, Boolean> checkSubtitleCol = new TableColumn<>("Check\nSubTitle");
            checkSubtitleCol.setCellValueFactory(new PropertyValueFactory<>("checkSubtitle"));
            checkSubtitleCol.setCellFactory(tc -> new CheckBoxTableCell<>());

            TableColumn<NewTag, Boolean> checkDescriptionCol = new TableColumn<>("Check\nDescription");
            checkDescriptionCol.setCellValueFactory(new PropertyValueFactory<>("checkDescription"));
            checkDescriptionCol.setCellFactory(tc -> new CheckBoxTableCell<>());

            ObservableList<TableColumn<NewTag, ?>> columns = tableView.getColumns();
            columns.add(keyColumn);
            columns.add(typeCol);
            columns.add(sportAreLiveCol);
            columns.add(checkTitleCol);
            columns.add(checkSubtitleCol);
            columns.add(checkDescriptionCol);
            // Set only after all six columns have been added.
            firstTableViewUpdateCompleted = true;
        }
    }



    /**
     * Saves the field's text to the config when Enter is pressed and ignores every other key. When
     * newTag is true the text goes to the new-tag value; when it is false it goes to the live-tag
     * value.
     */
    private void setupSaveOnEnter(TextField textField, boolean newTag) {
        textField.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode() == KeyCode.ENTER) {
                if (newTag){
                    IPTVBoss.getConfig().setNewTag(textField.getText());
                } else {
                    IPTVBoss.getConfig().setLiveTag(textField.getText());
                }

            }
        });
    }
}
