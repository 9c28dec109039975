/*
 * Writes each row as comma-joined, escaped fields in UTF-8, then logs where the file went. When a
 * GUI runs, it also shows an information alert with the absolute path.
 */
package io.github.mivivia.iptvboss.utils;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.control.Alert;

/** Writes rows to a CSV file and tells the user where it went. */
public class ConvertToCSV {

    public ConvertToCSV(String path, List<String[]> dataLines, String title) {
        File file = new File(path);
        // The file is created or overwritten, and try-with-resources closes it before the log
        // entry and alert.
        try (PrintWriter writer = new PrintWriter(file, StandardCharsets.UTF_8)) {
            for (String[] line : dataLines) {
                writer.println(Stream.of(line).map(ConvertToCSV::escape).collect(Collectors.joining(",")));
            }
        } catch (IOException e) {
            IPTVBoss.getErrorHandler().handleError(title, "Unable to write " + path, e);
            // After a write error the error handler reports it, and nothing is logged or shown.
            return;
        }
        IPTVBoss.getMainLogger().write(title + " exported to " + file.getAbsolutePath(), LogLevel.INFO);
        if (IPTVBoss.isUsingGUI()) {
            // The alert is built and shown on the JavaFX application thread through runLater.
            Platform.runLater(() -> {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                IPTVBoss.initDialogOwner(alert);
                alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                alert.setTitle(title);
                alert.setHeaderText(title + " Exported");
                alert.setContentText(file.getAbsolutePath());
                alert.showAndWait();
            });
        }
    }

    /**
     * null becomes an empty field and line breaks become spaces. A field with a comma or quote is
     * wrapped in quotes with inner quotes doubled, so a"b,c becomes "a""b,c".
     */
    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        String escaped = value.replaceAll("\\R", " ");
        if (escaped.contains(",") || escaped.contains("\"")) {
            escaped = "\"" + escaped.replace("\"", "\"\"") + "\"";
        }
        return escaped;
    }
}
