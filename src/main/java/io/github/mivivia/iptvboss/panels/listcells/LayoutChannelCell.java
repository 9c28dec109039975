/*
 * Renders one row of the layout editor's channel list and sends its user actions to the editor
 * pane reached through IPTVBoss.getLayoutsEditorPane(). updateItem draws the row from a
 * presentation that the pane computes per row index: an HBox holding a group prefix, a number, a
 * name and an optional catchup icon. A double-click swaps in a TextField for renaming, which is
 * committed as a modify event on Enter or on focus loss and cancelled on Escape. The right-click
 * menu forwards to pane operations on the current selection. Drag and drop either reorders
 * selected channels within the list or imports source or layout channels at the drop row, through
 * a ProgressWait task that queues a batch event.
 */
package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelComponent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelModifyEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameMode;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.panels.LayoutEditorGUI;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.time.MetadataTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class LayoutChannelCell extends ListCell<LayoutChannel> {

    /**
     * Shared by every cell and loaded once by getCatchupImage, so rows do not each load the icon.
     */
    private static Image catchupImage;
    private final TextField textField = new TextField();
    private final ContextMenu contextMenu = new ContextMenu();
    private final Text channelNumberText = new Text();
    private final Text groupText = new Text();
    private final Text displayText = new Text();
    private final ImageView catchupView = new ImageView();
    /**
     * Normal row graphic with its children in this order; updateItem fills the texts and installs
     * this box, while editing installs textField instead.
     */
    private final HBox display = new HBox(groupText, channelNumberText, displayText, catchupView);
    /**
     * Selected index of the list, captured each time the context menu is opened from this cell.
     */
    private int index = -1;

    /**
     * All behaviour is wired here once per cell, and the handlers read getItem() when they fire,
     * so they act on whatever item the ListView has currently assigned to this reused cell.
     */
    public LayoutChannelCell() {
        channelNumberText.setId("defaulttext");
        channelNumberText.setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
        groupText.setFill(Color.GRAY);
        groupText.setFont(Font.font(Font.getDefault().toString(), FontWeight.NORMAL, Font.getDefault().getSize()));
        displayText.setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
        // The image comes from the shared static cache, so every cell's view points at the same
        // Image.
        catchupView.setImage(getCatchupImage());
        catchupView.setPreserveRatio(true);
        catchupView.setSmooth(true);
        // With preserved ratio, a fit width of 18 scales the icon to 18 pixels wide and keeps its
        // height proportional.
        catchupView.setFitWidth(18);
        display.setAlignment(Pos.CENTER_LEFT);
        display.setSpacing(3);

        MenuItem delete = new MenuItem("Remove Channel(s)");
        MenuItem moveToTop = new MenuItem("Move Channel(s) to Top");
        MenuItem moveToBottom = new MenuItem("Move Channel(s) to Bottom");
        MenuItem cut = new MenuItem("Cut Channel(s)");
        MenuItem copy = new MenuItem("Copy Channel(s)");
        MenuItem paste = new MenuItem("Paste Channel(s)");
        MenuItem enableChannel = new MenuItem("Enable Channel(s)");
        MenuItem epgOffset = new MenuItem(new TextFormatter().format("dialogs.epgOffset"));

        // Each menu action consumes its event and delegates to the editor pane, which works on the
        // list's current selection rather than only on this cell's item; paste alone also passes
        // this cell's item.
        delete.setOnAction(event -> {
            event.consume();
            IPTVBoss.getLayoutsEditorPane().removeSelectedChannels();
        });

        moveToTop.setOnAction(event -> {
            event.consume();
            IPTVBoss.getLayoutsEditorPane().moveSelectedChannelsToTop();
        });

        moveToBottom.setOnAction(event -> {
            event.consume();
            IPTVBoss.getLayoutsEditorPane().moveSelectedChannelsToBottom();
        });

        copy.setOnAction(event -> {
            event.consume();
            IPTVBoss.getLayoutsEditorPane().copySelectedChannels();
        });

        cut.setOnAction(event -> {
            event.consume();
            IPTVBoss.getLayoutsEditorPane().cutSelectedChannels();
        });

        paste.setOnAction(event -> {
            event.consume();
            IPTVBoss.getLayoutsEditorPane().pasteSelection(getItem());
        });

        enableChannel.setOnAction(event -> {
            event.consume();
            IPTVBoss.getLayoutsEditorPane().disableSelectedChannels();
        });

        epgOffset.setOnAction(event -> {
            event.consume();
            IPTVBoss.getLayoutsEditorPane().adjustEpgOffsetOfSelectedChannels();
        });

        contextMenu.getItems().addAll(enableChannel, delete, moveToTop, moveToBottom, cut, copy, paste, epgOffset);

        // Enter commits with the cell's current item; the typed name is read from textField inside
        // commitEdit, not from the argument.
        textField.setOnAction(event -> commitEdit(getItem()));
        // Escape cancels on key release; cancelEdit ends editing before focus leaves the field, so
        // the focus listener below sees isEditing() as false and does not commit.
        textField.addEventFilter(KeyEvent.KEY_RELEASED, event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                cancelEdit();
            }
        });

        // Losing focus while still editing commits, so clicking elsewhere keeps the typed name
        // instead of discarding it.
        textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue && isEditing()) {
                commitEdit(getItem());
            }
        });

        setOnMouseClicked(click -> {
            // A double-click with any button starts the rename; startEdit itself refuses null
            // items, NAMED_PROVIDER channels and channels with no source channel.
            if (click.getClickCount() == 2) {
                startEdit();
            } else if (click.getButton().equals(MouseButton.SECONDARY) && !click.isShiftDown()) {
                click.consume();
                index = getListView().getSelectionModel().getSelectedIndex();
                // Label and enablement are recomputed on every open, because they depend on this
                // item's enabled flag and on editor pane state that can change between clicks.
                String enableLabel = "Enable Channel(s)";
                if (getItem() != null && getItem().isEnabled()) {
                    enableLabel = "Disable Channel(s)";
                }
                enableChannel.setText(enableLabel);
                // Moving to top or bottom needs order editing; cut and paste need clipboard
                // permission.
                boolean orderAllowed = IPTVBoss.getLayoutsEditorPane().isChannelOrderEditingAllowed();
                boolean clipboardAllowed = IPTVBoss.getLayoutsEditorPane().canCutOrPasteChannels();
                moveToTop.setDisable(!orderAllowed);
                moveToBottom.setDisable(!orderAllowed);
                cut.setDisable(!clipboardAllowed);
                // Paste also needs a channel clipboard that is both non-null and non-empty.
                paste.setDisable(!clipboardAllowed
                        || IPTVBoss.getLayoutsEditorPane().getChannelClipboard() == null
                        || IPTVBoss.getLayoutsEditorPane().getChannelClipboard().isEmpty());
                // The menu is anchored below the cell, offset 15 pixels horizontally.
                contextMenu.show(this, Side.BOTTOM, 15, 0);
            }
        });

        // lookupMimeType returns null when no DataFormat with that id exists yet, so these three
        // formats must already be created when a cell is built; "LayoutChannels" carries a reorder
        // within this list, and the other two carry imports.
        final DataFormat channels = DataFormat.lookupMimeType("LayoutChannels");
        final DataFormat channelFromLayout = DataFormat.lookupMimeType("LayoutChannelImports");
        final DataFormat channelFromSource = DataFormat.lookupMimeType("ChannelImports");

        // A drag is accepted as a move in two cases: a reorder drag, allowed only while order
        // editing is on and the list is unfiltered, or an import drag when the pane accepts
        // imports on rows; isDragValid also rejects drags that started from this same cell.
        setOnDragOver(event -> {
            boolean localReorderDrag = IPTVBoss.getLayoutsEditorPane().isChannelOrderEditingAllowed()
                    && !isChannelFilterActive()
                    && isDragValid(event, channels);
            boolean importDrag = IPTVBoss.getLayoutsEditorPane().canDropImportsOnChannelRows()
                    && isDragValid(event, channelFromSource, channelFromLayout);
            if (localReorderDrag || importDrag) {
                event.acceptTransferModes(TransferMode.MOVE);
            }
        });

        // Same test as drag-over; a matching drag dims the cell to 0.3 opacity to mark the drop
        // target.
        setOnDragEntered(event -> {
            boolean localReorderDrag = IPTVBoss.getLayoutsEditorPane().isChannelOrderEditingAllowed()
                    && !isChannelFilterActive()
                    && isDragValid(event, channels);
            boolean importDrag = IPTVBoss.getLayoutsEditorPane().canDropImportsOnChannelRows()
                    && isDragValid(event, channelFromSource, channelFromLayout);
            if (localReorderDrag || importDrag) {
                setOpacity(0.3);
            }
        });

        // Full opacity is restored under the same conditions that dimmed the row, so the entered
        // and exited tests must stay identical or a row could stay dimmed.
        setOnDragExited(event -> {
            boolean localReorderDrag = IPTVBoss.getLayoutsEditorPane().isChannelOrderEditingAllowed()
                    && !isChannelFilterActive()
                    && isDragValid(event, channels);
            boolean importDrag = IPTVBoss.getLayoutsEditorPane().canDropImportsOnChannelRows()
                    && isDragValid(event, channelFromSource, channelFromLayout);
            if (localReorderDrag || importDrag) {
                setOpacity(1);
            }
        });

        // A drag starts only from a non-empty row and only when reordering or moving to a group is
        // permitted; the payload is a copy of the whole selection, not just this row.
        setOnDragDetected(event -> {
            if (getItem() != null && (IPTVBoss.getLayoutsEditorPane().isChannelOrderEditingAllowed()
                    || IPTVBoss.getLayoutsEditorPane().canMoveSelectedChannelsToGroup())) {
                ArrayList<LayoutChannel> chansToMove = new ArrayList<>(getListView().getSelectionModel().getSelectedItems());
                Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
                ClipboardContent content = new ClipboardContent();
                content.put(channels, chansToMove);
                dragboard.setContent(content);
            }
        });

        setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            // A drop on a filled row is checked for reorder first, then source import, then layout
            // import; a drop on an empty row (the outer else branches) handles only the two
            // imports, appended without a row index.
            if (getItem() != null) {
                boolean success = false;
                if (db.getContent(channels) != null
                        && IPTVBoss.getLayoutsEditorPane().isChannelOrderEditingAllowed()
                        && !isChannelFilterActive()) {
                    List<LayoutChannel> channelsToMove;
                    Object content = db.getContent(channels);
                    // Only LayoutChannel elements of the payload are kept; a payload that is not a
                    // List yields an empty list.
                    if (content instanceof List<?>) {
                        channelsToMove = ((List<?>) content).stream()
                                .filter(LayoutChannel.class::isInstance)
                                .map(LayoutChannel.class::cast)
                                .collect(Collectors.toList());
                    } else {
                        channelsToMove = new ArrayList<>();
                    }

                    ObservableList<LayoutChannel> items = getListView().getItems();
                    LayoutChannel indexChannel = getItem();
                    // Dropping the selection onto one of its own rows is reported as an incomplete
                    // drop and changes nothing.
                    if (channelsToMove.contains(indexChannel)) {
                        event.setDropCompleted(false);
                        return;
                    }

                    //move Down
                    boolean down = items.indexOf(indexChannel) >= items.indexOf(channelsToMove.getFirst());
                    // Direction is decided before removal, from the first moved channel's
                    // position. Example with A B C D E, moving [B] onto D: 3 >= 1, so down; after
                    // B is removed D sits at 2, the insert index becomes 3 and the list reads A C
                    // D B E. Moving [D] onto B: 1 >= 3 is false, B stays at 1, and the result is A
                    // D B C E.
                    for (LayoutChannel channel : channelsToMove) {
                        items.remove(channel);
                    }
                    int index = items.indexOf(indexChannel);
                    if (down) {
                        index++;
                    }
                    items.addAll(index, channelsToMove);
                    // The visible list is rearranged first, then the pane is asked to persist the
                    // order for the moved channels.
                    IPTVBoss.getLayoutsEditorPane().saveChannelOrder(channelsToMove);
                    success = true;
                } else if (db.getContent(channelFromSource) != null
                        && IPTVBoss.getLayoutsEditorPane().canDropImportsOnChannelRows()) {
                    // A source import onto a row needs a selected group; without one nothing is
                    // imported, yet success is still set to true below.
                    if (IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem() != null) {
                        List<Channel> channelsToCopy;
                        Object content = db.getContent(channelFromSource);
                        if (content instanceof List<?>) {
                            channelsToCopy = ((List<?>) content).stream()
                                    .filter(Channel.class::isInstance)
                                    .map(Channel.class::cast)
                                    .collect(Collectors.toList());
                        } else {
                            channelsToCopy = new ArrayList<>();
                        }
                        // The import runs as a ProgressWait task, which re-reads the selected
                        // group when it runs and does nothing if the selection has been cleared by
                        // then.
                        Runnable runnable = () -> {
                            LayoutGroup layoutGroup = IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem();
                            if (layoutGroup != null) {
                                List<Channel> channelsForRunnable = channelsToCopy;
                                // With the dialog's no-copies option on, channels already present
                                // in the group are filtered out before import, and the same flag
                                // is also passed to the manager.
                                if (IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().dontAllowCopies()) {
                                    channelsForRunnable = getNonDuplicateChannels(layoutGroup,
                                            IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(),
                                            channelsToCopy);
                                }
                                ObservableList<LayoutChannel> items = IPTVBoss.getLayoutsEditorPane().getChannelList().getItems();
                                // The insert position is the drop row's index in the pane's
                                // channel list.
                                int index = items.indexOf(getItem());
                                ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addChannelsToLayout(
                                        layoutGroup.getGroupId(),
                                        channelsForRunnable,
                                        IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(),
                                        IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().dontAllowCopies(),
                                        index,
                                        layoutGroup.getType(),
                                        IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().alphabetize());
                                // The manager returns the events it produced, and they are queued
                                // together as one LayoutBatchEvent for the selected layout, with
                                // the other two event lists left empty.
                                IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(
                                        events,
                                        new ArrayList<>(),
                                        new ArrayList<>(),
                                        IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                                // The refresh is posted with Platform.runLater so it runs on the
                                // JavaFX application thread.
                                Platform.runLater(() -> IPTVBoss.getLayoutsEditorPane().updateChannelList());
                            }
                        };
                        new ProgressWait(IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().getStackPane(), runnable, "Importing Channel(s)", "Error Importing Channel");
                    }
                    success = true;
                } else if (db.getContent(channelFromLayout) != null
                        && IPTVBoss.getLayoutsEditorPane().canDropImportsOnChannelRows()) {
                    // A layout import onto a row mirrors the source import, but it filters
                    // duplicates by each layout channel's resolved source channel and calls
                    // addLayoutChannelsToLayout; the selected group is checked only when the task
                    // runs.
                    List<LayoutChannel> channelsToCopy;
                    Object content = db.getContent(channelFromLayout);
                    if (content instanceof List<?>) {
                        channelsToCopy = ((List<?>) content).stream()
                                .filter(LayoutChannel.class::isInstance)
                                .map(LayoutChannel.class::cast)
                                .collect(Collectors.toList());
                    } else {
                        channelsToCopy = new ArrayList<>();
                    }
                    Runnable runnable = () -> {
                        LayoutGroup layoutGroup = IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem();
                        if (layoutGroup != null) {
                            List<LayoutChannel> channelsForRunnable = channelsToCopy;
                            if (IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().dontAllowCopies()) {
                                channelsForRunnable = getNonDuplicateLayoutChannels(layoutGroup,
                                        IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(),
                                        channelsToCopy);
                            }
                            ObservableList<LayoutChannel> items = IPTVBoss.getLayoutsEditorPane().getChannelList().getItems();
                            int index = items.indexOf(getItem());
                            ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addLayoutChannelsToLayout(
                                    layoutGroup.getGroupId(),
                                    channelsForRunnable,
                                    IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(),
                                    IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().dontAllowCopies(),
                                    index,
                                    layoutGroup.getType(),
                                    IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().alphabetize());
                            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(
                                    events,
                                    new ArrayList<>(),
                                    new ArrayList<>(),
                                    IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                            Platform.runLater(() -> IPTVBoss.getLayoutsEditorPane().updateChannelList());
                        }
                    };
                    new ProgressWait(IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().getStackPane(), runnable, "Importing Layout Channel(s)", "Error Importing Layout Channel");
                }
                // success is true only after the reorder and source-import branches; a layout
                // import onto a row leaves it false even though the import is scheduled.
                event.setDropCompleted(success);
            } else if (db.getContent(channelFromSource) != null
                    && IPTVBoss.getLayoutsEditorPane().canDropImportsOnChannelRows()) {
                // A source import onto an empty row passes -1 instead of a row index and does no
                // duplicate filtering in the cell; dontAllowCopies is still handed to the manager.
                if (IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem() != null) {
                    List<Channel> channelsToCopy;
                    Object content = db.getContent(channelFromSource);
                    if (content instanceof List<?>) {
                        channelsToCopy = ((List<?>) content).stream()
                                .filter(Channel.class::isInstance)
                                .map(Channel.class::cast)
                                .collect(Collectors.toList());
                    } else {
                        channelsToCopy = new ArrayList<>();
                    }
                    Runnable runnable = () -> {
                        LayoutGroup layoutGroup = IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem();
                        if (layoutGroup != null) {
                            ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addChannelsToLayout(
                                    layoutGroup.getGroupId(), channelsToCopy,
                                    IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(),
                                    IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().dontAllowCopies(),
                                    -1, layoutGroup.getType(),
                                    IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().alphabetize());
                            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(
                                    events,
                                    new ArrayList<>(),
                                    new ArrayList<>(),
                                    IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                            Platform.runLater(() -> IPTVBoss.getLayoutsEditorPane().updateChannelList());
                        }
                    };
                    new ProgressWait(IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().getStackPane(), runnable, "Importing Channel(s)", "Error Importing Channel");
                }
            } else if (db.getContent(channelFromLayout) != null
                    && IPTVBoss.getLayoutsEditorPane().canDropImportsOnChannelRows()
                    && IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem() != null) {
                // This branch checks the selected group before scheduling, and it reads the
                // dragboard payload inside the task rather than before it.
                Runnable runnable = () -> {
                    List<LayoutChannel> channelsToCopy;
                    Object content = db.getContent(channelFromLayout);
                    if (content instanceof List<?>) {
                        channelsToCopy = ((List<?>) content).stream()
                                .filter(LayoutChannel.class::isInstance)
                                .map(LayoutChannel.class::cast)
                                .collect(Collectors.toList());
                    } else {
                        channelsToCopy = new ArrayList<>();
                    }
                    LayoutGroup layoutGroup = IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem();
                    if (layoutGroup != null) {
                        ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addLayoutChannelsToLayout(
                                layoutGroup.getGroupId(),
                                channelsToCopy,
                                IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(),
                                IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().dontAllowCopies(),
                                -1,
                                layoutGroup.getType(),
                                IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().alphabetize());
                        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(
                                events,
                                new ArrayList<>(),
                                new ArrayList<>(),
                                IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                        Platform.runLater(() -> IPTVBoss.getLayoutsEditorPane().updateChannelList());
                    }
                };
                new ProgressWait(IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().getStackPane(), runnable, "Importing Layout Channel(s)", "Error Importing Layout Channel");
            }
        });
        // Drag-done is only consumed, because the reorder already edited the list in the drop
        // handler.
        setOnDragDone(DragEvent::consume);
    }

    /**
     * Keeps the channels from originalSelection whose source channel is not already in the group:
     * each layout channel of the group is mapped to its source Channel and matched with contains,
     * which uses equals. Example: the group maps to X and Y and the selection is X, Z, Z, so the
     * result is Z, Z, because repeats inside the selection are not collapsed. With a null group
     * nothing is excluded and layout is not read.
     */
    private ArrayList<Channel> getNonDuplicateChannels(LayoutGroup group, Layout layout, List<Channel> originalSelection) {
        ArrayList<Channel> alreadyExists = new ArrayList<>();
        if (group != null) {
            ArrayList<LayoutChannel> chans = layout.getChannels(SelectionType.CATEGORY, group);
            for (LayoutChannel channel : chans) {
                alreadyExists.add(IPTVBoss.getSourceManager().getChannel(channel));
            }
        }
        ArrayList<Channel> nonDupes = new ArrayList<>();
        for (Channel channel : originalSelection) {
            if (!alreadyExists.contains(channel)) {
                nonDupes.add(channel);
            }
        }
        return nonDupes;
    }

    /**
     * True when the drag came from a node other than this cell and carries at least one of the
     * given formats; with no formats passed it is false.
     */
    private boolean isDragValid(DragEvent event, DataFormat... formats) {
        if (event.getGestureSource() != this) {
            for (DataFormat format : formats) {
                if (event.getDragboard().getContent(format) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The reorder drop edits the items list in place with remove and addAll, which a FilteredList
     * view does not allow, so reordering is blocked while the list is filtered.
     */
    private boolean isChannelFilterActive() {
        return getListView() != null && getListView().getItems() instanceof FilteredList;
    }

    /**
     * Like getNonDuplicateChannels, but the dropped items are layout channels, so each one is
     * compared through its resolved source Channel; two layout channels that resolve to equal
     * source channels count as duplicates.
     */
    private ArrayList<LayoutChannel> getNonDuplicateLayoutChannels(LayoutGroup group, Layout layout, List<LayoutChannel> originalSelection) {
        ArrayList<Channel> alreadyExists = new ArrayList<>();
        if (group != null) {
            ArrayList<LayoutChannel> chans = layout.getChannels(SelectionType.CATEGORY, group);
            for (LayoutChannel channel : chans) {
                alreadyExists.add(IPTVBoss.getSourceManager().getChannel(channel));
            }
        }
        ArrayList<LayoutChannel> nonDupes = new ArrayList<>();
        for (LayoutChannel channel : originalSelection) {
            if (!alreadyExists.contains(IPTVBoss.getSourceManager().getChannel(channel))) {
                nonDupes.add(channel);
            }
        }
        return nonDupes;
    }

    /**
     * Picks the fill colour for text by status, with later checks overriding earlier ones. A
     * channel whose last sync is not in the same sync cycle as its source's last sync gets the
     * removed colour. A disabled channel gets the disabled colour. An enabled channel starts from
     * the source colour and switches to the new-channel colour when it was added after the
     * previous GUI open. For LIVE channels with EPG highlighting on, every branch of the chain
     * below sets a colour, so it replaces the new-channel colour.
     */
    private void setTextColor(Text text, Channel channel, LayoutChannel item) {
        if (MetadataTimeUtil.sameSyncCycle(channel.getLastSync(), IPTVBoss.getSourceManager().getSource(channel.getSourceId()).getLastSync())) { //not a removed channel
            text.setFill(Color.valueOf(IPTVBoss.getSourceManager().getSource(channel.getSourceId()).getColor(IPTVBoss.getTheme())));
            if (item.isEnabled()) {
                if (channel.getAddedToBoss() > IPTVBoss.getPreviousGUIOpen()) {
                    text.setFill(Color.valueOf(IPTVBoss.getConfig().getNewChannelColor(IPTVBoss.getTheme())));
                }
                if (IPTVBoss.getConfig().isHighlightMissingEpg() && channel.getType().equals(Category.Type.LIVE)) { //epg highlight
                    // Missing EPG means the id is NO_EPG, or the id matches no EPG source and is
                    // not the channel-name dummy; the next branch also flags a non-dummy channel
                    // whose tvg id is absent from the database's EPG keys.
                    if ((IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId()) == null && channel.getEpgSourceId() != EpgSourceIds.CHANNEL_NAME_DUMMY)
                            || channel.getEpgSourceId() == EpgSourceIds.NO_EPG) {
                        text.setFill(Color.valueOf(IPTVBoss.getConfig().getMissingEpgColor(IPTVBoss.getTheme())));
                    } else if (channel.getEpgSourceId() != EpgSourceIds.CHANNEL_NAME_DUMMY && !IPTVBoss.getDatabase().hasEpgidKey(channel.getTvgid())) {
                        text.setFill(Color.valueOf(IPTVBoss.getConfig().getMissingEpgColor(IPTVBoss.getTheme())));
                    } else if ((IPTVBoss.getConfig().isHighlightMissingLogo() && (channel.getTvglogo() == null || channel.getTvglogo().isEmpty()))) {
                        text.setFill(Color.valueOf(IPTVBoss.getConfig().getMissingLogoColor(IPTVBoss.getTheme())));
                    } else if (EpgSourceIds.isDummy(channel.getEpgSourceId())) {
                        text.setFill(Color.valueOf(IPTVBoss.getConfig().getDummyEpgColor()));
                    } else {
                        text.setFill(Color.valueOf(IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId()).getColor(IPTVBoss.getTheme())));
                    }
                } else {
                    // For non-LIVE channels, or with EPG highlighting off, only a null or empty
                    // logo changes the colour.
                    if (IPTVBoss.getConfig().isHighlightMissingLogo() && (channel.getTvglogo() == null || channel.getTvglogo().isEmpty())) {
                        text.setFill(Color.valueOf(IPTVBoss.getConfig().getMissingLogoColor(IPTVBoss.getTheme())));
                    }
                }
            } else {
                text.setFill(Color.valueOf(IPTVBoss.getConfig().getDisabledChannelColor(IPTVBoss.getTheme())));
            }
        } else { //RemovedChannel
            text.setFill(Color.valueOf(IPTVBoss.getConfig().getRemovedChannelColor(IPTVBoss.getTheme())));
        }
    }

    /**
     * Disabled channels show no number. Enabled ones show the custom number unless it is -1,
     * otherwise the regular one, followed by ": ". Example: custom 105 gives "105: "; custom -1
     * with number 7 gives "7: ".
     */
    private String getChannelNumber(LayoutChannel item) {
        if (item.isEnabled()) {
            return (item.getCustomChannelNumber() != -1 ? item.getCustomChannelNumber() + ": " : item.getChannelNumber() + ": ");
        } else {
            return "";
        }
    }

    /**
     * The method is synchronized, so the static icon is created only once even if cells are built
     * on several threads; the resource name is resolved relative to the IPTVBoss class's package.
     */
    private static synchronized Image getCatchupImage() {
        if (catchupImage == null) {
            catchupImage = new Image(IPTVBoss.class.getResourceAsStream("catchup.png"));
        }
        return catchupImage;
    }

    @Override
    public void updateItem(LayoutChannel item, boolean empty) {
        super.updateItem(item, empty);
        // Empty rows, null items, or a missing editor pane clear both text and graphic, which
        // matters because cells are reused across rows.
        if (empty || item == null || IPTVBoss.getLayoutsEditorPane() == null) {
            setText("");
            setGraphic(null);
            return;
        }
        // Row content comes from the pane by row index rather than from the item, so the pane's
        // data must line up with the list's indexes; a null presentation clears the row.
        LayoutEditorGUI.ChannelRowPresentation presentation =
                IPTVBoss.getLayoutsEditorPane().getChannelRowPresentation(getIndex());
        if (presentation == null) {
            setText("");
            setGraphic(null);
            return;
        }
        // Text is set to null so only the graphic shows.
        setText(null);
        channelNumberText.setText(presentation.channelNumber());
        groupText.setText(presentation.groupPrefix());
        displayText.setText(presentation.displayName());
        // A null textColor falls back to black; otherwise the string is parsed with Color.valueOf.
        displayText.setFill(presentation.textColor() == null ? Color.BLACK : Color.valueOf(presentation.textColor()));
        // Toggling managed together with visible stops the hidden icon from reserving space in the
        // HBox.
        catchupView.setManaged(presentation.catchupEnabled());
        catchupView.setVisible(presentation.catchupEnabled());
        setGraphic(display);
    }

    /**
     * Produces the same string as getChannelNumber for the same item.
     */
    private String getChanNumber(LayoutChannel item) {
        if (item.isEnabled()) {
            return (item.getCustomChannelNumber() != -1 ? item.getCustomChannelNumber() + ": " : item.getChannelNumber() + ": ");
        } else {
            return "";
        }
    }

    @Override
    public void startEdit() {
        // Editing is refused for null items and NAMED_PROVIDER channels before it starts; if no
        // source channel is found, the edit is cancelled instead.
        LayoutChannel channel = getItem();
        if (channel == null || channel.getNameMode() == LayoutChannelNameMode.NAMED_PROVIDER) {
            return;
        }
        Channel rawChannel = IPTVBoss.getSourceManager().getChannel(channel);
        if (rawChannel == null) {
            cancelEdit();
            return;
        }
        super.startEdit();
        // The field starts with the base name from LayoutChannelNameResolver, fully selected and
        // focused, so typing replaces it.
        textField.setText(LayoutChannelNameResolver.resolveBase(channel, rawChannel));
        setText(null);
        setGraphic(textField);
        textField.selectAll();
        textField.requestFocus();
    }

    @Override
    public void cancelEdit() {
        // Rerunning updateItem with the current item rebuilds the normal row in place of the text
        // field.
        super.cancelEdit();
        setGraphic(null);
        updateItem(getItem(), false);
    }

    @Override
    public void commitEdit(LayoutChannel channel) {
        // These are the same guards as startEdit, and here both end in cancelEdit so the row
        // returns to normal display.
        if (channel == null || channel.getNameMode() == LayoutChannelNameMode.NAMED_PROVIDER) {
            cancelEdit();
            return;
        }
        Channel rawChannel = IPTVBoss.getSourceManager().getChannel(channel);
        if (rawChannel == null) {
            cancelEdit();
            return;
        }
        String newValue = textField.getText();

        HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
        // The NAME change is built from the old base name and the typed text by
        // Utils.getArrayValues, then submitted with the raw channel as a LayoutChannelModifyEvent
        // through the event handler; the cell itself does not rename the channel.
        String[] values = Utils.getArrayValues(LayoutChannelNameResolver.resolveBase(channel, rawChannel), newValue);
        toChange.put(LayoutChannelComponent.NAME, values);
        LayoutChannelModifyEvent event = new LayoutChannelModifyEvent(channel, toChange, rawChannel);
        IPTVBoss.getEventHandler().addEvent(event);

        // Clearing the text field graphic and rerunning updateItem restores the normal row
        // display.
        setGraphic(null);
        updateItem(channel, false);
    }
}
