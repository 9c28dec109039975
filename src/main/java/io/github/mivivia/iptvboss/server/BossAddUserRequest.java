/*
 * Request body for creating a user: name, email, enabled flag, layouts to enable, whether to
 * produce M3U outputs, credential overrides and layout passwords.
 */
package io.github.mivivia.iptvboss.server;

import java.util.List;

record BossAddUserRequest(
        String userName,
        String emailAddress,
        boolean enabled,
        List<Integer> enabledLayoutIds,
        boolean generateM3uOutputs,
        List<BossAddUserCredentialOverride> credentials,
        List<BossLayoutPassword> layoutPasswords
) {
    /**
     * Shorter form for callers without layout passwords; it fills that list with an empty
     * immutable list rather than null.
     */
    BossAddUserRequest(String userName, String emailAddress, boolean enabled, List<Integer> enabledLayoutIds,
                       boolean generateM3uOutputs, List<BossAddUserCredentialOverride> credentials) {
        this(userName, emailAddress, enabled, enabledLayoutIds, generateM3uOutputs, credentials, List.of());
    }
}
