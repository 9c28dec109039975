/*
 * Lists three named policies for reusing, recovering or bypassing cached sports matches.
 */
package io.github.mivivia.iptvboss.services;

public enum SportsMatchCachePolicy {
    REUSE,
    RECOVER_REJECTED,
    BYPASS
}
