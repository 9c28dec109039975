/*
 * Result of producing M3U outputs for a user: generated layouts, access URL, per-layout entries,
 * backup flag, message and warnings.
 */
package io.github.mivivia.iptvboss.server;

import java.util.List;

record BossOutputUserM3uResponse(
        String status,
        int userNumber,
        String userName,
        List<Integer> m3uGeneratedLayouts,
        String accessUrl,
        List<BossLayoutAccessEntry> layoutAccessEntries,
        boolean backupTriggered,
        String message,
        List<String> warnings
) {
}
