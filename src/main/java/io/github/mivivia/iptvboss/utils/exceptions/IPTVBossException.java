/*
 * Root checked exception for the application's own error types; each of its four constructors
 * passes its message and cause, or neither, straight to Exception.
 */
package io.github.mivivia.iptvboss.utils.exceptions;

/**
 * Base exception for all IPTVBoss custom exceptions
 */
public class IPTVBossException extends Exception {
    
    public IPTVBossException() {
        super();
    }
    
    public IPTVBossException(String message) {
        super(message);
    }
    
    public IPTVBossException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public IPTVBossException(Throwable cause) {
        super(cause);
    }
}
