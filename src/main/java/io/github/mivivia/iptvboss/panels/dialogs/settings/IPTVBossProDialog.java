/*
 * Shows a license dialog where the user can enter, activate or remove a license code and see the
 * current authorization details. The Activate and Remove handlers change the token in the shared
 * Config, trigger the membership check, and then rebuild infoBox from the authorization the
 * application holds; a binding keeps exactly one of the two buttons enabled. updateInfoBox turns
 * an authorization into label and coloured-text rows, using the get…String and get…Color helpers,
 * and shows fixed free-tier text when wasAlwaysFree holds. On OK the typed code is saved,
 * membership is checked again and the source pane's EPG list is refreshed.
 */
package io.github.mivivia.iptvboss.panels.dialogs.settings;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.bossauth.BossAuthorization;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

public class IPTVBossProDialog {

    /**
     * Read by both button handlers and by the OK converter. It sits outside infoBox, so redrawing
     * the license details leaves the typed text in place.
     */
    private final TextField token;
    /**
     * Added to the layout once; updateInfoBox clears and refills its children on every refresh.
     */
    private final VBox infoBox = new VBox();

    public IPTVBossProDialog() {

        final Dialog<Config> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt ->  IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.proDialog"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        dialog.getDialogPane().setMinHeight(300);
        dialog.getDialogPane().setMinWidth(600);

        final Label tokenLabel = new Label("License Code");
        token = new TextField();
        token.setMinWidth(300);
        final Button activate = new Button("Activate License");
        // The text is stored exactly as typed, without trimming. After the activation and
        // membership calls, the details are redrawn from getBossAuthorization. If that reports pro
        // membership, Activate is disabled and, through the binding, Remove is enabled.
        activate.setOnAction(event -> {
            IPTVBoss.getConfig().setToken(token.getText());
            IPTVBoss.activateIPTVBossPro();
            IPTVBoss.isIPTVBossProMember();
            updateInfoBox(IPTVBoss.getBossAuthorization());
            activate.setDisable(IPTVBoss.getBossAuthorization().isProMember());
        });
        final Button remove = new Button("Remove License");
        // Clears both the license token and the validation token before the membership check, then
        // redraws and sets the button state the same way Activate does.
        remove.setOnAction(event -> {
            IPTVBoss.getConfig().setToken("");
            IPTVBoss.getConfig().setValidationToken("");
            IPTVBoss.isIPTVBossProMember();
            updateInfoBox(IPTVBoss.getBossAuthorization());
            activate.setDisable(IPTVBoss.getBossAuthorization().isProMember());
        });
        // Remove's disabled state is always the negation of Activate's, so only Activate's
        // setDisable calls need to manage both buttons. A pro member sees only Remove enabled;
        // anyone else sees only Activate enabled.
        remove.disableProperty().bind(activate.disableProperty().not());
        activate.setDisable(IPTVBoss.getBossAuthorization().isProMember());

        final HBox box = new HBox(token, activate, remove);
        box.setSpacing(10);
        box.setAlignment(Pos.CENTER_LEFT);

        final VBox tokenBox = new VBox(tokenLabel, box);
        tokenBox.setMinWidth(100);

        // First fill of infoBox, done before infoBox is placed in the content below.
        updateInfoBox(IPTVBoss.getBossAuthorization());
        final VBox contentsBox = new VBox(tokenBox, infoBox);
        contentsBox.setSpacing(25);
        dialog.getDialogPane().setContent(contentsBox);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        if (!IPTVBoss.getConfig().getToken().isEmpty()) {
            token.setText(IPTVBoss.getConfig().getToken());
        }

        // Focus goes to the box that holds the field, requested after the dialog is shown.
        Platform.runLater(tokenBox::requestFocus);

        // OK writes the field text into Config again, so a code that was typed but never activated
        // is still saved. Cancel returns null, although Activate or Remove may already have
        // changed Config.
        dialog.setResultConverter((ButtonType b) -> {
            if (b == ButtonType.OK) {
                final Config config = IPTVBoss.getConfig();
                config.setToken(token.getText());
                return config;
            }
            return null;
        });

        // The membership check and the EPG list refresh run only when OK produced a result. null
        // is passed to updateEpgListView as is.
        final Optional<Config> result = dialog.showAndWait();
        result.ifPresent(config -> {
            IPTVBoss.isIPTVBossProMember();
            IPTVBoss.getSourceGUIPane().updateEpgListView(null);
        });
    }

