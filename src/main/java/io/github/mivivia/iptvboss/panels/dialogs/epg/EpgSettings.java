/*
 * Lets the user choose which EPG sources take part in EPG channel search. It builds one checkbox
 * per source, skipping any named "NO EPG", plus a select-all box that sets every source box to its
 * state. When OK is pressed, each box's state is written back to the source found by its label.
 */
package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.VBox;

public class EpgSettings {

    public EpgSettings() {

        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        dialog.getDialogPane().addEventFilter(
                InputEvent.ANY,
                evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.epgSearchOptions"));
        dialog.setResizable(true);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        Label selection = new Label(new TextFormatter().format("dialogs.epgsToInclude"));

        ArrayList<CheckBox> epgs = new ArrayList<>();
        for (EpgSource source : IPTVBoss.getEpgManger().getEpgSources()) {
            // The comparison ignores case, so any capitalisation of "NO EPG" is left out of the
            // list.
            if (!source.getDisplayName().equalsIgnoreCase("NO EPG")) {
                CheckBox box = new CheckBox(source.getDisplayName());
                box.setSelected(source.isIncludedInSearch());
                epgs.add(box);
            }
        }

        CheckBox selectEPGs = new CheckBox(new TextFormatter().format("dialogs.selectAll"));
        // The empty check is needed because allMatch returns true on an empty stream, which would
        // show select-all as checked with no sources.
        selectEPGs.setSelected(!epgs.isEmpty() && epgs.stream().allMatch(CheckBox::isSelected));

        ListView<CheckBox> checkboxes = new ListView<>(FXCollections.observableList(epgs));
        VBox content = new VBox(selectEPGs, selection, checkboxes);
        content.setSpacing(15d);

        selectEPGs.setOnAction(e -> {
            if (selectEPGs.isSelected()) {
                for (CheckBox box : epgs) {
                    box.setSelected(true);
                }
            } else {
                for (CheckBox box : epgs) {
                    box.setSelected(false);
                }
            }
        });

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(content);



        Optional<ButtonType> result = dialog.showAndWait();
        // Source flags change only on OK, so Cancel or closing the dialog leaves every source as
        // it was.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            for (CheckBox box : epgs) {
                // Each source is looked up again by the checkbox label, which is its display name.
                EpgSource source = IPTVBoss.getEpgManger().getSourceByName(box.getText());
                source.setIncludeInSearch(box.isSelected());
            }
        }
    }
}
