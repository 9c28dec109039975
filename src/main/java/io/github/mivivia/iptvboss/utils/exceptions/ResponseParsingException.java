/*
 * Network exception for a response that could not be parsed, optionally keeping the raw body for
 * diagnosis; only the two constructors with a responseBody parameter store it.
 */
package io.github.mivivia.iptvboss.utils.exceptions;

/**
 * Exception thrown when API response parsing fails
 */
public class ResponseParsingException extends NetworkException {
    
    /**
     * Raw response text as the caller gave it, or null when a constructor without this parameter
     * was used.
     */
    private final String responseBody;
    
    public ResponseParsingException() {
        super();
        this.responseBody = null;
    }
    
    public ResponseParsingException(String message) {
        super(message);
        this.responseBody = null;
    }
    
    public ResponseParsingException(String message, Throwable cause) {
        super(message, cause);
        this.responseBody = null;
    }
    
    public ResponseParsingException(Throwable cause) {
        super(cause);
        this.responseBody = null;
    }
    
    public ResponseParsingException(String message, String responseBody) {
        super(message);
        this.responseBody = responseBody;
    }
    
    public ResponseParsingException(String message, Throwable cause, String responseBody) {
        super(message, cause);
        this.responseBody = responseBody;
    }
    
    public String getResponseBody() {
        return responseBody;
    }
}
