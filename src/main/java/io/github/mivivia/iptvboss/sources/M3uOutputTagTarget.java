/*
 * Places an output tag inside the #EXTINF line or after the URL.
 */
package io.github.mivivia.iptvboss.sources;

public enum M3uOutputTagTarget {
    EXTINF_ATTRIBUTE,
    URL_SUFFIX
}
