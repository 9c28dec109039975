/*
 * A table cell that edits a prefix string through its own text field. startEdit records the
 * current value and shows the field. Enter ends the edit, and cancelEdit then copies the field's
 * text into both the cell and the row's Prefix, so ending an edit always saves what the field
 * holds.
 */
package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.utils.Prefix;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

public class PrefixCell extends TableCell<Prefix, String> {

	private final TextField textfield = new TextField();
	private String originalValue = null;

	public PrefixCell() {
		textfield.prefHeightProperty().bind(heightProperty().subtract(2));
		setPadding(new Insets(0));
		setAlignment(Pos.CENTER);

		// Enter goes through cancelEdit because cancelEdit is where the value is written to the
		// row; commitEdit is never called.
		textfield.setOnAction(e -> {
			cancelEdit();
		});
		textfield.setOnKeyPressed(e -> {
			// Escape puts the value from the start of the edit back into the field but leaves the
			// edit open.
			if (e.getCode().equals(KeyCode.ESCAPE)) {
				textfield.setText(originalValue);
			}
		});
	}

	@Override
	public void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);

		if (isEmpty()) {
			setText(null);
			setGraphic(null);
		} else {
			if (isEditing()) {
				textfield.setText(item);
				setGraphic(textfield);
				setText(null);
			} else {
				setText(item);
				setGraphic(null);
			}
		}
	}

	@Override
	public void startEdit() {
		super.startEdit();
		originalValue = getItem();
		textfield.setText(getItem());
		setGraphic(textfield);
		setText(null);
	}

	@Override
	public void cancelEdit() {
		super.cancelEdit();
		setGraphic(null);
		setText(textfield.getText());
		Prefix row = getTableView().getItems().get(getIndex());
		// The row is found by the cell's index in the table's items and updated in place.
		row.setPrefix(getText());
	}

}
