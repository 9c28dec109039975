/*
 * Builds a JavaFX log viewer panel where the user picks a log type, then one of that type's log
 * files, and reads up to a set number of its lines, newest first or oldest first. Choosing a type
 * asks LoggerManager for that logger's file paths and lists them newest date first. Choosing a
 * file, toggling a checkbox or pausing while editing the line count all go through
 * updateLogTextArea. That method starts a background thread which reads the file, masks
 * credentials and known user and source names when hiding is on, and posts the text back on the FX
 * thread. The name lists are rebuilt at the start of each load.
 */
package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.io.input.ReversedLinesFileReader;

public class LogViewerGUI {

    /**
     * Log type keys shown in the type combo; each one is passed to LoggerManager.getLogger as is,
     * and refresh puts them back.
     */
    private static final String[] logTypes = {
            "IPTVBoss",
            "NoGUI",
            "XCServer",
            "AdvEPGDummy"
    };

    private final ComboBox<String> logTypeComboBox;
    private final ComboBox<String> logDateComboBox;
    private final TextArea logTextArea;
    private final StackPane mainContent;
    private final CheckBox hideSensitiveInfoCheckBox;
    private final TextField numberOfLinesTextField;
    /**
     * Milliseconds of the most recent keypress in the line-count field; 0 means no edit is
     * pending, and every debounce timer reads this one value.
     */
    private final LongProperty editingNumberOfLines = new SimpleLongProperty(0);
    private final CheckBox sortOrderCheckBox;
    /**
     * Filled from the source manager at the start of each load and read by hideNames on the loader
     * thread.
     */
    private final List<String> usernamesToHide = new ArrayList<>();
    private final List<String> sourceNamesToHide = new ArrayList<>();

    public LogViewerGUI(Stage stage) {
        mainContent = new StackPane();
        mainContent.getStyleClass().add("log-viewer-root");
        logTextArea = new TextArea();
        logTextArea.getStyleClass().add("log-viewer-text-area");
        logDateComboBox = new ComboBox<>();
        logTypeComboBox = new ComboBox<>();

        final Label numberOfLinesLabel = new Label("# Lines:");
        numberOfLinesLabel.getStyleClass().add("log-viewer-label");
        numberOfLinesTextField = new TextField();
        numberOfLinesTextField.setText("1000");
        numberOfLinesTextField.setMinWidth(20);
        numberOfLinesTextField.setPrefColumnCount(5);
        numberOfLinesTextField.getStyleClass().add("log-viewer-input");
        // Reload only once typing has paused for about a second
        numberOfLinesTextField.setOnKeyPressed(event -> {
            // Each keypress overwrites the timestamp, so earlier timers see a gap under a second
            // and skip; e.g. keys at 0 ms and 400 ms: the first timer checks near 1000 ms (gap
            // 600, skip), the second near 1400 ms (gap 1000, reload).
            editingNumberOfLines.setValue(System.currentTimeMillis());
            Thread thread = new Thread(() -> {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                // The check and the reload touch controls, so they run on the FX thread.
                Platform.runLater(() -> {
                    if (editingNumberOfLines.get() != 0 && System.currentTimeMillis() - editingNumberOfLines.get() > 999) {
                        try {
                            int numberOfLines = Integer.parseInt(numberOfLinesTextField.getText());
                            // Clamps the count: below 1 becomes 25, above 10000 becomes 10000, and
                            // non-numeric text becomes 1000; e.g. "0" turns into 25 and "abc" into
                            // 1000.
                            if (numberOfLines < 1) {
                                numberOfLinesTextField.setText("25");
                            } else if (numberOfLines > 10000) {
                                numberOfLinesTextField.setText("10000");
                            }
                        } catch (NumberFormatException e) {
                            numberOfLinesTextField.setText("1000");
                        }
                        updateLogTextArea();
                        // Resetting to 0 makes any other timer from the same burst of keys skip
                        // the reload.
                        editingNumberOfLines.setValue(0);
                    }
                });
            });
            thread.start();
        });

        hideSensitiveInfoCheckBox = new CheckBox("Hide Sensitive Info");
        hideSensitiveInfoCheckBox.setSelected(true);
        hideSensitiveInfoCheckBox.getStyleClass().add("log-viewer-control");
        hideSensitiveInfoCheckBox.setAlignment(Pos.CENTER_LEFT);
        hideSensitiveInfoCheckBox.setOnAction(event -> {
            updateLogTextArea();
        });

        HBox numberOfLinesBox = new HBox(numberOfLinesLabel, numberOfLinesTextField);
        numberOfLinesBox.setSpacing(5);
        numberOfLinesBox.setAlignment(Pos.CENTER_LEFT);

        sortOrderCheckBox = new CheckBox("Show Newest Lines First");
        sortOrderCheckBox.setSelected(true);
        sortOrderCheckBox.getStyleClass().add("log-viewer-control");
        sortOrderCheckBox.setOnAction(event -> {
            updateLogTextArea();
        });

        final Button button = new Button("Save Log Section");
        button.getStyleClass().add("log-viewer-button");
        button.setOnAction(event -> {
            // Saves everything currently shown, not just the highlighted part; an empty area does
            // nothing.
            String selectedText = logTextArea.getText();
            if (!selectedText.isEmpty()) {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Save Selected Text");
                // The default name is the selected log type plus the current milliseconds, e.g.
                // "XCServer_<millis>.txt".
                fileChooser.setInitialFileName(logTypeComboBox.getSelectionModel().getSelectedItem() + "_" + System.currentTimeMillis() + ".txt");
                // Returns null when the dialog is cancelled, so nothing is written.
                File file = fileChooser.showSaveDialog(stage);
                if (file != null) {
                    try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                        writer.write(selectedText);
                    } catch (IOException ex) {
                        // Write failures are only logged at INFO; the user sees no message.
                        io.github.mivivia.iptvboss.IPTVBoss.getMainLogger().write(ex, io.github.mivivia.iptvboss.utils.loggers.LogLevel.INFO);
                    }
                }
            }
        });

