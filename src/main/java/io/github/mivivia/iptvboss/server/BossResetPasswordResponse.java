/*
 * Result of resetting a user's password: assigned and XC-assigned layouts, the access URL,
 * per-layout access and XC login entries, backup flag, message and warnings.
 */
package io.github.mivivia.iptvboss.server;

import java.util.List;

record BossResetPasswordResponse(
        String status,
        int userNumber,
        String userName,
        List<Integer> assignedLayouts,
        List<Integer> xcAssignedLayouts,
        String accessUrl,
        List<BossLayoutAccessEntry> layoutAccessEntries,
        List<BossXcLoginEntry> xcLoginEntries,
        boolean backupTriggered,
        String message,
        List<String> warnings
) {
}
