/*
 * Builds and shows a modal form for creating or editing a dummy EPG channel, then writes the
 * result into the given EPG source and refreshes an optional list. The entry method stores the
 * source, edit flag and original channel in fields first, because the validators fired by text
 * listeners and the OK button read them later. Typing in the id or title fields runs validation
 * live, and an OK-button filter repeats it so the dialog cannot close on bad input. The result
 * converter either mutates the edited channel in place or builds a new one with a database-unique
 * id. After the dialog closes, the caller's source is updated and the list is rebuilt in sorted
 * order on the FX thread.
 */
package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.epg.enums.EpgDuration;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Creates the dialog for adding or editing a dummy EPG channel.
 */
@SuppressWarnings("Duplicates")
public class EditDummyEpg {
    /**
     * Source the channel is saved into; also queried by the id validator for duplicates.
     */
    private EpgSource epgSource;
    /**
     * Channel produced by the last confirmed dialog; stays unchanged when the dialog is cancelled.
     */
    private EpgDummyChannel chan;
    /**
     * Channel passed in for editing; the OK-button check compares against it, and it is the one
     * removed when the id changes.
     */
    private EpgDummyChannel orginalChannel;
    /**
     * Single message label shared by both validators; its text switches between the in-use and
     * alphanumeric-only messages.
     */
    private Label alreadyInUse;
    /**
     * Chooses between the duplicate-check rules in the validator and between update and replace
     * after the dialog closes.
     */
    private boolean edit;

