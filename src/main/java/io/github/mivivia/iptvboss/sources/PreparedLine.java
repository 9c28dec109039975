/*
 * Holds a line prefix with its channel, episode, source id and filter flag.
 */
package io.github.mivivia.iptvboss.sources;

record PreparedLine(String prefix, Channel chan, Channel.Episode ep, int sourceId,
                            boolean needsUserFilter) {}
