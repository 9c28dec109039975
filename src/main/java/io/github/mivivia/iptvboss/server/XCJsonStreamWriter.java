/*
 * Each call emits one JSON entry into a Jackson JsonGenerator that the caller has already
 * positioned, so the caller opens and closes the surrounding arrays or objects. Text values pass
 * through safe, which turns null or the text "null" into an empty string. Ids are parsed into
 * numbers where the Xtream Codes layout expects numbers. The panel writers instead open a field
 * named after the stream id inside an enclosing object; writePanelStart leaves that object open
 * for the type-specific fields and the final writeEndObject.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.core.JsonGenerator;

import io.github.mivivia.iptvboss.sources.Channel;

import java.io.IOException;

/** Writes single Xtream Codes JSON entries (categories, live / movie / series streams) to a streaming generator. */
final class XCJsonStreamWriter {
    private XCJsonStreamWriter() {
    }

    /**
     * Writes a flat category object with parent_id fixed at 0, so every category sits at the top
     * level.
     */
    static void writeCategory(JsonGenerator json, String categoryId, String categoryName) throws IOException {
        json.writeStartObject();
        json.writeStringField("category_id", categoryId);
        json.writeStringField("category_name", safe(categoryName));
        json.writeNumberField("parent_id", 0);
        json.writeEndObject();
    }

    /** An entry of player_api.php?action=get_live_streams. */
    static void writeLiveStream(JsonGenerator json, int num, String streamId, String name, String streamIcon,
                                String epgChannelId, String added, String categoryId, boolean catchupEnabled,
                                int catchupDays) throws IOException {
        json.writeStartObject();
        json.writeNumberField("num", num);
        json.writeStringField("name", safe(name));
        json.writeStringField("stream_type", "live");
        // streamId must be a decimal number; Long.parseLong throws NumberFormatException on
        // anything else, leaving the generator inside an unfinished object.
        json.writeNumberField("stream_id", Long.parseLong(streamId));
        json.writeStringField("stream_icon", safe(streamIcon));
        json.writeStringField("epg_channel_id", safe(epgChannelId));
        json.writeStringField("added", safe(added));
        json.writeStringField("is_adult", "0");
        writeCategoryIds(json, categoryId);
        json.writeStringField("custom_sid", "");
        // tv_archive is 1 or 0, and the duration is catchupDays only when catch-up is enabled, so
        // a disabled channel reports 0 whatever catchupDays holds.
        json.writeNumberField("tv_archive", catchupEnabled ? 1 : 0);
        json.writeStringField("direct_source", "");
        json.writeNumberField("tv_archive_duration", catchupEnabled ? catchupDays : 0);
        json.writeEndObject();
    }

    /** An entry of player_api.php?action=get_vod_streams. */
    static void writeVodStream(JsonGenerator json, int num, String streamId, String name, String streamIcon,
                               Channel channel, String categoryId) throws IOException {
        json.writeStartObject();
        json.writeNumberField("num", num);
        json.writeStringField("name", safe(name));
        // name is the caller's display name, while title and year come from the Channel, which
        // therefore must not be null.
        json.writeStringField("title", safe(channel.getTitle()));
        json.writeStringField("year", safe(channel.getYear()));
        json.writeStringField("stream_type", "movie");
        json.writeNumberField("stream_id", Long.parseLong(streamId));
        json.writeStringField("stream_icon", safe(streamIcon));
        // rating is written as a string and rating_5based as a number; a rating of 7.0 becomes "7"
        // and 7.5 stays "7.5".
        json.writeStringField("rating", rating(channel.getRating()));
        json.writeNumberField("rating_5based", channel.getRating_5based());
        json.writeStringField("added", safe(channel.getAdded()));
        json.writeStringField("is_adult", "0");
        writeCategoryIds(json, categoryId);
        json.writeStringField("container_extension", safe(channel.getContainerType()));
        json.writeStringField("custom_sid", "");
        json.writeStringField("direct_source", "");
        json.writeEndObject();
    }

