/*
 * A list cell that shows a layout with a coloured health dot, its bold name and a health label,
 * and lets the user reorder layouts by dragging them within the list. A drag carries the selected
 * layouts under a custom format. A drop on another layout removes them from the list, reinserts
 * them as a block beside the target and then saves the new order through the layouts pane.
 */
package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.panels.LayoutHealthPresentation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class LayoutCell extends TextFieldListCell<Layout> {

	public LayoutCell() {
		// Drag-over, drag-entered, drag-exited and drag-dropped only react to drags whose
		// dragboard holds content under this format.
		final DataFormat projects = DataFormat.lookupMimeType("Projects");
		setOnDragOver(event -> {
			if (event.getGestureSource() != this && event.getDragboard().getContent(projects) != null) {
				event.acceptTransferModes(TransferMode.MOVE);
			}
			// The drag-over event is consumed even when no transfer mode is accepted.
			event.consume();
		});

		setOnDragEntered(event -> {
			if (event.getGestureSource() != this && event.getDragboard().getContent(projects) != null) {
				setOpacity(0.3);
			}
		});

		setOnDragExited(event -> {
			if (event.getGestureSource() != this && event.getDragboard().getContent(projects) != null) {
				setOpacity(1);
			}
		});

		setOnDragDetected(event -> {
			if (getItem() != null) {
				ArrayList<Layout> projectsToMove = new ArrayList<>(
						getListView().getSelectionModel().getSelectedItems());
				Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
				ClipboardContent content = new ClipboardContent();
				content.put(projects, projectsToMove);
				dragboard.setContent(content);
			}
		});

		// The drop works out the direction from the target's index compared with the first dragged
		// layout's index. Example with [A,B,C,D]: dropping [A] on C gives 2 >= 0, so the move is
		// downward; removing A leaves [B,C,D], C is at index 1 and becomes 2, and the result is
		// [B,C,A,D]. Dropping [D] on B gives 1 >= 3, false, so D goes in at B's index 1, giving
		// [A,D,B,C].
		setOnDragDropped(event -> {
			if (getItem() != null) {
				boolean success = false;
				Dragboard db = event.getDragboard();
				if (db.getContent(projects) != null) {
					List<Layout> layoutsToMove;
					Object content = db.getContent(projects);
					// Payload elements that are not Layout instances are dropped silently, and a
					// payload that is not a List results in an empty move list.
					if (content instanceof List<?> sources) {
						// Keep only the Layouts from the dragged content
						layoutsToMove = sources.stream().filter(Layout.class::isInstance).map(Layout.class::cast)
								.collect(Collectors.toList());
					} else {
						layoutsToMove = new ArrayList<>();
					}
					ObservableList<Layout> items = getListView().getItems();
					Layout indexGroup = getItem();
					// A drop onto one of the dragged layouts is reported as not completed and
					// leaves the list unchanged.
					if (layoutsToMove.contains(indexGroup)) {
						event.setDropCompleted(false);
						return;
					}
					boolean down = items.indexOf(indexGroup) >= items.indexOf(layoutsToMove.get(0));
					for (Layout group : layoutsToMove) {
						items.remove(group);
					}
					// The target's index is read again after the removals, because removing items
					// above it shifts its position.
					int index = items.indexOf(indexGroup);
					if (down) {
						index++;
					}
					items.addAll(index, layoutsToMove);
					// The new order is saved only after the list has been fully rearranged.
					IPTVBoss.getLayoutsGUIPane().saveLayoutsOrder();
					success = true;
				}
				event.setDropCompleted(success);
			}
		});

		setOnDragDone(DragEvent::consume);
	}

	public void updateItem(Layout item, boolean empty) {
		super.updateItem(item, empty);
		setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
		if (item != null && !empty) {
			var health = LayoutHealthPresentation.forLayout(item).state();
			Circle indicator = new Circle(5, healthColor(health.level()));
			Label name = new Label(item.toString());
			name.setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
			Label healthLabel = new Label(health.label());
			healthLabel.getStyleClass().addAll("source-list-health", health.styleClass());
			HBox row = new HBox(8, indicator, name, healthLabel);
			row.setAlignment(Pos.CENTER_LEFT);
			setText(null);
			setGraphic(row);
			// The text was set to null and the display switched to graphic only, so the name
			// appears once, inside the row.
			setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
			if (item.isEnabled()) {
				setId("enabledcategorytext");
			} else {
				setId("disabledcategorytext");
			}
		} else {
			setText("");
			setGraphic(null);
		}
	}

	/**
	 * Maps each health level to the colour of its dot; disabled and neutral layouts share the same
	 * grey.
	 */
	private Color healthColor(LayoutHealthPresentation.Level level) {
		return switch (level) {
		case HEALTHY -> Color.web("#36c275");
		case WARNING -> Color.web("#e4b94f");
		case FAILED -> Color.web("#e35d6a");
		case DISABLED, NEUTRAL -> Color.web("#8e9aa5");
		};
	}

}
