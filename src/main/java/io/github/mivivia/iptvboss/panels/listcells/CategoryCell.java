/*
 * A category list cell that works as a drag source. When a drag starts on a filled row, it puts
 * the list's current selection on the dragboard under the Categories format, which
 * AddLayoutCategoryCell accepts. Rows show the category text in bold.
 */
package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.sources.Category;

import java.util.ArrayList;

import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class CategoryCell extends TextFieldListCell<Category> {

	public CategoryCell() {
		DataFormat groups = DataFormat.lookupMimeType("Categories");
		setOnDragDetected(event -> {
			if (getItem() != null) {
				// The whole selection is dragged, not just this row, so selected categories move
				// together.
				ArrayList<Category> projectsToMove = new ArrayList<>(getListView().getSelectionModel().getSelectedItems());
				Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
				ClipboardContent content = new ClipboardContent();
				content.put(groups, projectsToMove);
				dragboard.setContent(content);
			}
		});

		// Nothing is removed from this list when the drag finishes, so the categories stay here
		// after the move.
		setOnDragDone(DragEvent::consume);
	}
	
	@Override
	public void updateItem(Category item, boolean empty) {
		super.updateItem(item, empty);
		setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
		if (item != null) {
			setText(item.toString());
			setId("enabledcategorytext");
		} else {
			setText("");
		}
	}
}
