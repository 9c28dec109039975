/*
 * Builds the parts of a settings dialog section: a two-column form grid, wrapping rows of actions,
 * a styled content column, and a collapsible pane whose header shows a title on the left and a
 * one-line summary on the right. Callers create the summary label first, fill a grid using row
 * numbers they track themselves, and then pass both to sectionPane. The summary's tooltip follows
 * its text, and the summary hides itself whenever its pane is expanded.
 */
package io.github.mivivia.iptvboss.panels.dialogs.settings;

import javafx.beans.binding.Bindings;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

final class SettingsSectionSupport {
    private SettingsSectionSupport() {
    }

    static GridPane formGrid() {
        GridPane grid = new GridPane();
        grid.setHgap(14);
        grid.setVgap(10);

        ColumnConstraints labels = new ColumnConstraints();
        // The label column never narrows below 130 px, so labels line up; the control column takes
        // all remaining width.
        labels.setMinWidth(130);

        ColumnConstraints controls = new ColumnConstraints();
        controls.setHgrow(Priority.ALWAYS);
        controls.setFillWidth(true);

        grid.getColumnConstraints().addAll(labels, controls);
        return grid;
    }

    /**
     * The caller picks the row, so reusing a row number stacks nodes in the same cells.
     */
    static void addFormRow(GridPane grid, int row, Node label, Node control) {
        grid.add(label, 0, row);
        grid.add(control, 1, row);
        GridPane.setHgrow(control, Priority.ALWAYS);
        if (control instanceof Region region) {
            // Raising the max width lets controls such as text fields fill the column instead of
            // stopping at their preferred width.
            region.setMaxWidth(Double.MAX_VALUE);
        }
    }

    static void addSpanningRow(GridPane grid, int row, Node node) {
        // Spans both columns and one row.
        grid.add(node, 0, row, 2, 1);
        GridPane.setHgrow(node, Priority.ALWAYS);
    }

    static FlowPane actionRow(Node... nodes) {
        FlowPane row = new FlowPane(8, 8, nodes);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    static VBox sectionContent(Node... nodes) {
        VBox content = new VBox(10, nodes);
        content.getStyleClass().add("settings-section-content");
        return content;
    }

    static Label summaryLabel() {
        Label summary = new Label();
        summary.getStyleClass().add("settings-section-summary");
        // A zero min width lets the header squeeze the summary, so it ellipsizes instead of
        // crowding the title.
        summary.setMinWidth(0);
        summary.setMaxWidth(Double.MAX_VALUE);
        summary.setTextOverrun(OverrunStyle.ELLIPSIS);
        summary.setAlignment(Pos.CENTER_RIGHT);
        Tooltip tooltip = new Tooltip();
        // The tooltip text follows the label, so cut-off text can still be read in full.
        tooltip.textProperty().bind(summary.textProperty());
        summary.setTooltip(tooltip);
        return summary;
    }

    static TitledPane sectionPane(String title, Label summary, Node content,
                                  boolean expanded, boolean prominent) {
        return sectionPane(new Label(title), summary, content, expanded, prominent);
    }

    static TitledPane sectionPane(Label titleLabel, Label summary, Node content,
                                  boolean expanded, boolean prominent) {
        TitledPane pane = new TitledPane();
        pane.setContent(content);
        pane.setExpanded(expanded);
        pane.setAnimated(false);
        pane.getStyleClass().add("settings-section");
        if (prominent) {
            pane.getStyleClass().add("settings-primary-section");
        }

        titleLabel.getStyleClass().add("settings-section-title");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        // Spare width goes first to the spacer, which pushes the summary to the right edge.
        HBox.setHgrow(summary, Priority.SOMETIMES);
        HBox header = new HBox(10, titleLabel, spacer, summary);
        header.setAlignment(Pos.CENTER_LEFT);
        // Header stretches across the title bar, leaving room for the expand arrow and padding
        header.prefWidthProperty().bind(Bindings.max(0, pane.widthProperty().subtract(54)));

        // For a 400 px pane the header is 346 px wide; panes narrower than 54 px give 0, never a
        // negative width.
        pane.setGraphic(header);
        // GRAPHIC_ONLY keeps the pane's own text from being drawn beside the header.
        pane.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        pane.accessibleTextProperty().bind(titleLabel.textProperty());
        // The summary is only shown while the section is collapsed
        summary.visibleProperty().bind(pane.expandedProperty().not());
        // Binding managed to visible frees the summary's space while it is hidden.
        summary.managedProperty().bind(summary.visibleProperty());
        return pane;
    }
}
