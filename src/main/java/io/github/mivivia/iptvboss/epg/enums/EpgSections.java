/*
 * Three section labels: title, description, and a to-remove marker.
 */
package io.github.mivivia.iptvboss.epg.enums;

public enum EpgSections {
    TITLE,
    DESCRIPTION,
    TO_REMOVE
}