        HBox sortOrderBox = new HBox(hideSensitiveInfoCheckBox, numberOfLinesBox, sortOrderCheckBox, button);
        sortOrderBox.setSpacing(15);
        sortOrderBox.setAlignment(Pos.CENTER_LEFT);

        logTextArea.setEditable(false);
        logTextArea.setWrapText(false);
        logTextArea.setPromptText("Select a log file to view");
        // The text area follows the stage size, less 100 px in each direction.
        logTextArea.prefHeightProperty().bind(stage.heightProperty().subtract(100));
        logTextArea.prefWidthProperty().bind(stage.widthProperty().subtract(100));

        final ContextMenu contextMenu = new ContextMenu();
        final MenuItem copyItem = new MenuItem("Copy Selection");
        copyItem.setOnAction(e -> logTextArea.copy());
        final MenuItem saveSelectionItem = getSaveSelectionMenuItem(stage);
        final MenuItem selectAllItem = new MenuItem("Select All");
        selectAllItem.setOnAction(e -> logTextArea.selectAll());
        contextMenu.getItems().addAll(copyItem, saveSelectionItem, selectAllItem);
        logTextArea.setContextMenu(contextMenu);

        logDateComboBox.setPromptText("Select Log File");
        // Being editable, a typed path also reaches updateLogTextArea as the combo value.
        logDateComboBox.setEditable(true);
        logDateComboBox.setPrefHeight(30);
        logDateComboBox.setMaxHeight(30);
        logDateComboBox.setMinHeight(30);
        logDateComboBox.getStyleClass().add("log-viewer-input");
        logDateComboBox.setOnAction(event -> {
            updateLogTextArea();
        });

        logTypeComboBox.setPromptText("Select Log Type");
        logTypeComboBox.setEditable(true);
        logTypeComboBox.setPrefWidth(200);
        logTypeComboBox.setMaxWidth(200);
        logTypeComboBox.setMinWidth(200);
        logTypeComboBox.setPrefHeight(30);
        logTypeComboBox.setMaxHeight(30);
        logTypeComboBox.setMinHeight(30);
        logTypeComboBox.getItems().addAll(logTypes);
        logTypeComboBox.getStyleClass().add("log-viewer-input");
        logTypeComboBox.setOnAction(event -> {
            String selectedLogType = logTypeComboBox.getValue();
            // Empties the file list and selection before loading the new type's files, so files of
            // the previous type are not left on offer.
            logDateComboBox.getSelectionModel().clearSelection();
            logDateComboBox.getItems().clear();
            logTextArea.setPromptText("Select a log file to view");
            if (selectedLogType != null && !selectedLogType.isEmpty()) {
                getLogDates(selectedLogType);
            }
        });

        HBox topBox = new HBox(logTypeComboBox, logDateComboBox);
        topBox.getStyleClass().add("log-viewer-toolbar");
        topBox.setSpacing(10);
        topBox.setAlignment(Pos.CENTER_LEFT);

        VBox logsBox = new VBox(logTextArea);
        logsBox.getStyleClass().add("log-viewer-logs-box");
        VBox mainBox = new VBox(topBox, sortOrderBox, logsBox);
        mainBox.setSpacing(10);
        mainBox.getStyleClass().add("log-viewer-panel");
        sortOrderBox.getStyleClass().add("log-viewer-toolbar");
        VBox.setVgrow(logsBox, javafx.scene.layout.Priority.ALWAYS);

