/*
 * Result of creating a user: the user number and XC password, assigned, XC-assigned and
 * M3U-generated layouts, access links, backup flag, message and warnings.
 */
package io.github.mivivia.iptvboss.server;

import java.util.List;

record BossAddUserResponse(
        String status,
        int userNumber,
        String userName,
        String xcPassword,
        List<Integer> assignedLayouts,
        List<Integer> xcAssignedLayouts,
        List<Integer> m3uGeneratedLayouts,
        String accessUrl,
        List<BossLayoutAccessEntry> layoutAccessEntries,
        List<BossXcLoginEntry> xcLoginEntries,
        boolean backupTriggered,
        String message,
        List<String> warnings
) {
}
