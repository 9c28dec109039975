/*
 * Helpers that the XC stream and timeshift handlers call. authorizeChannel sends an
 * invalid-request response and returns false when the channel is missing or not allowed for the
 * user, so a caller must stop on false. getCorrectTime moves a UTC timeshift start into a source's
 * zone. The logging methods mask the password in the path segment or query before writing to the
 * XC server's console or logger.
 */
package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.javalin.http.Context;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/** Shared pieces of the stream and timeshift handlers: channel authorization, time shifting and request logging. */
final class XCStreamSupport {
    /**
     * The same pattern parses and formats, so the converted start keeps the input's shape.
     */
    private static final DateTimeFormatter TIMESHIFT_START = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm");

    private XCStreamSupport() {
    }

    static boolean authorizeChannel(Context ctx, User user, Layout layout, LayoutChannel layoutChannel) {
        if (layoutChannel == null) {
            XCRequestSupport.sendInvalidRequest(ctx, "channel_not_found");
            return false;
        }
        if (!XCRequestSupport.canAccessLayoutChannel(user, layout, layoutChannel)) {
            XCRequestSupport.sendInvalidRequest(ctx, "channel_access_denied");
            return false;
        }
        return true;
    }

    /** Converts a timeshift start (yyyy-MM-dd:HH-mm, UTC as served in our EPG) to the source's time zone. */
    static String getCorrectTime(String start, String timezone) {
        try {
            LocalDateTime utc = LocalDateTime.parse(start, TIMESHIFT_START);
            // The start is read as a UTC instant and re-expressed in the zone, e.g. 18-30 with
            // zone "+02:00" becomes 20-30 on the same day.
            return utc.atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.of(timezone)).format(TIMESHIFT_START);
        } catch (RuntimeException e) {
            return start;
        }
    }

    /** Logs a stream request; pathCredentials says the password is a path segment (/user/pass/id). */
    static void logRequest(Context ctx, boolean pathCredentials) {
        XCServer server = IPTVBoss.getXCServer();
        if (server != null) {
            server.outputToConsole(maskedRequest(ctx, pathCredentials), true);
        }
    }

    static void logFailure(Context ctx, String reason, Exception exception) {
        XCServer server = IPTVBoss.getXCServer();
        // When no XC server is running, the main logger is used instead.
        Logger logger = server == null ? IPTVBoss.getMainLogger() : server.getXcLogger();
        if (logger == null) {
            return;
        }
        Object layoutId = ctx.attribute("xc.authenticatedLayoutId");
        Object channelLayoutId = ctx.attribute("xc.channelLayoutId");
        logger.write("XC request rejected | reason=" + reason + " | ip=" + ctx.ip()
                + " | request=" + maskedRequest(ctx, isStreamPath(ctx.path()))
                + (layoutId == null ? "" : " | layout=" + layoutId)
                + (channelLayoutId == null ? "" : " | channelLayout=" + channelLayoutId), LogLevel.INFO);
        if (exception != null) {
            logger.write(exception, LogLevel.INFO);
        }
    }

    private static boolean isStreamPath(String path) {
        if (path == null || path.contains(".php")) {
            return false;
        }
        // The leading slash gives an empty first element and trailing empty segments are dropped,
        // so "/user/pass/id" counts as 4 parts.
        int parts = path.split("/").length;
        return parts == 4 || parts == 5 || parts == 7;
    }

    private static String maskedRequest(Context ctx, boolean pathCredentials) {
        String path = ctx.path();
        if (pathCredentials && path != null) {
            // The -1 limit keeps trailing empty segments, so joining rebuilds the exact path. With
            // 4 parts ("", user, pass, id) the password is at index 2. With 5 or 7 parts, e.g.
            // "/live/user/pass/id", it is at index 3.
            String[] parts = path.split("/", -1);
            int passwordIndex = parts.length == 4 ? 2 : 3;
            if ((parts.length == 4 || parts.length == 5 || parts.length == 7) && passwordIndex < parts.length) {
                parts[passwordIndex] = "***";
                path = String.join("/", parts);
            }
        }
        String query = ctx.queryString();
        // Every password value in the query is replaced, up to the next '&'.
        return path + (query == null ? "" : "?" + query.replaceAll("password=[^&]*", "password=***"));
    }
}
