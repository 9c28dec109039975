package io.github.mivivia.iptvboss.utils.exceptions;

/**
 * Base exception for resource (file, folder or bundled resource) errors
 */
public class ResourceException extends IPTVBossException {

    public ResourceException() {
        super();
    }

    public ResourceException(String message) {
        super(message);
    }

    public ResourceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResourceException(Throwable cause) {
        super(cause);
    }
}
