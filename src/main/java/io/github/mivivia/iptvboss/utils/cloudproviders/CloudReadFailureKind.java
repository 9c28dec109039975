package io.github.mivivia.iptvboss.utils.cloudproviders;

/**
 * Normalized cloud-read failure reasons used to distinguish authentication/configuration problems
 * from a folder that is genuinely empty.
 */
public enum CloudReadFailureKind {
    /**
     * Only NONE means success, and CloudListResult.success() checks for it alone.
     */
    NONE,
    AUTHENTICATION,
    CONFIGURATION,
    NOT_FOUND,
    IO,
    UNKNOWN
}
