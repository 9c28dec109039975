/*
 * Checked signal that the cache inputs changed while they were being read.
 */
package io.github.mivivia.iptvboss.server;

import java.io.IOException;

final class XcCacheInputChangedException extends IOException {
    XcCacheInputChangedException(String message) { super(message); }
}
