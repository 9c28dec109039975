/*
 * Unchecked exception thrown when a synchronization run is cancelled.
 */
package io.github.mivivia.iptvboss.sources;

public final class SourceSyncCancelledException extends RuntimeException {
    public SourceSyncCancelledException() {
        super("Source synchronization cancelled");
    }
}
