/*
 * Builds a resizable table with one row per user, showing enabled state, last sync and last play
 * times, and the last played item. Each refresh reads a new activity store and takes a user's
 * values from it. When the store has no entry for that user number, it uses the times and fields
 * kept on the user itself. The constructor blocks in showAndWait until the dialog closes, and the
 * Refresh button rebuilds the rows without closing it.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.server.XCUserActivityStore;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.VBox;

/** Lists when each user last synced with the XC Server and what they last played. */
public class UserActivityDialog {

    /**
     * One display row in which every field is already formatted text, so the table needs no cell
     * formatting.
     */
    private record Row(String userName, String enabled, String lastSync, String lastPlayed, String type,
                       String name, String streamId) {
    }

    private final TableView<Row> table = new TableView<>();

    public UserActivityDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        dialog.setResizable(true);
        // Any input inside the dialog restarts the application's transition from the start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("menus.userActivity"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        table.getColumns().add(column(new TextFormatter().format("dialogs.username"), Row::userName, 140));
        table.getColumns().add(column("Enabled", Row::enabled, 70));
        table.getColumns().add(column("Last Sync", Row::lastSync, 150));
        table.getColumns().add(column("Last Played", Row::lastPlayed, 150));
        table.getColumns().add(column("Type", Row::type, 80));
        table.getColumns().add(column("Channel / Title", Row::name, 220));
        table.getColumns().add(column("Stream ID", Row::streamId, 100));
        table.setPrefSize(930, 420);
        table.setPlaceholder(new Label("No users."));
        // Rows are filled before the dialog is shown, so it opens already populated.
        refresh();

        Label note = new Label("Activity is recorded by the XC Server when users load their playlists or play streams.");
        note.setWrapText(true);
        dialog.getDialogPane().setContent(new VBox(8, note, table));

        ButtonType refreshType = new ButtonType("Refresh", ButtonBar.ButtonData.LEFT);
        dialog.getDialogPane().getButtonTypes().addAll(refreshType, ButtonType.CLOSE);
        ((Button) dialog.getDialogPane().lookupButton(refreshType)).addEventFilter(ActionEvent.ACTION, event -> {
            // Consuming the action stops the Refresh button from closing the dialog as a dialog
            // button otherwise would, and the rows are rebuilt in place instead.
            event.consume();
            refresh();
        });
        dialog.showAndWait();
    }

    /**
     * Makes a read-only text column whose cells read one Row field through the given getter.
     * Values are fixed per row, so changes only appear after refresh replaces the items.
     */
    private static TableColumn<Row, String> column(String title, Function<Row, String> value, double width) {
        TableColumn<Row, String> column = new TableColumn<>(title);
        column.setCellValueFactory(cell -> new ReadOnlyStringWrapper(value.apply(cell.getValue())));
        column.setPrefWidth(width);
        return column;
    }

    private void refresh() {
        // The XC Server saves every recorded activity at once, so its file holds the current state.
        XCUserActivityStore store = new XCUserActivityStore();
        ZoneId zone = IPTVBoss.getConfig() == null ? ZoneId.systemDefault() : IPTVBoss.getConfig().getLogTimeZone();
        // Times are shown in the configured log time zone, or the system zone when no config is
        // loaded, as year-month-day with 24-hour time to the second.
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(zone);
        List<Row> rows = new ArrayList<>();
        for (User user : IPTVBoss.getSourceManager().getUsers()) {
            // A null activity means the store has nothing for this user number, and every column
            // then falls back to the User's own fields, with null text shown blank.
            XCUserActivityStore.Activity activity = store.get(user.getUserNumber());
            long lastSync = activity != null ? activity.lastSyncAt() : user.getLastSyncAt();
            long lastPlayed = activity != null ? activity.lastPlayedAt() : user.getLastPlayedAt();
            rows.add(new Row(user.getUserName(), user.isEnabled() ? "Yes" : "No",
                    time(lastSync, format), time(lastPlayed, format),
                    activity != null ? activity.lastPlayedType() : text(user.getLastPlayedType()),
                    activity != null ? activity.lastPlayedName() : text(user.getLastPlayedName()),
                    activity != null ? activity.lastPlayedStreamId() : text(user.getLastPlayedStreamId())));
        }
        // The whole list is swapped at once, so a refresh replaces rows rather than merging them.
        table.setItems(FXCollections.observableList(rows));
    }

    private static String time(long millis, DateTimeFormatter format) {
        // Zero or negative epoch milliseconds mean the event has not happened and show as Never.
        return millis <= 0L ? "Never" : format.format(Instant.ofEpochMilli(millis));
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
