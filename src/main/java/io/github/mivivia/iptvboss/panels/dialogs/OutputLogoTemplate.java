/*
 * Offers a dialog that exports EPG ids through Utils, either as CSV or as M3U. It exports the
 * given source, or every source with a positive id when the source is null. Both buttons close the
 * dialog first and then export, passing in the state of the layout checkbox. Cancel exports
 * nothing.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.VBox;

public class OutputLogoTemplate {

    public OutputLogoTemplate(EpgSource source) {
        final Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt ->
                IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("sources.outputLogo"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);

        CheckBox useLayoutChannel = new CheckBox(new TextFormatter().format("dialogs.useLayoutLogos"));

        Button csv = new Button(new TextFormatter().format("dialogs.outputAsCSV"));
        csv.setOnAction(e -> {
            // Closing comes first, so the dialog is gone while the export runs.
            dialog.close();
            if (source == null) {
                for (EpgSource epgSource : IPTVBoss.getEpgManger().getEpgSources()) {
                    // With a null source, each source whose id is above zero gets its own export
                    // call, and sources with an id of zero or below are skipped.
                    if (epgSource.getSourceid() > 0) {
                        Utils.exportEpgIds(epgSource, useLayoutChannel.isSelected());
                    }
                }
            } else {
                Utils.exportEpgIds(source, useLayoutChannel.isSelected());
            }
        });

        Button m3u = new Button(new TextFormatter().format("dialogs.outputAsM3U"));
        m3u.setOnAction(e -> {
            dialog.close();
            if (source == null) {
                for (EpgSource epgSource : IPTVBoss.getEpgManger().getEpgSources()) {
                    // Same source selection as the CSV button, sending each source to the M3U
                    // exporter.
                    if (epgSource.getSourceid() > 0) {
                        Utils.exportEpgIdsAsM3u(epgSource, useLayoutChannel.isSelected());
                    }
                }
            } else {
                Utils.exportEpgIdsAsM3u(source, useLayoutChannel.isSelected());
            }
        });

        VBox vBox = new VBox(useLayoutChannel, csv, m3u);
        vBox.setSpacing(20.0);
        vBox.setMinWidth(300.0);
        dialog.getDialogPane().setContent(vBox);
        dialog.showAndWait();
    }
}
