/*
 * Renders EpgComponent entries in bold and lets them be reordered within one list or moved into
 * another by drag and drop. A drag carries the selected components plus the source list's
 * toString(). The drop handler compares that string with its own list's to tell a reorder from a
 * cross-list add. On a reorder it inserts the dragged items after the target cell, then deletes
 * the originals, using indices, addIndex and addCount kept on the cell between those two steps. On
 * a cross-list add it skips components already present, except separators, and removes nothing
 * from this list.
 */
package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.epg.enums.EpgComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.scene.control.ListCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class EpgComponentCell extends ListCell<EpgComponent> {

    /**
     * Positions of the dragged originals that must be removed once the dropped items are inserted;
     * cleared for a drop from another list, so nothing is removed then.
     */
    private final ArrayList<Integer> indices = new ArrayList<Integer>();
    /**
     * addIndex is where the dropped components were inserted and addCount is how many were
     * inserted; together they shift recorded positions that lie at or after the insertion point.
     */
    private int addIndex = -1;
    private int addCount = 0;

    public EpgComponentCell() {

        // lookupMimeType returns null unless a DataFormat with this id already exists, so both
        // formats must be registered before any cell is built.
        DataFormat epgComponents = DataFormat.lookupMimeType("EpgComponents");
        DataFormat listView = DataFormat.lookupMimeType("ListView");

        this.setOnDragOver(event -> {
            if (event.getGestureSource() != this && event.getDragboard().getContent(epgComponents) != null) {
                event.acceptTransferModes(TransferMode.MOVE);
            }
            event.consume();
        });


        this.setOnDragEntered(event -> {
            if (event.getGestureSource() != this && event.getDragboard().getContent(epgComponents) != null) {
                setOpacity(0.3);
            }
        });

        this.setOnDragExited(event -> {
            if (event.getGestureSource() != this && event.getDragboard().getContent(epgComponents) != null) {
                setOpacity(1);
            }
        });

        this.setOnDragDetected(event -> {
            if (getItem() != null) {
                // The whole selection is copied into a new list, not just this cell's item, so a
                // multi-selection is dragged together.
                ArrayList<EpgComponent> compsToMove = new ArrayList<>(getListView().getSelectionModel().getSelectedItems());
                Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
                ClipboardContent content = new ClipboardContent();
                content.put(epgComponents, compsToMove);
                content.put(listView, getListView().toString());
                dragboard.setContent(content);
            }
        });

        this.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            boolean success = false;
            String from = (String)db.getContent(listView);
            ObservableList<EpgComponent> items = getListView().getItems();
            Object content = db.getContent(epgComponents);
            List<EpgComponent> compsToMove;
            // Content that is not a list yields no components, and any element that is not an
            // EpgComponent is discarded.
            if (content instanceof List<?> sources) {
                compsToMove = sources.stream().filter(EpgComponent.class::isInstance).map(EpgComponent.class::cast).collect(Collectors.toList());
            } else {
                compsToMove = new ArrayList<>();
            }


            if (db.getContent(epgComponents) != null) {
                // Same source list means a reorder, so the originals' positions are recorded
                // before the insertion shifts them.
                if (from.equals(getListView().toString())) {
                    addIndex = -1;
                    indices.clear();
                    indices.addAll(getListView().getSelectionModel().getSelectedIndices());
                } else {
                    indices.clear();
                    ArrayList<EpgComponent> toAdd = new ArrayList<>();
                    for (EpgComponent comp : compsToMove) {
                        // Components already in the list are skipped, except the eight kinds named
                        // on the next line, which may appear any number of times.
                        if (items.contains(comp)) { // don't want duplicates
                            if (!comp.equals(EpgComponent.NEXT_LINE) && !comp.equals(EpgComponent.PIPE) && !comp.equals(EpgComponent.HYPHEN) && !comp.equals(EpgComponent.COMMA) && !comp.equals(EpgComponent.COLON) && !comp.equals(EpgComponent.SEMICOLON) && !comp.equals(EpgComponent.OPENBRACKET) && !comp.equals(EpgComponent.CLOSEBRACKET)) {
                                continue;
                            }
                        }
                        toAdd.add(comp);
                    }
                    compsToMove = toAdd;
                }
                if (!compsToMove.isEmpty()) {
                    int index;
                    // The target is one past the drop cell, clamped to the list size; an empty
                    // cell or a negative index appends. For example, dropping on cell 3 of a
                    // four-item list gives 4, the end.
                    if (getItem() == null) {
                        index = items.size();
                    } else {
                        index = getIndex();
                    }
                    int max = items.size();
                    if (index < 0) {
                        index = max;
                    } else {
                        index++;
                        if (index > max) {
                            index = max;
                        }
                    }
                    this.addIndex = index;
                    items.addAll(addIndex, compsToMove);
                    this.addCount = compsToMove.size();

                    // originals at or after the insert point were shifted by the inserted items
                    for (int i = indices.size() - 1; i >= 0; i--) {
                        // Example: in [A,B,C,D], dragging D (index 3) onto A gives addIndex 1 and
                        // [A,D,B,C,D]; 3 is at or after 1, so index 4 is removed, leaving
                        // [A,D,B,C]. Dragging B onto D gives addIndex 4 and [A,B,C,D,B]; index 1
                        // is removed directly, leaving [A,C,D,B].
                        if (indices.get(i) >= this.addIndex) {
                            items.remove(indices.get(i) + this.addCount);
                        } else {
                            items.remove((int) indices.get(i));
                        }
                    }

                    getListView().refresh();
                    // After the move, the selection is reset to the first moved component instead
                    // of the old selected indices.
                    getListView().getSelectionModel().clearSelection();
                    getListView().getSelectionModel().select(compsToMove.get(0));
                }
                // The drop is reported complete whenever components were on the dragboard, even if
                // filtering left nothing to insert.
                success = true;
            }

            event.setDropCompleted(success);
        });
        this.setOnDragDone(DragEvent::consume);
    }

    @Override
    protected void updateItem(EpgComponent t, boolean bln){
        super.updateItem(t, bln);

        // Each update applies a bold version of the default font; an empty cell gets empty text
        // but keeps any style id set earlier.
        this.setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
        if(t != null){
            setText(t.toString());
            setId("enabledcategorytext");
        }else{
            setText("");
        }
    }

}
