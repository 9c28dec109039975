/*
 * A list cell that accepts category drops and adds them to its own list, then stores that list on
 * the layout group selected in the NewChannelManager and saves the group to the database. The drop
 * is read from the same Categories data format that CategoryCell writes, so that cell acts as the
 * drag source. Each cell shows its category in bold with its source name in front.
 */
package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.panels.dialogs.sources.NewChannelManager;
import io.github.mivivia.iptvboss.sources.Category;

import java.util.ArrayList;

import javafx.collections.ObservableList;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class AddLayoutCategoryCell extends TextFieldListCell<Category> {

	public AddLayoutCategoryCell(NewChannelManager ncm) {
		// This has to be the same format CategoryCell uses, because every handler below tests the
		// dragboard for content under it.
		DataFormat groups = DataFormat.lookupMimeType("Categories");

		// A drop is accepted, as a MOVE, only when it comes from another cell and carries category
		// data.
		setOnDragOver(event -> {
			if (event.getGestureSource() != this
					&& event.getDragboard().getContent(groups) != null) {
				event.acceptTransferModes(TransferMode.MOVE);
			}
			event.consume();
		});

		// The cell is dimmed to mark the drop target, and the exit handler uses the same test so
		// the opacity is always restored.
		setOnDragEntered(event -> {
			if (event.getGestureSource() != this
					&& event.getDragboard().getContent(groups) != null) {
				setOpacity(0.3);
			}
		});

		setOnDragExited(event -> {
			if (event.getGestureSource() != this
					&& event.getDragboard().getContent(groups) != null) {
				setOpacity(1);
			}
		});

		setOnDragDropped(event -> {
			Dragboard db = event.getDragboard();
			// A drop onto an empty row is ignored, and no drop completion is reported for it.
			if (getItem() != null) {
				boolean success = false;
				ArrayList<Category> groupsToAdd;
				if (db.getContent(groups) != null) {
					try {
						// If the cast fails, the error is reported and the drop is abandoned
						// without calling setDropCompleted.
						groupsToAdd = (ArrayList<Category>) db.getContent(groups);
					} catch (Exception e) {
						IPTVBoss.getErrorHandler().handleError("Channel List Error", "An Error Occured in a Drag Event", e);
						return;
					}

					if (groupsToAdd == null) {
						groupsToAdd = new ArrayList<Category>();
					}
					ObservableList<Category> items = getListView().getItems();

					// Categories already in the list are skipped and new ones go to the end, not
					// to the drop position: for example, [A, B] with [B, C] dropped becomes [A, B,
					// C].
					for (Category group : groupsToAdd) {
						if (!items.contains(group)) {
							items.add(group);
						}
					}
					// The list is copied and set on the selected layout group before the update,
					// so the database receives the new list.
					ArrayList<Category> categories = new ArrayList<>(items);
					ncm.getLayoutGroupListView().getSelectionModel().getSelectedItem().setNewChannelCategories(categories);
					IPTVBoss.getDatabase().updateLayoutGroup(ncm.getLayoutGroupListView().getSelectionModel().getSelectedItem());
					success = true;
				}
				event.setDropCompleted(success);
			}
		});

		setOnDragDone(DragEvent::consume);
	}

	@Override
	public void updateItem(Category item, boolean empty) {
		super.updateItem(item, empty);
		setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
		if (item != null) {
			setId("enabledcategorytext");
			// Shown as the source name in parentheses followed by the category name, looked up by
			// the category's source id.
			String text = "(" + IPTVBoss.getSourceManager().getSource(item.getSourceId()).getName() + ") " + item.getName();
			setText(text);
		} else {
			setText("");
		}
	}
}
