/*
 * Checked IOException subclass that carries only a message.
 */
package io.github.mivivia.iptvboss.server;

import java.io.IOException;

final class XcCacheMemoryBudgetException extends IOException {
    XcCacheMemoryBudgetException(String message) { super(message); }
}
