/*
 * Result of deleting a user: its number and name, removed layouts, deleted M3U artifacts, backup
 * flag, message and warnings.
 */
package io.github.mivivia.iptvboss.server;

import java.util.List;

record BossDeleteUserResponse(
        String status,
        int userNumber,
        String userName,
        List<Integer> removedLayouts,
        List<String> m3uDeletedArtifacts,
        boolean backupTriggered,
        String message,
        List<String> warnings
) {
}
