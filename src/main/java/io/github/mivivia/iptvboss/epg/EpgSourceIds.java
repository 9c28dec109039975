/*
 * Reserved negative source ids for dummy sources and for channels that have no EPG.
 */
package io.github.mivivia.iptvboss.epg;

public final class EpgSourceIds {
    public static final int DUMMY = -100;
    public static final int NO_EPG = -200;
    public static final int CHANNEL_NAME_DUMMY = -300;

    private EpgSourceIds() {
    }

    /**
     * Both dummy kinds count as dummy; NO_EPG returns false.
     */
    public static boolean isDummy(int sourceId) {
        return sourceId == DUMMY || sourceId == CHANNEL_NAME_DUMMY;
    }
}
