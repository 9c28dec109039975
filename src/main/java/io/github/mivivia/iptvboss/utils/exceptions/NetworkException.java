/*
 * Marks failures of network requests as a subtype of IPTVBossException; each constructor passes
 * its arguments to the matching superclass constructor.
 */
package io.github.mivivia.iptvboss.utils.exceptions;

/**
 * Base exception for network request errors
 */
public class NetworkException extends IPTVBossException {

    public NetworkException() {
        super();
    }

    public NetworkException(String message) {
        super(message);
    }

    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }

    public NetworkException(Throwable cause) {
        super(cause);
    }
}
