/*
 * Static entry points that stamp the current wall-clock time onto a user's activity in the store
 * owned by the running XC server. Each call looks the store up again and does nothing when the
 * user or the store is absent. Any failure is logged and swallowed, so recording activity never
 * breaks the request that triggered it.
 */
package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

public final class XCUserActivityTracker {
    /**
     * The same 512-character cap that the store applies.
     */
    private static final int MAX_ACTIVITY_TEXT_LENGTH = 512;

    private XCUserActivityTracker() {
    }

    static void recordSync(User user) {
        XCUserActivityStore store = store();
        if (user == null || store == null) {
            return;
        }
        try {
            long timestamp = System.currentTimeMillis();
            store.recordSync(user.getUserNumber(), timestamp);
        } catch (Exception e) {
            logFailure(e);
        }
    }

    static void recordPlayback(User user, String streamType, String streamName,
            String streamId) {
        XCUserActivityStore store = store();
        if (user == null || store == null) {
            return;
        }
        try {
            long timestamp = System.currentTimeMillis();
            // Text is trimmed and capped here before it reaches the store.
            String safeType = trimActivityText(streamType);
            String safeName = trimActivityText(streamName);
            String safeStreamId = trimActivityText(streamId);
            store.recordPlayback(user.getUserNumber(), timestamp, safeType, safeName, safeStreamId);
        } catch (Exception e) {
            logFailure(e);
        }
    }

    public static void remove(User user) {
        XCUserActivityStore store = store();
        if (user == null || store == null) {
            return;
        }
        try {
            store.remove(user.getUserNumber());
        } catch (Exception e) {
            logFailure(e);
        }
    }

    /**
     * Looked up on every call, so a server started or stopped later is picked up; returns null
     * when no XC server is running.
     */
    private static XCUserActivityStore store() {
        XCServer server = IPTVBoss.getXCServer();
        return server == null ? null : server.getUserActivityStore();
    }

    private static String trimActivityText(String value) {
        String clean = value == null ? "" : value.trim();
        return clean.length() <= MAX_ACTIVITY_TEXT_LENGTH
                ? clean
                : clean.substring(0, MAX_ACTIVITY_TEXT_LENGTH);
    }

    /**
     * Failures are logged at INFO level, and errors thrown by the logger itself are swallowed as
     * well.
     */
    private static void logFailure(Exception exception) {
        try {
            if (IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write(
                        "XC user activity could not be recorded: " + exception.getMessage(),
                        LogLevel.INFO);
            }
        } catch (Exception ignored) {
        }
    }
}
