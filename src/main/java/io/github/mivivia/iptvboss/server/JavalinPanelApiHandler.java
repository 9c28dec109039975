/*
 * Answers panel API requests with one JSON document that holds user info, server info, categories
 * and available channels. The method logs the request URI with the password masked, rejects
 * requests during updates, and authenticates the layout request. Requests carrying an action
 * parameter end with nothing written here. Otherwise XCContentResolver supplies the accessible
 * groups and channels, a JsonGenerator streams the document straight to the servlet output stream,
 * and the user's activity is recorded only when the final status is below 400.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.javalin.http.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

final class JavalinPanelApiHandler {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    void handle(Context ctx) throws Exception {
        IPTVBoss.getXCServer().outputToConsole("PanelAPIHandler", true);
        IPTVBoss.getXCServer().outputToConsole(
                ctx.req().getRequestURI()
                        + (ctx.req().getQueryString() == null ? "" : "?" + maskQueryString(ctx.req().getQueryString())),
                true
        );

        if (XCRequestSupport.rejectIfUpdating(ctx)) {
            return;
        }

        XCAuthenticatedLayoutRequest request = XCRequestSupport.authenticateLayoutRequest(ctx, false);
        if (request == null) {
            return;
        }

        if (request.requestParams().containsKey("action")) {
            return;
        }

        sendPanelJson(ctx, request.requestParams(), request.user(), request.layout(), new XCContentResolver(request.layout(), request.user()));
        // Reading the status after writing means activity is skipped whenever a status of 400 or
        // more was set while building the response.
        if (ctx.res().getStatus() < 400) {
            XCUserActivityTracker.recordSync(request.user());
        }
    }

    /**
     * Case-insensitive, and only matches a password key at the start or right after '&'; the key
     * and its '=' are kept. Example: "u=a&Password=x&oldpassword=y" becomes
     * "u=a&Password=****&oldpassword=y".
     */
    private static String maskQueryString(String queryString) {
        return queryString.replaceAll("(?i)((?:^|&)password=)[^&]*", "$1****");
    }

    private void sendPanelJson(Context ctx, Map<String, String> requestParams, User user, Layout layout, XCContentResolver resolver) {
        // These calls run before the try block and their results are discarded. An exception
        // thrown here therefore escapes sendPanelJson instead of being logged and answered below.
        for (Category.Type type : new Category.Type[]{Category.Type.LIVE, Category.Type.VOD, Category.Type.SERIES}) {
            resolver.getAccessibleGroups(type);
        }

        try {
            ctx.contentType("application/json; charset=utf-8");
            // Closing the resources in reverse order closes the generator before the response
            // stream.
            try (OutputStream output = ctx.res().getOutputStream();
                 JsonGenerator json = OBJECT_MAPPER.getFactory().createGenerator(output)) {
                json.writeStartObject();
                json.writeFieldName("user_info");
                OBJECT_MAPPER.writeTree(json, XCMetadataSupport.buildUserInfo(OBJECT_MAPPER, requestParams, user, layout));
                json.writeFieldName("server_info");
                OBJECT_MAPPER.writeTree(json, XCMetadataSupport.buildServerInfo(OBJECT_MAPPER));
                // VOD categories are written under the key "movie"; live and series use their own
                // names.
                json.writeObjectFieldStart("categories");
                writeCategoriesArray(json, resolver.getAccessibleGroups(Category.Type.LIVE), "live");
                writeCategoriesArray(json, resolver.getAccessibleGroups(Category.Type.VOD), "movie");
                writeCategoriesArray(json, resolver.getAccessibleGroups(Category.Type.SERIES), "series");
                json.writeEndObject();
                json.writeObjectFieldStart("available_channels");
                writeAvailableChannels(json, resolver);
                json.writeEndObject();
                json.writeEndObject();
            }
        } catch (Exception e) {
            IPTVBoss.getXCServer().getXcLogger().write("Error in sendPanelJson: " + user.getUserName(), LogLevel.INFO);
            IPTVBoss.getXCServer().getXcLogger().write(e, LogLevel.INFO);
            XCRequestSupport.sendInvalidRequest(ctx);
        }
    }

    /**
     * count numbers the entries in one sequence, first across live channels and then across VOD,
     * starting at 1. A skipped channel uses no number. Example: three live channels where the
     * second fails, then two VOD channels, are numbered 1 and 2 for live and 3 and 4 for VOD.
     */
    private void writeAvailableChannels(JsonGenerator json, XCContentResolver resolver) throws IOException {
        int count = 1;
        for (XCContentResolver.ResolvedChannel resolvedChannel : resolver.getChannelsForType(Category.Type.LIVE)) {
            String streamId;
            String name;
            String streamIcon;
            String epgChannelId;
            String added;
            String categoryName;
            String categoryId;
            boolean catchupEnabled;
            int catchupDays;
            // All fields are read before any JSON is written, so a channel whose getters throw is
            // logged and skipped without leaving a partial entry.
            try {
                Channel channel = resolvedChannel.channel();
                streamId = resolvedChannel.streamId();
                name = resolvedChannel.outputChannelName();
                streamIcon = resolvedChannel.outputChannelLogo();
                epgChannelId = channel.getTvgid();
                added = channel.getAdded();
                // A channel without a resolved group gets an empty category name.
                categoryName = resolvedChannel.group() == null ? "" : resolvedChannel.group().categoryName();
                categoryId = resolvedChannel.categoryId();
                catchupEnabled = channel.catchupEnabled();
                catchupDays = channel.getCatchupDays();
            } catch (Exception e) {
                IPTVBoss.getXCServer().getXcLogger().write("Error in getAvailableChannels: " + resolvedChannel.layoutChannel().getId(), LogLevel.INFO);
                IPTVBoss.getXCServer().getXcLogger().write(e, LogLevel.INFO);
                continue;
            }
            XCJsonStreamWriter.writePanelLiveChannel(json, count, streamId, name, streamIcon, epgChannelId, added, categoryName, categoryId, catchupEnabled, catchupDays);
            count++;
        }

        for (XCContentResolver.ResolvedChannel resolvedChannel : resolver.getChannelsForType(Category.Type.VOD)) {
            String streamId;
            String name;
            String title;
            String year;
            String streamIcon;
            String added;
            String categoryName;
            String categoryId;
            try {
                Channel sourceChannel = resolvedChannel.channel();
                streamId = resolvedChannel.streamId();
                name = resolvedChannel.outputChannelName();
                title = sourceChannel.getTitle();
                year = sourceChannel.getYear();
                // The VOD icon comes from the source channel's logo, whereas live channels use the
                // resolved output logo.
                streamIcon = sourceChannel.getTvglogo();
                added = sourceChannel.getAdded();
                categoryName = resolvedChannel.group() == null ? "" : resolvedChannel.group().categoryName();
                categoryId = resolvedChannel.categoryId();
            } catch (Exception e) {
                IPTVBoss.getXCServer().getXcLogger().write("Error in getAvailableChannels: " + resolvedChannel.layoutChannel().getId(), LogLevel.INFO);
                IPTVBoss.getXCServer().getXcLogger().write(e, LogLevel.INFO);
                continue;
            }
            XCJsonStreamWriter.writePanelVodChannel(json, count, streamId, name, title, year, streamIcon, added, categoryName, categoryId);
            count++;
        }
    }

    /**
     * Each category id is the source group id as a string. A group that throws is logged and
     * skipped, and the array is still closed after the loop.
     */
    private void writeCategoriesArray(JsonGenerator json, ArrayList<XCContentResolver.ResolvedGroup> resolvedGroups, String fieldName) throws IOException {
        json.writeArrayFieldStart(fieldName);
        for (XCContentResolver.ResolvedGroup group : resolvedGroups) {
            try {
                XCJsonStreamWriter.writeCategory(json, Integer.toString(group.sourceGroup().getGroupId()), group.categoryName());
            } catch (Exception e) {
                IPTVBoss.getXCServer().getXcLogger().write("Error in getCategoriesArrayNode: " + group.sourceGroup().getGroupId(), LogLevel.INFO);
                IPTVBoss.getXCServer().getXcLogger().write(e, LogLevel.INFO);
            }
        }
        json.writeEndArray();
    }
}
