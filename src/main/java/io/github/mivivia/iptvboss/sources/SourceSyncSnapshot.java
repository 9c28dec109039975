/*
 * Captures the source settings and category inclusion flags in a record, and later reports whether
 * a source has changed since. capture reads a Source, turning null strings into empty ones. XC-
 * and M3U-only fields are filled with false or 0 for other source types. hasSyncRelevantChanges
 * captures the source again and compares with record equality, so any differing field or category
 * flag counts as a change.
 */
package io.github.mivivia.iptvboss.sources;

import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.sources.xc.XCSource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * An immutable image of every source and category property that can affect synchronization.
 */
public record SourceSyncSnapshot(
        int sourceId,
        String type,
        String url,
        String username,
        String password,
        boolean usesToken,
        boolean usesPassword,
        boolean ignoreVod,
        boolean ignoreSeries,
        String streamFormat,
        boolean useM3uForSeries,
        int batchSize,
        boolean outputSeriesToM3u,
        String customSportsChannelNames,
        Map<SourceSyncSnapshot.CategoryKey, Boolean> categories
) {

    public SourceSyncSnapshot {
        // Copies into an insertion-ordered map and wraps it read-only, so later changes to the
        // caller's map do not show; a null map becomes empty.
        categories = Collections.unmodifiableMap(new LinkedHashMap<>(categories == null ? Map.of() : categories));
    }

    public static SourceSyncSnapshot capture(Source source) {
        if (source == null) return null;
        Map<CategoryKey, Boolean> categories = new LinkedHashMap<>();
        for (Category category : source.getCategories()) {
            // Categories with no id or type are left out. Two categories with the same type and
            // ids differing only in case collapse into one key, and the later flag wins.
            if (category == null || category.getId() == null || category.getType() == null) continue;
            categories.put(new CategoryKey(category.getType(), category.getId()), category.isIncluded());
        }
        return new SourceSyncSnapshot(
                source.getSourceId(),
                normalize(source.getType()),
                normalize(source.getUrl()),
                normalize(source.getUsername()),
                normalize(source.getPassword()),
                source.isUsesToken(),
                source instanceof M3USource m3u && m3u.isUsesPassword(),
                source.isIgnoreVod(),
                source.isIgnoreSeries(),
                normalize(source.getStreamFormat()),
                source instanceof XCSource xc && xc.useM3uForSeries(),
                source instanceof XCSource xc ? xc.getBatchSize() : 0,
                source instanceof XCSource && source.isOutputSeriesToM3u(),
                normalize(source.getCustomSportsChannelNames()),
                categories);
    }

    public boolean hasSyncRelevantChanges(Source source) {
        // A null source gives a null capture, which never equals this record, so it reports a
        // change.
        return !equals(capture(source));
    }

    public record CategoryKey(Category.Type type, String id) {
        public CategoryKey {
            // Ids are compared case-insensitively, and a null id equals an empty one.
            id = normalize(id).toLowerCase(Locale.ROOT);
        }
    }

    private static String normalize(String value) {
        return Objects.requireNonNullElse(value, "");
    }
}
