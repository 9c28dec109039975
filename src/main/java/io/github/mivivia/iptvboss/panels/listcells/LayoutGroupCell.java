/*
 * Shows each layout group as a row in the layout editor's group list and turns renames and
 * drag-and-drop onto a row into changes to the layout. A double-click starts an inline rename, and
 * committing it either renames the group or, when another group of the same type already has that
 * name, moves the group's channels into that group and removes it. Drops onto a row can reorder
 * groups, move the editor's selected channels into the group, or import sources, categories,
 * layouts, layout groups and single channels. Each change is built as events and passed to the
 * global event handler, and imports run through ProgressWait. The drag-over, drag-entered and
 * drag-exited handlers test for nearly the same dragboard formats, so the dimmed highlight matches
 * the drops that are accepted.
 */
package io.github.mivivia.iptvboss.panels.listcells;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelComponent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelModifyEvent;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupComponent;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupModifyEvent;
import io.github.mivivia.iptvboss.events.layout.group.RemoveLayoutGroupEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.panels.LayoutEditorGUI;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class LayoutGroupCell extends ListCell<LayoutGroup> {
   /**
    * Counts merges done in the current edit. startEdit resets it to 0, and commitEdit merges only
    * while it is 0, so a second commit for the same edit (the Enter action followed by the
    * focus-loss listener) does not queue the merge twice.
    */
   private int count = 0;
   /**
    * Single editor reused for every edit of this cell. startEdit swaps it in as the graphic, and
    * commitEdit and cancelEdit put the normal rendering back.
    */
   private final TextField textField = new TextField();

   /**
    * Wires the editing triggers and all drag handlers once per cell. The handlers read getItem()
    * when they run, so they follow whatever group the cell shows at that moment.
    */
   public LayoutGroupCell() {
      // Enter commits the edit against the group currently in the cell. The new name is always
      // read from the text field, not from the argument.
      this.textField.setOnAction(event -> this.commitEdit(this.getItem()));
      // Escape is handled on key release through a filter, so it cancels before the text field can
      // consume the key.
      this.textField.addEventFilter(KeyEvent.KEY_RELEASED, event -> {
         if (event.getCode() == KeyCode.ESCAPE) {
            this.cancelEdit();
         }

      });
      // Clicking elsewhere commits instead of discarding the typed name. The isEditing check stops
      // a commit after the edit has already ended.
      this.textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
         if (!newValue && this.isEditing()) {
            this.commitEdit(this.getItem());
         }

      });
      // Linked groups cannot be renamed from here, because their label comes from the group in the
      // linked layout.
      this.setOnMouseClicked((click) -> {
         if (click.getClickCount() == 2 && !(this.getItem() instanceof LinkedLayoutGroup)) {
            this.startEdit();
         }

      });
      // Looks up the custom formats that other lists put on the dragboard. Each drop branch below
      // is chosen by which of these formats is present.
      DataFormat groups = DataFormat.lookupMimeType("LayoutGroups");
      DataFormat channels = DataFormat.lookupMimeType("LayoutChannels");
      DataFormat sourcesFromSource = DataFormat.lookupMimeType("SourceImports");
      DataFormat categoryFromSource = DataFormat.lookupMimeType("CategoryImports");
      DataFormat channelFromSource = DataFormat.lookupMimeType("ChannelImports");
      DataFormat layoutFromLayout = DataFormat.lookupMimeType("LayoutImports");
      DataFormat groupFromLayout = DataFormat.lookupMimeType("LayoutGroupImports");
      DataFormat channelFromLayout = DataFormat.lookupMimeType("LayoutChannelImports");
      this.setOnDragOver((event) -> {
         // Accepts a drag unless it started from this same cell. Group reorders and source,
         // category, layout and layout-group imports are always accepted. Moving selected channels
         // also needs a non-linked target that the editor allows to receive them. Because of the
         // && and || precedence, the channel conditions apply only to the channels format.
         if (event.getGestureSource() != this && (event.getDragboard().getContent(groups) != null ||
             event.getDragboard().getContent(channels) != null && !(this.getItem() instanceof LinkedLayoutGroup) &&
                 IPTVBoss.getLayoutsEditorPane().canMoveSelectedChannelsToGroup() ||
             event.getDragboard().getContent(sourcesFromSource) != null ||
             event.getDragboard().getContent(categoryFromSource) != null ||
             event.getDragboard().getContent(layoutFromLayout) != null ||
             event.getDragboard().getContent(groupFromLayout) != null)) {
            event.acceptTransferModes(TransferMode.MOVE);
         } else if (event.getDragboard().getContent(channelFromLayout) != null) {
            // Single channels are only accepted into groups of the same type
            Dragboard db = event.getDragboard();
            // A failed cast or lookup, or a missing item, lands in the empty catch, so the drag is
            // just not accepted.
            ArrayList<LayoutChannel> channelsToMove = null;

            try {
               channelsToMove = (ArrayList<LayoutChannel>)db.getContent(channelFromLayout);
               // Resolves the first dragged layout channel to its source channel and compares
               // types with this group. Only the first element decides for the whole list.
               if (channelsToMove != null && !channelsToMove.isEmpty() && IPTVBoss.getSourceManager().getChannel(channelsToMove.get(0)).getType().equals(this.getItem().getType())) {
                  event.acceptTransferModes(TransferMode.MOVE);
               }
            } catch (Exception ignored) {
            }
         } else if (event.getDragboard().getContent(channelFromSource) != null) {
            Dragboard db = event.getDragboard();
            ArrayList<Channel> channelsToMove = null;

            try {
               channelsToMove = (ArrayList<Channel>)db.getContent(channelFromSource);
               // Source channels carry their own type, so they are compared directly, again using
               // only the first element.
               if (channelsToMove != null && !channelsToMove.isEmpty() && channelsToMove.get(0).getType().equals(this.getItem().getType())) {
                  event.acceptTransferModes(TransferMode.MOVE);
               }
            } catch (Exception ignored) {
            }
         }

         // Consumed on every path, so an outer handler does not accept a drag this cell turned
         // down.
         event.consume();
      });
      // Dims the row with the same test used in drag-over, so the highlight shows that a drop here
      // would be accepted.
      this.setOnDragEntered((event) -> {
         if (event.getGestureSource() != this && (event.getDragboard().getContent(groups) != null ||
             event.getDragboard().getContent(channels) != null && !(this.getItem() instanceof LinkedLayoutGroup) &&
                 IPTVBoss.getLayoutsEditorPane().canMoveSelectedChannelsToGroup() ||
             event.getDragboard().getContent(sourcesFromSource) != null ||
             event.getDragboard().getContent(categoryFromSource) != null ||
             event.getDragboard().getContent(layoutFromLayout) != null ||
             event.getDragboard().getContent(groupFromLayout) != null)) {
            this.setOpacity(0.3D);
         } else if (event.getDragboard().getContent(channelFromLayout) != null) {
            Dragboard db = event.getDragboard();
            ArrayList<LayoutChannel> channelsToMove = null;

            try {
               channelsToMove = (ArrayList<LayoutChannel>)db.getContent(channelFromLayout);
               if (channelsToMove != null && !channelsToMove.isEmpty() && IPTVBoss.getSourceManager().getChannel(channelsToMove.get(0)).getType().equals(this.getItem().getType())) {
                  this.setOpacity(0.3D);
               }
            } catch (Exception ignored) {
            }
         } else if (event.getDragboard().getContent(channelFromSource) != null) {
            Dragboard db = event.getDragboard();
            ArrayList<Channel> channelsToMove = null;

            try {
               channelsToMove = (ArrayList<Channel>)db.getContent(channelFromSource);
               if (channelsToMove != null && !channelsToMove.isEmpty() && channelsToMove.get(0).getType().equals(this.getItem().getType())) {
                  this.setOpacity(0.3D);
               }
            } catch (Exception ignored) {
            }
         }

      });
      // Restores full opacity for any recognised format, including the single-channel ones,
      // without repeating the type check. A row dimmed on entry is therefore always restored on
      // exit.
      this.setOnDragExited((event) -> {
         if (event.getGestureSource() != this && (event.getDragboard().getContent(groups) != null ||
             event.getDragboard().getContent(channels) != null && !(this.getItem() instanceof LinkedLayoutGroup) ||
             event.getDragboard().getContent(sourcesFromSource) != null ||
             event.getDragboard().getContent(categoryFromSource) != null ||
             event.getDragboard().getContent(layoutFromLayout) != null ||
             event.getDragboard().getContent(groupFromLayout) != null ||
             event.getDragboard().getContent(channelFromLayout) != null ||
             event.getDragboard().getContent(channelFromSource) != null)) {
            this.setOpacity(1.0D);
         }

      });
      // Drags start only from a filled row and carry every selected group, not just the one under
      // the pointer.
      this.setOnDragDetected((event) -> {
         if (this.getItem() != null) {
            // Copies the selection into an ArrayList, which is what gets placed on the dragboard
            // under the groups format.
            ArrayList<LayoutGroup> groupsToMove = new ArrayList<>(this.getListView().getSelectionModel().getSelectedItems());
            Dragboard dragboard = this.startDragAndDrop(TransferMode.MOVE);
            ClipboardContent content = new ClipboardContent();
            content.put(groups, groupsToMove);
            dragboard.setContent(content);
         }

      });
      // Drops on a filled row run the full list of cases. On an empty row, past the last group,
      // only the four bulk imports apply, and drop completion is never set for them.
      this.setOnDragDropped((event) -> {
         Dragboard db = event.getDragboard();
         if (this.getItem() != null) {
            boolean success = false;
            // Reorders groups inside the same list. For example, with items [A,B,C,D], dragging
            // [A] onto C removes A and inserts it after C, giving [B,C,A,D]. Dragging [D] onto B
            // inserts it before B, giving [A,D,B,C].
            if (db.getContent(groups) != null) {
               ArrayList<LayoutGroup> groupsToMove;
               try {
                  groupsToMove = (ArrayList<LayoutGroup>)db.getContent(groups);
               } catch (Exception e) {
                  IPTVBoss.getErrorHandler().handleError("Channel List Error", "An Error Occured in a Drag Event", e);
                  return;
               }

               // A null payload becomes an empty list. The groupsToMove.get(0) below then needs at
               // least one element.
               if (groupsToMove == null) {
                  groupsToMove = new ArrayList<>();
               }

               ObservableList<LayoutGroup> items = this.getListView().getItems();
               LayoutGroup indexGroup = this.getItem();
               // Dropping a selection onto one of its own members is refused, because the anchor
               // row would be removed from the list.
               if (groupsToMove.contains(indexGroup)) {
                  event.setDropCompleted(false);
                  return;
               }
               // Positions are compared before anything is removed. A target at or below the first
               // dragged group means the groups go after the target, and otherwise before it.
               boolean down = items.indexOf(indexGroup) >= items.indexOf(groupsToMove.get(0));
               Iterator<LayoutGroup> it = groupsToMove.iterator();

               // Removes every dragged group first, so that the target's index below is measured
               // in the shortened list.
               while(it.hasNext()) {
                  LayoutGroup group = it.next();
                  items.remove(group);
               }

               int index = items.indexOf(indexGroup);
               if (down) {
                  ++index;
               }

               // Inserts the dragged groups as a block, keeping their selection order, then stores
               // the new order through the editor pane.
               items.addAll(index, groupsToMove);
               IPTVBoss.getLayoutsEditorPane().saveGroupsOrder(groupsToMove);
               success = true;
            } else if (db.getContent(channels) != null && !(this.getItem() instanceof LinkedLayoutGroup) &&
                IPTVBoss.getLayoutsEditorPane().canMoveSelectedChannelsToGroup()) {
               // The editor pane moves its currently selected channels. It does not read the
               // dragboard payload.
               LayoutGroup group = this.getItem();
               IPTVBoss.getLayoutsEditorPane().moveSelectedChannelsToGroup(group);
               success = true;
            } else if (db.getContent(sourcesFromSource) != null) {
               // These import branches leave success false, so the drop is reported as not
               // completed even though the import is queued.
               this.addSources(db, sourcesFromSource);
            } else if (db.getContent(categoryFromSource) != null) {
               this.addCategories(db, categoryFromSource);
            } else if (db.getContent(layoutFromLayout) != null) {
               this.addLayouts(db, layoutFromLayout);
            } else if (db.getContent(groupFromLayout) != null) {
               this.addLayoutGroups(db, groupFromLayout);
            } else if (db.getContent(channelFromSource) != null) {
               // Copies source channels into this group. The payload cast can fail, in which case
               // the error handler is called and the drop is left unset.
               ArrayList<Channel> channelsToCopy;
               try {
                  channelsToCopy = (ArrayList<Channel>)db.getContent(channelFromSource);
               } catch (Exception e) {
                  IPTVBoss.getErrorHandler().handleError("Group List Error", "An Error Occured in a Drag Event", e);
                  return;
               }

               LayoutGroup visibleGroup = this.getItem();
               // For a linked row the editor resolves the group and layout that really receive the
               // channels. If either is null, nothing is imported.
               LayoutGroup layoutGroup = IPTVBoss.getLayoutsEditorPane().getEffectiveGroup(visibleGroup);
               Layout targetLayout = IPTVBoss.getLayoutsEditorPane().getEffectiveLayout(visibleGroup);
               // The view is captured before the import, so the batch event can bring back this
               // scroll and selection state.
               LayoutEditorGUI.ViewState viewState = IPTVBoss.getLayoutsEditorPane().captureViewState();
               // The editor may ask the user to confirm an import into a linked group, passing the
               // channel count. Declining leaves success false.
               if (layoutGroup != null && targetLayout != null &&
                   IPTVBoss.getLayoutsEditorPane().confirmLinkedGroupImport(visibleGroup, channelsToCopy.size())) {
                  Runnable runnable = () -> {
                     // Uses the source-import dialog's copy and alphabetize settings, and passes
                     // -1 as the position argument.
                     ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addChannelsToLayout(
                         layoutGroup.getGroupId(),
                         channelsToCopy,
                         targetLayout,
                         IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().dontAllowCopies(),
                         -1,
                         layoutGroup.getType(),
                         IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().alphabetize()
                     );
                     // An import that produced no events adds nothing to the event handler, so an
                     // empty batch event is never created.
                     if (!events.isEmpty()) {
                        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(
                            events,
                            new ArrayList<>(),
                            new ArrayList<>(),
                            viewState.layoutId(),
                            viewState
                        ));
                     }
                  };
                  // Hands the import to ProgressWait with the dialog's stack pane and the progress
                  // and error titles. success is set as soon as the import is handed off, not when
                  // it finishes.
                  new ProgressWait(
                      IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().getStackPane(),
                      runnable,
                      "Importing Channel(s)",
                      "Error Importing Channel"
                  );
                  success = true;
               }
            } else if (db.getContent(channelFromLayout) != null) {
               // Same flow as the source-channel branch, but it copies layout channels and reads
               // its settings from the import-from-layout scene.
               ArrayList<LayoutChannel> channelsToCopy;
               try {
                  channelsToCopy = (ArrayList<LayoutChannel>)db.getContent(channelFromLayout);
               } catch (Exception e) {
                  IPTVBoss.getErrorHandler().handleError("Group List Error", "An Error Occured in a Drag Event", e);
                  return;
               }

               LayoutGroup visibleGroup = this.getItem();
               LayoutGroup layoutGroup = IPTVBoss.getLayoutsEditorPane().getEffectiveGroup(visibleGroup);
               Layout targetLayout = IPTVBoss.getLayoutsEditorPane().getEffectiveLayout(visibleGroup);
               LayoutEditorGUI.ViewState viewState = IPTVBoss.getLayoutsEditorPane().captureViewState();
               if (layoutGroup != null && targetLayout != null &&
                   IPTVBoss.getLayoutsEditorPane().confirmLinkedGroupImport(visibleGroup, channelsToCopy.size())) {
                  Runnable runnable = () -> {
                     ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addLayoutChannelsToLayout(
                         layoutGroup.getGroupId(),
                         channelsToCopy,
                         targetLayout,
                         IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().dontAllowCopies(),
                         -1,
                         layoutGroup.getType(),
                         IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().alphabetize()
                     );
                     if (!events.isEmpty()) {
                        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(
                            events,
                            new ArrayList<>(),
                            new ArrayList<>(),
                            viewState.layoutId(),
                            viewState
                        ));
                     }
                  };
                  new ProgressWait(
                      IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().getStackPane(),
                      runnable,
                      "Importing Layout Channel(s)",
                      "Error Importing Layout Channel"
                  );
                  success = true;
               }
            }

            event.setDropCompleted(success);
         } else if (db.getContent(sourcesFromSource) != null) {
            // A drop below the last row still imports, with getItem() null, so the insertion index
            // computed later is -1.
            this.addSources(db, sourcesFromSource);
         } else if (db.getContent(categoryFromSource) != null) {
            this.addCategories(db, categoryFromSource);
         } else if (db.getContent(layoutFromLayout) != null) {
            this.addLayouts(db, layoutFromLayout);
         } else if (db.getContent(groupFromLayout) != null) {
            this.addLayoutGroups(db, groupFromLayout);
         }

      });
      // The cell does nothing when its own drag ends. Any clean-up is left to the drop target.
      this.setOnDragDone(DragEvent::consume);
   }

   /**
    * Imports each dragged source into the layout selected in the editor and queues one batch event
    * per source.
    */
   private void addSources(Dragboard db, DataFormat sources) {
      // Clears the layout manager's counter of groups created by a drop. addLayouts and
      // addLayoutGroups read this counter afterwards.
      IPTVBoss.getLayoutManager().resetGroupsDroppedIn();
      ArrayList<Source> sourcesToCopy;
      try {
         sourcesToCopy = (ArrayList<Source>)db.getContent(sources);
      } catch (Exception e) {
         IPTVBoss.getErrorHandler().handleError("Group List Error", "An Error Occured in a Drag Event", e);
         return;
      }

      // Each source gets its own LayoutBatchEvent. The for-update clause adds the event after each
      // body has set events, so the last source's batch is added too.
      Runnable runnable = () -> {
         ArrayList<IPTVBossEvent> events;
         for(Iterator<Source> it = sourcesToCopy.iterator(); it.hasNext(); IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(
                                                                                                                 events
                                                                                                                 , new ArrayList<>(),
                                                                                                                 new ArrayList<>(),
                                                                                                                 IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()
                                                                                                             ))) {
            Source source = it.next();
            // The insertion index is this row's current position, looked up again for every
            // source. It is -1 when the drop landed on an empty row.
            ObservableList<LayoutGroup> items = IPTVBoss.getLayoutsEditorPane().getGroupsList().getItems();
            int index = items.indexOf(this.getItem());
            // Link, no-copies, group-alphabetize and channel-alphabetize flags all come from the
            // source-import dialog's current settings.
            events = IPTVBoss.getLayoutManager().addSourceToLayout(source, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().isLinkNewChannels(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().dontAllowCopies(), index, IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().alphabetizeGroups(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().alphabetize());
         }

         // The group list is refreshed on the JavaFX thread after all sources have been processed.
         Platform.runLater(() -> {
            IPTVBoss.getLayoutsEditorPane().updateGroupList();
         });
      };
      new ProgressWait(IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().getStackPane(), runnable, "Importing Sources(s)", "Error Importing Source");
   }

   /**
    * Imports dragged categories as groups at this row's position, using the source-import
    * settings. All of the setup sits in one try block, and any exception is logged at INFO level.
    */
   private void addCategories(Dragboard db, DataFormat categories) {
      try {
         IPTVBoss.getLayoutManager().resetGroupsDroppedIn();
         Object content = db.getContent(categories);
         List<Category> categoriesToCopy;
         // Keeps only Category elements. A payload that is not a List gives an empty import rather
         // than an error.
         if (content instanceof List) {
            List<Object> sources = (List)content;
            categoriesToCopy = sources.stream().filter(Category.class::isInstance).map(Category.class::cast).collect(Collectors.toList());
         } else {
            categoriesToCopy = new ArrayList<>();
         }

         Runnable runnable = () -> {
            ObservableList<LayoutGroup> items = IPTVBoss.getLayoutsEditorPane().getGroupsList().getItems();
            // Unlike addSources, all categories go into one addGroupsToLayout call and produce one
            // batch event.
            int index = items.indexOf(this.getItem());
            ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addGroupsToLayout(categoriesToCopy, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().isLinkNewChannels(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().dontAllowCopies(), index, IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().alphabetizeGroups(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().alphabetize());
            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
            Platform.runLater(() -> {
               IPTVBoss.getLayoutsEditorPane().updateGroupList();
            });
         };
         new ProgressWait(IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().getStackPane(), runnable, "Importing Category(s)", "Error Importing Category");
      } catch (Exception e) {
         IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
      }

   }

   /**
    * Imports whole layouts into the selected layout, then moves the groups created by the drop
    * next to the target row.
    */
   private void addLayouts(Dragboard db, DataFormat layouts) {
      IPTVBoss.getLayoutManager().resetGroupsDroppedIn();
      Object content = db.getContent(layouts);
      List<Layout> sourcesToCopy;
      // Non-Layout elements are filtered out, and a payload that is not a List gives nothing to
      // import.
      if (content instanceof List) {
         List<Object> sources = (List)content;
         sourcesToCopy = sources.stream().filter(Layout.class::isInstance).map(Layout.class::cast).collect(Collectors.toList());
      } else {
         sourcesToCopy = new ArrayList<>();
      }

      Runnable runnable = () -> {
         ArrayList<IPTVBossEvent> events;
         // Queues one batch event per imported layout, using the same for-update pattern as
         // addSources.
         for(Iterator<Layout> it = sourcesToCopy.iterator(); it.hasNext(); IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(
                                                                                                                 events
                                                                                                                 , new ArrayList<>(),
                                                                                                                 new ArrayList<>(),
                                                                                                                 IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()
                                                                                                             ))) {
            Layout source = it.next();
            // Layouts are added without an index argument, which is why the new groups are
            // repositioned afterwards.
            events = IPTVBoss.getLayoutManager().addLayoutToLayout(source, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().isLinkedLayout(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().dontAllowCopies(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().alphabetizeGroups(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().alphabetize());
         }

         // The newly dropped groups sit at the end of the list; move them next to this cell
         ObservableList<LayoutGroup> items = IPTVBoss.getLayoutsEditorPane().getGroupsList().getItems();
         // Takes the last getGroupsDroppedIn() entries. For example, with 10 items and a count of
         // 3, these are indexes 7, 8 and 9. The count must not be larger than the list size, or
         // items.get receives a negative index.
         ArrayList<LayoutGroup> groupsToMove = new ArrayList<>();

         for(int i = 0; i < IPTVBoss.getLayoutManager().getGroupsDroppedIn(); ++i) {
            groupsToMove.add(items.get(items.size() - IPTVBoss.getLayoutManager().getGroupsDroppedIn() + i));
         }

         if (!groupsToMove.isEmpty()) {
            LayoutGroup indexGroup = this.getItem();
            // Uses the same before-or-after rule as the reorder drop. When the cell is empty,
            // indexOf gives -1, so down is false.
            boolean down = items.indexOf(indexGroup) >= items.indexOf(groupsToMove.get(0));
            Iterator<LayoutGroup> it = groupsToMove.iterator();

            while(it.hasNext()) {
               LayoutGroup group = it.next();
               items.remove(group);
            }

            // With no target row, index stays -1, the insert is skipped, and the groups stay
            // removed from the visible list until the refresh below rebuilds it.
            int index = items.indexOf(indexGroup);
            if (down) {
               ++index;
            }

            if (index >= 0) {
               items.addAll(index, groupsToMove);
               IPTVBoss.getLayoutsEditorPane().saveGroupsOrder(groupsToMove);
            }

            // Both lists are refreshed because an imported layout brings channels as well as
            // groups.
            Platform.runLater(() -> {
               IPTVBoss.getLayoutsEditorPane().updateGroupList();
               IPTVBoss.getLayoutsEditorPane().updateChannelList();
            });
         }

      };
      new ProgressWait(IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().getStackPane(), runnable, "Importing Layout(s)", "Error Importing Layout");
   }

   /**
    * Copies dragged groups from another layout into the selected one in a single call, then moves
    * the new groups next to this row.
    */
   private void addLayoutGroups(Dragboard db, DataFormat layoutGroups) {
      IPTVBoss.getLayoutManager().resetGroupsDroppedIn();
      ArrayList<LayoutGroup> sourcesToCopy;
      try {
         sourcesToCopy = (ArrayList<LayoutGroup>)db.getContent(layoutGroups);
      } catch (Exception e) {
         IPTVBoss.getErrorHandler().handleError("Group List Error", "An Error Occured in a Drag Event", e);
         return;
      }

      Runnable runnable = () -> {
         // Uses the import-from-layout scene's linked, copy and alphabetize settings. The batch
         // event is added before the new groups are moved.
         ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addLayoutGroupsToLayout(sourcesToCopy, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().isLinkedLayout(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().dontAllowCopies(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().alphabetizeGroups(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().alphabetize());
         IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
         // From here the counting, removal and reinsertion of dropped groups are the same as in
         // addLayouts.
         ObservableList<LayoutGroup> items = IPTVBoss.getLayoutsEditorPane().getGroupsList().getItems();
         ArrayList<LayoutGroup> groupsToMove = new ArrayList<>();

         for(int i = 0; i < IPTVBoss.getLayoutManager().getGroupsDroppedIn(); ++i) {
            groupsToMove.add(items.get(items.size() - IPTVBoss.getLayoutManager().getGroupsDroppedIn() + i));
         }

         if (!groupsToMove.isEmpty()) {
            LayoutGroup indexGroup = this.getItem();
            boolean down = items.indexOf(indexGroup) >= items.indexOf(groupsToMove.get(0));
            Iterator<LayoutGroup> it = groupsToMove.iterator();

            while(it.hasNext()) {
               LayoutGroup group = it.next();
               items.remove(group);
            }

            int index = items.indexOf(indexGroup);
            if (down) {
               ++index;
            }

            if (index >= 0) {
               items.addAll(index, groupsToMove);
               IPTVBoss.getLayoutsEditorPane().saveGroupsOrder(groupsToMove);
            }

            Platform.runLater(() -> {
               IPTVBoss.getLayoutsEditorPane().updateGroupList();
               IPTVBoss.getLayoutsEditorPane().updateChannelList();
            });
         }

      };
      new ProgressWait(IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().getStackPane(), runnable, "Importing Layout Group(s)", "Error Importing Layout Group");
   }

   /**
    * Rebuilds the graphic on every call. The label is a bold Text and not the cell's own text, so
    * that it can carry a CSS id or a custom fill.
    */
   protected void updateItem(LayoutGroup item, boolean empty) {
      Text text = new Text();
      text.setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
      // The bold font is also set on the cell, so the text field shown while editing takes it too.
      super.updateItem(item, empty);
      this.setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
      if (item != null) {
         if (item instanceof LinkedLayoutGroup) {
            // A linked group shows the name of the group it points to in the other layout. If that
            // group no longer exists, the label is left empty.
            Layout linked = IPTVBoss.getLayoutManager().getLayout(((LinkedLayoutGroup)item).getLinkedLayoutId());
            if (linked.getLayoutGroup(((LinkedLayoutGroup)item).getLinkedGroupId()) != null) {
               text.setText(IPTVBoss.getLayoutManager().getLayout(((LinkedLayoutGroup)item).getLinkedLayoutId()).getLayoutGroup(((LinkedLayoutGroup)item).getLinkedGroupId()).toString());
            }
         } else {
            text.setText(item.toString());
         }

         // Enabled groups are styled through the enabledcategorytext id. Disabled ones use the
         // configured disabled-channel colour for the current theme.
         if (item.isEnabled()) {
            text.setId("enabledcategorytext");
         } else {
            text.setFill(Color.valueOf(IPTVBoss.getConfig().getDisabledChannelColor(IPTVBoss.getTheme())));
         }

         HBox display;
         // The icon marks the row as linked or as a template. Both images are bundled resources,
         // and requireNonNull fails when one cannot be found.
         if (item instanceof LinkedLayoutGroup) {
            ImageView linked = new ImageView(new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("linked.png"))));
            linked.setPreserveRatio(true);
            linked.setSmooth(true);
            linked.setFitWidth(15.0D);
            display = new HBox(text, linked);
         } else if (IPTVBoss.getLayoutManager().isTemplateItem(item)) {
            ImageView linked = new ImageView(new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("template.png"))));
            linked.setPreserveRatio(true);
            linked.setSmooth(true);
            linked.setFitWidth(15.0D);
            display = new HBox(text, linked);
         } else {
            display = new HBox(text);
         }

         display.setAlignment(Pos.CENTER_LEFT);
         display.setSpacing(3.0D);
         this.setGraphic(display);
      } else {
         // Empty rows clear both the text and the graphic, so a recycled cell shows no earlier
         // group.
         this.setText("");
         this.setGraphic(null);
      }

   }

   /**
    * Shows the text field in place of the label, filled with the group's raw name, and selects it
    * all so typing replaces it.
    */
   public void startEdit() {
      if (this.getItem() != null) {
         super.startEdit();
         // Re-arms the merge guard used by commitEdit for this new edit.
         this.count = 0;
         this.textField.setText(this.getItem().getName());
         this.setText(null);
         this.setGraphic(this.textField);
         this.textField.selectAll();
         this.textField.requestFocus();
      }
   }

   /**
    * Cancelling restores the display by calling updateItem directly, because the text field is
    * still the graphic.
    */
   public void cancelEdit() {
      super.cancelEdit();
      this.setGraphic(null);
      this.updateItem(this.getItem(), false);
   }

   /**
    * Commits a rename when the name changed. If another group of the same type in the same layout
    * already uses the new name, the group is merged into it. Otherwise a single name-change event
    * is queued.
    */
   public void commitEdit(LayoutGroup group) {
      String newValue = this.textField.getText();
      if (group != null && !group.getName().equals(newValue)) {
         // Renaming to the name of an existing group merges this group into it
         if (group.getLayout().getLayoutGroupByName(newValue, group.getType()) != null) {
            // Merges at most once per edit. If a second commit comes in, it only redraws the row.
            if (this.count == 0) {
               LayoutGroup merged = group.getLayout().getLayoutGroupByName(newValue, group.getType());
               // New positions continue after the target's existing channels. For example, if the
               // merged group holds 4 channels, the moved channels are numbered 5, 6, 7 and so on.
               int order = IPTVBoss.getLayoutManager().getLayout(group.getLayoutId()).getChannels(SelectionType.CATEGORY, merged.getGroupId(), merged.getType()).size();
               ++order;
               ArrayList<IPTVBossEvent> events = new ArrayList<>();
               // The current channel and group selections are captured and passed into the remove
               // and batch events.
               ArrayList<LayoutChannel> channels = IPTVBoss.getLayoutsEditorPane().getLayoutChannelArray(IPTVBoss.getLayoutsEditorPane().getChannelList().getSelectionModel().getSelectedItems());
               ArrayList<LayoutGroup> groups = IPTVBoss.getLayoutsEditorPane().getLayoutGroupArray(IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItems());
               Layout layout = IPTVBoss.getLayoutManager().getLayout(group.getLayoutId());
               // Each channel of the renamed group gets one modify event that holds its old and
               // new group id and its old and new order.
               Iterator<LayoutChannel> it = layout.getChannels(SelectionType.CATEGORY, group.getGroupId(), group.getType()).iterator();

               while(it.hasNext()) {
                  LayoutChannel channel = it.next();
                  HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                  String[] values = Utils.getArrayValues("" + channel.getGroupId(), "" + merged.getGroupId());
                  toChange.put(LayoutChannelComponent.GROUP, values);
                  String[] values2 = Utils.getArrayValues("" + channel.getOrder(), "" + order);
                  toChange.put(LayoutChannelComponent.ORDER, values2);
                  events.add(new LayoutChannelModifyEvent(channel, toChange));
                  ++order;
               }

               // The group's new-channel categories are appended to the merged group's list, and
               // the old and new JSON forms are recorded. The list changes right away, not when
               // the event runs.
               ObjectMapper mapper = new ObjectMapper();
               ArrayList<Category> categories = group.getNewChannelCategories();

               String original = null;
               try {
                  original = mapper.writer().writeValueAsString(merged.getNewChannelCategories());
                  merged.getNewChannelCategories().addAll(categories);
                  String newValue2 = mapper.writer().writeValueAsString(merged.getNewChannelCategories());
                  // A categories event is added only when the JSON changed, so appending an empty
                  // list queues nothing.
                  if (!original.equals(newValue2)) {
                     HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
                     String[] values = Utils.getArrayValues(original, newValue2);
                     toChange.put(LayoutGroupComponent.CATEGORIES, values);
                     events.add(new LayoutGroupModifyEvent(merged, toChange, null));
                  }
               } catch (JsonProcessingException e) {
                  IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
               }

               // Removing the renamed group comes after the channel moves in the same batch, so
               // its channels have already been moved out.
               events.add(new RemoveLayoutGroupEvent(group, groups, channels));
               // For a template group, every group linked to it is removed in the same batch.
               if (IPTVBoss.getLayoutManager().isTemplateItem(group)) {
                  Iterator<LayoutGroup> itg = IPTVBoss.getLayoutManager().getLinkedLayoutGroups(group).iterator();

                  while (itg.hasNext()) {
                     LayoutGroup linkedGroup = itg.next();
                     events.add(new RemoveLayoutGroupEvent(linkedGroup, groups, channels));
                  }
               }

               IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, groups, channels, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
               // Marks the merge as done for this edit.
               ++this.count;
            }
         } else {
            // A plain rename records the old and new names plus the selected channels in one
            // modify event.
            HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
            String[] values = Utils.getArrayValues(group.getName(), newValue);
            toChange.put(LayoutGroupComponent.NAME, values);
            LayoutGroupModifyEvent event = new LayoutGroupModifyEvent(group, toChange, new ArrayList<>(IPTVBoss.getLayoutsEditorPane().getChannelList().getSelectionModel().getSelectedItems()));
            IPTVBoss.getEventHandler().addEvent(event);
            // The name is also set on the group directly, so the row shows it at once.
            group.setName(newValue);
         }
      }

      // Drops the text field and redraws the row from the group in both the merge and rename
      // paths.
      this.setGraphic(null);
      this.updateItem(group, false);
   }
}
