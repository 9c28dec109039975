/*
 * Shows a modal editor for arranging EPG components into three sections of a layout: title,
 * description and components to remove. Each component appears as a draggable text label in a
 * palette. Dragging one onto an empty section list fills that list, and right-clicking a list row
 * deletes the selected entry. The three lists start from the layout's stored sections, or from a
 * built-in default when its title section is missing or empty. Pressing OK copies the lists back
 * into the layout and saves it through the app's database; any other way of closing skips the
 * save.
 */
package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.epg.enums.EpgSections;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.panels.listcells.EpgComponentCell;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class EditEpgOverride {

    private final Layout layout;

    /**
     * Building an instance shows the dialog and blocks in showAndWait until the user closes it, so
     * all the work, including the save, happens inside this constructor.
     */
    public EditEpgOverride(Layout layout) {
        this.layout = layout;
        Dialog<Layout> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        // Any input inside the dialog restarts the app's transition
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt ->  IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.epgLayoutOverride"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        StackPane mainContent = new StackPane();

        Label epgLayoutLabel = new Label(new TextFormatter().format("dialogs.epgLayoutOverride").toUpperCase());
        HBox epgLayoutLabelBox = new HBox(epgLayoutLabel);
        epgLayoutLabelBox.setAlignment(Pos.CENTER);

        Label titleLabel = new Label(new TextFormatter().format("dialogs.titleSection"));
        ListView<EpgComponent> title = new ListView<>();
        setupListView(title);
        VBox titleBox = new VBox(titleLabel,title);

        Label descriptionLabel = new Label(new TextFormatter().format("dialogs.descSection"));
        ListView<EpgComponent> description = new ListView<>();
        setupListView(description);
        VBox descriptionBox = new VBox(descriptionLabel,description);

        Label toRemoveLabel = new Label(new TextFormatter().format("dialogs.removeSection"));
        ListView<EpgComponent> toRemove = new ListView<>();
        setupListView(toRemove);
        VBox toRemoveBox = new VBox(toRemoveLabel,toRemove);

        HBox layoutEditor = new HBox(titleBox,descriptionBox,toRemoveBox);
        layoutEditor.setSpacing(10.0);
        layoutEditor.setAlignment(Pos.CENTER);

        // Each label's text is the component's toString(), which setupComponent turns back into
        // the enum with valueOf when a drag starts, so these strings must stay equal to the
        // constant names.
        Text titleComp = new Text(EpgComponent.TITLE.toString());
        setupComponent(titleComp);

        Text subtitle = new Text(EpgComponent.SUBTITLE.toString());
        setupComponent(subtitle);

        Text subtitleSports = new Text(EpgComponent.SUBTITLE_SPORTS.toString());
        setupComponent(subtitleSports);

        Text subtitleMovie = new Text(EpgComponent.MOVIE_YEAR.toString());
        setupComponent(subtitleMovie);

        Text subtitleNonSports = new Text(EpgComponent.SUBTITLE_NONSPORTS.toString());
        setupComponent(subtitleNonSports);

        Text descriptionComp = new Text(EpgComponent.DESCRIPTION.toString());
        setupComponent(descriptionComp);

        Text category = new Text(EpgComponent.CATEGORY.toString());
        setupComponent(category);

        Text newTag = new Text(EpgComponent.NEW_TAG.toString());
        setupComponent(newTag);

        Text rating = new Text(EpgComponent.RATING.toString());
        setupComponent(rating);

        Text credits = new Text(EpgComponent.CREDITS.toString());
        setupComponent(credits);

        Text audio = new Text(EpgComponent.AUDIO.toString());
        setupComponent(audio);

        Text episodeNum = new Text(EpgComponent.EPISODE_NUMBER.toString());
        setupComponent(episodeNum);

        Text previously = new Text(EpgComponent.PREVIOUSLY_SHOWN.toString());
        setupComponent(previously);

        Text date = new Text(EpgComponent.DATE.toString());
        setupComponent(date);

        Text length = new Text(EpgComponent.LENGTH.toString());
        setupComponent(length);

        Text video = new Text(EpgComponent.VIDEO.toString());
        setupComponent(video);

        Text icon = new Text(EpgComponent.ICON.toString());
        setupComponent(icon);

        Text language = new Text(EpgComponent.LANGUAGE.toString());
        setupComponent(language);

        Text subtitles = new Text(EpgComponent.SUBTITLES_TYPE.toString());
        setupComponent(subtitles);

        Text newline = new Text(EpgComponent.NEXT_LINE.toString());
        setupComponent(newline);

        Text pipe = new Text(EpgComponent.PIPE.toString());
        setupComponent(pipe);

        Text hyphen = new Text(EpgComponent.HYPHEN.toString());
        setupComponent(hyphen);

        Text comma = new Text(EpgComponent.COMMA.toString());
        setupComponent(comma);

        Text colon = new Text(EpgComponent.COLON.toString());
        setupComponent(colon);

        Text semicolon = new Text(EpgComponent.SEMICOLON.toString());
        setupComponent(semicolon);

        Text openbracket = new Text(EpgComponent.OPENBRACKET.toString());
        setupComponent(openbracket);

        Text closebracket = new Text(EpgComponent.CLOSEBRACKET.toString());
        setupComponent(closebracket);

        // The four palette rows together hold the 27 labels created above, one per component, with
        // the punctuation separators grouped in the last row.
        HBox componentList = new HBox(titleComp,subtitle,newTag,subtitleSports,subtitleMovie,subtitleNonSports,newline);
        componentList.setSpacing(20.0);
        componentList.setAlignment(Pos.CENTER);

        HBox componentList2 = new HBox(descriptionComp,category,rating,credits,video,audio,episodeNum);
        componentList2.setSpacing(20.0);
        componentList2.setAlignment(Pos.CENTER);

        HBox componentList3 = new HBox(previously,date,length,icon,language,subtitles);
        componentList3.setSpacing(20.0);
        componentList3.setAlignment(Pos.CENTER);

        HBox componentList4 = new HBox(pipe,hyphen,comma,colon,semicolon,openbracket,closebracket);
        componentList4.setSpacing(20.0);
        componentList4.setAlignment(Pos.CENTER);

        VBox componentsListBox = new VBox(componentList,componentList2,componentList3,componentList4);
        componentsListBox.setSpacing(10.0);
        componentsListBox.setPadding(new Insets(10,10,10,10));

        // Only the title section decides the source. A non-empty title list loads all three
        // sections from the layout as they are; otherwise all three get defaults, even if the
        // layout already had description or removal entries. FXCollections.observableList is
        // backed by the given list, so edits in the lists land directly in the layout's own lists.
        if (layout.getComponents(EpgSections.TITLE) != null && !layout.getComponents(EpgSections.TITLE).isEmpty()) {
            title.setItems(FXCollections.observableList(layout.getComponents(EpgSections.TITLE)));
            description.setItems(FXCollections.observableList(layout.getComponents(EpgSections.DESCRIPTION)));
            toRemove.setItems(FXCollections.observableList(layout.getComponents(EpgSections.TO_REMOVE)));
        } else {
            // In the defaults, NEXT_LINE appears in both the title and description sections.
            // CATEGORY and the seven punctuation components start in no section and can only be
            // added by dragging.
            ArrayList<EpgComponent> titleComponents = new ArrayList<>();
            titleComponents.add(EpgComponent.TITLE);
            titleComponents.add(EpgComponent.NEW_TAG);
            titleComponents.add(EpgComponent.NEXT_LINE);
            titleComponents.add(EpgComponent.SUBTITLE_SPORTS);
            titleComponents.add(EpgComponent.MOVIE_YEAR);

            ArrayList<EpgComponent> descriptionComponents = new ArrayList<>();
            descriptionComponents.add(EpgComponent.SUBTITLE_NONSPORTS);
            descriptionComponents.add(EpgComponent.NEXT_LINE);
            descriptionComponents.add(EpgComponent.DESCRIPTION);

            ArrayList<EpgComponent> tRemove = new ArrayList<>();
            tRemove.add(EpgComponent.DATE);
            tRemove.add(EpgComponent.SUBTITLE);
            tRemove.add(EpgComponent.AUDIO);
            tRemove.add(EpgComponent.CREDITS);
            tRemove.add(EpgComponent.PREVIOUSLY_SHOWN);
            tRemove.add(EpgComponent.RATING);
            tRemove.add(EpgComponent.LANGUAGE);
            tRemove.add(EpgComponent.ICON);
            tRemove.add(EpgComponent.SUBTITLES_TYPE);
            tRemove.add(EpgComponent.LENGTH);
            tRemove.add(EpgComponent.VIDEO);
            tRemove.add(EpgComponent.EPISODE_NUMBER);

            title.setItems(FXCollections.observableList(titleComponents));
            description.setItems(FXCollections.observableList(descriptionComponents));
            toRemove.setItems(FXCollections.observableList(tRemove));
        }

        VBox box = new VBox(epgLayoutLabelBox,layoutEditor,componentsListBox);
        box.setSpacing(10.0);
        mainContent.getChildren().add(box);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(mainContent);
        // Deferred with runLater so it runs once showAndWait has put the pane on screen, giving
        // the heading rather than a list the initial focus.
        Platform.runLater(epgLayoutLabel::requestFocus);

        // On OK the items are copied into fresh ArrayLists, so the layout receives plain lists
        // rather than the ListViews' observable wrappers, and the same layout object is returned.
        // Any other button yields null, which showAndWait turns into an empty Optional.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                ArrayList<EpgComponent> titleOneArray = new ArrayList<>(title.getItems());
                ArrayList<EpgComponent> descriptionOneArray = new ArrayList<>(description.getItems());
                ArrayList<EpgComponent> toRemoveArray = new ArrayList<>(toRemove.getItems());

                layout.updateEpgLayout(EpgSections.TITLE,titleOneArray);
                layout.updateEpgLayout(EpgSections.DESCRIPTION,descriptionOneArray);
                layout.updateEpgLayout(EpgSections.TO_REMOVE,toRemoveArray);

                return layout;
            }
            return null;
        });

        Optional<Layout> result = dialog.showAndWait();
        // The database update runs only for a present result, which means only after OK.
        result.ifPresent(updatedLayout -> IPTVBoss.getDatabase().updateLayout(updatedLayout));

    }

    /**
     * Makes a section list a drop target for palette components and lets right-click delete rows.
     * It is called once per list and keeps no state beyond the handlers it installs.
     */
    private void setupListView(ListView<EpgComponent> listView) {
        listView.setCellFactory(param -> new EpgComponentCell());
        listView.setMaxWidth(200);
        listView.setMaxHeight(275);

        // lookupMimeType returns the DataFormat already registered under this identifier, or null
        // if none exists. The drag source in setupComponent looks up the same identifier, so both
        // sides must agree on it.
        DataFormat epgComponents = DataFormat.lookupMimeType("EpgComponents");

        listView.setOnDragOver(event -> {
            // A drop is offered only when the list is empty, the drag did not start from this same
            // list, and the drag carries component data. For example, dragging TITLE onto a list
            // holding [DESCRIPTION] is not accepted here.
            if (event.getGestureSource() != listView && listView.getItems().isEmpty() && event.getDragboard().getContent(epgComponents) != null) {
                event.acceptTransferModes(TransferMode.MOVE);
            }
            event.consume();
        });

        listView.setOnDragEntered(event -> {
            if (event.getGestureSource() != listView && listView.getItems().isEmpty() && event.getDragboard().getContent(epgComponents) != null) {
                // Dims the list under the same conditions as the drag-over check, as a cue that it
                // will accept the drop.
                listView.setOpacity(0.3);
            }
        });

        listView.setOnDragExited(event -> {
            // Restores opacity without the emptiness test, because after a successful drop the
            // list is no longer empty and the dimmed state must still be undone.
            if (event.getGestureSource() != listView && event.getDragboard().getContent(epgComponents) != null) {
                listView.setOpacity(1);
            }
        });

        listView.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            boolean success = false;
            if (db.getContent(epgComponents) != null) {

                ObservableList<EpgComponent> items = listView.getItems();

                // Emptiness is checked again here, separately from the drag-over check. A drop
                // that reaches a non-empty list adds nothing but is still reported as successful
                // below.
                if (items.isEmpty()) {
                    ArrayList<EpgComponent> compsToAdd;
                    try {
                        // The payload is cast unchecked. If it is not an ArrayList, the error is
                        // reported and the handler returns before setDropCompleted, so the drop is
                        // never marked complete.
                        compsToAdd = (ArrayList<EpgComponent>)db.getContent(epgComponents);
                    } catch (Exception e) {
                        IPTVBoss.getErrorHandler().handleError(new TextFormatter().format("errors.groupListError"), new TextFormatter().format("errors.groupListErrorMessage"), e);
                        return;
                    }

                    if (items.isEmpty()) {
                        // The items list is replaced rather than appended to, so the list now
                        // wraps compsToAdd. The OK handler reads getItems() at close time and
                        // therefore sees this new list. Example: dropping the one-item payload
                        // [RATING] on the empty removal list makes that list [RATING].
                        listView.setItems(FXCollections.observableList(compsToAdd));
                    } else {
                        for (EpgComponent comp : compsToAdd) {
                            if (!listView.getItems().contains(comp) || comp.equals(EpgComponent.NEXT_LINE)) {
                                listView.getItems().add(comp);
                            }
                        }
                    }

                }
                // Clearing the selection after a drop means a following right-click removes
                // nothing until a row is selected again.
                listView.refresh();
                listView.getSelectionModel().clearSelection();
                success = true;
            }
            event.setDropCompleted(success);
        });

        // Consuming the drag-done event keeps it from reaching parent nodes.
        listView.setOnDragDone(DragEvent::consume);

        // Right click removes the selected component
        listView.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.SECONDARY)) {
                event.consume();
                // getSelectedIndex is -1 when nothing is selected, and the index guard turns that
                // case into a no-op instead of a failed remove.
                int index = listView.getSelectionModel().getSelectedIndex();
                if (index >= 0) {
                    listView.getItems().remove(index);
                }
                listView.refresh();
                // The selection is cleared after each removal, so a repeated right-click does not
                // delete a second row without a new selection.
                listView.getSelectionModel().clearSelection();
            }
        });
    }

    /**
     * Turns a palette label into a drag source. Nothing here removes the label after a drag, so
     * the same component can be dragged any number of times.
     */
    private void setupComponent(Text title) {
        // The id lets the dialog's stylesheet target the palette labels.
        title.setId("defaulttext");
        DataFormat epgComponents = DataFormat.lookupMimeType("EpgComponents");
        DataFormat listViewFormat = DataFormat.lookupMimeType("ListView");
        title.setOnDragDetected(event -> {

            ArrayList<EpgComponent> compsToMove = new ArrayList<>();
            // valueOf needs the label text to match a constant name exactly; any other text throws
            // IllegalArgumentException and no drag starts.
            compsToMove.add(EpgComponent.valueOf(title.getText()));

            Dragboard dragboard = title.startDragAndDrop(TransferMode.MOVE);
            ClipboardContent content = new ClipboardContent();
            content.put(epgComponents, compsToMove);
            // This entry holds the Text node's toString() description, not just its label text;
            // only the component list is read by the section lists' drop handler.
            content.put(listViewFormat, title.toString());
            dragboard.setContent(content);

        });

    }

}