    /**
     * Shows the dialog, saving the channel if confirmed.
     */
    public EpgDummyChannel editDummyEpg(EpgSource source, EpgDummyChannel channel, ListView<EpgChannel> dummyList, boolean edit) {
        // These fields must be set before any listener fires, since validation reads them instead
        // of the method's parameters.
        this.epgSource = source;
        this.edit = edit;
        this.orginalChannel = channel;

        // Create the custom dialog.
        Dialog<EpgDummyChannel> dialog = new Dialog();
        IPTVBoss.initDialogOwner(dialog);
        // Any key or mouse event inside the dialog restarts the application's shared transition
        // from the start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.editEpgDummy"));
        dialog.setResizable(true);
        // Falls back to the main stage when no owner was assigned, so the bounds policy always has
        // a reference window.
        WindowBoundsUtil.configureDialog(dialog, dialog.getOwner() != null ? dialog.getOwner() : IPTVBoss.getStage(),
                WindowBoundsUtil.LARGE_DIALOG_POLICY);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        StackPane mainContent = new StackPane();
        // Created hidden; it only appears once a validator marks a field invalid.
        alreadyInUse = new Label(new TextFormatter().format("dialogs.alreadyInUse"));
        alreadyInUse.setId("disabledcategorytext");
        alreadyInUse.setVisible(false);

        Label epgIdLabel = new Label(new TextFormatter().format("dialogs.epgid"));
        final TextField epgId = new TextField();
        // Validates as an EPG id on every keystroke, so duplicates and non-alphanumeric characters
        // are flagged immediately.
        epgId.textProperty().addListener((observable, oldValue, newValue) -> {
            isValid(newValue,channel,epgId, true);
        });
        epgId.setMaxWidth(230);

        HBox epgIdTextBox = new HBox(epgIdLabel, alreadyInUse);
        epgIdTextBox.setSpacing(3);
        VBox epgIdBox = new VBox(epgIdTextBox, epgId);
        epgIdBox.setMinWidth(230);

        Label epgTitleLabel = new Label(new TextFormatter().format("dialogs.epgTitle"));
        epgTitleLabel.setMinWidth(600);
        final TextField epgTitle = new TextField();
        epgTitle.setMinWidth(600);
        // Title is validated with the id rules off, so only the blank check applies to it.
        epgTitle.textProperty().addListener((observable, oldValue, newValue) -> {
            isValid(newValue,channel,epgTitle,false);
        });
        VBox epgTitleBox = new VBox(epgTitleLabel, epgTitle);

        Label epgDescriptionLabel = new Label(new TextFormatter().format("dialogs.epgDescription"));
        epgDescriptionLabel.setMinWidth(600);
        final TextField epgDescription = new TextField();
        epgDescription.setMinWidth(600);
        VBox epgDescriptionBox = new VBox(epgDescriptionLabel, epgDescription);

        Label epgLogoLabel = new Label(new TextFormatter().format("dialogs.epgLogo"));
        epgLogoLabel.setMinWidth(600);
        final TextField epgLogo = new TextField();
        epgLogo.setMinWidth(600);
        VBox epgLogoBox = new VBox(epgLogoLabel, epgLogo);

        Label epgCategoryLabel = new Label(new TextFormatter().format("dialogs.epgCategory"));
        epgCategoryLabel.setMinWidth(600);
        final TextField epgCategory = new TextField();
        epgCategory.setMinWidth(600);
        VBox epgCategoryBox = new VBox(epgCategoryLabel, epgCategory);

        Label epgDurationLabel = new Label(new TextFormatter().format("dialogs.epgDuration"));
        epgDurationLabel.setMinWidth(600);
        ComboBox<String> epgDuration = new ComboBox<>();
        // These labels must match the strings in the result converter's switches exactly, or a
        // selection falls through to the 30-minute default.
        ArrayList<String> times = new ArrayList<>();
        times.add("30 Minutes");
        times.add("1 Hour");
        times.add("2 Hours");
        times.add("3 Hours");
        times.add("4 Hours");
        times.add("6 Hours");
        epgDuration.setItems(FXCollections.observableList(times));
        epgDuration.setMinWidth(150);
        // New channels default to a one-hour duration.
        epgDuration.getSelectionModel().select("1 Hour");
        VBox epgDurationBox = new VBox(epgDurationLabel, epgDuration);

        // Setting the id text here fires its listener, so an existing channel is validated as soon
        // as the form is filled.
        if(edit) {
            epgId.setText(channel.getOutputId());
            epgTitle.setText(channel.getTitle());
            epgDescription.setText(channel.getDescription());
            epgLogo.setText(channel.getLogo());
            epgCategory.setText(channel.getCategory());
            EpgDuration duration = channel.getDuration();
            // Maps the stored duration back to its combo label; a value with no case leaves the
            // one-hour default selected.
            switch(duration) {
                case MIN30:
                    epgDuration.getSelectionModel().select("30 Minutes");
                    break;
                case MIN60:
                    epgDuration.getSelectionModel().select("1 Hour");
                    break;
                case MIN120:
                    epgDuration.getSelectionModel().select("2 Hours");
                    break;
                case MIN180:
                    epgDuration.getSelectionModel().select("3 Hours");
                    break;
                case MIN240:
                    epgDuration.getSelectionModel().select("4 Hours");
                    break;
                case MIN360:
                    epgDuration.getSelectionModel().select("6 Hours");
                    break;
            }
        }

        VBox box = new VBox(epgIdBox, epgTitleBox, epgDescriptionBox, epgLogoBox, epgCategoryBox, epgDurationBox);
        box.setSpacing(10);

        mainContent.getChildren().add(box);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(mainContent);

        // Deferred so focus is requested after the dialog is laid out and shown.
        Platform.runLater(epgId::requestFocus);
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                // An id that is unchanged ignoring case edits the existing object in place; any
                // other id takes the create path below, even when editing.
                if(edit && channel.getOutputId().equalsIgnoreCase(epgId.getText())){
                    //modify the existing
                    channel.setTitle(epgTitle.getText());
                    channel.setDescription(epgDescription.getText());
                    channel.setLogo(epgLogo.getText());
                    channel.setCategory(epgCategory.getText());
                    channel.setSourceId(EpgSourceIds.DUMMY);
                    String timex = epgDuration.getSelectionModel().getSelectedItem();
                    switch (timex){
                        case "1 Hour":
                            channel.setDuration(EpgDuration.MIN60);
                            break;
                        case "2 Hours":
                            channel.setDuration(EpgDuration.MIN120);
                            break;
                        case "3 Hours":
                            channel.setDuration(EpgDuration.MIN180);
                            break;
                        case "4 Hours":
                            channel.setDuration(EpgDuration.MIN240);
                            break;
                        case "6 Hours":
                            channel.setDuration(EpgDuration.MIN360);
                            break;
                        default:
                            // Only "30 Minutes" reaches here among the listed labels, so it maps
                            // to the shortest duration.
                            channel.setDuration(EpgDuration.MIN30);
                            break;
                    }
                    return channel;
                }
                //create new
                EpgDummyChannel dummy = new EpgDummyChannel();
                dummy.setId(epgId.getText());
                dummy.setTitle(epgTitle.getText());
                dummy.setSourceId(EpgSourceIds.DUMMY);
                // The typed id is kept as the original id, while the stored id may gain a numeric
                // suffix.
                String id = epgId.getText();
                dummy.setOriginalId(id);
                String epgidKey = id;
                int count = 1;
                // Appends an increasing counter until the key is unused, e.g. "news" taken and
                // "news1" taken gives "news2".
                while(IPTVBoss.getDatabase().hasEpgidKey(epgidKey)){
                    epgidKey = id+count;
                    count++;
                }
                dummy.setId(epgidKey);
                dummy.setDescription(epgDescription.getText());
                dummy.setLogo(epgLogo.getText());
                dummy.setCategory(epgCategory.getText());
                ArrayList<String> names = new ArrayList<>();
                dummy.setNames(names);
                // This second call leaves the channel carrying the source's own id.
                dummy.setSourceId(source.getSourceid());
                String timex = epgDuration.getSelectionModel().getSelectedItem();
                switch (timex){
                    case "1 Hour":
                        dummy.setDuration(EpgDuration.MIN60);
                        break;
                    case "2 Hours":
                        dummy.setDuration(EpgDuration.MIN120);
                        break;
                    case "3 Hours":
                        dummy.setDuration(EpgDuration.MIN180);
                        break;
                    case "4 Hours":
                        dummy.setDuration(EpgDuration.MIN240);
                        break;
                    case "6 Hours":
                        dummy.setDuration(EpgDuration.MIN360);
                        break;
                    default:
                        dummy.setDuration(EpgDuration.MIN30);
                        break;
                }
                return dummy;
            }

