/*
 * Builds, but does not show, a non-modal summary window for one AED refresh result. The window
 * holds a heading and notice chosen from the result's admission state, totals for hits, misses,
 * explicit no-event and pending work, an optional per-AED table, and a collapsed Details pane with
 * diagnostics and per-AED failure counts. create assembles everything, using column for each table
 * column and heading, notice and pending for the text; heading and notice are also reachable from
 * the package. Window sizing is handed to WindowBoundsUtil at creation and again whenever Details
 * is expanded or collapsed.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.services.AedRefreshCoordinator;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;

import java.util.function.Function;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;

public final class AedRefreshResultsDialog {
    /**
     * The initial table height fits the header plus at most ten rows: 3 rows give 32 + 3 × 30 =
     * 122, while 15 rows give 332 and the rest scroll. The minimum never drops below 92, so a
     * one-row table (62) still gets 92.
     */
    private static final int MAX_INITIAL_TABLE_ROWS = 10;
    private static final double TABLE_HEADER_HEIGHT = 32;
    private static final double TABLE_ROW_HEIGHT = 30;
    private static final double COMPACT_TABLE_MIN_HEIGHT = 92;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private AedRefreshResultsDialog() {
    }

    public static Dialog<Void> create(Window owner, AedRefreshCoordinator.TargetRefreshResult result,
            String diagnostics) {
        Dialog<Void> dialog = new Dialog<>();
        // Falls back to the application's dialog owner when no owner is passed; the same window is
        // later given to WindowBoundsUtil.
        Window referenceOwner = owner != null ? owner : IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, referenceOwner);
        // Non-modal, so other windows stay usable while the results are open; the caller must
        // still show the returned dialog.
        dialog.initModality(Modality.NONE);
        dialog.setTitle("AED Refresh");
        dialog.setResizable(true);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);

        Label heading = new Label(heading(result));
        heading.setStyle("-fx-font-size: 18px; -fx-font-weight: bold;");
        heading.setWrapText(true);
        // Totals come from the per-AED summaries when there are any; the session counts are used
        // only when that list is empty and a session result exists. Summaries with hits 3 and 5
        // give 8, and no summaries with no session result give 0.
        int hits = result.aedSummaries().isEmpty() && result.sessionResult() != null
                ? result.sessionResult().matched()
                : result.aedSummaries().stream()
                .mapToInt(AedRefreshCoordinator.AedSummary::hits)
                .sum();
        int misses = result.aedSummaries().isEmpty() && result.sessionResult() != null
                ? result.sessionResult().noMatch()
                : result.aedSummaries().stream()
                .mapToInt(AedRefreshCoordinator.AedSummary::misses)
                .sum();
        int noEvents = result.aedSummaries().isEmpty() && result.sessionResult() != null
                ? result.sessionResult().hardNoEvents()
                : result.aedSummaries().stream()
                .mapToInt(AedRefreshCoordinator.AedSummary::noEvent)
                .sum();
        // A negative stillPending is shown as Unknown by pending rather than as a number.
        Label overview = new Label(
                result.eligibleAedConfigurationCount() + " AEDs   ·   "
                        + result.eligibleTargetCount() + " channels\n"
                        + hits + " hits   ·   "
                        + misses + " misses   ·   "
                        + noEvents + " explicit no-event   ·   "
                        + pending(result.stillPending()) + " still pending");
        overview.setWrapText(true);
        overview.setStyle("-fx-font-weight: normal; -fx-line-spacing: 5px;");

        VBox content = new VBox(12, heading, overview);
        content.setPadding(new Insets(8));

        Label notice = new Label(notice(result));
        notice.setWrapText(true);
        notice.setStyle("-fx-font-weight: normal;");
        // notice returns an empty string when there is nothing to say, and then no label is added.
        if (!notice.getText().isEmpty()) {
            content.getChildren().add(notice);
        }

        if (!result.aedSummaries().isEmpty()) {
            TableView<AedRefreshCoordinator.AedSummary> table
                    = new TableView<>(FXCollections.observableArrayList(result.aedSummaries()));
            table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
            table.setFixedCellSize(TABLE_ROW_HEIGHT);
            double initialTableHeight = TABLE_HEADER_HEIGHT
                    + Math.min(MAX_INITIAL_TABLE_ROWS, result.aedSummaries().size()) * TABLE_ROW_HEIGHT;
            table.setPrefHeight(initialTableHeight);
            table.setMinHeight(Math.max(COMPACT_TABLE_MIN_HEIGHT, initialTableHeight));
            TableColumn<AedRefreshCoordinator.AedSummary, String> aed = column(
                    "AED",
                    summary -> {
                        // The count includes this row itself, so more than one means another AED
                        // shares the name ignoring case; then both "Main" and "main" get their id
                        // appended to tell them apart.
                        boolean duplicate = result.aedSummaries().stream()
                                .filter(other -> other.aedName().equalsIgnoreCase(summary.aedName()))
                                .count() > 1;
                        return summary.aedName() + (duplicate ? " [" + summary.aedId() + "]" : "");
                    },
                    false);
            aed.setCellFactory(tableColumn -> new TableCell<>() {
                @Override
                protected void updateItem(String value, boolean empty) {
                    super.updateItem(value, empty);
                    setAlignment(Pos.CENTER_LEFT);
                    setText(empty ? null : value);
                    // The tooltip repeats the full name, which the column width can cut off.
                    setTooltip(!empty && value != null ? new Tooltip(value) : null);
                }
            });
            aed.setMinWidth(195);
            aed.setPrefWidth(215);
            table.getColumns().add(aed);
            TableColumn<AedRefreshCoordinator.AedSummary, Integer> channels = column(
                    "Channels", AedRefreshCoordinator.AedSummary::channels, true);
            channels.setMinWidth(95);
            channels.setPrefWidth(105);
            table.getColumns().add(channels);
            TableColumn<AedRefreshCoordinator.AedSummary, Integer> hitsColumn = column(
                    "Hits", AedRefreshCoordinator.AedSummary::hits, true);
            hitsColumn.setMinWidth(65);
            hitsColumn.setPrefWidth(70);
            table.getColumns().add(hitsColumn);
            TableColumn<AedRefreshCoordinator.AedSummary, Integer> missesColumn = column(
                    "Misses", AedRefreshCoordinator.AedSummary::misses, true);
            missesColumn.setMinWidth(68);
            missesColumn.setPrefWidth(75);
            table.getColumns().add(missesColumn);
            TableColumn<AedRefreshCoordinator.AedSummary, Integer> noEventColumn = column(
                    "No Event", AedRefreshCoordinator.AedSummary::noEvent, true);
            noEventColumn.setMinWidth(80);
            noEventColumn.setPrefWidth(85);
            table.getColumns().add(noEventColumn);
            TableColumn<AedRefreshCoordinator.AedSummary, Integer> pending = column(
                    "Still pending", AedRefreshCoordinator.AedSummary::stillPending, true);
            Label pendingHeading = new Label("Still pending");
            pendingHeading.setTooltip(new Tooltip(
                    "Channels with queued work remaining. A hit or miss can also have a pending retry."));
            // The plain title is cleared and a label is used as the header graphic, because only a
            // node can carry the tooltip explaining pending counts.
            pending.setText(null);
            pending.setGraphic(pendingHeading);
            pending.setMinWidth(105);
            pending.setPrefWidth(112);
            pending.setCellFactory(tableColumn -> new TableCell<>() {
                @Override
                protected void updateItem(Integer value, boolean empty) {
                    super.updateItem(value, empty);
                    setAlignment(Pos.CENTER_RIGHT);
                    // Same rule as the overview line: -1 becomes Unknown, 4 stays 4.
                    setText(empty || value == null ? null : pending(value));
                }
            });
            table.getColumns().add(pending);
            TableColumn<AedRefreshCoordinator.AedSummary, String> status = column(
                    "Status", summary -> summary.status(result.admission()), false);
            status.setMinWidth(125);
            status.setPrefWidth(130);
            table.getColumns().add(status);
            VBox.setVgrow(table, Priority.ALWAYS);
            content.getChildren().add(table);
        }

        // Diagnostics come first, followed by one block per AED with its failed, no-event,
        // discarded, superseded and not-processed counts; a null diagnostics string would make the
        // StringBuilder constructor throw.
        StringBuilder detailsText = new StringBuilder(diagnostics);
        for (AedRefreshCoordinator.AedSummary row : result.aedSummaries()) {
            detailsText.append("\n\n")
                    .append(row.aedName()).append(" [").append(row.aedId()).append("]")
                    .append("\nFailed: ").append(row.failed())
                    .append(" | Explicit no-event: ").append(row.noEvent())
                    .append(" | Discarded: ").append(row.discarded())
                    .append(" | Superseded: ").append(row.superseded())
                    .append(" | Not processed: ").append(row.unvisited());
        }
        TextArea detailsTextArea = new TextArea(detailsText.toString());
        detailsTextArea.setEditable(false);
        detailsTextArea.setWrapText(true);
        detailsTextArea.setPrefRowCount(8);
        TitledPane details = new TitledPane("Details", detailsTextArea);
        details.setExpanded(false);
        details.setAnimated(false);
        // Expanding or collapsing changes the content height, so each toggle asks WindowBoundsUtil
        // to size the dialog again.
        details.expandedProperty().addListener((observable, wasExpanded, expanded) ->
                WindowBoundsUtil.resizeDialogToContentLater(
                        dialog, referenceOwner, WindowBoundsUtil.DIALOG_POLICY));
        content.getChildren().add(details);

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setPrefWidth(820);
        WindowBoundsUtil.configureDialog(dialog, referenceOwner, WindowBoundsUtil.DIALOG_POLICY);
        return dialog;
    }

    /**
     * Creates a column whose cells show value applied to each summary, wrapped in a read-only
     * property that is not tied to later changes in the summary. Numeric columns align right and
     * text columns left, and the width of 75 is a default that create overrides.
     */
    private static <T> TableColumn<AedRefreshCoordinator.AedSummary, T> column(
            String title, Function<AedRefreshCoordinator.AedSummary, T> value, boolean numeric) {
        TableColumn<AedRefreshCoordinator.AedSummary, T> column = new TableColumn<>(title);
        column.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(value.apply(cell.getValue())));
        column.setPrefWidth(75);
        column.setStyle("-fx-font-weight: normal; -fx-padding: 0 10 0 8;"
                + (numeric ? "-fx-alignment: CENTER-RIGHT;" : "-fx-alignment: CENTER-LEFT;"));
        return column;
    }

    /**
     * Only COMPLETED needs inspection: it reads as needing attention when any AED row has failed,
     * unvisited, discarded or superseded work, and as complete otherwise. The switch expression
     * has no default, so it must name every admission value.
     */
    static String heading(AedRefreshCoordinator.TargetRefreshResult result) {
        return switch (result.admission()) {
            case COMPLETED -> result.aedSummaries().stream().anyMatch(row -> row.failed() > 0
                    || row.unvisited() > 0 || row.discarded() > 0 || row.superseded() > 0)
                    ? "Refresh needs attention" : "Refresh complete";
            case FAILED, ENQUEUE_FAILED -> "Refresh needs attention";
            case PAUSED -> "Refresh paused";
            case ZERO_ELIGIBLE -> "No AED channels to refresh";
            case BUSY -> "Refresh already running";
        };
    }

    /**
     * For COMPLETED the checks run in order: channels not enqueued take precedence over pending
     * counts, then a negative pending count is reported before a positive one. Zero pending with
     * nothing missed gives an empty notice.
     */
    static String notice(AedRefreshCoordinator.TargetRefreshResult result) {
        return switch (result.admission()) {
            case COMPLETED ->
                result.notEnqueued() > 0
                        ? "Some channels were not processed. Check Details and refresh them again."
                        : result.stillPending() < 0
                        ? "The remaining queued work could not be checked."
                        : result.stillPending() > 0
                        ? "This pass has finished. Some channels still have queued work."
                        : "";
            case PAUSED -> "Use Resume AED Refresh to continue queued work. "
                    + "Channels not queued need another refresh.";
            case FAILED -> "Some work could not finish. Check Details; queued work can be resumed.";
            case ENQUEUE_FAILED -> "Some channels could not be queued. Check Details and try refreshing again.";
            case ZERO_ELIGIBLE -> "Select channels assigned to an AED configuration to refresh.";
            case BUSY -> "Wait for the current AED refresh to finish, then try again.";
        };
    }

    /**
     * Negative values mark a count that could not be determined: -1 gives Unknown, 0 gives 0.
     */
    private static String pending(int value) {
        return value < 0 ? "Unknown" : Integer.toString(value);
    }
}
