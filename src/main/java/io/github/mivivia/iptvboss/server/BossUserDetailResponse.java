/*
 * Full view of one user: identity, enabled flag, last sync and playback times with what was last
 * played, assigned layouts, credentials, per-layout access and XC login entries, and the access
 * URL.
 */
package io.github.mivivia.iptvboss.server;

import java.util.List;

record BossUserDetailResponse(
        int userNumber,
        String userName,
        String emailAddress,
        boolean enabled,
        long lastSyncAt,
        long lastPlayedAt,
        String lastPlayedType,
        String lastPlayedName,
        String lastPlayedStreamId,
        List<Integer> assignedLayoutIds,
        List<BossUserCredentialEntry> credentials,
        List<BossLayoutAccessEntry> layoutAccessEntries,
        List<BossXcLoginEntry> xcLoginEntries,
        String accessUrl
) {
}
