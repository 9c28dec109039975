package io.github.mivivia.iptvboss.utils;

/**
 * An email template read from the email template directory: a subject and an HTML message
 * with {sourcename}, {username} and {expirydate} placeholders.
 */
public class EmailTemplate {

    private final String subject;
    private final String message;

    public EmailTemplate(String subject, String message) {
        this.subject = subject;
        this.message = message;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }
}
