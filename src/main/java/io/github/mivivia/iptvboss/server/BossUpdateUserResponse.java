/*
 * Result of updating a user: the previous name if renamed, assigned, removed, XC-assigned and
 * M3U-generated layouts, deleted M3U artifacts, access URL, per-layout access and XC login
 * entries, backup flag, message and warnings.
 */
package io.github.mivivia.iptvboss.server;

import java.util.List;

record BossUpdateUserResponse(
        String status,
        int userNumber,
        String userName,
        String renamedFrom,
        List<Integer> assignedLayouts,
        List<Integer> removedLayouts,
        List<Integer> xcAssignedLayouts,
        List<Integer> m3uGeneratedLayouts,
        List<String> m3uDeletedArtifacts,
        String accessUrl,
        List<BossLayoutAccessEntry> layoutAccessEntries,
        List<BossXcLoginEntry> xcLoginEntries,
        boolean backupTriggered,
        String message,
        List<String> warnings
) {
}
