/*
 * Lays out the import dialog's source, groups and channel panes side by side in one row, with a
 * draggable gutter between each pair. The source and groups panes start at widths read from the
 * configuration. Each gutter resizes the pane to its left and saves the new width back to the
 * configuration. The channel pane takes whatever width remains. Each gutter's press handler
 * records a starting point, and its drag handler measures every move from that point, so the two
 * handlers share a small array per gutter.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.IPTVBoss;

import javafx.scene.Cursor;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * Builds the three resizable panes of the import-channels dialog. The source and groups panes are
 * fixed width and restored from configuration. The channel pane retains flexible width and is the only
 * expandable region.
 */
final class ImportPaneResizeSupport {
    /**
     * Used for the gutters' own width, and also subtracted twice when a drag works out how much
     * room is left, once for each gutter in the row.
     */
    private static final double GUTTER_WIDTH = 6;
    private static final double SOURCE_MIN_WIDTH = 180;
    private static final double GROUPS_MIN_WIDTH = 180;
    private static final double CHANNELS_MIN_WIDTH = 220;

    private ImportPaneResizeSupport() {}

    /**
     * Widths are set before the row is built, so the row's first layout already uses the saved
     * sizes. The channel pane keeps its flexible width.
     */
    static HBox createColumns(Region sourcePane, Region groupsPane, Region channelsPane) {
        setFixedWidth(sourcePane, IPTVBoss.getConfig().getImportDialogSourceWidth());
        setFixedWidth(groupsPane, IPTVBoss.getConfig().getImportDialogGroupsWidth());
        channelsPane.setMinWidth(CHANNELS_MIN_WIDTH);
        channelsPane.setMaxWidth(Double.MAX_VALUE);

        Region sourceGutter = createGutter();
        Region groupsGutter = createGutter();
        HBox columns = new HBox(
                sourcePane,
                sourceGutter,
                groupsPane,
                groupsGutter,
                channelsPane);
        // The channel pane is the only child given a grow priority, so any extra row width goes to
        // it and not to the fixed panes.
        HBox.setHgrow(channelsPane, Priority.ALWAYS);

        configureSourceGutter(sourceGutter, columns, sourcePane, groupsPane);
        configureGroupsGutter(groupsGutter, columns, sourcePane, groupsPane);
        return columns;
    }

    /**
     * Min, pref and max are all pinned to GUTTER_WIDTH so the gutter never stretches or shrinks.
     * The style class lets the stylesheet draw the handle.
     */
    private static Region createGutter() {
        Region gutter = new Region();
        gutter.setMinWidth(GUTTER_WIDTH);
        gutter.setPrefWidth(GUTTER_WIDTH);
        gutter.setMaxWidth(GUTTER_WIDTH);
        gutter.setCursor(Cursor.H_RESIZE);
        gutter.getStyleClass().add("import-dialog-resize-gutter");
        return gutter;
    }

    private static void configureSourceGutter(Region gutter, HBox columns, Region sourcePane, Region groupsPane) {
        // Index 0 holds the scene X at mouse press and index 1 holds the pane width at press. Each
        // drag measures from this origin, so rounding from earlier drag events never builds up.
        final double[] drag = new double[2];
        gutter.setOnMousePressed(event -> {
            drag[0] = event.getSceneX();
            drag[1] = sourcePane.getWidth();
        });
        gutter.setOnMouseDragged(event -> {
            // The widest the source pane may be while the channel pane keeps its minimum, e.g. row
            // 1000, groups 250: 1000 - 250 - 220 - 12 = 518.
            double maximum = columns.getWidth()
                    - groupsPane.getWidth()
                    - CHANNELS_MIN_WIDTH
                    - (GUTTER_WIDTH * 2);
            // The upper bound is raised to at least the minimum, so a narrow row (maximum 100)
            // gives a range of 180..180 and not an inverted one.
            double width = clamp(
                    drag[1] + event.getSceneX() - drag[0],
                    SOURCE_MIN_WIDTH,
                    Math.max(SOURCE_MIN_WIDTH, maximum));
            setFixedWidth(sourcePane, width);
            // The width is saved on every drag event, not only when the mouse is released.
            IPTVBoss.getConfig().setImportDialogSourceWidth(width);
        });
    }

    /**
     * Works the same way as the source gutter, but resizes the groups pane and subtracts the
     * source pane's current width when working out the limit.
     */
    private static void configureGroupsGutter(Region gutter, HBox columns, Region sourcePane, Region groupsPane) {
        final double[] drag = new double[2];
        gutter.setOnMousePressed(event -> {
            drag[0] = event.getSceneX();
            drag[1] = groupsPane.getWidth();
        });
        gutter.setOnMouseDragged(event -> {
            double maximum = columns.getWidth()
                    - sourcePane.getWidth()
                    - CHANNELS_MIN_WIDTH
                    - (GUTTER_WIDTH * 2);
            double width = clamp(
                    drag[1] + event.getSceneX() - drag[0],
                    GROUPS_MIN_WIDTH,
                    Math.max(GROUPS_MIN_WIDTH, maximum));
            setFixedWidth(groupsPane, width);
            IPTVBoss.getConfig().setImportDialogGroupsWidth(width);
        });
    }

    /**
     * A NaN or infinite value falls back to the minimum. Otherwise the value is bounded to
     * [minimum, maximum], with the minimum winning if the two cross.
     */
    private static double clamp(double value, double minimum, double maximum) {
        if (!Double.isFinite(value)) {
            return minimum;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Setting min, pref and max to the same value stops the HBox from growing or shrinking this
     * pane.
     */
    private static void setFixedWidth(Region pane, double width) {
        pane.setMinWidth(width);
        pane.setPrefWidth(width);
        pane.setMaxWidth(width);
    }
}
