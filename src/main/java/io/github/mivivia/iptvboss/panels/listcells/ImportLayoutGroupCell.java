/*
 * A list cell for layout groups that draws each group name in bold and lets the user drag the
 * current selection out under a custom data format. A cell dims while a drag carrying that format
 * from another cell hovers over it and returns to full opacity when the drag leaves.
 */
package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.layouts.LayoutGroup;

import java.util.ArrayList;

import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class ImportLayoutGroupCell extends TextFieldListCell<LayoutGroup> {

	public ImportLayoutGroupCell() {
		
		
        // Every drag handler in the constructor checks for this format, so drags without it get no
        // reaction.
        final DataFormat layoutImports = DataFormat.lookupMimeType("LayoutGroupImports");
        setOnDragOver(event -> {
			// The drag is accepted only when it started elsewhere and its dragboard carries this
			// format.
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
		        // The full list selection, copied into a new list, becomes the drag payload, not
		        // just this cell's group.
		        ArrayList<LayoutGroup> layoutGroupsToCopy = new ArrayList<>(getListView().getSelectionModel().getSelectedItems());
		        Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
		        ClipboardContent content = new ClipboardContent();
		        content.put(layoutImports, layoutGroupsToCopy);
		        dragboard.setContent(content);
		    }
		});

		setOnDragDone(DragEvent::consume);
	}
	
    public void updateItem(LayoutGroup item, boolean empty) {
        super.updateItem(item, empty);
        // The bold font is set on every update, including updates for empty cells.
        setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
        if (item != null) {
            setText(item.toString());
    		// Every non-empty group is styled as enabled, whatever the group's own state.
    		setId("enabledcategorytext");
        } else {
            setText("");
        }
    }

}
