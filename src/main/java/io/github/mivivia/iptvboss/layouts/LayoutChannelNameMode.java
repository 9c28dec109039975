/*
 * Lists the ways a layout entry's name can be chosen.
 */
package io.github.mivivia.iptvboss.layouts;

public enum LayoutChannelNameMode {
    NAMED_UNIVERSAL,
    NAMED_PROVIDER,
    NAMED_CUSTOM;

    /**
     * Matches case-insensitively; null, blank or unknown text falls back to NAMED_UNIVERSAL
     * instead of throwing.
     */
    public static LayoutChannelNameMode fromString(String value) {
        if (value == null || value.isBlank()) {
            return NAMED_UNIVERSAL;
        } else {
            try {
                return valueOf(value.toUpperCase());
            } catch (IllegalArgumentException ignored) {
                return NAMED_UNIVERSAL;
            }
        }
    }

}
