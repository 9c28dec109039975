/*
 * Renders each Source in a JavaFX list as one row: a coloured health dot, the bold source name
 * above a line of type and health text, and a last-success label at the right. updateItem rebuilds
 * the whole row on every call. It takes the health level, label and style class from
 * SourceHealthPresentation.forSource and the time text from
 * SourceHealthPresentation.lastSuccessLabel, and healthColor turns the level into the dot's fill.
 */
package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.SourceHealthPresentation;
import io.github.mivivia.iptvboss.sources.Source;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.OverrunStyle;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class SourceCell extends ListCell<Source> {

    @Override
    public void updateItem(Source source, boolean empty) {
        super.updateItem(source, empty);

        // Cells are reused, so an empty or null item must clear both text and graphic, or the
        // previous source's row would stay visible.
        if (empty || source == null) {
            setText(null);
            setGraphic(null);
            return;
        }

        SourceHealthPresentation.State health = SourceHealthPresentation.forSource(source);
        Circle indicator = new Circle(5, healthColor(health.level()));
        indicator.getStyleClass().add("source-health-dot");

        Label name = new Label(source.toString());
        // The name colour comes from the source for the current theme; Color.valueOf throws if
        // that string is not a colour it can parse.
        name.setTextFill(Color.valueOf(source.getColor(IPTVBoss.getTheme())));
        name.setFont(Font.font(
                Font.getDefault().getFamily(),
                FontWeight.BOLD,
                13
        ));
        // An unbounded max width plus ellipsis lets a long name shrink and truncate inside the
        // text column instead of pushing the last-sync label out of the row.
        name.setMaxWidth(Double.MAX_VALUE);
        name.setTextOverrun(OverrunStyle.ELLIPSIS);

        // A missing type shows the fixed word Source; otherwise the type is upper-cased, so xc
        // becomes XC.
        Label type = new Label(source.getType() == null ? "Source" : source.getType().toUpperCase());
        type.getStyleClass().add("source-list-type");
        Label healthLabel = new Label(health.label());
        healthLabel.getStyleClass().addAll("source-list-health", health.styleClass());
        Label lastSync = new Label(SourceHealthPresentation.lastSuccessLabel(
                source.getLastSuccessAt(), source.getLastSync()));
        lastSync.getStyleClass().add("source-list-last-sync");

        HBox metadata = new HBox(6, type, new Label("•"), healthLabel);
        metadata.getStyleClass().add("source-list-metadata");

        VBox text = new VBox(4, name, metadata);
        // A zero minimum width together with ALWAYS horizontal grow lets this column take both
        // spare and missing space, so the dot and the last-sync label keep their natural size.
        text.setMinWidth(0);
        HBox.setHgrow(text, Priority.ALWAYS);

        HBox row = new HBox(9, indicator, text, lastSync);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("source-list-row");

        setText(null);
        setGraphic(row);
        // GRAPHIC_ONLY draws only the built row, with no cell text beside it.
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }

    /**
     * CANCELLED shares the warning amber. The switch has no default, so adding a constant to Level
     * would stop this from compiling until it gets a case.
     */
    private Color healthColor(SourceHealthPresentation.Level level) {
        return switch (level) {
            case HEALTHY -> Color.web("#36c275");
            case WARNING -> Color.web("#e4b94f");
            case FAILED -> Color.web("#e35d6a");
            case CANCELLED -> Color.web("#e4b94f");
            case NEUTRAL -> Color.web("#8e9aa5");
        };
    }
}
