/*
 * A table cell that edits one String column of credential rows; the valueChanged argument picks
 * whether edits go to the username, the password or the alternate URL. Editing swaps in a
 * TextField. Enter, losing focus, or a mouse press anywhere outside the field all end the edit
 * through cancelEdit, and that is where the typed text is written back to the row. Escape only
 * puts the text back to its value at the start of the edit.
 */
package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.sources.User;

import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;

public class CredentialCell extends TableCell<User.Credential, String> {

	private final TextField textfield;
	private String originalValue;
	private final String valueChanged;
	/**
	 * The handler is kept in a field so that the same instance can later be removed from the old
	 * scene.
	 */
	private final EventHandler<MouseEvent> outsideClickHandler = event -> handleOutsideClick(event);

	public CredentialCell(String valueChanged) {
		this.textfield = new TextField();
		this.originalValue = null;
		this.valueChanged = valueChanged;
		// The editor tracks the cell's height minus 2, so it fits inside the row.
		textfield.prefHeightProperty().bind(this.heightProperty().subtract(2));
		setPadding(new Insets(0, 0, 0, 0));

		setAlignment(Pos.CENTER);

		// Enter ends the edit through cancelEdit, which stores the typed text; commitEdit is never
		// called here.
		textfield.setOnAction(event -> {
			cancelEdit();
		});

		textfield.setOnKeyPressed(event -> {
			if (event.getCode().equals(KeyCode.ESCAPE)) {
				textfield.setText(originalValue);
			}
		});

		textfield.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
			// The edit ends only on a change from focused to unfocused while editing is in
			// progress.
			if (Boolean.TRUE.equals(oldValue) && Boolean.FALSE.equals(newValue) && isEditing()) {
				cancelEdit();
			}
		});

		// Ends editing when the user clicks anywhere outside the editor
		textfield.sceneProperty().addListener((observable, oldScene, newScene) -> {
			// The filter moves with the field from scene to scene, so only its current scene holds
			// it.
			if (oldScene != null) {
				oldScene.removeEventFilter(MouseEvent.MOUSE_PRESSED, outsideClickHandler);
			}
			if (newScene != null) {
				newScene.addEventFilter(MouseEvent.MOUSE_PRESSED, outsideClickHandler);
			}
		});
	}

	private void handleOutsideClick(MouseEvent event) {
		// Presses whose target is not a Node are ignored, as are all presses while the cell is not
		// editing.
		if (!isEditing() || !(event.getTarget() instanceof Node target)) {
			return;
		}
		if (target != textfield && !isEditorTarget(target)) {
			cancelEdit();
		}
	}

	/**
	 * The parent chain is walked so that presses on the field's inner skin nodes count as inside
	 * the editor.
	 */
	private boolean isEditorTarget(Node target) {
		Node current = target;
		while (current != null) {
			if (current == textfield) {
				return true;
			}
			current = current.getParent();
		}
		return false;
	}

	@Override
	public void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);

		if (item == null || this.isEmpty()) {
			this.setText(null);
			this.setGraphic(null);
		} else {
			if (isEditing()) {
				textfield.setText(item.trim());
				this.setGraphic(textfield);
				this.setText(null);
			} else {
				this.setText(item.trim());
				this.setGraphic(null);
			}
		}
	}

	@Override
	public void startEdit() {
		super.startEdit();
		// This value is saved for the Escape key to restore.
		originalValue = getItem();

		textfield.setText(getItem());
		this.setGraphic(textfield);
		this.setText(null);
	}

	@Override
	public void cancelEdit() {
		super.cancelEdit();

		this.setGraphic(null);
		this.setText(textfield.getText());

		// The row is found by this cell's index in the table's items.
		User.Credential row = getTableView().getItems().get(this.getIndex());
		// The match ignores case, and any other valueChanged writes nothing. Only the url branch
		// falls back to an empty string when the text is null.
		if (valueChanged.equalsIgnoreCase("username")) {
			row.setUsername(this.getText().trim());
		} else if (valueChanged.equalsIgnoreCase("password")) {
			row.setPassword(this.getText().trim());
		} else if (valueChanged.equalsIgnoreCase("url")) {
			row.setAlturl(this.getText() != null ? this.getText().trim() : "");
		}
	}
}