    /** An entry of player_api.php?action=get_series. */
    static void writeSeries(JsonGenerator json, int num, String seriesId, String name, String cover,
                            Channel channel, String categoryId) throws IOException {
        json.writeStartObject();
        json.writeNumberField("num", num);
        json.writeStringField("name", safe(name));
        json.writeStringField("title", safe(channel.getTitle()));
        json.writeStringField("year", safe(channel.getYear()));
        json.writeNumberField("series_id", Long.parseLong(seriesId));
        json.writeStringField("cover", safe(cover));
        json.writeStringField("plot", safe(channel.getPlot()));
        json.writeStringField("cast", safe(channel.getCast()));
        json.writeStringField("director", safe(channel.getDirector()));
        json.writeStringField("genre", safe(channel.getGenre()));
        // The release date is written under both releaseDate and release_date, and last_modified
        // reuses the added value.
        json.writeStringField("releaseDate", safe(channel.getRelease_date()));
        json.writeStringField("release_date", safe(channel.getRelease_date()));
        json.writeStringField("last_modified", safe(channel.getAdded()));
        json.writeStringField("rating", rating(channel.getRating()));
        json.writeNumberField("rating_5based", channel.getRating_5based());
        // backdrop_path is always an array: empty when the backdrop is null or blank, otherwise
        // holding that single value.
        json.writeArrayFieldStart("backdrop_path");
        if (channel.getBackdrop() != null && !channel.getBackdrop().isBlank()) {
            json.writeString(channel.getBackdrop());
        }
        json.writeEndArray();
        json.writeStringField("youtube_trailer", safe(channel.getYoutube_trailer()));
        json.writeStringField("episode_run_time", safe(channel.getRun_time()));
        writeCategoryIds(json, categoryId);
        json.writeEndObject();
    }

    /** An entry of panel_api.php's available_channels object (keyed by stream id). */
    static void writePanelLiveChannel(JsonGenerator json, int num, String streamId, String name, String streamIcon,
                                      String epgChannelId, String added, String categoryName, String categoryId,
                                      boolean catchupEnabled, int catchupDays) throws IOException {
        // Closes the object that writePanelStart left open. Here live is a string ("1"), while
        // tv_archive stays a number.
        writePanelStart(json, num, streamId, name, "live", "Live Streams", streamIcon, added, categoryName, categoryId);
        json.writeStringField("epg_channel_id", safe(epgChannelId));
        json.writeStringField("live", "1");
        // Live entries report container_extension as JSON null rather than as an empty string.
        json.writeNullField("container_extension");
        json.writeNumberField("tv_archive", catchupEnabled ? 1 : 0);
        json.writeNumberField("tv_archive_duration", catchupEnabled ? catchupDays : 0);
        json.writeEndObject();
    }

    static void writePanelVodChannel(JsonGenerator json, int num, String streamId, String name, String title,
                                     String year, String streamIcon, String added, String categoryName,
                                     String categoryId) throws IOException {
        writePanelStart(json, num, streamId, name, "movie", "Movies", streamIcon, added, categoryName, categoryId);
        json.writeStringField("title", safe(title));
        json.writeStringField("year", safe(year));
        json.writeStringField("live", "0");
        json.writeNumberField("tv_archive", 0);
        json.writeNumberField("tv_archive_duration", 0);
        json.writeEndObject();
    }

    private static void writePanelStart(JsonGenerator json, int num, String streamId, String name, String streamType,
                                        String typeName, String streamIcon, String added, String categoryName,
                                        String categoryId) throws IOException {
        // Opens an object field named after the stream id, so the caller must have an object open;
        // in panel entries stream_id also stays a string.
        json.writeObjectFieldStart(streamId);
        json.writeNumberField("num", num);
        json.writeStringField("name", safe(name));
        json.writeStringField("stream_type", streamType);
        json.writeStringField("type_name", typeName);
        json.writeStringField("stream_id", streamId);
        json.writeStringField("stream_icon", safe(streamIcon));
        json.writeStringField("added", safe(added));
        json.writeStringField("category_name", safe(categoryName));
        json.writeStringField("category_id", categoryId);
        json.writeNullField("series_no");
        json.writeStringField("custom_sid", "");
        json.writeStringField("direct_source", "");
    }

    /**
     * category_id stays a string, while category_ids holds one element: "12" gives [12] and "abc"
     * gives ["abc"], since only text that parses as an int becomes a number.
     */
    private static void writeCategoryIds(JsonGenerator json, String categoryId) throws IOException {
        json.writeStringField("category_id", categoryId);
        json.writeArrayFieldStart("category_ids");
        try {
            json.writeNumber(Integer.parseInt(categoryId));
        } catch (NumberFormatException ignored) {
            json.writeString(categoryId);
        }
        json.writeEndArray();
    }

    private static String rating(double rating) {
        // Whole values drop the decimal point: Math.rint(8.0) equals 8.0, so "8" is written, while
        // 8.25 stays "8.25" through Double.toString.
        return rating == Math.rint(rating) ? Long.toString((long) rating) : Double.toString(rating);
    }

    private static String safe(String value) {
        // The comparison ignores case, so "NULL" and "Null" also become empty.
        return value == null || value.equalsIgnoreCase("null") ? "" : value;
    }
}
