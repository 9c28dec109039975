/*
 * Edits, for one layout at a time, which sources are in that layout's new-source-categories list.
 * A combo box picks the layout, and a list shows every source in bold, with a style id that marks
 * whether the source is in the chosen layout's list. Right-clicking flips membership for each
 * selected source and saves the layout to the database at once. OK only closes the dialog. Cells
 * read the combo's current selection each time they render, so changing the layout just triggers a
 * refresh. The file also declares a LayoutUser type and a helper that builds one entry per user,
 * flagged by the layout's enabled user numbers.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class NewCategoryManager {
    /**
     * Kept as a field so the cell factory and click handler can read whichever layout is selected
     * at the moment.
     */
    private final ComboBox<Layout> selectedLayout = new ComboBox<>();
    private final ListView<Source> sourceListView;

    public NewCategoryManager(Layout selectedLay) {
        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.newCategoryManager"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label SourceLabel = new Label(new TextFormatter().format("layoutEditor.layout"));
        selectedLayout.setPrefWidth(155);
        selectedLayout.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        if (selectedLayout.getSelectionModel() != null) {
            if (selectedLay != null) {
                // The layout passed in is preselected when given. Otherwise the first layout is
                // selected.
                selectedLayout.getSelectionModel().select(selectedLay);
            } else {
                selectedLayout.getSelectionModel().select(0);
            }
        }
        VBox layoutBox = new VBox(SourceLabel, selectedLayout);

        Label usersLabel = new Label(new TextFormatter().format("menus.sources"));

        sourceListView = new ListView<>();
        sourceListView.setItems(FXCollections.observableList(IPTVBoss.getSourceManager().getSources()));
        sourceListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        sourceListView.setCellFactory(listView -> new ListCell<Source>() {
            @Override
            public void updateItem(final Source item, final boolean empty) {
                super.updateItem(item, empty);
                // The bold default font is applied on every update, including empty cells.
                setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
                if (item != null) {
                    setText(item.getName());
                    // The layout is read at render time, so the style follows the combo box after
                    // a refresh.
                    Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
                    if (layout != null && layout.getNewSourceCategories()
                            .contains(item.getSourceId())) {
                        // The two ids select the stylesheet rules that show whether a source is
                        // enabled or disabled for new categories.
                        setId("enabledcategorytext");
                    } else {
                        setId("disabledcategorytext");
                    }
                } else {
                    setText("");
                }
            }
        });

        // The cells do not watch the layout, so the list is redrawn whenever another layout is
        // chosen.
        selectedLayout.setOnAction(event -> sourceListView.refresh());

        sourceListView.setOnMouseClicked(click -> {
            if (click.getButton().equals(MouseButton.SECONDARY)) {
                click.consume();
                ObservableList<Source> sources = sourceListView.getSelectionModel().getSelectedItems();
                if (sources != null) {
                    Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
                    if (layout != null) {
                        for (Source source : sources) {
                            if (layout.getNewSourceCategories().contains(source.getSourceId())) {
                                // Integer.valueOf forces List.remove(Object). For source id 3 this
                                // removes the value 3, not the element at index 3.
                                layout.getNewSourceCategories().remove(Integer.valueOf(source.getSourceId()));
                            } else {
                                layout.getNewSourceCategories().add(source.getSourceId());
                            }
                        }
                        // The change is saved on every right-click, so closing the dialog has
                        // nothing left to commit.
                        IPTVBoss.getDatabase().updateLayout(layout);
                        sourceListView.refresh();
                    }
                }
            }

        });
        VBox vBox = new VBox(usersLabel, sourceListView);

        VBox content = new VBox(layoutBox, vBox);
        content.setSpacing(15);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK);
        dialog.getDialogPane().setContent(content);

        Platform.runLater(vBox::requestFocus);
        // The result is ignored because every change was saved as it was made.
        dialog.showAndWait();
    }

    /**
     * For each known user, sets the flag if the user's number appears in the layout's enabled
     * list. The scan is linear per user.
     */
    private ArrayList<LayoutUser> getLayoutUsers(Layout layout) {
        ArrayList<LayoutUser> layoutUsers = new ArrayList<>();
        for (User user : IPTVBoss.getSourceManager().getUsers()) {
            boolean userEnabled = false;
            for (int match : layout.getEnabledUsersArray()) {
                if (match == user.getUserNumber()) {
                    userEnabled = true;
                    break;
                }
            }
            layoutUsers.add(new LayoutUser(user.getUserNumber(), userEnabled, user.getUserName()));
        }
        return layoutUsers;
    }

    /**
     * Holds one user's number, name and an enabled flag that can be changed.
     */
    public static class LayoutUser {
        private final int userId;
        private boolean enabled;
        private final String name;

        protected LayoutUser(int id, boolean enabled, String name) {
            this.userId = id;
            this.enabled = enabled;
            this.name = name;
        }

        public int getUserId() {
            return userId;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getName() {
            return name;
        }
    }

}
