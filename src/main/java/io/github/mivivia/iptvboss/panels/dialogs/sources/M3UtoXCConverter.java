/*
 * Asks for a URL, username and password, with the values passed in shown first, then replaces the
 * given M3U source with an XC source. The XC source keeps the M3U source's id, name and most of
 * its settings. Clicking OK with an empty URL or username leaves the dialog open and marks the
 * empty fields with an error style. After a confirmed OK, the swap, save, category and channel
 * loads and a first sync all run inside a ProgressWait task. The source list and layouts are then
 * refreshed on the FX thread through Platform.runLater.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.Collections;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.VBox;

public class M3UtoXCConverter {
    private final M3USource source;

    public M3UtoXCConverter(M3USource source, String url, String username, String password) {
        this.source = source;

        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        // Every input event inside the dialog restarts the application's shared transition from
        // the beginning.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.m3uToXC"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label urlIdLabel = new Label(new TextFormatter().format("dialogs.url"));
        final TextField urlTF = new TextField();
        urlTF.setMaxWidth(500);
        VBox urlBox = new VBox(urlIdLabel, urlTF);
        urlBox.setMinWidth(500);

        Label usernameLabel = new Label(new TextFormatter().format("dialogs.username"));
        usernameLabel.setMinWidth(230);
        final TextField usernameTF = new TextField();
        usernameTF.setMinWidth(230);
        // Checks the username again on each change, so the error style appears and clears as the
        // user types.
        usernameTF.textProperty().addListener((observable, oldValue, newValue) -> {
            validate(usernameTF);
        });
        VBox usernameBox = new VBox(usernameLabel, usernameTF);

        Label passwordLabel = new Label(new TextFormatter().format("dialogs.password"));
        passwordLabel.setMinWidth(230);
        final TextField passwordTF = new TextField();
        passwordTF.setMinWidth(230);
        VBox passwordBox = new VBox(passwordLabel, passwordTF);

        // These values are set after the username listener is attached, so a non-empty prefilled
        // username runs validate once.
        urlTF.setText(url);
        usernameTF.setText(username);
        passwordTF.setText(password);

        VBox box = new VBox(urlBox, usernameBox, passwordBox);
        box.setSpacing(10);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(box);

        // Focus is requested after the current pulse, once the dialog is showing, so the URL field
        // gets it.
        Platform.runLater(urlTF::requestFocus);
        // Passes the clicked button through unchanged, so the result below can be compared with
        // ButtonType.OK.
        dialog.setResultConverter(dialogButton -> dialogButton);

        final Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        // isValid returns true when a field is empty. Consuming the ACTION event stops the OK
        // button from closing the dialog, and both fields have already been styled.
        okButton.addEventFilter(ActionEvent.ACTION, ae -> {
            if (isValid(urlTF, usernameTF)) {
                ae.consume();
            }
        });
        Optional<ButtonType> result = dialog.showAndWait();

        result.ifPresent(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                Runnable runnable = () -> {
                    // Values that exist on the M3U source are copied over. The type, stream
                    // format, time zone and the remaining literals are fixed values here. The text
                    // fields are read when the task runs, after the dialog has closed.
                    XCSource xcSource = new XCSource(source.getSourceId(), source.getName(), "xc",
                            usernameTF.getText(), passwordTF.getText(), "TS", urlTF.getText(), source.syncOnStart(),
                            source.getLastSync(), source.autoDeleteRemoved(), source.isAutoEnableNewCategories(),
                            source.getDaysToWaitForRemoval(), source.getLastOutput(), true, 15, "", "",
                            source.getColor(), source.getDarkColor(), source.isIgnoreVod(), source.isIgnoreSeries(),
                            source.getPrefix(), source.isUseAsPrefix(), source.isOutputVodToM3u(),
                            source.isOutputSeriesToM3u(), "UTC", source.getCustomSportsChannelNames());

                    // Removing and then adding, with the same source id reused, puts the new
                    // source in the old one's place in the manager's list.
                    IPTVBoss.getSourceManager().getSources().remove(source);
                    IPTVBoss.getSourceManager().getSources().add(xcSource);
                    IPTVBoss.getDatabase().updateSource(xcSource);
                    xcSource.loadCategories();
                    // Clear the loaded categories before loading channels
                    for (Category category : xcSource.getCategories()) {
                        xcSource.removeCategory(category);
                    }
                    xcSource.loadChannels();

                    // Auto-enable new categories for the initial sync, then restore the original setting
                    xcSource.setAutoEnableNewCategories(true);
                    xcSource.sync(false, false, true);
                    IPTVBoss.retryAedAssignmentsAfterSourceSync("M3U to XC conversion synchronization");
                    xcSource.setAutoEnableNewCategories(source.isAutoEnableNewCategories());

                    // Categories are reloaded after the sync, so the source reflects whatever the
                    // sync added or enabled.
                    xcSource.loadCategories();
                    // Anything that touches the UI is posted to the FX thread, not run inside the
                    // progress task.
                    Runnable later = () -> {
                        IPTVBoss.getSourceGUIPane().updateSourceListView(source);
                        // The sync status string is compared without regard to case. Only a
                        // "success" status leads to pruning empty layout groups; any other status
                        // runs a full layout update.
                        if ("success".equalsIgnoreCase(xcSource.getLastStatus())) {
                            IPTVBoss.getLayoutManager().cleanupEmptyLayoutGroupsOnSync();
                        } else {
                            IPTVBoss.getLayoutManager().updateLayouts();
                        }
                    };
                    Platform.runLater(later);
                };
                new ProgressWait(null, runnable,
                        "Converting Source to XC: " + source.getName(), "Error Updating Source");
            }
        });

    }

    /**
     * Whitespace-only text counts as empty. The "error" class is added only if it is not already
     * there, and clearing removes every copy of it.
     */
    private boolean validate(TextField tf) {
        ObservableList<String> styleClass = tf.getStyleClass();

        if (tf.getText().trim().isEmpty()) {
            if (!styleClass.contains("error")) {
                styleClass.add("error");
            }
            return false;
        }
        styleClass.removeAll(Collections.singleton("error"));
        return true;
    }

    // Returns true when at least one field is invalid
    private boolean isValid(TextField urlTF, TextField usernameTF) {
        // Both fields are always checked, with no short-circuit, so each gets its style. For
        // example, an empty URL with username "bob" sets result to false, so the method returns
        // true.
        boolean result = validate(urlTF);
        if (!validate(usernameTF)) {
            result = false;
        }
        return !result;
    }

}