    /**
     * Rebuilds the license panel from the given authorization; clearing first makes repeated calls
     * replace the rows instead of stacking them. Both branches produce the same seven rows in the
     * same order. The free branch uses fixed product, status and expiry text and prints limits
     * raw, while the other branch derives each value and colour from the authorization.
     */
    private void updateInfoBox(final BossAuthorization bossAuthorization) {
        infoBox.getChildren().clear();
        final Label infoLabel = new Label("License Information");

        final VBox detailsBox;
        if (wasAlwaysFree(bossAuthorization)) {
            final HBox productBox = getLabelAndText("Product: ", "IPTVBoss - Free", Color.BLUE);
            final HBox statusBox = getLabelAndText("Status: ", "Free", Color.ORANGE);
            final HBox expiryBox = getLabelAndText("Expiry: ", "----------", Color.BLACK);
            // Only the user limit gets a computed colour in this branch; the other limits are
            // always red here.
            final HBox maxUsersBox = getLabelAndText("Max Users: ", "" + bossAuthorization.getMaxUsers(), getMaxUsersColor(bossAuthorization));
            final HBox maxSourcesBox = getLabelAndText("Max Stream Sources: ", "" + bossAuthorization.getMaxSources(), Color.RED);
            final HBox maxEpgBox = getLabelAndText("Max EPG Sources: ", "" + bossAuthorization.getMaxEpgSources(), Color.RED);
            final HBox maxLayoutsBox = getLabelAndText("Max Layouts: ", "" + bossAuthorization.getMaxLayouts(), Color.RED);
            detailsBox = new VBox(productBox, statusBox, expiryBox, maxUsersBox, maxSourcesBox, maxEpgBox, maxLayoutsBox);
        } else {
            final HBox productBox = getLabelAndText("Product: ", getProductString(bossAuthorization), Color.BLUE);
            final HBox statusBox = getLabelAndText("Status: ", getStatusString(bossAuthorization), getStatusColor(bossAuthorization));
            final HBox expiryBox = getLabelAndText("Expiry: ", getExpiryString(bossAuthorization.getExpires_at()), getExpiryColor(bossAuthorization));
            // -1 marks no limit. For example, a max of -1 shows Unlimited in green, while 3 shows
            // "3" in red (for users, the colour comes from getMaxUsersColor instead).
            final HBox maxUsersBox = getLabelAndText("Max Users: ", bossAuthorization.getMaxUsers() == -1 ? "Unlimited" : "" + bossAuthorization.getMaxUsers(), getMaxUsersColor(bossAuthorization));
            final HBox maxSourcesBox = getLabelAndText("Max Stream Sources: ", bossAuthorization.getMaxSources() == -1 ? "Unlimited" : "" + bossAuthorization.getMaxSources(), bossAuthorization.getMaxSources() == -1 ? Color.GREEN : Color.RED);
            final HBox maxEpgBox = getLabelAndText("Max EPG Sources: ", bossAuthorization.getMaxEpgSources() == -1 ? "Unlimited" : "" + bossAuthorization.getMaxEpgSources(), bossAuthorization.getMaxEpgSources() == -1 ? Color.GREEN : Color.RED);
            final HBox maxLayoutsBox = getLabelAndText("Max Layouts: ", bossAuthorization.getMaxLayouts() == -1 ? "Unlimited" : "" + bossAuthorization.getMaxLayouts(), bossAuthorization.getMaxLayouts() == -1 ? Color.GREEN : Color.RED);
            detailsBox = new VBox(productBox, statusBox, expiryBox, maxUsersBox, maxSourcesBox, maxEpgBox, maxLayoutsBox);
        }

        detailsBox.setSpacing(2);
        detailsBox.setAlignment(Pos.CENTER_LEFT);
        detailsBox.setBorder(new Border(new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID, null, new BorderWidths(1))));
        detailsBox.setPadding(new Insets(5));

