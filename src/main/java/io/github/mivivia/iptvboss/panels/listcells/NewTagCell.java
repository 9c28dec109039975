/*
 * A table cell for the columns of a new-tag table that behaves in one of two ways, chosen by a
 * constructor flag. In key mode, starting an edit swaps in a text field, and ending the edit
 * writes the field's text back to the row's key. Otherwise, starting an edit flips the row's type
 * between NEW and LIVE and ends the edit at once, so the cell only ever shows the current type.
 */
package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.epg.NewTag;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

public class NewTagCell extends TableCell<NewTag, String> {

	private final TextField textfield = new TextField();
	private String originalValue = null;
	/**
	 * True for the key column; it decides both the constructor's setup and how startEdit and
	 * cancelEdit behave.
	 */
	private final boolean key;
	

	public NewTagCell(boolean key) {
		this.key = key;
		if (key) {
			// The field is kept two pixels shorter than the cell so it fits inside the row without
			// padding.
			textfield.prefHeightProperty().bind(heightProperty().subtract(2));
			setPadding(new Insets(0));
			setAlignment(Pos.CENTER);
	
			// Pressing Enter ends the edit through cancelEdit, which is also where the value gets
			// saved.
			textfield.setOnAction(e -> {
				cancelEdit();
			});
			textfield.setOnKeyPressed(e -> {
				// Escape only restores the text captured when the edit began; the value is saved
				// once the edit is later ended.
				if (e.getCode().equals(KeyCode.ESCAPE)) {
					textfield.setText(originalValue);
				}
			});
		}
		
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
		setAlignment(Pos.CENTER);
	}

	@Override
	public void startEdit() {
		super.startEdit();
		if (key) {
			originalValue = getItem();
			textfield.setText(getItem());
			setGraphic(textfield);
			setText(null);
		} else {
			// Toggle the tag type between NEW and LIVE
			NewTag row = getTableView().getItems().get(getIndex());
			// The comparison ignores case, so "new" becomes LIVE and any value other than NEW
			// becomes NEW.
			if (row.getType().equalsIgnoreCase("NEW")) {
				row.setType("LIVE");
			} else {
				row.setType("NEW");
			}
			cancelEdit();
		}
	}
	
	

	@Override
	public void cancelEdit() {
		super.cancelEdit();
		setGraphic(null);
		if (key) {
			// Whatever is in the field when the edit ends becomes both the shown text and the
			// row's key, including text restored by Escape.
			setText(textfield.getText());
			NewTag row = getTableView().getItems().get(getIndex());
			row.setKey(getText());
		} else {
			setText(getTableView().getItems().get(getIndex()).getType());
		}
	}

}