        mainContent.getChildren().add(mainBox);
    }

    /**
     * Context-menu item that saves only the highlighted text, using the same chooser and default
     * name as the save button.
     */
    private MenuItem getSaveSelectionMenuItem(Stage stage) {
        final MenuItem saveSelectionItem = new MenuItem("Save Selection to File");
        saveSelectionItem.setOnAction(e -> {
            String selectedText = logTextArea.getSelectedText();
            // With nothing highlighted the selected text is empty and the action does nothing.
            if (!selectedText.isEmpty()) {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Save Selected Text");
                fileChooser.setInitialFileName(logTypeComboBox.getSelectionModel().getSelectedItem() + "_" + System.currentTimeMillis() + ".txt");
                File file = fileChooser.showSaveDialog(stage);
                if (file != null) {
                    try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                        writer.write(selectedText);
                    } catch (IOException ex) {
                        io.github.mivivia.iptvboss.IPTVBoss.getMainLogger().write(ex, io.github.mivivia.iptvboss.utils.loggers.LogLevel.INFO);
                    }
                }
            }
        });
        return saveSelectionItem;
    }

    /**
     * Single entry point for every reload: it clears the area and shows "Loading..." as the prompt
     * while the background read runs; an empty or null choice restores the default prompt.
     */
    private void updateLogTextArea() {
        String selectedLogFile = logDateComboBox.getValue();
        logTextArea.clear();
        if (selectedLogFile != null && !selectedLogFile.isEmpty()) {
            logTextArea.setPromptText("Loading...");
            loadFileIntoTextArea(selectedLogFile, logTextArea);
        } else {
            logTextArea.setPromptText("Select a log file to view");
        }
    }

    /**
     * Gets the file paths from the logger registered under the type name, sorts them newest first
     * and replaces the combo items.
     */
    private void getLogDates(String selectedLogType) {
        List<String> logs = LoggerManager.getInstance().getLogger(selectedLogType).getCurrentLogs();
        sortLogs(logs);
        logDateComboBox.getItems().clear();
        logDateComboBox.getItems().addAll(logs);
    }

    /**
     * Orders by the date in each file name, taken between the first '-' and the last '.' and
     * parsed as an ISO date, so "name-YYYY-MM-DD.log" yields "YYYY-MM-DD"; comparing date2 to
     * date1 puts newer files first, and a pair where either date fails to parse counts as equal.
     */
    private void sortLogs(List<String> logs) {
        logs.sort((log1, log2) -> {
            String filename1 = new File(log1).getName();
            String filename2 = new File(log2).getName();

            String datePart1 = filename1.substring(filename1.indexOf("-") + 1, filename1.lastIndexOf("."));
            String datePart2 = filename2.substring(filename2.indexOf("-") + 1, filename2.lastIndexOf("."));

            try {
                LocalDate date1 = LocalDate.parse(datePart1);
                LocalDate date2 = LocalDate.parse(datePart2);

                return date2.compareTo(date1);
            } catch (DateTimeParseException e) {
                return 0;
            }
        });
    }

    /**
     * Runs on a new thread. In newest-first mode ReversedLinesFileReader reads from the end of the
     * file; otherwise lines are read from the start. On an IO error the message is appended after
     * any lines already read.
     */
    private void loadFileIntoTextArea(String filePath, TextArea textArea) {
        new Thread(() -> {
            updateUsernamesToHide();
            updateSourceNamesToHide();
            int count = 0;
            StringBuilder content = new StringBuilder();
            String actualFilePath = filePath;
            if (sortOrderCheckBox.isSelected()) {
                try (ReversedLinesFileReader reader = ReversedLinesFileReader
                        .builder()
                        .setFile(new File(actualFilePath))
                        .get()) {
                    String line;
                    // The limit is parsed from the field on each pass, and count holds the lines
                    // appended so far, so a limit of 1000 stops after 1000 lines.
                    while ((line = reader.readLine()) != null && count < Integer.parseInt(numberOfLinesTextField.getText())) {
                        if (hideSensitiveInfoCheckBox.isSelected()) {
                            line = censorSensitiveInfo(line);
                        }
                        content.append(line).append("\n");
                        count++;
                    }
                } catch (IOException e) {
                    content.append("Error loading file: ").append(e.getMessage());
                }
            } else {
                try (BufferedReader reader = new BufferedReader(new FileReader(actualFilePath))) {
                    String line;
                    while ((line = reader.readLine()) != null && count < Integer.parseInt(numberOfLinesTextField.getText())) {
                        if (hideSensitiveInfoCheckBox.isSelected()) {
                            line = censorSensitiveInfo(line);
                        }
                        content.append(line).append("\n");
                        count++;
                    }
                } catch (IOException e) {
                    content.append("Error loading file: ").append(e.getMessage());
                }
            }
            // The text area may only be changed on the FX thread.
            Platform.runLater(() -> textArea.setText(content.toString()));
        }).start();
    }

    /**
     * Rebuilds the username list only when the source manager's user count differs from the list's
     * size; null or empty names are left out.
     */
    private void updateUsernamesToHide() {
        List<User> users = io.github.mivivia.iptvboss.IPTVBoss.getSourceManager().getUsers();
        if (users != null && users.size() != usernamesToHide.size()) {
            usernamesToHide.clear();
            for (User user : users) {
                if (user.getUserName() != null && !user.getUserName().isEmpty()) {
                    usernamesToHide.add(user.getUserName());
                }
            }
        }
    }

    /**
     * Whenever the source list is non-null, rebuilds the list from source names and then custom
     * EPG display names, leaving out empty ones.
     */
    private void updateSourceNamesToHide() {
        List<Source> sources = io.github.mivivia.iptvboss.IPTVBoss.getSourceManager().getSources();
        List<EpgSource> epgSources = io.github.mivivia.iptvboss.IPTVBoss.getEpgManger().getCustomEpgSources();
        if (sources != null) {
            sourceNamesToHide.clear();
            for (Source source : sources) {
                if (source != null && !source.getName().isEmpty()) {
                    sourceNamesToHide.add(source.getName());
                }
            }
            for (EpgSource epgSource : epgSources) {
                if (epgSource != null && !epgSource.getDisplayName().isEmpty()) {
                    sourceNamesToHide.add(epgSource.getDisplayName());
                }
            }
        }
    }

    /**
     * Masks the whole line if it is an https line ending in "dl=1" or mentions tinyurl.com/;
     * otherwise masks one credential with the regex and then hides known names.
     */
    private String censorSensitiveInfo(String line) {
        if ((line.contains("https://") && line.endsWith("dl=1")) || line.contains("tinyurl.com/")) {
            return "**************************************************************************************";
        }
        // One branch is "password=" followed by word characters (groups 1 and 2); the other is a
        // /live/, /series/ or /movie/ path with one segment (group 3), the next segment (group 4)
        // and an optional rest (group 5).
        String combinedRegex = "(password=)(\\w+)|(/live/\\w+/|/series/\\w+/|/movie/\\w+/)(\\w+)(/.*)?";
        Pattern combinedPattern = Pattern.compile(combinedRegex);
        Matcher matcher = combinedPattern.matcher(line);
        StringBuilder result = new StringBuilder();
        // Only the first match is rewritten, because find is called once; later matches in the
        // same line stay as they are.
        if (matcher.find()) {
            String censoredPassword = "";
            if (matcher.group(2) != null) {
                String password = matcher.group(2);
                if (password.length() > 1) {
                    // Keeps only the last character: "secret1" becomes "******1", and a
                    // one-character value is left as it is.
                    censoredPassword = "*".repeat(password.length() - 1) + password.charAt(password.length() - 1);
                } else {
                    censoredPassword = password;
                }
                matcher.appendReplacement(result, matcher.group(1) + censoredPassword);
            } else if (matcher.group(4) != null) {
                String password = matcher.group(4);
                if (password.length() > 1) {
                    censoredPassword = "*".repeat(password.length() - 1) + password.charAt(password.length() - 1);
                } else {
                    censoredPassword = password;
                }
                matcher.appendReplacement(result, matcher.group(3) + censoredPassword + (matcher.group(5) != null ? matcher.group(5) : ""));
            }
        }
        // Appends the text after the match, or the whole line when nothing matched.
        matcher.appendTail(result);
        return hideNames(result.toString());
    }

    /**
     * Replaces every occurrence of each username and then of each source name with the same number
     * of asterisks, e.g. "Alpha" becomes "*****".
     */
    private String hideNames(String line) {
        for (String username : usernamesToHide) {
            if (line.contains(username)) {
                line = line.replace(username, "*".repeat(username.length()));
            }
        }
        for (String sourceName : sourceNamesToHide) {
            if (line.contains(sourceName)) {
                line = line.replace(sourceName, "*".repeat(sourceName.length()));
            }
        }
        return line;
    }

    /**
     * Root node for the host window to embed.
     */
    public StackPane getMainContent() {
        return mainContent;
    }

    /**
     * Restores the type list and clears the file list and the text; the name lists and checkbox
     * states are kept.
     */
    public void refresh() {
        logTextArea.clear();
        logDateComboBox.getItems().clear();
        logTypeComboBox.getItems().clear();
        logTypeComboBox.getItems().addAll(logTypes);
    }
}
