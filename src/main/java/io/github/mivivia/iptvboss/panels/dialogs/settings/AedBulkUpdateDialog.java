/*
 * Builds a resizable dialog that applies chosen settings to several advanced dummy channels at
 * once. The user picks channels from a filterable multi-select list, sorted by label, and ticks
 * fields on a form that starts from the saved defaults. On Apply, the dialog checks that at least
 * one channel and one field are chosen, then closes itself. It then hands the update to
 * ProgressWait, which changes each channel, pushes it to the DUMMY source and refreshes the
 * channels assigned to it. Screen refreshes and the result alert are posted back to the JavaFX
 * thread with Platform.runLater.
 */
package io.github.mivivia.iptvboss.panels.dialogs.settings;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.MultiSelectComboBox;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.services.AedAssignedChannelRefreshService;
import io.github.mivivia.iptvboss.services.AedDefaultsService;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class AedBulkUpdateDialog {

    public AedBulkUpdateDialog() {
        Dialog<Void> dialog = new Dialog<>();
        Window referenceWindow = IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, referenceWindow);
        // Every key or mouse event inside the pane restarts the application's shared transition
        // from its beginning.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle("Bulk Update AEDs");
        dialog.setResizable(true);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        WindowBoundsUtil.configureDialog(dialog, referenceWindow, WindowBoundsUtil.LARGE_DIALOG_POLICY);

        // Sorting this copied list leaves the EPG manager's own list in its original order.
        List<EpgAdvancedDummyChannel> sortedAeds = new ArrayList<>(IPTVBoss.getEpgManger().getAdvancedDummyChannels());
        // Sorting ignores case, so a label starting "abc" comes before one starting "Bcd".
        sortedAeds.sort(Comparator.comparing(this::getAedLabel, String.CASE_INSENSITIVE_ORDER));

        MultiSelectComboBox<EpgAdvancedDummyChannel> aedSelector = new MultiSelectComboBox<>(420.0);
        aedSelector.setItems(FXCollections.observableArrayList(sortedAeds));
        aedSelector.setItemLabelProvider(this::getAedLabel);
        aedSelector.setSearchPromptText("Filter AEDs...");
        aedSelector.setCollapsedMaxWidth(Double.MAX_VALUE);

        Button selectAll = new Button("Select All");
        selectAll.setOnAction(event -> aedSelector.setItemsAsSelected(aedSelector.getItems()));
        Button clearSelection = new Button("Clear");
        clearSelection.setOnAction(event -> aedSelector.clearSelection());

        HBox selectionControls = new HBox();
        selectionControls.setAlignment(Pos.CENTER_LEFT);
        selectionControls.setSpacing(10);
        // Both the selector and the spacer grow, so extra width is shared between them and the two
        // buttons stay at the right edge.
        HBox.setHgrow(aedSelector, Priority.ALWAYS);
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        selectionControls.getChildren().addAll(aedSelector, spacer, selectAll, clearSelection);
        VBox aedSelection = createSection("AED Selection", selectionControls);

        AedOptionsFormPane manualForm = new AedOptionsFormPane(null, AedOptionsFormPane.Mode.BULK_UPDATE);
        // The form starts from the saved defaults, so unchanged fields show those values rather
        // than blanks.
        manualForm.load(AedDefaultsService.loadDefaults());
        VBox manualSection = new VBox(manualForm.getRoot());
        VBox.setVgrow(manualSection, Priority.ALWAYS);

        VBox content = new VBox(aedSelection, manualSection);
        content.setSpacing(15);
        content.setMinWidth(0);
        content.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(manualSection, Priority.ALWAYS);

        ScrollPane scrollPane = WindowBoundsUtil.wrapScrollable(content);
        // With fit-to-height off, the content keeps its preferred height and a tall form scrolls
        // instead of being squeezed into the viewport.
        scrollPane.setFitToHeight(false);
        dialog.getDialogPane().setContent(scrollPane);
        dialog.getDialogPane().setPrefWidth(920);
        dialog.getDialogPane().setPrefHeight(740);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Button applyButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        applyButton.setText("Apply");
        // The event is always consumed; the dialog is closed manually once the input is valid
        applyButton.addEventFilter(ActionEvent.ACTION, event -> {
            // The selection and ticked fields are read at click time, before any check runs.
            List<EpgAdvancedDummyChannel> selectedAeds = new ArrayList<>(aedSelector.getSelectedItems());
            Set<AedDefaultsService.Field> selectedFields = manualForm.getSelectedFields();
            if (selectedAeds.isEmpty()) {
                event.consume();
                // showInfo blocks until the alert is dismissed, and the consumed event keeps this
                // dialog open so the user can correct the input.
                showInfo("No AEDs Selected", "Select at least one AED to update.");
                return;
            }
            if (selectedFields.isEmpty()) {
                event.consume();
                showInfo("No Fields Selected", "Select at least one field to apply.");
                return;
            }

            // The profile is built from the form before the dialog closes.
            AedDefaultsService.Defaults profile = manualForm.toDefaults();
            event.consume();
            dialog.close();
            // Because the dialog is closed first, the progress display and the result alerts
            // appear after it is gone.
            runBulkUpdate(selectedAeds, selectedFields, profile);
        });

        dialog.showAndWait();
    }

    /**
     * Produces "outputId  [originalId]" with two spaces, for example "news.us  [123]"; a null
     * channel gives an empty label.
     */
    private String getAedLabel(EpgAdvancedDummyChannel channel) {
        if (channel == null) {
            return "";
        }
        return channel.getOutputId() + "  [" + channel.getOriginalId() + "]";
    }

    private void runBulkUpdate(List<EpgAdvancedDummyChannel> selectedAeds,
                               Collection<AedDefaultsService.Field> selectedFields,
                               AedDefaultsService.Defaults profile) {
        // The lookup happens before any work starts, so a missing source stops the whole update
        // and no channel is changed.
        EpgSource dummySource = IPTVBoss.getEpgManger().getSourceByName("DUMMY");
        if (dummySource == null) {
            showInfo("Missing Dummy EPG Source", "Unable to update AEDs because the DUMMY source could not be found.");
            return;
        }

        Runnable runnable = () -> {
            List<String> failures = new ArrayList<>();
            // For each channel the order is: apply the chosen fields, push the channel to the
            // dummy source, then refresh the channels assigned to it. A refresh failure is
            // recorded but does not stop the loop.
            for (EpgAdvancedDummyChannel channel : selectedAeds) {
                AedDefaultsService.applyProfile(channel, profile, selectedFields);
                dummySource.updateEpgChannel(channel);
                AedAssignedChannelRefreshService.RefreshResult refreshResult = AedAssignedChannelRefreshService.refreshAssignedChannels(channel);
                if (!refreshResult.isSuccess()) {
                    // One entry per failing channel, for example "news.us (2 refresh failure(s))".
                    failures.add(channel.getOutputId() + " (" + refreshResult.failures().size() + " refresh failure(s))");
                }
            }

            Platform.runLater(() -> {
                // The layouts editor is refreshed only if it exists.
                if (IPTVBoss.getLayoutsEditorPane() != null) {
                    IPTVBoss.getLayoutsEditorPane().updateChannelList();
                    IPTVBoss.getLayoutsEditorPane().updateChannel();
                }
                if (failures.isEmpty()) {
                    // The count is the number of selected channels, and it is reported in both
                    // branches.
                    showInfo("AEDs Updated", "Updated " + selectedAeds.size() + " AED(s) and refreshed assigned channels.");
                } else {
                    showInfo("AEDs Updated With Refresh Failures",
                            "Updated " + selectedAeds.size() + " AED(s).\n\nRefresh issues:\n" + String.join("\n", failures));
                }
            });
        };

        new ProgressWait(null, runnable, "Updating AEDs", "Error Updating AEDs");
    }

    /**
     * Stacks a styled title label above the given nodes inside a rounded, black-bordered box.
     */
    private VBox createSection(String title, Node ... children) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("titulo");

        VBox section = new VBox(titleLabel);
        section.getChildren().addAll(children);
        section.setSpacing(10);
        section.setPadding(new Insets(12));
        section.setStyle("-fx-border-color: black; "
                + "-fx-border-width: 2px; "
                + "-fx-padding: 12px; "
                + "-fx-border-radius: 15px; "
                + "-fx-background-radius: 15px;");
        return section;
    }

    /**
     * Shows a modal information alert with no header that shares the application stylesheet, and
     * blocks until the user dismisses it.
     */
    private void showInfo(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        IPTVBoss.initDialogOwner(alert);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.showAndWait();
    }
}
