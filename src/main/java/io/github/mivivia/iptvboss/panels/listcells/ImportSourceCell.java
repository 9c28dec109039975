/*
 * A list cell for sources that draws each source name in bold in that source's colour for the
 * current theme, and lets the user drag the current selection out under a custom data format.
 * Other cells dim while a drag carrying that format hovers over them and restore their opacity
 * when it leaves.
 */
package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Source;

import java.util.ArrayList;

import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class ImportSourceCell extends TextFieldListCell<Source> {

	public ImportSourceCell() {
		
		
        // This format is shared by every drag handler in the constructor and also serves as the
        // key for the payload.
        final DataFormat sources = DataFormat.lookupMimeType("SourceImports");
        setOnDragOver(event -> {
			if (event.getGestureSource() != this && event.getDragboard().getContent(sources) != null) {
				event.acceptTransferModes(TransferMode.MOVE);
			}
		});

		setOnDragEntered(event -> {
			if (event.getGestureSource() != this && event.getDragboard().getContent(sources) != null) {
				setOpacity(0.3);
			}
		});

		setOnDragExited(event -> {
			if (event.getGestureSource() != this && event.getDragboard().getContent(sources) != null) {
				setOpacity(1);
			}
		});

		setOnDragDetected(event -> {
		    if (getItem() != null) {
		        // The payload is a copy of the whole list selection, so several sources can be
		        // dragged together.
		        ArrayList<Source> sourcesToCopy = new ArrayList<>(getListView().getSelectionModel().getSelectedItems());
		        Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
		        ClipboardContent content = new ClipboardContent();
		        content.put(sources, sourcesToCopy);
		        dragboard.setContent(content);
		    }
		});

		setOnDragDone(DragEvent::consume);
	}
	
    public void updateItem(Source item, boolean empty) {
        super.updateItem(item, empty);
        setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
        if (item != null) {
            setText(item.toString());
            // The colour string is parsed with Color.valueOf, so it must be a colour format that
            // JavaFX accepts.
            setTextFill(Color.valueOf(item.getColor(IPTVBoss.getTheme())));
        } else {
            setText("");
        }
    }

}
