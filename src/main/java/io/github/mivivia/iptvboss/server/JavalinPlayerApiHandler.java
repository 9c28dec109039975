/*
 * Answers Xtream-style player_api requests. Each request is logged with the password masked,
 * turned away while an update runs, and authenticated against a layout. It is then served from the
 * exact-response cache on a hit, or built directly. Category and stream lists come from
 * XcExactResponseGenerator. VOD and series info calls redirect to the upstream source's player
 * API. EPG calls read the programmes database and render JSON. A missing or unmatched action
 * returns user and server info. Any response that ends with a status below 400 records a sync for
 * the user.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.Programme;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.javalin.http.Context;
import io.javalin.http.HttpStatus;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

final class JavalinPlayerApiHandler {
    /**
     * One mapper is created once and reused for every request, both to build JSON trees and to
     * serialise them.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Entry point: logging, the update check and authentication must all pass before
     * handleResponse writes anything.
     */
    void handle(Context ctx) throws Exception {
        IPTVBoss.getXCServer().outputToConsole("PlayerAPIHandler", true);
        // Mask the client's password before logging the request
        IPTVBoss.getXCServer().outputToConsole(ctx.req().getRequestURI()
                + (ctx.req().getQueryString() == null ? ""
                : "?" + ctx.req().getQueryString().replaceAll("password=[^&]*", "password=***")), true);
        // When this returns true the request is finished here and nothing further is written.
        if (XCRequestSupport.rejectIfUpdating(ctx)) {
            return;
        }
        // A null result ends handling without this class writing a response.
        XCAuthenticatedLayoutRequest request = XCRequestSupport.authenticateLayoutRequest(ctx, false);
        if (request == null) {
            return;
        }
        handleResponse(ctx, request);
        // Redirects count as success here, so a get_vod_info answered with a 302 still records a
        // sync, while a 400-level invalid-request reply does not.
        if (ctx.res().getStatus() < 400) {
            XCUserActivityTracker.recordSync(request.user());
        }
    }

    /**
     * Consults the exact-response cache first and only falls through to direct generation when the
     * cache outcome allows it; the action then selects the branch.
     */
    private void handleResponse(Context ctx, XCAuthenticatedLayoutRequest request) throws Exception {
        Map<String, String> requestParamValues = request.requestParams();
        User user = request.user();
        String action = requestParamValues.get("action");
        XcLayoutMasterCacheManager cacheManager = XcLayoutMasterCacheManager.getInstance();
        XcLayoutMasterCacheManager.ExactResponseLookup cacheLookup = cacheManager.getExactPlayerApiResponse(
                request.layout(),
                requestParamValues,
                user);
        // On a hit the cached bytes are streamed straight to the servlet output, and the direct
        // path below is skipped.
        if (cacheLookup.outcome() == XcLayoutMasterCacheManager.ExactResponseLookupOutcome.HIT) {
            CountingOutputStream counted = null;
            try {
                ctx.contentType("application/json; charset=utf-8");
                // Byte counting lets the failure handlers tell whether the client has already
                // received part of the body.
                counted = new CountingOutputStream(ctx.res().getOutputStream());
                cacheManager.streamExactResponse(cacheLookup, counted);
                // Closing the wrapper closes the servlet stream, which completes the response
                // before returning.
                counted.close();
                return;
            } catch (XcExactResponseCache.MissingResponseFileException missing) {
                // Once bytes have been sent the response can no longer be replaced
                if (counted != null && counted.written() > 0) {
                    throw missing;
                }
                // Nothing was sent yet, so the vanished file is recorded and control falls through
                // to build the response directly.
                cacheManager.recordDisappearedResponse(cacheLookup, request.layout(), user);
                cacheManager.recordDirectFallback();
            } catch (IOException unavailable) {
                if (counted != null && counted.written() > 0) {
                    throw unavailable;
                }
                // An I/O failure before any byte was written is reported as the cache being
                // unavailable, not as a direct rebuild.
                XCRequestSupport.sendLayoutCacheUnavailable(ctx);
                return;
            }
        } else if (cacheLookup.outcome() == XcLayoutMasterCacheManager.ExactResponseLookupOutcome.MISSING_FILE) {
            // A missing file is counted as a direct fallback; any outcome not named in these
            // branches also falls through to direct generation, but without being recorded.
            cacheManager.recordDirectFallback();
        } else if (cacheLookup.outcome() == XcLayoutMasterCacheManager.ExactResponseLookupOutcome.INVALID_FILE
                || cacheLookup.outcome() == XcLayoutMasterCacheManager.ExactResponseLookupOutcome.UNAVAILABLE_GENERATION
                || cacheLookup.outcome() == XcLayoutMasterCacheManager.ExactResponseLookupOutcome.LOOKUP_ERROR) {
            XCRequestSupport.sendLayoutCacheUnavailable(ctx);
            return;
        }

        // A request with no action gets the user and server info reply.
        if (action == null) {
            sendUserInfo(ctx, requestParamValues, user, request.layout());
            return;
        }
        XCContentResolver resolver = new XCContentResolver(request.layout(), user);
        if (isStaticPlayerAction(action)) {
            writeStaticPlayerResponse(ctx, resolver, action, requestParamValues);
            return;
        }
        // The upstream call uses the layout channel's key, not the combined id the client sent.
        if (action.equalsIgnoreCase("get_vod_info") && requestParamValues.containsKey("vod_id")) {
            XCContentResolver.ResolvedChannel resolvedChannel = resolver.getChannelByCombinedId(requestParamValues.get("vod_id"));
            if (resolvedChannel == null) {
                XCRequestSupport.sendInvalidRequest(ctx);
                return;
            }
            redirectToUpstreamPlayerApi(ctx, user, resolvedChannel.source(), "get_vod_info", "vod_id",
                    resolvedChannel.layoutChannel().getChannelKey());
            return;
        }
        if (action.equalsIgnoreCase("get_series_info") && requestParamValues.containsKey("series_id")) {
            XCContentResolver.ResolvedChannel resolvedChannel = resolver.getChannelByCombinedId(requestParamValues.get("series_id"));
            if (resolvedChannel == null) {
                XCRequestSupport.sendInvalidRequest(ctx);
                return;
            }
            // Remembers which source served this series, keyed as userNumber:layoutId, for example
            // "7:3".
            IPTVBoss.getXCServer().getLastSourceUsedMap().put(
                    user.getUserNumber() + ":" + request.layout().getLayoutId(),
                    resolvedChannel.source().getSourceId());
            redirectToUpstreamPlayerApi(ctx, user, resolvedChannel.source(), "get_series_info", "series_id",
                    resolvedChannel.layoutChannel().getChannelKey());
            return;
        }
        if (action.equalsIgnoreCase("get_simple_data_table") && requestParamValues.containsKey("stream_id")) {
            XCContentResolver.ResolvedChannel resolvedChannel = resolver.getChannelByCombinedId(requestParamValues.get("stream_id"));
            if (resolvedChannel == null) {
                XCRequestSupport.sendInvalidRequest(ctx);
                return;
            }
            Channel channel = resolvedChannel.channel();
            // The channel's catchup flag and catchup days decide each programme's has_archive
            // value.
            writeSimpleDataTableProgrammes(ctx,
                    IPTVBoss.withProgrammesDatabase(database -> database.getProgrammes(resolvedChannel.outputTvgid(), 0L, -1)),
                    channel.catchupEnabled(), channel.getCatchupDays());
            return;
        }
        if (action.equalsIgnoreCase("get_short_epg") && requestParamValues.containsKey("stream_id")) {
            XCContentResolver.ResolvedChannel resolvedChannel = resolver.getChannelByCombinedId(requestParamValues.get("stream_id"));
            if (resolvedChannel == null) {
                XCRequestSupport.sendInvalidRequest(ctx);
                return;
            }
            // Defaults to 4; a value that does not parse, such as "abc", keeps 4, while a negative
            // number is passed through unchanged.
            int limit = 4;
            if (requestParamValues.containsKey("limit")) {
                try {
                    limit = Integer.parseInt(requestParamValues.get("limit"));
                } catch (NumberFormatException ignored) {
                }
            }
            // The lambda needs an effectively final copy of the possibly reassigned limit.
            int requestedLimit = limit;
            // The start argument is the epoch second two hours before now.
            writeShortEPGProgrammes(ctx, IPTVBoss.withProgrammesDatabase(database -> database.getProgrammes(
                    resolvedChannel.outputTvgid(), Instant.now().minus(2, ChronoUnit.HOURS).getEpochSecond(), requestedLimit)));
            return;
        }
        // Unknown actions, and known actions missing their id parameter, fall back to user info.
        sendUserInfo(ctx, requestParamValues, user, request.layout());
    }
    /**
     * A non-numeric category id returns null, the same as an unknown group, so the caller answers
     * with an invalid request either way.
     */
    private XCContentResolver.ResolvedGroup getResolvedGroup(XCContentResolver resolver, Category.Type type, String categoryId) {
        try {
            return resolver.getGroup(type, Integer.parseInt(categoryId));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private boolean isStaticPlayerAction(String action) {
        return action.equalsIgnoreCase("get_live_streams")
                || action.equalsIgnoreCase("get_live_categories")
                || action.equalsIgnoreCase("get_vod_streams")
                || action.equalsIgnoreCase("get_vod_categories")
                || action.equalsIgnoreCase("get_series_categories")
                || action.equalsIgnoreCase("get_series");
    }

    private void writeStaticPlayerResponse(Context ctx,
                                           XCContentResolver resolver,
                                           String action,
                                           Map<String, String> requestParams) throws IOException {
        // A null categoryId asks the generator for the unscoped list.
        String categoryId = requestParams.containsKey("category_id") ? requestParams.get("category_id") : null;
        // Only the three stream-list actions validate the category; any action other than live or
        // vod streams maps to SERIES in the else branch.
        if (isCategoryScopedAction(action) && requestParams.containsKey("category_id")) {
            Category.Type categoryType = action.equalsIgnoreCase("get_live_streams") ? Category.Type.LIVE
                    : (action.equalsIgnoreCase("get_vod_streams") ? Category.Type.VOD : Category.Type.SERIES);
            if (getResolvedGroup(resolver, categoryType, categoryId) == null) {
                XCRequestSupport.sendInvalidRequest(ctx);
                return;
            }
            if (action.equalsIgnoreCase("get_live_streams")) {
                IPTVBoss.getXCServer().outputToConsole("Sending Live Category Streams for: " + categoryId, false);
            }
        }
        // Preparation runs before the content type or the stream are touched, so an exception from
        // it leaves the response unmodified.
        XcExactResponseGenerator.preparePlayerResponse(resolver, action, categoryId);
        ctx.contentType("application/json; charset=utf-8");
        // try-with-resources closes the servlet stream once the generator has finished writing.
        try (OutputStream output = ctx.res().getOutputStream()) {
            XcExactResponseGenerator.writePlayerResponse(output, resolver, action, categoryId);
        }
    }

    private boolean isCategoryScopedAction(String action) {
        return action.equalsIgnoreCase("get_live_streams")
                || action.equalsIgnoreCase("get_vod_streams")
                || action.equalsIgnoreCase("get_series");
    }

    /**
     * A missing source yields an invalid-request reply instead of a redirect.
     */
    private void redirectToUpstreamPlayerApi(Context ctx,
                                             User user,
                                             Source source,
                                             String action,
                                             String idName,
                                             String idValue) {
        if (source == null) {
            XCRequestSupport.sendInvalidRequest(ctx);
            return;
        }
        // The source URL is joined directly to player_api.php, so it must already end with its
        // path separator; the credentials are those mapped for this user on that source.
        String streamUrl = source.getUrl() + "player_api.php?username="
                + IPTVBoss.getXCServer().getUsername(user, source) + "&password="
                + IPTVBoss.getXCServer().getPassword(user, source) + "&action=" + action + "&" + idName + "=" + idValue;
        // Only the first password parameter is masked before logging.
        IPTVBoss.getXCServer().outputToConsole(streamUrl.replaceFirst("&password=[^&]*", "&password=***"), false);
        // A 302 sends the client to fetch the detail JSON from the source itself.
        ctx.redirect(streamUrl, HttpStatus.FOUND);
    }

    /**
     * Replies with a JSON object holding user_info and server_info, built by XCMetadataSupport.
     */
    private void sendUserInfo(Context ctx, Map<String, String> requestParamValues, User user, Layout layout) throws IOException {
        IPTVBoss.getXCServer().outputToConsole("User Info API", false);
        ObjectNode root = OBJECT_MAPPER.createObjectNode();
        root.set("user_info", XCMetadataSupport.buildUserInfo(OBJECT_MAPPER, requestParamValues, user, layout));
        root.set("server_info", XCMetadataSupport.buildServerInfo(OBJECT_MAPPER));
        sendJson(ctx, root);
    }

    private void sendJson(Context ctx, JsonNode json) throws IOException {
        sendJson(ctx, OBJECT_MAPPER.writeValueAsString(json));
    }

    /**
     * Sets the JSON content type and hands the body to Javalin as the result, not as a direct
     * stream write.
     */
    private void sendJson(Context ctx, String json) {
        ctx.contentType("application/json; charset=utf-8");
        ctx.result(json);
    }

    /** Counts the bytes passed through so callers know whether a response was already started. */
    private static final class CountingOutputStream extends FilterOutputStream {
        /**
         * Running total across both write overloads; the handler reads it only to test whether it
         * is above zero.
         */
        private long written;

        private CountingOutputStream(OutputStream output) {
            super(output);
        }

        @Override
        public void write(int value) throws IOException {
            written++;
            out.write(value);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            // Counts the whole slice once and forwards it in one call, bypassing
            // FilterOutputStream's default per-byte loop.
            written += length;
            out.write(bytes, offset, length);
        }

        private long written() {
            return written;
        }
    }

    /**
     * Renders programmes as an epg_listings array, including the start, stop and timestamp fields.
     */
    private void writeShortEPGProgrammes(Context ctx, ArrayList<Programme> programmes) throws IOException {
        ObjectNode rootNode = OBJECT_MAPPER.createObjectNode();
        ArrayNode arrayNode = OBJECT_MAPPER.createArrayNode();
        // Sorts the passed list in place by Programme's natural order.
        Collections.sort(programmes);
        for (Programme programme : programmes) {
            try {
                ObjectNode programmeNode = OBJECT_MAPPER.createObjectNode();
                programmeNode.put("id", programme.getId());
                programmeNode.put("epg_id", programme.getEpg_id());
                programmeNode.put("channel_id", programme.getChannel_id());
                programmeNode.put("start", programme.getStart());
                programmeNode.put("end", programme.getEnd());
                programmeNode.put("lang", programme.getLang());
                programmeNode.put("title", programme.getTitle());
                programmeNode.put("description", programme.getDescription());
                programmeNode.put("start_timestamp", programme.getStart_timestamp());
                programmeNode.put("stop_timestamp", programme.getStop_timestamp());
                programmeNode.put("stop", programme.getStop());
                arrayNode.add(programmeNode);
            } catch (Exception e) {
                IPTVBoss.getXCServer().getXcLogger().write("Error in writeShortEPGProgrammes: " + programme.getId(), LogLevel.INFO);
                IPTVBoss.getXCServer().getXcLogger().write(e, LogLevel.INFO);
            }
        }
        rootNode.set("epg_listings", arrayNode);
        sendJson(ctx, rootNode);
    }

    /**
     * Builds the same listing shape as the short EPG, but with now_playing and has_archive flags
     * instead of the stop field.
     */
    private void writeSimpleDataTableProgrammes(Context ctx, ArrayList<Programme> programmes, boolean hasArchive, int days) throws IOException {
        // Read once, so every entry is judged against the same instant.
        long currentTime = Instant.now().getEpochSecond();
        // With days = 7 the threshold is now minus 604800 seconds; with days = 0 it is now, so no
        // programme can qualify.
        long archiveThreshold = Instant.now().minusSeconds((long) days * 24 * 60 * 60).getEpochSecond();
        ObjectNode rootNode = OBJECT_MAPPER.createObjectNode();
        ArrayNode arrayNode = OBJECT_MAPPER.createArrayNode();
        Collections.sort(programmes);
        for (Programme programme : programmes) {
            try {
                ObjectNode programmeNode = OBJECT_MAPPER.createObjectNode();
                programmeNode.put("id", programme.getId());
                programmeNode.put("epg_id", programme.getEpg_id());
                programmeNode.put("channel_id", programme.getChannel_id());
                programmeNode.put("start", programme.getStart());
                programmeNode.put("end", programme.getEnd());
                programmeNode.put("lang", programme.getLang());
                programmeNode.put("title", programme.getTitle());
                programmeNode.put("description", programme.getDescription());
                programmeNode.put("start_timestamp", programme.getStart_timestamp());
                programmeNode.put("stop_timestamp", programme.getStop_timestamp());
                // Both comparisons are strict, so a programme starting exactly at currentTime
                // reports 0.
                programmeNode.put("now_playing", (programme.getStart_timestamp() < currentTime && programme.getStop_timestamp() > currentTime) ? 1 : 0);
                // Example: catchup on, 3 days, a programme that started 2 days ago and ended an
                // hour ago gives 1; one that started 4 days ago gives 0.
                boolean archived = hasArchive
                        && programme.getStop_timestamp() < currentTime
                        && programme.getStart_timestamp() >= archiveThreshold;
                programmeNode.put("has_archive", archived ? 1 : 0);
                arrayNode.add(programmeNode);
            } catch (Exception e) {
                IPTVBoss.getXCServer().getXcLogger().write("Error in writeSimpleDataTableProgrammes: " + programme.getId(), LogLevel.INFO);
                IPTVBoss.getXCServer().getXcLogger().write(e, LogLevel.INFO);
            }
        }
        rootNode.set("epg_listings", arrayNode);
        sendJson(ctx, rootNode);
    }

}
