/*
 * Request body for changing an existing user, shaped like the add-user request but naming its
 * layout list assignedLayoutIds.
 */
package io.github.mivivia.iptvboss.server;

import java.util.List;

record BossUpdateUserRequest(
        String userName,
        String emailAddress,
        boolean enabled,
        List<Integer> assignedLayoutIds,
        boolean generateM3uOutputs,
        List<BossAddUserCredentialOverride> credentials,
        List<BossLayoutPassword> layoutPasswords
) {
    /**
     * Form without layout passwords; it supplies an empty immutable list, so that field is never
     * null on this path.
     */
    BossUpdateUserRequest(String userName, String emailAddress, boolean enabled, List<Integer> assignedLayoutIds,
                          boolean generateM3uOutputs, List<BossAddUserCredentialOverride> credentials) {
        this(userName, emailAddress, enabled, assignedLayoutIds, generateM3uOutputs, credentials, List.of());
    }
}
