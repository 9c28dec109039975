/*
 * Lets the user choose which users a layout is enabled for, and write the layout's output for
 * selected users. It builds one LayoutUser per known user, flagged if that user's number is in the
 * layout's enabled list. Right-click flips the flag on the selected rows. A double left-click
 * writes the layout's output for the selected users in a ProgressWait task. The flags are only
 * written back to the layout and the database when the dialog returns a result, so toggles stay
 * local until then.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.panels.listcells.LayoutUserCell;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class ManageLayoutUsers {

    public ManageLayoutUsers(Layout layout) {
        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.managerLayoutUsers"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label usersLabel = new Label(new TextFormatter().format("dialogs.users"));
        ListView<LayoutUser> userListView = new ListView<>();
        // The list holds separate LayoutUser objects, so toggling them does not change the layout
        // until the commit below.
        userListView.setItems(FXCollections.observableList(getLayoutUsers(layout)));
        userListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        userListView.setCellFactory(param -> new LayoutUserCell());
        VBox vBox = new VBox(usersLabel, userListView);

        StackPane pane = new StackPane();
        pane.getChildren().add(vBox);

        userListView.setOnMouseClicked(click -> {
            if (click.getButton().equals(MouseButton.SECONDARY)) {
                click.consume();
                ObservableList<LayoutUser> users = userListView.getSelectionModel().getSelectedItems();
                if (users != null) {
                    for (LayoutUser layoutUser : users) {
                        // Each selected row is flipped on its own. Selecting one enabled and one
                        // disabled user swaps the two, rather than setting both to the same value.
                        layoutUser.setEnabled(!layoutUser.isEnabled());
                    }
                    // LayoutUser has no observable properties, so the cells must be redrawn by
                    // hand to show the new flags.
                    userListView.refresh();
                }
            } else if (click.getButton().equals(MouseButton.PRIMARY)) {
                if (click.getClickCount() == 2) {
                    click.consume();
                    ObservableList<LayoutUser> users = userListView.getSelectionModel().getSelectedItems();
                    if (users != null) {
                        // The selection list is read when the task runs. Only users whose own User
                        // enabled flag is true get output; the layout flags toggled in this dialog
                        // play no part here.
                        Runnable runnable = () -> {
                            List<User> users1 = new ArrayList<>();
                            for (LayoutUser layoutUser : users) {
                                User user = IPTVBoss.getSourceManager().getUser(layoutUser.getUserId());
                                if (user.isEnabled()) {
                                    users1.add(user);
                                }
                            }
                            IPTVBoss.getM3UWriter().writeOutput(layout, users1, true);
                        };
                        new ProgressWait(pane, runnable,
                                new TextFormatter().format("source.writingLayout"),
                                new TextFormatter().format("errors.writingM3uError"));
                    }

                }
            }

        });
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK);
        dialog.getDialogPane().setContent(pane);

        Platform.runLater(vBox::requestFocus);
        Optional<ButtonType> result = dialog.showAndWait();
        // OK is the only button offered, so any result that is present commits the flags.
        if (result.isPresent()) {
            // The layout's list is rebuilt from scratch in list order. It keeps only the users
            // that are flagged and that the manager can still find.
            layout.getEnabledUsersArray().clear();
            for (LayoutUser layoutUser : userListView.getItems()) {
                if (layoutUser.isEnabled()) {
                    User user = IPTVBoss.getSourceManager().getUser(layoutUser.getUserId());
                    if (user != null) {
                        layout.addEnabledUser(user.getUserNumber());
                    }
                }
            }
            IPTVBoss.getDatabase().updateLayout(layout);
        }
    }

    /**
     * Each user is matched against the layout's enabled numbers by a linear scan, so the cost is
     * users times enabled entries.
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
     * Holds a snapshot of one user for the list: the user number as its id, the name, and a flag
     * that can be changed while the dialog is open.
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
