package io.github.mivivia.iptvboss.utils.cloudproviders;

import java.util.ArrayList;

/**
 * Snapshot of a remote folder listing with explicit failure semantics. An empty entry list only means
 * “nothing was found” when failureKind is {@link CloudReadFailureKind#NONE}.
 */
public record CloudListResult(ArrayList<String> entries, CloudReadFailureKind failureKind, String message) {

    /**
     * A null list becomes empty, so entries is never null.
     */
    public static CloudListResult success(ArrayList<String> entries) {
        return new CloudListResult(entries == null ? new ArrayList<>() : entries,
            CloudReadFailureKind.NONE, "");
    }

    /**
     * A failure always carries an empty list. Check success() before reading an empty listing as a
     * folder with no files.
     */
    public static CloudListResult failure(CloudReadFailureKind failureKind, String message) {
        return new CloudListResult(new ArrayList<>(),
            failureKind == null ? CloudReadFailureKind.UNKNOWN : failureKind,
            message == null ? "" : message);
    }

    /**
     * Based only on failureKind, not on whether entries is empty.
     */
    public boolean success() {
        return failureKind == CloudReadFailureKind.NONE;
    }
}
