/*
 * Resource exception for something that could not be found, optionally naming the path that was
 * looked up; only the two constructors with a resourcePath parameter record it.
 */
package io.github.mivivia.iptvboss.utils.exceptions;

/**
 * Exception thrown when a required resource is not found
 */
public class ResourceNotFoundException extends ResourceException {
    
    /**
     * Stays null for the four constructors that take no path, so code reading getResourcePath must
     * handle null.
     */
    private final String resourcePath;
    
    public ResourceNotFoundException() {
        super();
        this.resourcePath = null;
    }
    
    public ResourceNotFoundException(String message) {
        super(message);
        this.resourcePath = null;
    }
    
    public ResourceNotFoundException(String message, Throwable cause) {
        super(message, cause);
        this.resourcePath = null;
    }
    
    public ResourceNotFoundException(Throwable cause) {
        super(cause);
        this.resourcePath = null;
    }
    
    public ResourceNotFoundException(String message, String resourcePath) {
        super(message);
        this.resourcePath = resourcePath;
    }
    
    public ResourceNotFoundException(String message, Throwable cause, String resourcePath) {
        super(message, cause);
        this.resourcePath = resourcePath;
    }
    
    public String getResourcePath() {
        return resourcePath;
    }
}
