/*
 * Maps a region's width to one of three density levels and keeps exactly one matching style class
 * on the region as it resizes. bind installs a width listener and also applies the current width
 * at once, so the class is correct before the first resize.
 */
package io.github.mivivia.iptvboss.panels;

import javafx.beans.value.ObservableValue;
import javafx.scene.layout.Region;

final class DashboardDensity {
    static final double COMPACT_BREAKPOINT = 900.0;
    static final double TINY_BREAKPOINT = 650.0;

    private DashboardDensity() {
    }

    enum Level {
        COMFORTABLE("dashboard-comfortable"),
        COMPACT("dashboard-compact"),
        TINY("dashboard-tiny");

        private final String styleClass;

        Level(String styleClass) {
            this.styleClass = styleClass;
        }

        String styleClass() {
            return styleClass;
        }
    }

    static Level forWidth(double width) {
        // NaN or infinite widths fall to TINY, as does anything under 650; for example, 700 gives
        // COMPACT and 900 or more gives COMFORTABLE.
        if (!Double.isFinite(width) || width < TINY_BREAKPOINT) {
            return Level.TINY;
        }
        if (width < COMPACT_BREAKPOINT) {
            return Level.COMPACT;
        }
        return Level.COMFORTABLE;
    }

    static void bind(Region dashboard) {
        dashboard.widthProperty().addListener((ObservableValue<? extends Number> obs, Number oldWidth, Number newWidth)
                -> apply(dashboard, newWidth.doubleValue()));
        apply(dashboard, dashboard.getWidth());
    }

    private static void apply(Region dashboard, double width) {
        Level density = forWidth(width);
        // All three classes are removed before one is added, so repeated resizes never leave two
        // density classes on the region.
        dashboard.getStyleClass().removeAll(
                Level.COMFORTABLE.styleClass(),
                Level.COMPACT.styleClass(),
                Level.TINY.styleClass());
        dashboard.getStyleClass().add(density.styleClass());
    }
}
