/*
 * One stored per-source credential for a user, as listed in user details.
 */
package io.github.mivivia.iptvboss.server;

record BossUserCredentialEntry(int sourceId, String username, String password, String alturl, boolean enabled) {
}