            // Cancel and close buttons yield no channel, so the Optional below is empty.
            return null;
        });

        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        // Consuming the OK action keeps the dialog open, so the result converter only runs once
        // both fields pass validation.
        okButton.addEventFilter(ActionEvent.ACTION, ae -> {
            if (! isValid(epgId,epgTitle)) {
                ae.consume();
            }
        });

        // Blocks until the dialog closes; the converter's return value arrives here.
        Optional<EpgDummyChannel> result = dialog.showAndWait();
        result.ifPresent(newSource -> {
            chan = result.get();
            if(edit){
                //editing an existing channel
                if(chan.getOutputId().equalsIgnoreCase(channel.getOutputId())){
                    epgSource.updateEpgChannel(chan);
                }else{
                    epgSource.removeEpgChannel(orginalChannel);
                    epgSource.addEpgChannel(chan);
                }

            }else {
                //creating a new channel
                epgSource.addEpgChannel(chan);
            }
            if(dummyList != null) {
                // The list is rebuilt from the source rather than patched, so it reflects the
                // remove-and-add case as well.
                Platform.runLater(() -> {
                    ArrayList<EpgChannel> sortedChannels = new ArrayList<>(epgSource.getEpgChannels());
                    // Sorts case-insensitively, with case-sensitive order breaking ties such as
                    // "ABC" versus "abc".
                    sortedChannels.sort(Comparator
                            .comparing(EpgChannel::getOutputId, String.CASE_INSENSITIVE_ORDER)
                            .thenComparing(EpgChannel::getOutputId));
                    dummyList.setItems(FXCollections.observableList(sortedChannels));
                });
            }
        });
        // Returns null on cancel only if this instance has never saved a channel; otherwise the
        // earlier result is returned again.
        return chan;
    }

    /**
     * Checks run in order of duplicate, alphanumeric, then blank; the first failure sets the label
     * message and error style and returns false, and passing all three clears them.
     */
    private boolean isValid(String newEpgId, EpgChannel channel, TextField sourceName, boolean epgid) {
        boolean nameExists = false;
        if(epgid) {
            // When adding, any existing channel with this id is a clash; when editing, a match
            // counts only if it is a different channel from the one being edited.
            if (!edit) {
                //determine if this epgid already exists
                if (epgSource.getEpgChannel(newEpgId) != null) {
                    nameExists = true;
                }
            } else {
                EpgChannel chan = epgSource.getEpgChannel(newEpgId);
                if (chan != null && !chan.equals(channel)) {
                    nameExists = true;
                }
            }
        }
        if (nameExists) {
            invalidName(sourceName,alreadyInUse,true);
            return false;
        }

        //validate epgid to make sure it is only alphanumeric
        if(!newEpgId.matches("[a-zA-Z0-9]*") && epgid){
            invalidName(sourceName,alreadyInUse,false);
            return false;
        }

        //value can't be blank
        if(newEpgId.isEmpty()){
            invalidName(sourceName,alreadyInUse,false);
            return false;
        }

        validName(sourceName, alreadyInUse);
        return true;
    }

    private void invalidName(TextField SourceName, Label alreadyInUse, boolean sameName) {
        if (sameName) {
            alreadyInUse.setText(new TextFormatter().format("dialogs.alreadyInUse"));
        } else {
            alreadyInUse.setText(new TextFormatter().format("dialogs.alphaNumericOnly"));
        }
        // The class is added once at most, so repeated failures do not stack duplicate "error"
        // entries.
        ObservableList<String> styleClass = SourceName.getStyleClass();
        if (!styleClass.contains("error")) {
            styleClass.add("error");
        }
        alreadyInUse.setVisible(true);
    }

    private void validName(TextField SourceName, Label alreadyInUse) {
        ObservableList<String> styleClass = SourceName.getStyleClass();
        // Removes every "error" entry, restoring the field's normal style.
        styleClass.removeAll(Collections.singleton("error"));
        alreadyInUse.setVisible(false);
    }

    /**
     * Id is checked against the original channel so editing does not flag the channel's own id;
     * the title is checked only when the id passes.
     */
    private boolean isValid(TextField epgId,TextField epgTitle){
        if(!isValid(epgId.getText(),orginalChannel,epgId,true)){
            return  false;
        }
       return isValid(epgTitle.getText(),null,epgTitle,false);
    }

}
