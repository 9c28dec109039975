/*
 * Lists users on the left and edits the selected one on the right. load() copies a User into the
 * editor fields. Edits set a dirty flag, which is ignored while loading. save() writes back only a
 * user that is both current and dirty, and rewrites each layout whose access checkbox differs from
 * the layout's stored user list. Switching users, closing, adding a user and setting a layout
 * password all call save() first; a failed save keeps the selection or keeps the dialog open. When
 * opened for a source, the list shows only users whose enabled credential for that source fits the
 * chosen expiry mode, unless Show all users is checked.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.server.XCUserActivityTracker;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.bossauth.BossAuthorization;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.xccloud.XCUserLinkBuilder;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Manages the users: add and remove them, edit name, email, enabled state, XC password, their credentials for each
 * source and which layouts they may log in to (with the XC password issued for each layout). Changes of a user are
 * saved when another user is selected and when the dialog closes.
 */
public class ManageUsers {

    /**
     * Thirty days in seconds: 30 × 24 × 60 × 60 = 2,592,000.
     */
    private static final long EXPIRING_SOON_WINDOW_SECONDS = 30L * 24L * 60L * 60L;
    /**
     * Expiry dates are shown as dates only, in the machine's local time zone.
     */
    private static final DateTimeFormatter EXPIRY_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            .withZone(ZoneId.systemDefault());

    /** A layout row of the selected user: whether the user may use the layout, and its XC password. */
    private static final class LayoutAccess {
        /**
         * The layout row holds the checkbox state being edited; the stored state is the layout's
         * enabled-user list, which save() brings in line.
         */
        private final Layout layout;
        private final SimpleBooleanProperty access;

        private LayoutAccess(Layout layout, boolean access) {
            this.layout = layout;
            this.access = new SimpleBooleanProperty(access);
        }
    }

    /**
     * Null means an unfiltered list and a hidden Show all users box.
     */
    private final Source filterSource;
    /**
     * When both flags are set, the expired mode wins in filtering and in the heading.
     */
    private final boolean expiredSelected;
    private final boolean expiringSoonSelected;
    private final ListView<User> userList = new ListView<>();
    private final CheckBox showAll = new CheckBox("Show all users");
    private final TextField userName = new TextField();
    private final TextField email = new TextField();
    private final CheckBox enabled = new CheckBox("Enabled");
    private final TextField xcPassword = new TextField();
    private final TableView<User.Credential> credentials = new TableView<>();
    private final TableView<LayoutAccess> layouts = new TableView<>();
    private final VBox editor = new VBox(8);
    /**
     * The user shown in the editor; null leaves the editor disabled.
     */
    private User current;
    private boolean dirty;
    /**
     * Set while load() fills the fields, so their change listeners do not mark the user as edited.
     */
    private boolean loading;
    /**
     * Set while the selection is moved back to a user whose save failed, so the listener neither
     * saves nor loads again.
     */
    private boolean reverting;

    /**
     * Opens with every user and no filter.
     */
    public ManageUsers() {
        this(null, false, false);
    }

