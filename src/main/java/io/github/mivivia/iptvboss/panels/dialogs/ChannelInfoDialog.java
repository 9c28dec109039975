/*
 * Shows a read-only modal dialog with a channel's provider name, provider group name, stream id
 * and stream link. It adds a button that copies the link to the clipboard. Nothing is shown when
 * the channel is null.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class ChannelInfoDialog {

	public ChannelInfoDialog(Channel chan) {
		// A null channel opens no dialog and the constructor returns at once.
		if (chan != null) {
			Dialog<ButtonType> dialog = new Dialog<>();
			IPTVBoss.initDialogOwner(dialog);
			dialog.getDialogPane().addEventFilter(InputEvent.ANY, event -> {
				IPTVBoss.getTransition().playFromStart();
			});
			dialog.setTitle(new TextFormatter().format("layoutEditor.channelInfo"));
			dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

			Label pNL = new Label(new TextFormatter().format("dialogs.providerChannelName"));
			Text pN = new Text(chan.getOrginalChannelName());
			pN.setId("defaulttext");
			VBox pNBox = new VBox(pNL, pN);

			Label pGL = new Label(new TextFormatter().format("dialogs.providerGroupName"));
			// The group name is found by fetching the channel's source by its source id and asking
			// that source for the category it holds this channel in.
			Text pG = new Text(IPTVBoss.getSourceManager().getSource(chan.getSourceId()).getCategory(chan).getName());
			pG.setId("defaulttext");
			VBox pGBox = new VBox(pGL, pG);

			Label sIdL = new Label(new TextFormatter().format("dialogs.streamId"));
			Text sId = new Text(chan.getChannelKey());
			sId.setId("defaulttext");
			VBox sIdBox = new VBox(sIdL, sId);

			Label sLinkL = new Label(new TextFormatter().format("dialogs.streamLink"));
			// The link shown here and the link copied below come from the same
			// getChannelUrl(false, null) call.
			Text sLink = new Text(chan.getChannelUrl(false, null));
			sLink.setId("defaulttext");
			VBox sLinkBox = new VBox(sLinkL, sLink);

			Button button = Utils.getSvgButton("svg_icons/copy.svg", "copy.png", 16, false, new TextFormatter().format("dialogs.copyLink"));
			// The URL is computed again at click time rather than reusing the displayed text.
			button.setOnAction( event -> {
				Utils.copyToClipboard(chan.getChannelUrl(false, null));
			});

			HBox hBox = new HBox(sLinkBox, button);
			hBox.setAlignment(Pos.CENTER_LEFT);
			hBox.setSpacing(5);

			VBox box = new VBox(pNBox, pGBox, sIdBox, hBox);
			box.setSpacing(10);
			// The minimum width keeps long stream links from squeezing the dialog.
			box.setMinWidth(400);

			// Only an OK button is offered, and the result of showAndWait is ignored because the
			// dialog changes nothing.
			dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK);
			dialog.getDialogPane().setContent(box);

			Platform.runLater(box::requestFocus);
			dialog.showAndWait();
		}
	}
}
