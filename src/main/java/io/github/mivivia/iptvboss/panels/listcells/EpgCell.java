/*
 * A list cell for EPG sources that lets the user reorder the list by drag and drop and draws each
 * source as a status row. Dragging puts the current selection on the dragboard under the Epgs
 * format. Dropping on another row removes the dragged sources and puts them back next to that row,
 * saves the order through the EPG manager, and hands the first moved source to the source pane's
 * update. updateItem builds a row with a health dot, the name, type and health labels, and a
 * last-success label.
 */
package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceCustom;
import io.github.mivivia.iptvboss.panels.SourceHealthPresentation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.OverrunStyle;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class EpgCell extends ListCell<EpgSource> {

	public EpgCell() {
		// The same format is used to write the drag data and to test for it, so only drags from
		// these cells are accepted.
		final DataFormat epg = DataFormat.lookupMimeType("Epgs");

		setOnDragOver(event -> {
			if (event.getGestureSource() != this
					&& event.getDragboard().getContent(epg) != null) {
				event.acceptTransferModes(TransferMode.MOVE);
			}
			event.consume();
		});

		setOnDragEntered(event -> {
			if (event.getGestureSource() != this
					&& event.getDragboard().getContent(epg) != null) {
				setOpacity(0.3);
			}
		});

		setOnDragExited(event -> {
			if (event.getGestureSource() != this
					&& event.getDragboard().getContent(epg) != null) {
				setOpacity(1);
			}
		});

		// The whole selection is dragged, so selected sources move as one block.
		setOnDragDetected(event -> {
			if (getItem() != null) {
				ArrayList<EpgSource> epgsToMove = new ArrayList<>(getListView().getSelectionModel().getSelectedItems());

				Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);

				ClipboardContent content = new ClipboardContent();
				content.put(epg, epgsToMove);
				dragboard.setContent(content);
			}
		});

		setOnDragDropped(event -> {
			// A drop onto an empty row is ignored, and no completion is reported for it.
			if (getItem() != null) {
				Dragboard db = event.getDragboard();
				boolean success = false;
				if (db.getContent(epg) != null) {
					List<EpgSource> epgSourcesToMove;
					Object content = db.getContent(epg);
					// Elements that are not EpgSource are left out, and content that is not a list
					// gives an empty list.
					if (content instanceof List<?> sources) {
						epgSourcesToMove = sources.stream()
								.filter(EpgSource.class::isInstance)
								.map(EpgSource.class::cast)
								.collect(Collectors.toList());
					} else {
						epgSourcesToMove = new ArrayList<>();
					}
					ObservableList<EpgSource> items = getListView().getItems();
					EpgSource indexSource = getItem();
					// A drop onto one of the dragged sources is refused, and the order is left as
					// it was.
					if (epgSourcesToMove.contains(indexSource)) {
						event.setDropCompleted(false);
						return;
					}

					// The direction is found from the positions before removal, comparing the
					// target with the first dragged source. For example, in [A, B, C, D], dragging
					// A onto C is down, 2 >= 0; after removal C sits at 1 and index 2 gives [B, C,
					// A, D]. Dragging D onto B is 1 >= 3, false, which gives [A, D, B, C].
					boolean down = items.indexOf(indexSource) >= items.indexOf(epgSourcesToMove.get(0));

					for (EpgSource source : epgSourcesToMove) {
						items.remove(source);
					}
					int index = items.indexOf(indexSource);
					// If it was in a higher position, add one to insert below, rather than above.
					if (down) {
						index++;
					}
					items.addAll(index, epgSourcesToMove);
					// The order is saved only after the list itself has changed, and the pane is
					// refreshed afterwards.
					IPTVBoss.getEpgManger().saveEpgOrder();
					IPTVBoss.getSourceGUIPane().updateEpgListView(epgSourcesToMove.get(0));
					success = true;
				}
				event.setDropCompleted(success);
			}
		});

		setOnDragDone(DragEvent::consume);
	}

	@Override
	public void updateItem(EpgSource item, boolean empty) {
		super.updateItem(item, empty);
		// Cells are reused, so text and graphic are both cleared for empty rows.
		if (empty || item == null) {
			setText(null);
			setGraphic(null);
			return;
		}
		SourceHealthPresentation.State health = SourceHealthPresentation.forEpgSource(item);
		Circle indicator = new Circle(5d, healthColor(health.level()));
		indicator.getStyleClass().add("source-health-dot");

		String itemName = item.toString();
		// Sources that are not custom are marked as preview when the user is not a pro member.
		if (!(item instanceof EpgSourceCustom) && !IPTVBoss.getBossAuthorization().isProMember()) {
			itemName = "[Preview Mode] " + itemName;
		}
		Label nameLabel = new Label(itemName);
		nameLabel.setTextFill(Color.valueOf(item.getColor(IPTVBoss.getTheme())));
		nameLabel.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, 13d));
		// Together with the minimum width of 0 and the ALWAYS grow set on primary below, a long
		// name is cut off with an ellipsis instead of pushing the last-success label out.
		nameLabel.setMaxWidth(Double.MAX_VALUE);
		nameLabel.setTextOverrun(OverrunStyle.ELLIPSIS);

		Label typeLabel = new Label(item instanceof EpgSourceCustom ? "CUSTOM" : "PROVIDED");
		typeLabel.getStyleClass().add("source-list-type");
		Label healthLabel = new Label(health.label());
		healthLabel.getStyleClass().addAll("source-list-health", health.styleClass());
		Label lastSync = new Label(SourceHealthPresentation.lastSuccessLabel(item.getLastSuccessAt(), item.getLastSync()));
		lastSync.getStyleClass().add("source-list-last-sync");

		HBox healthLine = new HBox(6d, typeLabel, new Label("•"), healthLabel);
		healthLine.getStyleClass().add("source-list-metadata");

		VBox primary = new VBox(4d, nameLabel, healthLine);
		primary.setMinWidth(0d);
		HBox.setHgrow(primary, Priority.ALWAYS);
		HBox row = new HBox(9d, indicator, primary, lastSync);
		row.setAlignment(Pos.CENTER_LEFT);
		row.getStyleClass().add("source-list-row");
		setText(null);
		setGraphic(row);
		// Only the built row is shown, since the text has been set to null.
		setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
	}

	private Color healthColor(SourceHealthPresentation.Level level) {
		// The switch covers each health level; WARNING and CANCELLED share one colour.
		return switch (level) {
			case HEALTHY -> Color.web("#36c275");
			case WARNING, CANCELLED -> Color.web("#e4b94f");
			case FAILED -> Color.web("#e35d6a");
			case NEUTRAL -> Color.web("#8e9aa5");
		};
	}
}
