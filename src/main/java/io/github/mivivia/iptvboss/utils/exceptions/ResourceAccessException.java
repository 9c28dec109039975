/*
 * Resource exception that records which path was involved and what kind of access failed. The four
 * plain constructors set no path and mark the access as UNKNOWN, while the last two take both
 * values from the caller.
 */
package io.github.mivivia.iptvboss.utils.exceptions;

/**
 * Exception thrown when resource access is denied or fails
 */
public class ResourceAccessException extends ResourceException {
    
    /**
     * Kind of operation that failed; UNKNOWN is the default whenever no access type is given.
     */
    public enum AccessType {
        READ, WRITE, DELETE, CREATE, UNKNOWN
    }
    
    /**
     * Null unless one of the two constructors taking a path was used; the access type can also be
     * null if a caller passes null there.
     */
    private final String resourcePath;
    private final AccessType accessType;
    
    public ResourceAccessException() {
        super();
        this.resourcePath = null;
        this.accessType = AccessType.UNKNOWN;
    }
    
    public ResourceAccessException(String message) {
        super(message);
        this.resourcePath = null;
        this.accessType = AccessType.UNKNOWN;
    }
    
    public ResourceAccessException(String message, Throwable cause) {
        super(message, cause);
        this.resourcePath = null;
        this.accessType = AccessType.UNKNOWN;
    }
    
    public ResourceAccessException(Throwable cause) {
        super(cause);
        this.resourcePath = null;
        this.accessType = AccessType.UNKNOWN;
    }
    
    public ResourceAccessException(String message, String resourcePath, AccessType accessType) {
        super(message);
        this.resourcePath = resourcePath;
        this.accessType = accessType;
    }
    
    public ResourceAccessException(String message, Throwable cause, String resourcePath, AccessType accessType) {
        super(message, cause);
        this.resourcePath = resourcePath;
        this.accessType = accessType;
    }
    
    public String getResourcePath() {
        return resourcePath;
    }
    
    public AccessType getAccessType() {
        return accessType;
    }
}
