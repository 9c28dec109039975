/*
 * Builds a dialog that lists, for the chosen layout, each enabled user with an XC password
 * together with their M3U and XMLTV links, and writes the same rows for one or all layouts to CSV.
 * The constructor assembles the controls, fills the table through updateContent and then blocks in
 * showAndWait until the dialog closes. Choosing another layout reruns updateContent; the copy
 * buttons read the selected table row, and the output buttons consume their action so that writing
 * a file does not close the dialog.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.ConvertToCSV;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.xccloud.XCUserLinkBuilder;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** Shows the Xtream Codes logins (server, username, password) of a layout's users. */
public class ViewXCLoginsDialog {

    /**
     * One table row; the server is not stored here but read from XCUserLinkBuilder.baseUrl when a
     * login is copied.
     */
    private record Login(String userName, String password, String m3uLink, String epgLink) {
    }

    private final Dialog<ButtonType> dialog = new Dialog<>();
    private final ComboBox<Layout> selectedLayout = new ComboBox<>();
    private final TableView<Login> logins = new TableView<>();
    private final Label serverLabel = new Label();

    public ViewXCLoginsDialog(Layout toOpen) {
        IPTVBoss.initDialogOwner(dialog);
        dialog.setResizable(true);
        // Any input inside the dialog restarts the shared transition from the beginning.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("menus.viewXCLogins"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        selectedLayout.setPrefWidth(220);
        // Wraps the manager's list of layouts, so the entries appear in that list's sorted order.
        selectedLayout.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        if (toOpen != null) {
            selectedLayout.getSelectionModel().select(toOpen);
        } else {
            // With no layout given, the first entry is selected.
            selectedLayout.getSelectionModel().select(0);
        }
        // The table refresh is deferred to a later JavaFX pulse.
        selectedLayout.setOnAction(e -> Platform.runLater(this::updateContent));

        logins.getColumns().add(column(new TextFormatter().format("dialogs.username"), Login::userName, 150));
        logins.getColumns().add(column(new TextFormatter().format("dialogs.password"), Login::password, 150));
        logins.getColumns().add(column("M3U", Login::m3uLink, 320));
        logins.getColumns().add(column("EPG", Login::epgLink, 320));
        logins.setPrefSize(940, 360);
        logins.setPlaceholder(new Label("No enabled users with an XC login in this layout."));
        VBox.setVgrow(logins, Priority.ALWAYS);

        Button copyLogin = new Button("Copy Login");
        copyLogin.setOnAction(e -> {
            Login login = logins.getSelectionModel().getSelectedItem();
            if (login != null) {
                // The copied text carries the current server setting, not one saved with the row.
                Utils.copyToClipboard("Server: " + XCUserLinkBuilder.baseUrl() + "\nUsername: " + login.userName()
                        + "\nPassword: " + login.password());
            }
        });
        Button copyM3u = new Button("Copy M3U Link");
        copyM3u.setOnAction(e -> {
            Login login = logins.getSelectionModel().getSelectedItem();
            if (login != null) {
                Utils.copyToClipboard(login.m3uLink());
            }
        });

        VBox content = new VBox(8,
                new HBox(8, new Label(new TextFormatter().format("epgBrowser.layout")), selectedLayout),
                serverLabel, logins, new HBox(8, copyLogin, copyM3u));
        dialog.getDialogPane().setContent(content);

        ButtonType outputLayoutLogins = new ButtonType("Output Layout Logins", ButtonBar.ButtonData.BACK_PREVIOUS);
        ButtonType outputAllLogins = new ButtonType("Output All Logins", ButtonBar.ButtonData.NEXT_FORWARD);
        dialog.getDialogPane().getButtonTypes().addAll(outputLayoutLogins, outputAllLogins, ButtonType.CLOSE);
        ((Button) dialog.getDialogPane().lookupButton(outputLayoutLogins)).addEventFilter(ActionEvent.ACTION, ae -> {
            // Consuming the event stops the dialog from closing when this button is pressed.
            ae.consume();
            Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
            if (layout != null) {
                // Written to the main folder as the layout name plus _XC.csv, e.g. News gives
                // News_XC.csv.
                outputLogins(List.of(layout), IPTVBoss.getMainFolder() + layout.getName() + "_XC.csv");
            }
        });
        ((Button) dialog.getDialogPane().lookupButton(outputAllLogins)).addEventFilter(ActionEvent.ACTION, ae -> {
            ae.consume();
            outputLogins(IPTVBoss.getLayoutManager().getLayouts(), IPTVBoss.getMainFolder() + "AllLayouts_XC.csv");
        });

        updateContent();
        Platform.runLater(selectedLayout::requestFocus);
        dialog.showAndWait();
    }

    private static TableColumn<Login, String> column(String title, java.util.function.Function<Login, String> value,
                                                     double width) {
        TableColumn<Login, String> column = new TableColumn<>(title);
        // Each cell shows a read-only value computed from its row, so the table cannot edit
        // logins.
        column.setCellValueFactory(cell -> new ReadOnlyStringWrapper(value.apply(cell.getValue())));
        column.setPrefWidth(width);
        return column;
    }

    private void updateContent() {
        Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
        String server = XCUserLinkBuilder.baseUrl();
        // A blank server URL shows a hint instead, and a layout with XC output off adds a warning,
        // though its logins are still listed.
        serverLabel.setText("Server: " + (server.isBlank() ? "(set the XC Server URL in XC Settings)" : server)
                + (layout != null && !layout.isXCEnabled() ? "    XC output is disabled for this layout." : ""));
        logins.setItems(FXCollections.observableList(layout == null ? new ArrayList<>() : loginsFor(layout)));
    }

    private static List<Login> loginsFor(Layout layout) {
        List<Login> result = new ArrayList<>();
        for (User user : layout.getEnabledUsers()) {
            String password = XCUserLinkBuilder.password(user, layout);
            // Users whose password comes back empty have no XC login for this layout and are left
            // out, here and in the CSV alike.
            if (!password.isEmpty()) {
                result.add(new Login(user.getUserName(), password, XCUserLinkBuilder.m3u(user, layout),
                        XCUserLinkBuilder.xmltv(user, layout)));
            }
        }
        return result;
    }

    private void outputLogins(List<Layout> layouts, String path) {
        List<String[]> dataLines = new ArrayList<>();
        // The header has seven columns and every data row below fills them in the same order,
        // repeating the one server URL on each row.
        dataLines.add(new String[]{"Layout", "Server", "Username", "Password", "Email Address", "M3U Link", "EPG Link"});
        for (Layout layout : layouts) {
            for (User user : layout.getEnabledUsers()) {
                String password = XCUserLinkBuilder.password(user, layout);
                if (!password.isEmpty()) {
                    dataLines.add(new String[]{layout.getName(), XCUserLinkBuilder.baseUrl(), user.getUserName(),
                            password, user.getEmailAddress(), XCUserLinkBuilder.m3u(user, layout),
                            XCUserLinkBuilder.xmltv(user, layout)});
                }
            }
        }
        new ConvertToCSV(path, dataLines, "XC Logins");
    }
}
