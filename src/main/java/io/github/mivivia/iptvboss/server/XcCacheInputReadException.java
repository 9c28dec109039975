/*
 * Wraps a failed cache input read, naming where it failed and keeping the cause.
 */
package io.github.mivivia.iptvboss.server;

import java.io.IOException;

final class XcCacheInputReadException extends IOException {
    XcCacheInputReadException(String note, Throwable cause) {
        super("Strict XC cache input read failed at " + note, cause);
    }
}
