/*
 * Shows layouts in bold text with a shared style id and makes the selected layouts draggable under
 * the LayoutImports format. Other cells accept that format as a move and dim to 0.3 opacity while
 * a drag hovers over them; this cell registers no drop handler.
 */
package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.layouts.Layout;

import java.util.ArrayList;

import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class ImportLayoutCell extends TextFieldListCell<Layout> {

    public ImportLayoutCell(){
        // Resolved by id, so it is null unless the LayoutImports format was created before this
        // cell.
        DataFormat layoutImports = DataFormat.lookupMimeType("LayoutImports");
        this.setOnDragOver(event -> {
            if (event.getGestureSource() != this && event.getDragboard().getContent(layoutImports) != null) {
                event.acceptTransferModes(TransferMode.MOVE);
            }
        });

        this.setOnDragEntered(event -> {
            if (event.getGestureSource() != this && event.getDragboard().getContent(layoutImports) != null) {
                setOpacity(0.3);
            }
        });

        this.setOnDragExited(event -> {
            if (event.getGestureSource() != this && event.getDragboard().getContent(layoutImports) != null) {
                setOpacity(1);
            }
        });

        this.setOnDragDetected(event -> {
            if (getItem() != null) {
                // The selection is copied at drag start, so later selection changes do not alter
                // what is dragged.
                ArrayList<Layout> layoutsToCopy = new ArrayList<>(getListView().getSelectionModel().getSelectedItems());
                Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
                ClipboardContent content = new ClipboardContent();
                content.put(layoutImports, layoutsToCopy);
                dragboard.setContent(content);
            }
        });

        this.setOnDragDone(DragEvent::consume);

    }

    @Override
    public void updateItem(Layout t, boolean bln) {
        super.updateItem(t, bln);

        this.setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD,Font.getDefault().getSize()));
        if(t != null){
            setText(t.toString());
            // This style id lets the stylesheet style the text; an empty cell keeps the id once it
            // has been set.
            setId("enabledcategorytext");
        }else{
            setText("");
        }
    }
}
