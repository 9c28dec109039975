/*
 * Streams the JSON arrays for six player_api actions. The action picks the content type; a
 * "_categories" action lists the resolver's accessible groups, and the others list resolved
 * channels, either all of the type or those of one category. preparePlayerResponse runs the same
 * resolution without writing. writePlayerResponse resolves channels before its first byte, so an
 * unknown action or category fails as an IllegalArgumentException while the output is still empty.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.User;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

/**
 * Writes the bodies of the cacheable player_api actions (get_live_categories, get_live_streams, get_vod_categories,
 * get_vod_streams, get_series_categories, get_series), both for direct answers and for the exact-response cache.
 */
final class XcExactResponseGenerator {
    /**
     * Closing a generator leaves the caller's stream open, which lets writePlayerResponse close
     * the generator and then flush the stream itself.
     */
    private static final JsonFactory JSON_FACTORY = new JsonFactory()
            .disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);

    private XcExactResponseGenerator() {
    }

    /** Resolves what the response needs before any byte is sent, so resolution errors can still change the status. */
    static void preparePlayerResponse(XCContentResolver resolver, String action, String categoryId) {
        // Lowercasing makes "GET_LIVE_STREAMS" and "get_live_streams" the same action; typeOf
        // throws for anything outside the six.
        String normalized = action.toLowerCase(Locale.ROOT);
        Category.Type type = typeOf(normalized);
        if (normalized.endsWith("_categories")) {
            resolver.getAccessibleGroups(type);
        } else {
            channels(resolver, type, categoryId);
        }
    }

    static void writePlayerResponse(OutputStream output, Layout layout, User user, String action, String categoryId)
            throws IOException {
        // Builds a new resolver from the layout and user; the other overload lets a caller pass
        // one it already holds.
        writePlayerResponse(output, new XCContentResolver(layout, user), action, categoryId);
    }

    static void writePlayerResponse(OutputStream output, XCContentResolver resolver, String action, String categoryId)
            throws IOException {
        String normalized = action.toLowerCase(Locale.ROOT);
        Category.Type type = typeOf(normalized);
        // null here marks a categories response. A channel response that resolves to no channels
        // is an empty list and writes "[]".
        List<XCContentResolver.ResolvedChannel> channels = normalized.endsWith("_categories")
                ? null : channels(resolver, type, categoryId);
        try (JsonGenerator json = JSON_FACTORY.createGenerator(output)) {
            json.writeStartArray();
            if (channels == null) {
                for (XCContentResolver.ResolvedGroup group : resolver.getAccessibleGroups(type)) {
                    // Category ids are written as the source group id in decimal text.
                    XCJsonStreamWriter.writeCategory(json, Integer.toString(group.sourceGroup().getGroupId()),
                            group.categoryName());
                }
            } else {
                // num is the 1-based position of the channel within this response, so the same
                // channel can get a different num with and without a category filter.
                int num = 1;
                for (XCContentResolver.ResolvedChannel channel : channels) {
                    writeChannel(json, type, num++, channel);
                }
            }
            json.writeEndArray();
        }
        output.flush();
    }

    private static void writeChannel(JsonGenerator json, Category.Type type, int num,
                                     XCContentResolver.ResolvedChannel resolved) throws IOException {
        // Live entries take the catchup flag and days from the channel; VOD and series entries
        // receive the whole channel object.
        switch (type) {
            case LIVE -> XCJsonStreamWriter.writeLiveStream(json, num, resolved.streamId(),
                    resolved.outputChannelName(), resolved.outputChannelLogo(), resolved.outputTvgid(),
                    resolved.channel().getAdded(), resolved.categoryId(), resolved.channel().catchupEnabled(),
                    resolved.channel().getCatchupDays());
            case VOD -> XCJsonStreamWriter.writeVodStream(json, num, resolved.streamId(),
                    resolved.outputChannelName(), resolved.outputChannelLogo(), resolved.channel(),
                    resolved.categoryId());
            case SERIES -> XCJsonStreamWriter.writeSeries(json, num, resolved.streamId(),
                    resolved.outputChannelName(), resolved.outputChannelLogo(), resolved.channel(),
                    resolved.categoryId());
        }
    }

    private static List<XCContentResolver.ResolvedChannel> channels(XCContentResolver resolver, Category.Type type,
                                                                    String categoryId) {
        // No category means every channel of the type.
        if (categoryId == null) {
            return resolver.getChannelsForType(type);
        }
        XCContentResolver.ResolvedGroup group;
        try {
            // Surrounding whitespace is allowed, so " 12 " finds group 12; text that is not an
            // integer is treated like an unknown group.
            group = resolver.getGroup(type, Integer.parseInt(categoryId.trim()));
        } catch (NumberFormatException e) {
            group = null;
        }
        if (group == null) {
            throw new IllegalArgumentException("Unknown " + type + " category " + categoryId);
        }
        // A known but disabled group gives an empty list rather than an error.
        return group.sourceGroup().isEnabled() ? resolver.getChannelsForGroup(group) : List.of();
    }

    private static Category.Type typeOf(String action) {
        return switch (action) {
            case "get_live_categories", "get_live_streams" -> Category.Type.LIVE;
            case "get_vod_categories", "get_vod_streams" -> Category.Type.VOD;
            case "get_series_categories", "get_series" -> Category.Type.SERIES;
            default -> throw new IllegalArgumentException("Not a cacheable player_api action: " + action);
        };
    }
}
