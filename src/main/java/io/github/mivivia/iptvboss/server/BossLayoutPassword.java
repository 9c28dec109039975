/*
 * Pairs a layout id with the password to use for that layout.
 */
package io.github.mivivia.iptvboss.server;

record BossLayoutPassword(int layoutId, String password) {
}
