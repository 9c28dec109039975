/*
 * Server settings as returned: URL, port, port-in-URL flag, sync times, whether a section PIN and
 * an info override are set, which fields are editable, backup flag, message and warnings.
 */
package io.github.mivivia.iptvboss.server;

import java.util.List;

record BossServerSettingsResponse(
        String status,
        String serverUrl,
        int serverPort,
        boolean includePortInUrl,
        List<String> syncTimes,
        boolean sectionPinConfigured,
        boolean serverInfoOverrideActive,
        String serverInfoOverridePath,
        boolean serverUrlEditable,
        boolean includePortInUrlEditable,
        boolean backupTriggered,
        String message,
        List<String> warnings
) {
}
