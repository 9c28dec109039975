/*
 * Remote lock read results: found, absent, malformed, or unreadable for one of three reasons.
 */
package io.github.mivivia.iptvboss.utils.locking;

public enum RemoteLockReadStatus {
    AVAILABLE,
    ABSENT,
    MALFORMED,
    UNAVAILABLE_AUTH,
    UNAVAILABLE_CONFIGURATION,
    UNAVAILABLE_IO
}
