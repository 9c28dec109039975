/*
 * Requested server setting changes: URL, port-in-URL flag, sync times and an optional console edit
 * idle time.
 */
package io.github.mivivia.iptvboss.server;

import java.util.List;

record BossServerSettingsUpdateRequest(String serverUrl, boolean includePortInUrl, List<String> syncTimes,
                                       Integer consoleEditIdleMinutes) {
    /**
     * This form leaves consoleEditIdleMinutes null; the field is a boxed Integer so that it can be
     * absent.
     */
    BossServerSettingsUpdateRequest(String serverUrl, boolean includePortInUrl, List<String> syncTimes) {
        this(serverUrl, includePortInUrl, syncTimes, null);
    }
}
