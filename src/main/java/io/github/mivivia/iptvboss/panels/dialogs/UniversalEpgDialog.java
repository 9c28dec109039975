/*
 * Builds a settings dialog for the universal EPG options, fills it from the shared Config returned
 * by IPTVBoss.getConfig(), and blocks in showAndWait until it is closed. The constructor lays out
 * check boxes, text fields and link rows, and wires updateComponents so the enable box greys out
 * the other inputs. On OK, the result converter writes the control values back into that same
 * Config object, normalising the cloud and output folder paths first. On Cancel, nothing is
 * written.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.io.File;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class UniversalEpgDialog {

    /**
     * Kept as fields because updateComponents and the result converter read them after the layout
     * code has finished.
     */
    private final CheckBox useUniversalEpg;
    private final TextField epgFilename;
    private final CheckBox uploadRawEpg;
    private final CheckBox uploadZippedEpg;
    private final CheckBox useCustomOutputDirectory;
    private final TextField customOutputFolder;
    private final TextField cloudFolder;

    public UniversalEpgDialog() {

        Dialog<Config> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        // Any input event inside the pane restarts the transition from IPTVBoss.getTransition()
        // from its beginning.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.uniEpgSettings"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        useUniversalEpg = new CheckBox(new TextFormatter().format("dialogs.enableUniEpg"));
        useUniversalEpg.setSelected(IPTVBoss.getConfig().isEnableUniversalEpg());

        Label epgFilenameLabel = new Label(new TextFormatter().format("dialogs.epgFilename"));
        epgFilename = new TextField();
        epgFilename.setText(IPTVBoss.getConfig().getEpgFileName());
        VBox epgFilenameBox = new VBox(epgFilenameLabel, epgFilename);
        epgFilenameBox.setMinWidth(100);

        uploadRawEpg = new CheckBox(new TextFormatter().format("dialogs.uploadEpg"));
        uploadRawEpg.setSelected(IPTVBoss.getConfig().isUploadRawEPG());

        uploadZippedEpg = new CheckBox(new TextFormatter().format("dialogs.uploadZippedEpg"));
        uploadZippedEpg.setSelected(IPTVBoss.getConfig().isUploadZippedEPG());

        // Its selection is set further down, after the action handlers are attached.
        useCustomOutputDirectory = new CheckBox(new TextFormatter().format("dialogs.useCustomFolder"));

        Label customOutputFolderLabel = new Label(new TextFormatter().format("dialogs.customFolder"));
        customOutputFolder = new TextField();
        customOutputFolder.setText(IPTVBoss.getConfig().getOutputDirectory());
        customOutputFolder.setMinWidth(500);
        VBox customOutputFolderBox = new VBox(customOutputFolderLabel, customOutputFolder);
        customOutputFolderBox.setMinWidth(100);

        Label cloudFolderLabel = new Label(new TextFormatter().format("dialogs.cloudProviderFolder"));
        cloudFolder = new TextField();
        cloudFolder.setText(IPTVBoss.getConfig().getCloudFolder());
        VBox cloudFolderBox = new VBox(cloudFolderLabel, cloudFolder);
        cloudFolderBox.setMinWidth(100);

        // setOnAction reacts only to user clicks, not to setSelected, so the programmatic
        // selections below do not trigger these handlers.
        useUniversalEpg.setOnAction(event -> updateComponents());
        useCustomOutputDirectory.setOnAction(event -> customOutputFolder.setDisable(!useCustomOutputDirectory.isSelected()));

        useUniversalEpg.setSelected(IPTVBoss.getConfig().isEnableUniversalEpg());
        useCustomOutputDirectory.setSelected(IPTVBoss.getConfig().isUseCustomOutputDirectory());

        Label epgLinkLabel = new Label(new TextFormatter().format("dialogs.uniEpgLinks"));
        HBox dbEpgBox = Utils.getLinkBox(new TextFormatter().format("dialogs.uniEpgLink"), IPTVBoss.getConfig().getEpgLink());
        VBox epgLinks;
        // A second link row appears only when the config's tiny URL flag is set.
        if (IPTVBoss.getConfig().getTinyUrlEnabled()) {
            HBox tinyEpgBox = Utils.getLinkBox(new TextFormatter().format("dialogs.tinyUrlLink"), IPTVBoss.getConfig().getTinyURLEPGLink());
            epgLinks = new VBox(epgLinkLabel, dbEpgBox, tinyEpgBox);
        } else {
            epgLinks = new VBox(epgLinkLabel, dbEpgBox);
        }
        epgLinks.setSpacing(5);

        // Starts empty so the layout below always receives a node. It is filled only when zipped
        // upload is already enabled in the saved config, so ticking that box here does not add
        // these links until the dialog is opened again.
        VBox epgGZLinks = new VBox();

        if (IPTVBoss.getConfig().isUploadZippedEPG()) {
            Label epgGZLinkLabel = new Label(new TextFormatter().format("dialogs.uniEpgGZLink"));
            HBox dbGZEpgBox = Utils.getLinkBox(new TextFormatter().format("dialogs.uniEpgLink"), IPTVBoss.getConfig().getEpgGZLink());
            if (IPTVBoss.getConfig().getTinyUrlEnabled()) {
                HBox tinyGZEpgBox = Utils.getLinkBox(new TextFormatter().format("dialogs.tinyUrlLink"), IPTVBoss.getConfig().getTinyURLEPGGZLink());
                epgGZLinks = new VBox(epgGZLinkLabel, dbGZEpgBox, tinyGZEpgBox);
            } else {
                epgGZLinks = new VBox(epgGZLinkLabel, dbGZEpgBox);
            }
            epgGZLinks.setSpacing(5);
        }

        VBox box = new VBox(useUniversalEpg, epgFilenameBox, uploadRawEpg, uploadZippedEpg, useCustomOutputDirectory, customOutputFolderBox, cloudFolderBox, epgLinks, epgGZLinks);

        box.setSpacing(10);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        dialog.getDialogPane().setContent(box);

        // Called explicitly because the handlers above never ran for the initial selections.
        // Without this call, every control would start enabled even when the EPG is turned off.
        updateComponents();

        // Queued on the FX thread so it runs after the dialog is showing, inside the event loop
        // that showAndWait enters.
        Platform.runLater(useUniversalEpg::requestFocus);

        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                // The shared instance is changed in place, so the new values apply even though the
                // dialog's returned result is never read.
                Config config = IPTVBoss.getConfig();

                config.setEnableUniversalEpg(useUniversalEpg.isSelected());
                config.setUploadRawEPG(uploadRawEpg.isSelected());
                config.setUploadZippedEPG(uploadZippedEpg.isSelected());
                config.setEpgFileName(epgFilename.getText());

                String cloudFolderString = cloudFolder.getText();
                String outputFolderString = customOutputFolder.getText();

                // Ensures a leading and a trailing slash. For example, "media" becomes "/media/"
                // and "media/" becomes "/media/", while "/" has length 1 and stays "/". `last` is
                // taken before the prefix is added, so "a" becomes "/a/". An empty field stores
                // "/".
                if (!cloudFolderString.isEmpty()) {
                    String startCharacter = cloudFolderString.charAt(0) + "";
                    String last = cloudFolderString.charAt(cloudFolderString.length() - 1) + "";
                    if (!startCharacter.equalsIgnoreCase("/")) {
                        cloudFolderString = "/" + cloudFolderString;
                    }
                    if (cloudFolderString.length() > 1) {
                        if (!last.equalsIgnoreCase("/")) {
                            cloudFolderString = cloudFolderString + "/";
                        }
                    }
                    config.setCloudFolder(cloudFolderString);
                } else {
                    config.setCloudFolder("/");
                }

                // Used only when the box is ticked and the field is not empty. For example,
                // "C:\out" becomes "C:/out/". A single character such as "x" has length 1 and gets
                // no trailing slash. In every other case, the default "output" folder under the
                // main folder is stored, which replaces any custom path saved earlier.
                if (useCustomOutputDirectory.isSelected() && !outputFolderString.isEmpty()) {
                    // The regex "\\\\" matches one literal backslash.
                    outputFolderString = outputFolderString.replaceAll("\\\\", "/");
                    String last = outputFolderString.charAt(outputFolderString.length() - 1) + "";
                    if (outputFolderString.length() > 1) {
                        if (!last.equalsIgnoreCase("/")) {
                            outputFolderString = outputFolderString + "/";
                        }
                    }
                    config.setOutputDirectory(outputFolderString);
                } else {
                    config.setOutputDirectory(IPTVBoss.getMainFolder() + "output" + File.separatorChar);
                }

                // Stored separately from the path. If the box is ticked but the field is empty,
                // the flag is true while the directory holds the default folder.
                config.setUseCustomOutputDirectory(useCustomOutputDirectory.isSelected());

                return config;
            }

            // Cancel or closing the window returns null and leaves the config unchanged.
            return null;
        });

        dialog.showAndWait();
    }

    /**
     * With the EPG enabled, every input is enabled except the custom folder field, which follows
     * its own check box. With the EPG disabled, all six inputs are disabled. The link rows are
     * never disabled.
     */
    private void updateComponents() {
        if (useUniversalEpg.isSelected()) {
            useCustomOutputDirectory.setDisable(false);
            customOutputFolder.setDisable(!useCustomOutputDirectory.isSelected());
            epgFilename.setDisable(false);
            cloudFolder.setDisable(false);
            uploadRawEpg.setDisable(false);
            uploadZippedEpg.setDisable(false);
        } else {
            useCustomOutputDirectory.setDisable(true);
            epgFilename.setDisable(true);
            customOutputFolder.setDisable(true);
            cloudFolder.setDisable(true);
            uploadRawEpg.setDisable(true);
            uploadZippedEpg.setDisable(true);
        }
    }

}
