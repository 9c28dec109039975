/*
 * Fixed set of six duration choices, MIN30 through MIN360.
 */
package io.github.mivivia.iptvboss.epg.enums;

public enum EpgDuration {
    MIN30,
    MIN60,
    MIN120,
    MIN180,
    MIN240,
    MIN360
}
