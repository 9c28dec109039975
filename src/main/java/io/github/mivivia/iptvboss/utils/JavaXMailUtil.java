/*
 * Sends HTML email through an SMTP server using Jakarta Mail, with the sender's address, password,
 * display name, host and port fixed at construction. sendMail builds an authenticated session from
 * a STARTTLS property set and sends one message, logging and rethrowing any send failure.
 * sendMessage fills an EmailTemplate's placeholders for one user's credential and sends it through
 * the application-wide instance from IPTVBoss, not through this object. It then marks the matching
 * notice flag and saves the user.
 */
package io.github.mivivia.iptvboss.utils;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Date;
import java.util.Properties;

public class JavaXMailUtil {

    private final String emailAddress;
    private final String displayName;
    private final String password;
    private final String host;
    private final int port;

    public JavaXMailUtil(String emailAddress, String password, String displayName, String host, int port) {
        this.emailAddress = emailAddress;
        this.displayName = displayName;
        this.password = password;
        this.host = host;
        this.port = port;
    }

    public void sendMail(String mailTo, String mailSubject, String mailText) throws Exception {
        Properties config = getTLSConfiguration();
        // The authenticator hands over the stored address and password whenever the session has to
        // log in; getInstance builds a new session on every call instead of sharing the default
        // one.
        Session session = Session.getInstance(config, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(emailAddress, password);
            }
        });
        Message message = new MimeMessage(session);
        message.setSentDate(new Date());
        // An empty display name sends from the bare address; otherwise the two-argument
        // constructor is used, and its UnsupportedEncodingException is covered by throws
        // Exception.
        if (displayName.isEmpty()) {
            message.setFrom(new InternetAddress(emailAddress));
        } else {
            message.setFrom(new InternetAddress(emailAddress, displayName));
        }
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(mailTo));
        message.setSubject(mailSubject);
        // The body goes out as text/html, so templates may contain markup.
        message.setContent(mailText, "text/html");
        try {
            Transport.send(message);
        } catch (Exception e) {
            IPTVBoss.getMainLogger().write("Error sending email to: " + mailTo, LogLevel.INFO);
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            throw e;
        }
    }

    private Properties getTLSConfiguration() {
        // Double-brace initialization: an anonymous Properties subclass filled in its instance
        // initializer. The port is stored as a String because Properties.getProperty ignores
        // values that are not strings.
        return new Properties() {{
            put("mail.smtp.auth", "true");
            put("mail.smtp.host", host);
            put("mail.smtp.port", "" + port);
            // Both values are in milliseconds: five seconds to connect and five seconds for each
            // read.
            put("mail.smtp.timeout", "5000");
            put("mail.smtp.connectiontimeout", "5000");
            // Upgrades the plain connection with STARTTLS and allows only TLS 1.2.
            put("mail.smtp.starttls.enable", "true");
            put("mail.smtp.ssl.protocols", "TLSv1.2");
        }};
    }

    @SuppressWarnings("unused")
    private Properties getSSLConfiguration() {
        return new Properties() {{
            put("mail.smtp.auth", "true");
            put("mail.smtp.host", host);
            put("mail.smtp.port", "" + port);
            put("mail.smtp.socketFactory.port", "" + port);
            put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            put("mail.smtp.timeout", "5000");
            put("mail.smtp.connectiontimeout", "5000");
        }};
    }

    public void sendMessage(EmailTemplate expired, User user, User.Credential credential, String type) throws Exception {
        // {sourcename} comes from the source that owns the credential; {username} and {expirydate}
        // are filled only in the body, not in the subject.
        String subject = expired.getSubject().replaceAll("\\{sourcename}", IPTVBoss.getSourceManager().getSource(credential.getSourceId()).getName());
        String userMessage = expired.getMessage().replaceAll("\\{sourcename}", IPTVBoss.getSourceManager().getSource(credential.getSourceId()).getName()).replace("{username}", user.getUserName()).replaceAll("\\{expirydate}", Utils.convertDate(credential.getExpiry()));
        IPTVBoss.getJavaXMailUtil().sendMail(user.getEmailAddress(), subject, userMessage);
        // Matched without regard to case; any other type still sends the mail and saves the user
        // but sets neither flag.
        if (type.equalsIgnoreCase("expired")) {
            credential.setSentExpiredNotice(true);
        } else if (type.equalsIgnoreCase("expiry")) {
            credential.setSentExpiryNotice(true);
        }
        IPTVBoss.getDatabase().updateUser(user);
    }
}
