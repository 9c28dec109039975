package io.github.mivivia.iptvboss.utils.cloudproviders;

/**
 * Result of a cloud-provider download. Providers report a broad operational cause while preserving a
 * human-readable backend message.
 */
public record CloudDownloadResult(boolean success, CloudReadFailureKind failureKind, String message) {

    /**
     * A success always carries NONE and an empty message.
     */
    public static CloudDownloadResult ok() {
        return new CloudDownloadResult(true, CloudReadFailureKind.NONE, "");
    }

    /**
     * A null kind becomes UNKNOWN and a null message becomes "", so callers never see nulls.
     */
    public static CloudDownloadResult failure(CloudReadFailureKind failureKind, String message) {
        return new CloudDownloadResult(false,
            failureKind == null ? CloudReadFailureKind.UNKNOWN : failureKind,
            message == null ? "" : message);
    }
}
