/*
 * Per-source credential values supplied for a user in add and update requests.
 */
package io.github.mivivia.iptvboss.server;

record BossAddUserCredentialOverride(int sourceId, String username, String password, String alturl, boolean enabled) {
}
