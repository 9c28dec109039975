/*
 * Maps a stored text setting to one of two channel-name priorities, matching either the stored
 * value or the constant name without regard to case.
 */
package io.github.mivivia.iptvboss.epg.enums;

import lombok.Getter;

@Getter
public enum AedChannelNamePriority {
    CHANNEL_NAME("channelname"),
    ORIGINAL_CHANNEL_NAME("originalchannelname");

    private final String databaseValue;

    AedChannelNamePriority(String databaseValue) {
        this.databaseValue = databaseValue;
    }

    /**
     * Null, blank and unrecognized input all yield CHANNEL_NAME, so this method never returns
     * null.
     */
    public static AedChannelNamePriority fromDatabaseValue(String value) {
        if (value == null || value.isBlank()) {
            return CHANNEL_NAME;
        }
        for (AedChannelNamePriority priority : values()) {
            if (priority.databaseValue.equalsIgnoreCase(value) || priority.name().equalsIgnoreCase(value)) {
                return priority;
            }
        }
        return CHANNEL_NAME;
    }
}
