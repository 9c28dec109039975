/*
 * Displays import categories in bold, coloured with their source's theme colour, and acts as a
 * drag source for the current selection. A drag carries all selected categories under the
 * CategoryImports format. Other cells accept it as a move and dim while it hovers over them, but
 * this cell registers no drop handler.
 */
package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Category;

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

public class ImportCategoryCell extends TextFieldListCell<Category> {

    public ImportCategoryCell(){
        // Resolved by id, so it is null unless a format with this id was created before the cell.
        DataFormat categories = DataFormat.lookupMimeType("CategoryImports");
        this.setOnDragOver(event -> {
            if (event.getGestureSource() != this && event.getDragboard().getContent(categories) != null) {
                event.acceptTransferModes(TransferMode.MOVE);
            }
        });

        this.setOnDragEntered(event -> {
            if (event.getGestureSource() != this && event.getDragboard().getContent(categories) != null) {
                setOpacity(0.3);
            }
        });

        this.setOnDragExited(event -> {
            if (event.getGestureSource() != this && event.getDragboard().getContent(categories) != null) {
                setOpacity(1);
            }
        });

        this.setOnDragDetected(event -> {
            if (getItem() != null) {
                // Copies the selection into a new list so the dragboard holds the categories
                // selected when the drag started.
                ArrayList<Category> categoriesToCopy = new ArrayList<>(getListView().getSelectionModel().getSelectedItems());
                Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
                ClipboardContent content = new ClipboardContent();
                content.put(categories, categoriesToCopy);
                dragboard.setContent(content);
            }
        });

        this.setOnDragDone(DragEvent::consume);

    }

    @Override
    public void updateItem(Category t, boolean bln) {
        super.updateItem(t, bln);

        this.setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD,Font.getDefault().getSize()));
        if(t != null){
            setText(t.toString());
            // A category whose source cannot be found keeps whatever text fill the cell already
            // had.
            if(IPTVBoss.getSourceManager().getSource(t.getSourceId()) != null){
                setTextFill(Color.valueOf(IPTVBoss.getSourceManager().getSource(t.getSourceId()).getColor(IPTVBoss.getTheme())));
            }
        }else{
            setText("");
        }
    }

}
