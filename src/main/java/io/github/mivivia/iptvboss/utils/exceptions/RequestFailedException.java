/*
 * Network failure exception that can also carry a numeric status code alongside the usual message
 * and cause.
 */
package io.github.mivivia.iptvboss.utils.exceptions;

/**
 * Exception thrown when network requests fail
 */
public class RequestFailedException extends NetworkException {
    
    /**
     * Zero whenever a constructor without an int parameter was used, so a caller cannot tell "no
     * code supplied" from a real code of 0.
     */
    private final int statusCode;
    
    public RequestFailedException() {
        super();
        this.statusCode = 0;
    }
    
    public RequestFailedException(String message) {
        super(message);
        this.statusCode = 0;
    }
    
    public RequestFailedException(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = 0;
    }
    
    public RequestFailedException(Throwable cause) {
        super(cause);
        this.statusCode = 0;
    }
    
    public RequestFailedException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }
    
    public RequestFailedException(String message, Throwable cause, int statusCode) {
        super(message, cause);
        this.statusCode = statusCode;
    }
    
    public int getStatusCode() {
        return statusCode;
    }
}
