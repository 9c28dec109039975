/*
 * A list cell that shows a layout channel as its resolved source channel and lets the user drag
 * the current selection out under a custom data format. updateItem looks the channel up through
 * the source manager, draws its name in bold in the owning source's theme colour, and adds a
 * catch-up icon when the channel supports it. The drag handlers dim a cell while a foreign drag
 * carrying that format hovers over it and restore it when the drag leaves.
 */
package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.sources.Channel;

import java.util.ArrayList;
import java.util.Objects;

import javafx.geometry.Pos;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class ImportLayoutChannelCell extends TextFieldListCell<LayoutChannel> {

	public ImportLayoutChannelCell() {
		
        // Drag-over, drag-entered, drag-exited and drag-detected all share this one format, so
        // only drags started by cells that put the same format on the dragboard get a reaction
        // here.
        final DataFormat layoutImports = DataFormat.lookupMimeType("LayoutChannelImports");
        setOnDragOver(event -> {
			// A drag that started on this same cell is ignored, so a cell never accepts or
			// highlights its own drag.
			if (event.getGestureSource() != this && event.getDragboard().getContent(layoutImports) != null) {
				event.acceptTransferModes(TransferMode.MOVE);
			}
		});

		setOnDragEntered(event -> {
			if (event.getGestureSource() != this && event.getDragboard().getContent(layoutImports) != null) {
				setOpacity(0.3);
			}
		});

		setOnDragExited(event -> {
			if (event.getGestureSource() != this && event.getDragboard().getContent(layoutImports) != null) {
				setOpacity(1);
			}
		});

		setOnDragDetected(event -> {
		    if (getItem() != null) {
		        // The whole list selection is dragged, not just this cell's item, and it is copied
		        // into a new ArrayList so the dragboard holds a snapshot that later selection
		        // changes cannot alter.
		        ArrayList<LayoutChannel> layoutChannelsToCopy = new ArrayList<>(getListView().getSelectionModel().getSelectedItems());
		        Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
		        ClipboardContent content = new ClipboardContent();
		        content.put(layoutImports, layoutChannelsToCopy);
		        dragboard.setContent(content);
		    }
		});


		setOnDragDone(DragEvent::consume);
	}
	
    public void updateItem(LayoutChannel item, boolean empty) {
        super.updateItem(item, empty);
        
        
        // The icon is loaded again on every update and is only added to the row when the channel
        // has catch-up enabled.
        ImageView resultIcon = new ImageView(new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("catchup.png"))));
        resultIcon.setPreserveRatio(true);
        resultIcon.setSmooth(true);
        resultIcon.setFitWidth(18);
        
        Text text = new Text();
        Text chan = new Text();
        
        if (item != null) {
         	Channel channel = IPTVBoss.getSourceManager().getChannel(item);
         	// Text is cleared so only the graphic row is shown.
         	setText(null);
	        if (channel != null) {
	        	text.setText(channel.toString());
	        	text.setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
	        	// The colour comes from the source that owns the channel, picked for the current
	        	// theme.
	        	text.setFill(Color.valueOf(IPTVBoss.getSourceManager().getSource(channel.getSourceId()).getColor(IPTVBoss.getTheme())));
	        	HBox display;
	        	if (channel.catchupEnabled()) {
	        		display = new HBox(chan, text, resultIcon);
	        	} else {
	        		display = new HBox(chan, text);
	        	}
	        	display.setAlignment(Pos.CENTER_LEFT);
	        	display.setSpacing(3);
	        	setGraphic(display);
	        } else {
	            // A layout channel whose source channel cannot be found shows an empty cell.
	            setText("");
 				setGraphic(null);
	        }
        } else {
            setText("");
        }
    }

}