    public ManageUsers(Source source, boolean expiredSelected, boolean expiringSoonSelected) {
        this.filterSource = source;
        this.expiredSelected = expiredSelected;
        this.expiringSoonSelected = expiringSoonSelected;

        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        dialog.setResizable(true);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("menus.managerUsers"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        userList.setPrefSize(220, 520);
        userList.setCellFactory(param -> new ListCell<>() {
            @Override
            protected void updateItem(User user, boolean empty) {
                super.updateItem(user, empty);
                setText(empty || user == null ? null : user.getUserName() + (user.isEnabled() ? "" : " (disabled)"));
            }
        });
        // Saves the previously selected user before loading the new one, so edits are not lost
        // when switching.
        userList.getSelectionModel().selectedItemProperty().addListener((obs, previous, selected) -> {
            if (reverting) {
                return;
            }
            if (previous != null && !save(previous)) {
                // Stay on the user with the invalid edit, keeping the edit.
                Platform.runLater(() -> {
                    reverting = true;
                    userList.getSelectionModel().select(previous);
                    reverting = false;
                });
                return;
            }
            load(selected);
        });
        // The Show all users box is only shown and laid out when a filter source is set.
        showAll.setVisible(source != null);
        showAll.setManaged(source != null);
        // Rebuilds the list and keeps the current user selected if it is still listed.
        showAll.setOnAction(event -> reloadUsers(current));

        Button addUser = new Button("Add User");
        addUser.setOnAction(event -> addUser());
        Button removeUser = new Button("Remove User");
        removeUser.setOnAction(event -> removeUser());
        Label usersLabel = new Label(new TextFormatter().format("dialogs.users") + filterDescription());
        usersLabel.setWrapText(true);
        VBox left = new VBox(8, usersLabel, showAll, userList, new HBox(8, addUser, removeUser));
        VBox.setVgrow(userList, Priority.ALWAYS);

        buildEditor();
        HBox.setHgrow(editor, Priority.ALWAYS);
        dialog.getDialogPane().setContent(new HBox(12, left, editor));
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        // Consuming the close request keeps the dialog open when the pending edit is invalid.
        dialog.setOnCloseRequest(event -> {
            if (current != null && !save(current)) {
                event.consume();
            }
        });

        // Selecting the first user fires the selection listener, which loads it into the editor.
        reloadUsers(null);
        Platform.runLater(userList::requestFocus);
        dialog.showAndWait();
    }

    private void buildEditor() {
        Button generate = new Button("Generate");
        // The generated password only fills the field; it is stored when the user is saved.
        generate.setOnAction(event -> xcPassword.setText(Utils.getNewPassword()));
        GridPane details = new GridPane();
        details.setHgap(8);
        details.setVgap(6);
        details.addRow(0, new Label(new TextFormatter().format("dialogs.username")), userName);
        details.addRow(1, new Label("Email"), email);
        details.addRow(2, new Label("XC " + new TextFormatter().format("dialogs.password")),
                new HBox(6, xcPassword, generate));
        details.add(enabled, 1, 3);
        userName.textProperty().addListener((obs, o, n) -> markDirty());
        email.textProperty().addListener((obs, o, n) -> markDirty());
        xcPassword.textProperty().addListener((obs, o, n) -> markDirty());
        enabled.selectedProperty().addListener((obs, o, n) -> markDirty());

        credentials.setEditable(true);
        credentials.setPrefHeight(220);
        TableColumn<User.Credential, String> sourceColumn = new TableColumn<>("Source");
        // A credential whose source cannot be found shows its source id prefixed with "#".
        sourceColumn.setCellValueFactory(cell -> {
            Source source = IPTVBoss.getSourceManager().getSource(cell.getValue().getSourceId());
            return new ReadOnlyStringWrapper(source == null ? "#" + cell.getValue().getSourceId() : source.getName());
        });
        sourceColumn.setPrefWidth(140);
        TableColumn<User.Credential, Boolean> enabledColumn = new TableColumn<>("Enabled");
        enabledColumn.setCellValueFactory(cell -> cell.getValue().enabledProperty());
        enabledColumn.setCellFactory(CheckBoxTableCell.forTableColumn(enabledColumn));
        TableColumn<User.Credential, String> usernameColumn = new TableColumn<>(
                new TextFormatter().format("dialogs.username"));
        usernameColumn.setCellValueFactory(cell -> cell.getValue().usernameProperty());
        usernameColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        usernameColumn.setPrefWidth(120);
        TableColumn<User.Credential, String> passwordColumn = new TableColumn<>(
                new TextFormatter().format("dialogs.password"));
        passwordColumn.setCellValueFactory(cell -> cell.getValue().passwordProperty());
        passwordColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        passwordColumn.setPrefWidth(120);
        TableColumn<User.Credential, String> altUrlColumn = new TableColumn<>("Alternative URL");
        altUrlColumn.setCellValueFactory(cell -> cell.getValue().alturlProperty());
        altUrlColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        altUrlColumn.setPrefWidth(160);
        TableColumn<User.Credential, String> expiryColumn = new TableColumn<>("Expires");
        expiryColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(expiry(cell.getValue().getExpiry())));
        TableColumn<User.Credential, String> connectionsColumn = new TableColumn<>("Max Conn.");
        connectionsColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().getMaxConnections()));
        credentials.getColumns().addAll(List.of(sourceColumn, enabledColumn, usernameColumn, passwordColumn,
                altUrlColumn, expiryColumn, connectionsColumn));
        // Replacing the default commit handler: write the value and mark the user changed.
        for (TableColumn<User.Credential, String> column : List.of(usernameColumn, passwordColumn, altUrlColumn)) {
            // One handler serves three columns and picks the setter by comparing column identity.
            // Setting its own handler means the value is written by this handler and the user is
            // marked dirty in the same step.
            column.setOnEditCommit(event -> {
                if (column == usernameColumn) {
                    event.getRowValue().setUsername(event.getNewValue());
                } else if (column == passwordColumn) {
                    event.getRowValue().setPassword(event.getNewValue());
                } else {
                    event.getRowValue().setAlturl(event.getNewValue());
                }
                markDirty();
            });
        }

        layouts.setEditable(true);
        layouts.setPrefHeight(180);
        TableColumn<LayoutAccess, Boolean> accessColumn = new TableColumn<>("Access");
        // The checkbox cell edits this property directly, which fires the dirty listener added in
        // load().
        accessColumn.setCellValueFactory(cell -> cell.getValue().access);
        accessColumn.setCellFactory(CheckBoxTableCell.forTableColumn(accessColumn));
        TableColumn<LayoutAccess, String> layoutColumn = new TableColumn<>(
                new TextFormatter().format("epgBrowser.layout"));
        layoutColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().layout.getName()
                + (cell.getValue().layout.isXCEnabled() ? "" : " (XC off)")));
        layoutColumn.setPrefWidth(200);
        TableColumn<LayoutAccess, String> layoutPasswordColumn = new TableColumn<>("XC "
                + new TextFormatter().format("dialogs.password"));
        // The password appears as soon as the checkbox is ticked, even before saving, and is
        // looked up for the current user and that row's layout.
        layoutPasswordColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(
                cell.getValue().access.get() ? XCUserLinkBuilder.password(current, cell.getValue().layout) : ""));
        layoutPasswordColumn.setPrefWidth(200);
        layoutPasswordColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        // The committed text is trimmed, and null becomes an empty string, before it is passed on.
        layoutPasswordColumn.setOnEditCommit(event -> setLayoutPassword(event.getRowValue(),
                event.getNewValue() == null ? "" : event.getNewValue().trim()));
        layouts.getColumns().addAll(List.of(accessColumn, layoutColumn, layoutPasswordColumn));
        Button newPassword = new Button("New Layout Password");
        newPassword.setOnAction(event -> {
            LayoutAccess row = layouts.getSelectionModel().getSelectedItem();
            if (row != null && current != null) {
                // A password generated for the user's number goes through setLayoutPassword, which
                // saves the pending edits first.
                setLayoutPassword(row, IPTVBoss.getDatabase().getXcPasswords().generateForUser(current.getUserNumber()));
            }
        });
        Button copyLogin = new Button("Copy XC Login");
        copyLogin.setOnAction(event -> {
            LayoutAccess row = layouts.getSelectionModel().getSelectedItem();
            if (row != null && current != null) {
                // Copies a three-line Server, Username and Password text for the selected layout.
                Utils.copyToClipboard("Server: " + XCUserLinkBuilder.baseUrl() + "\nUsername: "
                        + current.getUserName() + "\nPassword: " + XCUserLinkBuilder.password(current, row.layout));
            }
        });

        editor.getChildren().addAll(details, new Label("Source Credentials"), credentials,
                new Label("Layout Access"), layouts, new HBox(8, copyLogin, newPassword));
        editor.setPrefWidth(760);
        // Stays disabled until load() receives a user.
        editor.setDisable(true);
    }

    private String filterDescription() {
        if (filterSource == null) {
            return "";
        }
        // The suffix mirrors the mode chosen in matchesFilter.
        return " of " + filterSource.getName() + (expiredSelected ? ": expired or unknown expiry"
                : expiringSoonSelected ? ": expiring within 30 days" : ": enabled");
    }

    /**
     * A user matches only if enabled and holding an enabled credential for the filter source. In
     * expired mode, an expiry of 0 or a past time matches. In expiring-soon mode, a future time
     * within 30 days matches. Otherwise any such credential matches. With now = 1,000,000: 0 and
     * 999,999 are expired, 1,864,000 (ten days on) is expiring soon, and -1 matches neither, since
     * the expiry() helper shows negative values as unlimited.
     */
    private boolean matchesFilter(User user) {
        if (filterSource == null || showAll.isSelected()) {
            return true;
        }
        if (!user.isEnabled()) {
            return false;
        }
        long now = Instant.now().getEpochSecond();
        for (User.Credential credential : user.getCredentials()) {
            // Only the first enabled credential for the source decides; later ones for the same
            // source are not checked.
            if (credential.getSourceId() == filterSource.getSourceId() && credential.getEnabled()) {
                long expiry = credential.getExpiry();
                if (expiredSelected) {
                    return expiry == 0L || (expiry > 0L && expiry < now);
                }
                if (expiringSoonSelected) {
                    return expiry > now && expiry <= now + EXPIRING_SOON_WINDOW_SECONDS;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Selecting an item fires the selection listener, which saves and loads. With no matching
     * users the editor is cleared directly, since no selection change would do it.
     */
    private void reloadUsers(User select) {
        List<User> users = new ArrayList<>();
        for (User user : IPTVBoss.getSourceManager().getUsers()) {
            if (matchesFilter(user)) {
                users.add(user);
            }
        }
        userList.setItems(FXCollections.observableList(users));
        if (select != null && users.contains(select)) {
            userList.getSelectionModel().select(select);
        } else if (!users.isEmpty()) {
            userList.getSelectionModel().select(0);
        } else {
            load(null);
        }
    }

    private void load(User user) {
        // Holding loading for the whole method keeps every setText and setSelected below from
        // marking the user dirty.
        loading = true;
        current = user;
        editor.setDisable(user == null);
        userName.setText(user == null ? "" : user.getUserName());
        email.setText(user == null || user.getEmailAddress() == null ? "" : user.getEmailAddress());
        xcPassword.setText(user == null || user.getPassword() == null ? "" : user.getPassword());
        enabled.setSelected(user != null && user.isEnabled());
        // observableList wraps the user's own credential list, so edits in the table change the
        // User's Credential objects directly.
        credentials.setItems(FXCollections.observableList(user == null ? new ArrayList<>() : user.getCredentials()));
        List<LayoutAccess> rows = new ArrayList<>();
        if (user != null) {
            for (Layout layout : IPTVBoss.getLayoutManager().getLayouts()) {
                LayoutAccess row = new LayoutAccess(layout,
                        layout.getEnabledUsersArray().contains(user.getUserNumber()));
                row.access.addListener((obs, o, n) -> markDirty());
                rows.add(row);
            }
        }
        layouts.setItems(FXCollections.observableList(rows));
        for (User.Credential credential : credentials.getItems()) {
            credential.enabledProperty().addListener((obs, o, n) -> markDirty());
        }
        // Cleared last so that whatever this load changed does not count as an edit.
        dirty = false;
        loading = false;
    }

    private void markDirty() {
        if (!loading) {
            dirty = true;
        }
    }

    /** Writes the edits of the user to the database; false when they are not valid. */
    private boolean save(User user) {
        // Another user, or an unchanged current user, counts as saved, so callers can go on.
        if (user != current || !dirty) {
            return true;
        }
        String name = userName.getText() == null ? "" : userName.getText().trim();
        User other = IPTVBoss.getSourceManager().getUser(name);
        // The name must be non-empty and must not belong to a different user; the user's own
        // unchanged name passes.
        if (name.isEmpty() || (other != null && other != user)) {
            showError(name.isEmpty() ? "The user name cannot be empty."
                    : new TextFormatter().format("dialogs.alreadyInUse"));
            return false;
        }
        user.setUserName(name);
        user.setEmailAddress(email.getText() == null ? "" : email.getText().trim());
        user.setEnabled(enabled.isSelected());
        // A blank XC password field keeps the stored password instead of clearing it.
        if (xcPassword.getText() != null && !xcPassword.getText().isBlank()) {
            user.setPassword(xcPassword.getText().trim());
        }
        IPTVBoss.getDatabase().updateUser(user);
        // Only layouts whose stored assignment differs from the checkbox are changed and written
        // to the database.
        for (LayoutAccess row : layouts.getItems()) {
            ArrayList<Integer> enabledUsers = row.layout.getEnabledUsersArray();
            boolean assigned = enabledUsers.contains(user.getUserNumber());
            if (row.access.get() == assigned) {
                continue;
            }
            if (row.access.get()) {
                row.layout.addEnabledUser(user.getUserNumber());
            } else {
                // Integer.valueOf makes this List.remove(Object), which removes the user number
                // rather than the element at that index.
                enabledUsers.remove(Integer.valueOf(user.getUserNumber()));
            }
            IPTVBoss.getDatabase().updateLayout(row.layout);
        }
        dirty = false;
        // Refreshes so the list shows a new name or the disabled suffix, and the layout passwords
        // follow the saved access.
        userList.refresh();
        layouts.refresh();
        return true;
    }

    /** Sets the XC password of the selected user for a layout the user is saved as assigned to. */
    private void setLayoutPassword(LayoutAccess row, String password) {
        // Saving first makes the stored assignment match the checkboxes, so the check below sees
        // the user's ticks; a failed save cancels the change.
        if (current == null || !save(current)) {
            return;
        }
        if (!row.layout.getEnabledUsersArray().contains(current.getUserNumber())) {
            showError("Give the user access to " + row.layout.getName() + " first.");
        } else {
            try {
                // The password store may reject the value with IllegalArgumentException, whose
                // message is shown to the user.
                IPTVBoss.getDatabase().getXcPasswords().set(current.getUserNumber(), row.layout.getLayoutId(), password);
            } catch (IllegalArgumentException e) {
                showError(e.getMessage());
            }
        }
        layouts.refresh();
    }

    private void addUser() {
        if (current != null && !save(current)) {
            return;
        }
        BossAuthorization authorization = IPTVBoss.getBossAuthorization();
        // Without an authorization the limit is 2. A negative limit or Integer.MAX_VALUE means no
        // limit. With a limit of 2 and 2 users, adding is refused.
        int maxUsers = authorization == null ? 2 : authorization.getMaxUsers();
        if (maxUsers >= 0 && maxUsers != Integer.MAX_VALUE
                && IPTVBoss.getSourceManager().getUsers().size() >= maxUsers) {
            showError("Your plan allows " + maxUsers + " users. Remove a user or upgrade to add more.");
            return;
        }
        User user = IPTVBoss.getSourceManager().addNewUser();
        if (user != null) {
            // Checking Show all users makes the new user visible even when it does not match the
            // source filter.
            showAll.setSelected(true);
            reloadUsers(user);
        }
    }

    private void removeUser() {
        User user = current;
        if (user == null) {
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, "Remove user " + user.getUserName()
                + "? Their XC logins stop working.", ButtonType.OK, ButtonType.CANCEL);
        IPTVBoss.initDialogOwner(confirm);
        confirm.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        // The user number is removed from each layout, and only layouts that contained it are
        // written back.
        for (Layout layout : IPTVBoss.getLayoutManager().getLayouts()) {
            if (layout.getEnabledUsersArray().remove(Integer.valueOf(user.getUserNumber()))) {
                IPTVBoss.getDatabase().updateLayout(layout);
            }
        }
        IPTVBoss.getDatabase().removeUser(user);
        IPTVBoss.getSourceManager().getUsers().remove(user);
        XCUserActivityTracker.remove(user);
        // With current cleared, the selection listener's save of the removed user returns true at
        // once instead of writing it back.
        current = null;
        dirty = false;
        reloadUsers(null);
    }

    /**
     * Negative means unlimited, 0 means unknown, and any other value is epoch seconds shown as a
     * local date.
     */
    private static String expiry(long expiry) {
        if (expiry < 0L) {
            return "Unlimited";
        }
        return expiry == 0L ? "Unknown" : EXPIRY_FORMAT.format(Instant.ofEpochSecond(expiry));
    }

    /**
     * Blocks until the user dismisses the error, so callers continue only afterwards.
     */
    private static void showError(String message) {
        Alert error = new Alert(Alert.AlertType.ERROR, message, ButtonType.OK);
        IPTVBoss.initDialogOwner(error);
        error.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        error.showAndWait();
    }
}
