/*
 * Works out the XMLTV guide URL for a layout's M3U header and formats the #EXTM3U line. It prefers
 * the layout's own EPG links over global ones and gives an empty URL whenever EPG or the needed
 * sync is off. The private helpers blank disabled links and strip whitespace and line breaks.
 */
package io.github.mivivia.iptvboss.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.xccloud.XCUserLinkBuilder;

public final class M3uEpgUrlResolver {
    private M3uEpgUrlResolver() {
    }

    public static String resolve(Layout layout, User user) {
        if (layout == null || IPTVBoss.getConfig() == null) {
            return "";
        }
        Config config = IPTVBoss.getConfig();
        boolean hasConfiguredEpg = layout.isOutputLayoutEpg() || config.isEnableUniversalEpg();
        if (!hasConfiguredEpg) {
            return "";
        }
        // In XC sync mode only XC user links are used, and only when a user is given.
        if (config.isXcDatabaseSyncProvider()) {
            return XCUserLinkBuilder.shouldUseXcLinks() && user != null
                    ? clean(XCUserLinkBuilder.xmltv(user, layout))
                    : "";
        }
        if (!config.isDropboxEnabled() && !config.isDriveEnabled()) {
            return "";
        }
        if (layout.isOutputLayoutEpg() && !layout.isCloudSyncEnabled()) {
            return "";
        }

        String raw = layout.isOutputLayoutEpg()
                ? enabledLink(layout.isUploadRawEPG(), layout.getEPGLink())
                : enabledLink(config.isUploadRawEPG(), config.getEpgLink());
        String gzip = layout.isOutputLayoutEpg()
                ? enabledLink(layout.isUploadZippedEPG(), layout.getEPGGZLink())
                : enabledLink(config.isUploadZippedEPG(), config.getEpgGZLink());
        // The preferred format is used if present, otherwise the other one.
        return layout.isPreferGzippedEpgInM3u()
                ? firstPresent(gzip, raw)
                : firstPresent(raw, gzip);
    }

    public static String header(Layout layout, User user) {
        String url = resolve(layout, user);
        if (url.isEmpty()) {
            return "#EXTM3U\n";
        }
        // Quotes are escaped as %22 so the URL cannot end the url-tvg attribute early.
        return "#EXTM3U url-tvg=\"" + url.replace("\"", "%22") + "\"\n";
    }

    private static String firstPresent(String preferred, String fallback) {
        String cleanedPreferred = clean(preferred);
        return cleanedPreferred.isEmpty() ? clean(fallback) : cleanedPreferred;
    }

    private static String enabledLink(boolean enabled, String value) {
        return enabled ? value : "";
    }

    /**
     * Line breaks are removed so the URL cannot split the header line.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim().replace("\r", "").replace("\n", "");
    }
}
