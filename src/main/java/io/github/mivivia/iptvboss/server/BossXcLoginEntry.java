/*
 * XC login name and password for one layout of a user.
 */
package io.github.mivivia.iptvboss.server;

record BossXcLoginEntry(int layoutId, String layoutName, String userName, String password) {
}