        infoBox.getChildren().addAll(infoLabel, detailsBox);
    }

    /**
     * A null expiry means the license has no end date and shows Lifetime. Otherwise the first ten
     * characters are kept, which for the yyyy-MM-dd HH:mm:ss form that isExpired parses is just
     * the date. The string must be at least ten characters long.
     */
    private String getExpiryString(final String expiresAt) {
        if (expiresAt == null) {
            return "Lifetime";
        }
        return expiresAt.substring(0,10);
    }

    /**
     * Green for unlimited (-1) or while there is room left; red once the limit is reached or
     * exceeded. With a limit of 5, four existing users give green, and five or more give red.
     */
    private Color getMaxUsersColor(final BossAuthorization bossAuthorization) {
        if (bossAuthorization.getMaxUsers() == -1) {
            return Color.GREEN;
        }

        if (bossAuthorization.getMaxUsers() <= IPTVBoss.getSourceManager().getUsers().size()) {
            return Color.RED;
        }

        return Color.GREEN;
    }

    /**
     * Goldenrod marks a license with no expiry, red an expiry already in the past, and green one
     * still ahead.
     */
    private Color getExpiryColor(final BossAuthorization bossAuthorization) {
        if (bossAuthorization.getExpires_at() == null) {
            return Color.GOLDENROD;
        }

        if (isExpired(bossAuthorization)) {
            return Color.RED;
        }
        return Color.GREEN;
    }

    /**
     * Builds one row: a Label caption next to a Text node filled with textColor, 5 pixels apart.
     */
    private HBox getLabelAndText(final String label, final String text, final Color textColor) {
        final Label labelLabel = new Label(label);
        final Text textText = new Text(text);
        textText.setFill(textColor);
        final HBox hBox = new HBox(labelLabel, textText);
        hBox.setSpacing(5);
        return hBox;
    }

    /**
     * Checks run in priority order. Pro membership wins. Next comes a failed license check,
     * reported as expired or as a verification failure depending on isExpired. Then comes an
     * invalid activation token, and anything else is shown as Invalid.
     */
    private String getStatusString(final BossAuthorization bossAuthorization) {
        if (bossAuthorization.isProMember()) {
            return "Active";
        }

        if (!bossAuthorization.isLicense_valid()) {
            return "Invalid License" + (isExpired(bossAuthorization) ?  " - Expired" : " - License Verification Failed");
        }

        if (!bossAuthorization.isValid()) {
            return "Invalid Activation Token";
        }

        return "Invalid";
    }

    /**
     * Matches getStatusString branch for branch: green when active, red or orange for the two
     * license-check failures, and red for every other case.
     */
    private Color getStatusColor(final BossAuthorization bossAuthorization) {
        if (bossAuthorization.isProMember()) {
            return Color.GREEN;
        }

        if (!bossAuthorization.isLicense_valid()) {
            return isExpired(bossAuthorization) ? Color.RED : Color.ORANGE;
        }

        if (!bossAuthorization.isValid()) {
            return Color.RED;
        }

        return Color.RED;
    }

    /**
     * A null expiry never counts as expired. Otherwise the string must match yyyy-MM-dd HH:mm:ss
     * exactly, or LocalDateTime.parse throws DateTimeParseException. The parsed value is compared
     * with the local clock's current time; isBefore is strict, so a moment equal to now is not
     * expired.
     */
    private static boolean isExpired(final BossAuthorization bossAuthorization) {
        if (bossAuthorization.getExpires_at() == null) {
            return false;
        }
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        final LocalDateTime dateTime = LocalDateTime.parse(bossAuthorization.getExpires_at(), formatter);
        return dateTime.isBefore(LocalDateTime.now());
    }

    /**
     * Maps the known product codes to display names, and any other code falls through to the free
     * label. The switch compares with String.equals, so case and spacing must match exactly.
     */
    private String getProductString(final BossAuthorization bossAuthorization) {
        switch (bossAuthorization.getProduct_code()) {
            case "bosstier6":
                return "IPTVBoss Pro - Tier 6";
            case "bosstier5":
                return "IPTVBoss Pro - Tier 5";
            case "bosstier4":
                return "IPTVBoss Pro - Tier 4";
            case "bosstier3":
                return "IPTVBoss Pro - Tier 3";
            case "bosstier2":
                return "IPTVBoss Pro - Tier 2";
            case "bosstier1":
                return "IPTVBoss Pro - Tier 1";
            case "bosstrial":
                return "IPTVBoss Pro - Trial";
            default:
                return "IPTVBoss Free";
        }
    }

    /**
     * True only when all four signals are absent: no expiry, not valid, not a pro member and no
     * valid license. If any one of them is set, for example a stored expiry on a lapsed license,
     * updateInfoBox uses the detailed branch.
     */
    private boolean wasAlwaysFree(final BossAuthorization bossAuthorization) {
        return bossAuthorization.getExpires_at() == null && !bossAuthorization.isValid() && !bossAuthorization.isProMember() && !bossAuthorization.isLicense_valid();
    }
}
