/*
 * Per-layout access details for one user: whether XC and M3U are enabled, the login pair, and full
 * and short M3U and EPG links.
 */
package io.github.mivivia.iptvboss.server;

record BossLayoutAccessEntry(
        int layoutId,
        String layoutName,
        boolean xcEnabled,
        boolean m3uEnabled,
        String userName,
        String password,
        String m3uLink,
        String tinyM3uLink,
        String epgLink,
        String tinyEpgLink,
        String epgGzLink,
        String tinyEpgGzLink
) {
}
