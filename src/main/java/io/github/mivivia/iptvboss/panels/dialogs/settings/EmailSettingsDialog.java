/*
 * Builds a modal JavaFX dialog that edits the mail and notification settings held in the
 * application's shared Config and lets the user send test messages before saving. The constructor
 * pre-fills every control from Config, lays the controls out in one column, wires the two test
 * buttons to sendTestMail, and then blocks in showAndWait. Only the OK result converter writes
 * anything back: it parses the numeric fields with fallbacks, copies the trimmed text into Config,
 * and replaces the application's mail helper with one built from the new values. sendTestMail
 * reads the live field values, so a test can use edits that have not been saved.
 */
package io.github.mivivia.iptvboss.panels.dialogs.settings;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.EmailTemplate;
import io.github.mivivia.iptvboss.utils.JavaXMailUtil;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class EmailSettingsDialog {

	/**
	 * Root of the form; sendTestMail passes it to ProgressWait together with the localized sending
	 * message.
	 */
	private final StackPane panel;
	/**
	 * Kept as a field rather than a local so that sendTestMail can use the dialog's window as the
	 * owner of its success alert.
	 */
	private final Dialog<Config> dialog = new Dialog<>();
	
	public EmailSettingsDialog() {

	    Window referenceWindow = IPTVBoss.getDialogOwner();
	    IPTVBoss.initDialogOwner(dialog, referenceWindow);
	    // Every input event of any type inside the pane restarts the application's shared
	    // transition from the start. An event filter sees events before child controls can consume
	    // them.
	    dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt ->  IPTVBoss.getTransition().playFromStart());
	    dialog.setTitle(new TextFormatter().format("dialogs.emailSettings"));
	    dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
	    WindowBoundsUtil.configureDialog(dialog, referenceWindow, WindowBoundsUtil.LARGE_DIALOG_POLICY);
		
		// Both templates are loaded once, when the dialog opens. The first test button sends the
		// expiry_notice template and the second sends the expired_notice template, as wired below.
		final EmailTemplate expired =  IPTVBoss.getSourceManager().getEmailTemplate("expired_notice.txt");
		final EmailTemplate expiry = IPTVBoss.getSourceManager().getEmailTemplate("expiry_notice.txt");

		final Label passwordLabel = new Label(new TextFormatter().format("dialogs.emailPassword"));
		final TextField password = new TextField();
		password.setText(IPTVBoss.getConfig().getEmailPassword());
		final VBox passwordBox = new VBox(passwordLabel, password);
		passwordBox.setMinWidth(100);

	    final Label emailDisplayNameLabel = new Label(new TextFormatter().format("dialogs.displayName"));
	    final TextField emailDisplayName = new TextField();
	    emailDisplayName.setText(IPTVBoss.getConfig().getEmailDisplayName());
	    final VBox emailDisplayNameBox = new VBox(emailDisplayNameLabel, emailDisplayName);
	    emailDisplayNameBox.setMinWidth(100);

	    final Label emailAddressLabel = new Label(new TextFormatter().format("dialogs.emailAddress"));
		final TextField emailAddress = new TextField();
		emailAddress.setText(IPTVBoss.getConfig().getEmailAddress());
		final VBox emailAddressBox = new VBox(emailAddressLabel, emailAddress);
		emailAddressBox.setMinWidth(100);

		final Label portLabel = new Label(new TextFormatter().format("dialogs.emailPort"));
		final TextField port = new TextField();
		// The int port is turned into text by concatenating it with an empty string. The day count
		// below is converted the same way.
		port.setText("" + IPTVBoss.getConfig().getEmailPort());
		final VBox portBox = new VBox(portLabel, port);
		portBox.setMinWidth(300);

		final Label hostLabel = new Label(new TextFormatter().format("dialogs.emailSMTPHost"));
		final TextField host = new TextField();
		host.setText(IPTVBoss.getConfig().getEmailHost());
		final VBox hostBox = new VBox(hostLabel, host);
		hostBox.setMinWidth(500);

		final Label recipientLabel = new Label(new TextFormatter().format("dialogs.recipientLabel"));
		final TextField recipient = new TextField();
		recipient.setText(IPTVBoss.getConfig().getEmailRecipient());
		final VBox recipientBox = new VBox(recipientLabel, recipient);
		recipientBox.setMinWidth(500);

		final CheckBox criticalErrors = new CheckBox(new TextFormatter().format("dialogs.criticalErrors"));
		criticalErrors.setSelected(IPTVBoss.getConfig().isCriticalErrorNotificationsEnabled());

		final CheckBox expiryNotifications = new CheckBox(new TextFormatter().format("dialogs.expiryNotification"));
		expiryNotifications.setSelected(IPTVBoss.getConfig().isExpiryNotificationsEnabled());

        final Label daysBeforeNoticeLabel = new Label(new TextFormatter().format("dialogs.daysBeforeExpiry"));
        final TextField daysBeforeNotice = new TextField();
        daysBeforeNotice.setText("" + IPTVBoss.getConfig().getDaysBeforeExpiry());
        final VBox daydBeforeExpiryBox = new VBox(daysBeforeNoticeLabel, daysBeforeNotice);
        daydBeforeExpiryBox.setMinWidth(300);

        final CheckBox expiryNotificationsForUsers = new CheckBox(new TextFormatter().format("dialogs.userExpiryNotification"));
        expiryNotificationsForUsers.setSelected(IPTVBoss.getConfig().isSendExpiryNoticeToUsers());

		final Button testMail = new Button(new TextFormatter().format("dialogs.testEmail1"));
        final Button testMail2 = new Button(new TextFormatter().format("dialogs.testEmail2"));


        final HBox buttons = new HBox(testMail, testMail2);
		buttons.setSpacing(10);

		final VBox box = new VBox(emailAddressBox, passwordBox, emailDisplayNameBox, hostBox, portBox, recipientBox,
                criticalErrors, expiryNotifications, daydBeforeExpiryBox, expiryNotificationsForUsers, buttons);
		box.setSpacing(10);
		panel = new StackPane(box);


        // Each lambda captures the controls, not their values, so a test uses whatever is typed at
        // the moment it runs.
        testMail.setOnAction(event -> sendTestMail(port, emailAddress, password, emailDisplayName, host, recipient, expiry));
        testMail2.setOnAction(event -> sendTestMail(port, emailAddress, password, emailDisplayName, host, recipient, expired));

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		dialog.getDialogPane().setContent(WindowBoundsUtil.wrapScrollable(panel));
		// Deferred with runLater so that the focus request is processed after showAndWait has
		// shown the dialog.
		Platform.runLater(emailAddress::requestFocus);

		// Runs when a button closes the dialog. Only OK changes Config, and it changes the shared
		// instance in place, so the object returned is that same Config.
		dialog.setResultConverter((ButtonType b) -> {
			if (b == ButtonType.OK) {
				final Config config = IPTVBoss.getConfig();
				int emailPort;
				try {
					// A port that does not parse falls back to 587. For example, an empty field or
					// "smtp" gives 587, while " 465 " trims to 465. Any text that does parse is
					// kept as is, including zero or a negative number.
					emailPort = Integer.parseInt(port.getText().trim());
				} catch (NumberFormatException e) {
					emailPort = 587;
				}
				int daysBeforeNoticeLength;
				try {
					// The notice lead time follows the same rule: unparseable text becomes 5, and
					// any parseable int is kept.
					daysBeforeNoticeLength = Integer.parseInt(daysBeforeNotice.getText().trim());
				} catch (NumberFormatException e) {
					daysBeforeNoticeLength = 5;
				}
				config.setEmailAddress(emailAddress.getText().trim());
				config.setEmailPassword(password.getText().trim());
				config.setEmailDisplayName(emailDisplayName.getText().trim());
				config.setEmailHost(host.getText().trim());
				config.setEmailRecipient(recipient.getText().trim());
				config.setCriticalErrorNotificationsEnabled(criticalErrors.isSelected());
				config.setExpiryNotificationsEnabled(expiryNotifications.isSelected());
				config.setDaysBeforeExpiry(daysBeforeNoticeLength);
				config.setSendExpiryNoticeToUsers(expiryNotificationsForUsers.isSelected());
				// The mail helper is rebuilt from the values just stored in Config, together with
				// the locally parsed port. Config's own port is set on the next line, so the
				// helper does not depend on that order.
				IPTVBoss.setJavaMailXUtil(new JavaXMailUtil(config.getEmailAddress(), config.getEmailPassword(), config.getEmailDisplayName(), config.getEmailHost(), emailPort));
				config.setEmailPort(emailPort);
				return config;
			}
			// Cancel, or closing the window, gives null and leaves Config untouched.
			return null;
		});
        // Blocks the caller until the dialog closes, so any saving is finished by the time the
        // constructor returns.
        dialog.showAndWait();
	}

	/**
	 * Sends one message built from the given template to the recipient field, using a temporary
	 * mail helper made from the current field values. Neither Config nor the application's stored
	 * helper is touched. The work is wrapped in a Runnable and handed to ProgressWait, which runs
	 * it.
	 */
	private void sendTestMail(final TextField port, final TextField emailAddress, final TextField password, final TextField emailDisplayName, final TextField host, final TextField recipient, final EmailTemplate template) {

        final Runnable runnable = () -> {
            // The field values are read when the runnable executes, not when the button was
            // created.
            int emailPort = Integer.parseInt(port.getText().trim());
            final JavaXMailUtil mailUtil = new JavaXMailUtil(emailAddress.getText().trim(), password.getText().trim(), emailDisplayName.getText().trim(), host.getText().trim(), emailPort);
            try {
                try {
                    // replaceAll takes a regex, so the opening brace is escaped. {sourcename} and
                    // {username} become fixed test names, and {expirydate} becomes the current
                    // time, passed to Utils.convertDate as epoch seconds (milliseconds divided by
                    // 1000).
                    final String subject = template.getSubject().replaceAll("\\{sourcename}", "IPTVBossTest");
                    final String userMessage = template.getMessage().replaceAll("\\{sourcename}", "IPTVBossTest").replaceAll("\\{username}", "TestUser").replaceAll("\\{expirydate}", Utils.convertDate(System.currentTimeMillis() / 1000L));
                    mailUtil.sendMail(recipient.getText().trim(), subject, userMessage);
                    // The success alert is queued onto the JavaFX application thread, where UI
                    // objects must be created and shown. It is reached only if sendMail returned
                    // without throwing.
                    Platform.runLater(() -> {
                        final Alert alert = new Alert(Alert.AlertType.INFORMATION);
                        // Owned by the settings dialog's window, so it is tied to this dialog
                        // rather than to the main window.
                        IPTVBoss.initDialogOwner(alert, dialog.getDialogPane().getScene().getWindow());
                        alert.setTitle(new TextFormatter().format("dialogs.testEmailTitle"));
                        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                        alert.setHeaderText(null);
                        alert.setContentText(new TextFormatter().setVariable("email", recipient.getText().trim()).format("dialogs.testEmailContent"));
                        alert.showAndWait();
                    });
                } catch (Exception e) {
                    // Any failure while building or sending the message goes to the application's
                    // error handler, and no success alert is shown.
                    IPTVBoss.getErrorHandler().handleError("EMAIL ERROR","EMAIL ERROR", e);
                }
            } catch (Exception e) {
                // Catches only what escapes the inner handler itself.
                IPTVBoss.getErrorHandler().handleError("Email Message Failed","Your Test Message Failed: ", e);
            }
        };

        // ProgressWait receives the form root, the work to run, the localized waiting text and a
        // failure title.
        new ProgressWait(panel, runnable, new TextFormatter().format("dialogs.sendingTest"), "Email Message Failed");
	}
}
