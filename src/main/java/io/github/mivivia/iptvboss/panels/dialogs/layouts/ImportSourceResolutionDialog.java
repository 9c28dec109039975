/*
 * Shows a modal dialog asking how an incoming source should relate to the sources already present:
 * reuse one of them by its id, or import it as a new source, possibly after entering a username
 * and password. show builds the controls and wires two listeners that keep field enablement and
 * the OK button in step with the chosen radio button. It then blocks in showAndWait until the user
 * closes the dialog. The result converter turns the closing button and the current selections into
 * an immutable Result. Only an import that needs credentials also writes them into the passed
 * source through applyCredentials.
 */
package io.github.mivivia.iptvboss.panels.dialogs.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class ImportSourceResolutionDialog {

    /**
     * Kinds of outcome; the enum is private, so callers test a Result through its is- methods.
     */
    private enum Type {
        USE_EXISTING,
        IMPORT_NEW,
        CANCELLED
    }

    /**
     * Immutable outcome of show; only the use-existing form carries a source id, and the other two
     * keep it null.
     */
    public static class Result {
        private final Type type;
        private final Integer existingSourceId;

        private Result(Type type, Integer existingSourceId) {
            this.type = type;
            this.existingSourceId = existingSourceId;
        }

        public static Result useExisting(int existingSourceId) {
            return new Result(Type.USE_EXISTING, existingSourceId);
        }

        public static Result importNew() {
            return new Result(Type.IMPORT_NEW, null);
        }

        public static Result cancelled() {
            return new Result(Type.CANCELLED, null);
        }

        public boolean isUseExisting() {
            return type == Type.USE_EXISTING;
        }

        public boolean isImportNew() {
            return type == Type.IMPORT_NEW;
        }

        public boolean isCancelled() {
            return type == Type.CANCELLED;
        }

        /**
         * Null unless isUseExisting is true; for example, useExisting(7) makes this return 7.
         */
        public Integer getExistingSourceId() {
            return existingSourceId;
        }
    }

    /**
     * Blocks until the dialog closes, so it must be called on the JavaFX application thread.
     * Closing the window without a button gives an empty Optional, which becomes cancelled.
     * importSource is changed only when OK is pressed in import mode and credentials are required.
     */
    public Result show(Source importSource, ArrayList<Source> existingSources) {
        Dialog<Result> dialog = new Dialog<>();
        Window referenceWindow = IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, referenceWindow);
        // Any keyboard or mouse event inside the dialog restarts the application's shared
        // transition from the start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.sourceAlignment"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        dialog.setResizable(true);
        WindowBoundsUtil.configureDialog(dialog, referenceWindow, WindowBoundsUtil.DIALOG_POLICY);

        // Credentials are requested for any XCSource, and for any other source whose URL text
        // contains "username", such as a URL with "username=" in its query.
        boolean needsCredentials = importSource instanceof XCSource || importSource.getUrl().contains("username");

        Label intro = new Label(new TextFormatter()
                .setVariable("source", importSource.getName())
                .setVariable("url", importSource.getUrl())
                .format("dialogs.sourceAlignmentText"));
        intro.setWrapText(true);

        ToggleGroup modeGroup = new ToggleGroup();
        RadioButton useExisting = new RadioButton(new TextFormatter().format("dialogs.alignExistingSource"));
        useExisting.setToggleGroup(modeGroup);
        RadioButton importNew = new RadioButton(new TextFormatter().format("dialogs.importAsNewSource"));
        importNew.setToggleGroup(modeGroup);

        ComboBox<Source> sourceSelector = new ComboBox<>();
        sourceSelector.getItems().addAll(existingSources);
        sourceSelector.setPrefWidth(420);
        sourceSelector.setCellFactory(list -> new ImportSourceListCell());
        sourceSelector.setButtonCell(new ImportSourceListCell());
        // Preselecting the first entry lets OK be enabled at once when the user switches to reuse
        // mode.
        if (!existingSources.isEmpty()) {
            sourceSelector.getSelectionModel().selectFirst();
        }

        Label noExistingSources = new Label(new TextFormatter().format("dialogs.noExistingSourcesToAlign"));
        noExistingSources.setWrapText(true);
        // With no existing sources, the explanatory label is shown and the reuse radio button and
        // selector are disabled, which leaves import as the only choice.
        noExistingSources.setVisible(existingSources.isEmpty());
        sourceSelector.setDisable(existingSources.isEmpty());
        useExisting.setDisable(existingSources.isEmpty());

        Label usernameLabel = new Label(new TextFormatter().format("dialogs.username"));
        TextField username = new TextField();
        Label passwordLabel = new Label(new TextFormatter().format("dialogs.password"));
        TextField password = new TextField();

        GridPane credentialGrid = new GridPane();
        credentialGrid.setHgap(10);
        credentialGrid.setVgap(8);
        credentialGrid.add(usernameLabel, 0, 0);
        credentialGrid.add(username, 1, 0);
        credentialGrid.add(passwordLabel, 0, 1);
        credentialGrid.add(password, 1, 1);

        Label newSourceInfo = new Label(new TextFormatter().format(
                needsCredentials ? "dialogs.importNewSourceCreds" : "dialogs.importNewSourceNoCreds"));
        newSourceInfo.setWrapText(true);

        VBox existingBox = new VBox(8, useExisting, sourceSelector, noExistingSources);
        VBox newBox;
        if (needsCredentials) {
            newBox = new VBox(8, importNew, newSourceInfo, credentialGrid);
        } else {
            newBox = new VBox(8, importNew, newSourceInfo);
        }
        existingBox.setPadding(new Insets(6, 0, 0, 0));
        newBox.setPadding(new Insets(6, 0, 0, 0));

        if (existingSources.isEmpty()) {
            importNew.setSelected(true);
        } else {
            importNew.setSelected(true);
        }

        // Runs on every radio change. The selector is enabled only in reuse mode with at least one
        // entry, and the credential fields only in import mode when credentials are needed.
        Runnable updateState = () -> {
            boolean useExistingSelected = useExisting.isSelected();
            sourceSelector.setDisable(!useExistingSelected || existingSources.isEmpty());
            username.setDisable(!importNew.isSelected() || !needsCredentials);
            password.setDisable(!importNew.isSelected() || !needsCredentials);
        };

        useExisting.selectedProperty().addListener((obs, old, val) -> updateState.run());
        importNew.selectedProperty().addListener((obs, old, val) -> updateState.run());
        // Runs once so the initial enablement matches the default import selection before the
        // dialog appears.
        updateState.run();

        VBox content = new VBox(12, intro, existingBox, newBox);
        content.setPadding(new Insets(12));
        content.setAlignment(Pos.CENTER_LEFT);

        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(content);

        Button okButton = (Button) dialog.getDialogPane().lookupButton(okButtonType);
        // OK starts disabled and stays disabled while no mode is selected. Reuse mode needs a
        // selected source. Import mode needs a non-blank username only when credentials are
        // required, and the password may stay empty.
        Runnable updateOkDisabled = () -> {
            boolean disable = true;
            if (useExisting.isSelected()) {
                disable = sourceSelector.getSelectionModel().getSelectedItem() == null;
            } else if (importNew.isSelected()) {
                disable = needsCredentials && username.getText().isBlank();
            }
            okButton.setDisable(disable);
        };

        useExisting.selectedProperty().addListener((obs, old, val) -> updateOkDisabled.run());
        importNew.selectedProperty().addListener((obs, old, val) -> updateOkDisabled.run());
        sourceSelector.valueProperty().addListener((obs, old, val) -> updateOkDisabled.run());
        username.textProperty().addListener((obs, old, val) -> updateOkDisabled.run());
        updateOkDisabled.run();

        dialog.setResultConverter(button -> {
            // Any button other than OK, including Cancel, maps to a cancelled result.
            if (button != okButtonType) {
                return Result.cancelled();
            }

            if (useExisting.isSelected()) {
                Source selectedSource = sourceSelector.getSelectionModel().getSelectedItem();
                if (selectedSource != null) {
                    return Result.useExisting(selectedSource.getSourceId());
                }
                // OK is disabled in this state, but a null selection still maps to cancelled
                // rather than to a use-existing result with no id.
                return Result.cancelled();
            }

            // Credentials are applied inside the converter, so they are written only on
            // confirmation, and the source object is changed in place.
            if (needsCredentials) {
                applyCredentials(importSource, username.getText(), password.getText());
            }
            return Result.importNew();
        });

        // Deferred so focus is requested once the dialog is showing. The username field gets focus
        // when credentials are needed, otherwise the selector if it has entries.
        Platform.runLater(() -> {
            if (needsCredentials) {
                username.requestFocus();
            } else if (!existingSources.isEmpty()) {
                sourceSelector.requestFocus();
            }
        });

        Optional<Result> result = dialog.showAndWait();
        return result.orElseGet(Result::cancelled);
    }

    /**
     * XC sources only get the username and password set. M3U sources first have every occurrence
     * of "abc123xyz" in the URL replaced with the username and "efd345uvw" with the password, then
     * both fields are stored. Any other Source type is left unchanged.
     */
    private void applyCredentials(Source importSource, String username, String password) {
        if (importSource instanceof XCSource) {
            importSource.setUsername(username);
            importSource.setPassword(password);
            return;
        }
        if (importSource instanceof M3USource) {
            String url = importSource.getUrl();
            url = url.replace("abc123xyz", username);
            url = url.replace("efd345uvw", password);
            importSource.setUrl(url);
            importSource.setUsername(username);
            importSource.setPassword(password);
        }
    }

    /**
     * Renders a source as its name followed by its id, for example "Main (#3)". It serves both the
     * dropdown list and the button cell, so the closed combo box shows the same text.
     */
    private static class ImportSourceListCell extends ListCell<Source> {
        @Override
        protected void updateItem(Source item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused, so an empty cell must clear any text left from a previous item.
            if (empty || item == null) {
                setText("");
            } else {
                setText(item.getName() + " (#" + item.getSourceId() + ")");
            }
        }
    }
}
