/*
 * Shows a blocking dialog and turns the user's answer into a RecoveryChoice. Each entry of the
 * context's clients array that is not revoked and has a non-blank clientId becomes a checkbox,
 * keyed by that id. The checkboxes only count when the keep option is chosen. Choosing reset
 * reveals a confirmation field and keeps Continue disabled until it holds RESET. Closing the
 * window or pressing Not Now gives NOT_NOW with an empty set.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import com.fasterxml.jackson.databind.JsonNode;

import io.github.mivivia.iptvboss.IPTVBoss;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Asks how to answer an XC Server that kept this GUI's pairing but awaits its database bootstrap: upload this GUI's
 * database keeping the chosen pairings, unpair, reset the server's pairings and cloud history, or decide later.
 */
public final class XcBootstrapRecoveryDialog {

    /**
     * Only KEEP_PAIRING comes back with client ids; every other action is returned with an empty
     * set.
     */
    public enum Action { KEEP_PAIRING, UNPAIR_AND_REPAIR, RESET_AND_UNPAIR, NOT_NOW }

    public record RecoveryChoice(Action action, Set<String> retainedClientIds) {
    }

    private XcBootstrapRecoveryDialog() {
    }

    /**
     * Blocks until the dialog closes. The owner may be null. A null context, or one without a
     * clients array, shows no pairing list, and keeping then returns an empty set. proMember only
     * changes the wording of the unpair option.
     */
    public static RecoveryChoice show(Window owner, JsonNode context, boolean proMember) {
        Dialog<ButtonType> dialog = new Dialog<>();
        if (owner != null) {
            dialog.initOwner(owner);
        }
        dialog.setTitle("XC Server Bootstrap Recovery");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label intro = new Label("XC Server kept this pairing but has no database yet (bootstrap pending). "
                + "Choose how to recover it.");
        intro.setWrapText(true);

        ToggleGroup choices = new ToggleGroup();
        RadioButton keep = option(choices, "Upload this GUI's database to XC Server and keep the selected pairings");
        RadioButton unpair = option(choices, "Unpair this GUI so it can be paired again"
                + (proMember ? " (XC Server sync is turned off until you pair again)" : ""));
        RadioButton reset = option(choices, "Reset XC Server's pairings and cloud history, then unpair");
        // Keep is preselected, so Continue is enabled as soon as the dialog opens.
        keep.setSelected(true);

        VBox clients = new VBox(4);
        Map<String, CheckBox> clientBoxes = new LinkedHashMap<>();
        // path() gives a missing node rather than null, so only a null context leads to null here;
        // a missing or non-array clients node skips the loop.
        JsonNode clientNodes = context == null ? null : context.path("clients");
        if (clientNodes != null && clientNodes.isArray()) {
            for (JsonNode client : clientNodes) {
                // Revoked entries and entries without a usable clientId get no checkbox, so they
                // can never be retained.
                if (client.path("revoked").asBoolean(false) || client.path("clientId").asText("").isBlank()) {
                    continue;
                }
                boolean current = client.path("current").asBoolean(false);
                // Read as epoch milliseconds; 0 or a missing field drops the "last seen" suffix,
                // and any other value is printed in Instant's ISO-8601 UTC form.
                long lastSeen = client.path("lastSeenAt").asLong(0L);
                // The label falls back to the clientId when the entry has no name.
                CheckBox box = new CheckBox(client.path("name").asText(client.path("clientId").asText())
                        + (current ? " (this GUI)" : "")
                        + (lastSeen > 0L ? " - last seen " + Instant.ofEpochMilli(lastSeen) : ""));
                // Every box starts checked, so by default keeping retains each listed pairing.
                box.setSelected(true);
                // The recovering GUI must stay paired.
                box.setDisable(current);
                // A repeated clientId replaces the earlier map entry, so only the last box with
                // that id is read, even though both boxes are shown.
                clientBoxes.put(client.path("clientId").asText(), box);
                clients.getChildren().add(box);
            }
        }
        // The whole list greys out while unpair or reset is selected, since the retained ids are
        // ignored then.
        clients.disableProperty().bind(keep.selectedProperty().not());

        TextField resetConfirmation = new TextField();
        resetConfirmation.setPromptText("Type RESET to confirm");
        // Visibility and layout space are both bound, so the field takes up no room unless reset
        // is selected.
        resetConfirmation.visibleProperty().bind(reset.selectedProperty());
        resetConfirmation.managedProperty().bind(reset.selectedProperty());

        VBox content = new VBox(10, intro, keep);
        // The heading and list are added only when at least one pairing passed the filter.
        if (!clientBoxes.isEmpty()) {
            content.getChildren().addAll(new Label("Pairings to keep:"), clients);
        }
        content.getChildren().addAll(unpair, reset, resetConfirmation);
        content.setPrefWidth(520);
        dialog.getDialogPane().setContent(content);

        ButtonType proceed = new ButtonType("Continue", ButtonBar.ButtonData.OK_DONE);
        ButtonType notNow = new ButtonType("Not Now", ButtonBar.ButtonData.CANCEL_CLOSE);
        // The binding below disables Continue only while reset is selected and the trimmed text is
        // not exactly RESET; " RESET " passes, "reset" does not.
        dialog.getDialogPane().getButtonTypes().addAll(proceed, notNow);
        ((Button) dialog.getDialogPane().lookupButton(proceed)).disableProperty().bind(Bindings.createBooleanBinding(
                () -> reset.isSelected() && !"RESET".equals(resetConfirmation.getText().trim()),
                reset.selectedProperty(), resetConfirmation.textProperty()));

        // An empty result from closing the window counts as Not Now.
        if (dialog.showAndWait().orElse(notNow) != proceed) {
            return new RecoveryChoice(Action.NOT_NOW, Set.of());
        }
        if (unpair.isSelected()) {
            return new RecoveryChoice(Action.UNPAIR_AND_REPAIR, Set.of());
        }
        if (reset.isSelected()) {
            return new RecoveryChoice(Action.RESET_AND_UNPAIR, Set.of());
        }
        // Only the keep path gets here. The current GUI's box is checked and disabled, so its id
        // is always retained.
        Set<String> retained = new LinkedHashSet<>();
        clientBoxes.forEach((clientId, box) -> {
            if (box.isSelected()) {
                retained.add(clientId);
            }
        });
        // Set.copyOf returns an unmodifiable set whose iteration order need not follow the
        // checkbox order.
        return new RecoveryChoice(Action.KEEP_PAIRING, Set.copyOf(retained));
    }

    private static RadioButton option(ToggleGroup group, String text) {
        RadioButton button = new RadioButton(text);
        button.setWrapText(true);
        button.setToggleGroup(group);
        return button;
    }
}
