/*
 * Builds client playlist and EPG URLs from the configured server address, a user's name, and a
 * password looked up per user and layout in the database. baseUrl normalises the server address.
 * m3u and xmltv return "" whenever the config, base URL, user, layout or password is missing, so
 * callers never get a partial link. resolveEpg and resolveTinyUrl choose between these generated
 * links and a supplied external link according to shouldUseXcLinks.
 */
package io.github.mivivia.iptvboss.utils.xccloud;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.User;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds client-facing XC playlist and EPG links from profile data.
 */
public final class XCUserLinkBuilder {

    private XCUserLinkBuilder() {}

    public static boolean shouldUseXcLinks() {
        // This is true only when a config exists and both the XC database sync provider flag and
        // the XC cloud sync flag are set.
        return IPTVBoss.getConfig() != null
                && IPTVBoss.getConfig().isXcDatabaseSyncProvider()
                && IPTVBoss.getConfig().isXcCloudSyncEnabled();
    }

    public static String baseUrl() {
        if (IPTVBoss.getConfig() == null) {
            return "";
        }
        String raw = IPTVBoss.getConfig().getServerUrl();
        if (raw == null || raw.isBlank()) {
            return "";
        }
        String base = raw.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if (!IPTVBoss.getConfig().isIncludePortInUrl()) {
            return base;
        }
        try {
            URI uri = URI.create(base);
            // getPort is -1 when the URL names no port.
            if (uri.getPort() >= 0) {
                return base;
            }
            return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(),
                    IPTVBoss.getConfig().getServerPort(), uri.getPath(), uri.getQuery(), uri.getFragment()).toString();
        } catch (Exception ignored) {
            return base;
        }
    }

    public static String m3u(User user, Layout layout) {
        if (user == null || layout == null || baseUrl().isBlank()) {
            return "";
        }
        String password = password(user, layout);
        if (password.isEmpty()) {
            return "";
        }
        // The username and password are trimmed and URL-encoded; the type and output parameters
        // are fixed.
        return baseUrl() + "/get.php?username="
                + encode(user.getUserName()) + "&password=" + encode(password) + "&type=m3u_plus&output=ts";
    }

    public static String xmltv(User user, Layout layout) {
        if (user == null || layout == null || baseUrl().isBlank()) {
            return "";
        }
        String password = password(user, layout);
        if (password.isEmpty()) {
            return "";
        }
        return baseUrl() + "/xmltv.php?username=" + encode(user.getUserName()) + "&password=" + encode(password);
    }

    public static String resolveEpg(User user, Layout layout, String cloudProviderLink) {
        if (shouldUseXcLinks()) {
            return xmltv(user, layout);
        }
        return cloudProviderLink == null ? "" : cloudProviderLink;
    }

    public static String resolveTinyUrl(String tinyUrlLink) {
        if (shouldUseXcLinks()) {
            // While XC links are in use, no short link is offered at all.
            return "";
        }
        return tinyUrlLink == null ? "" : tinyUrlLink;
    }

    public static String password(User user, Layout layout) {
        if (user == null || layout == null || IPTVBoss.getDatabase() == null) {
            return "";
        }
        // Passwords are keyed by user number and layout id, so one user can have a different
        // password for each layout.
        return IPTVBoss.getDatabase().getXcPasswords().password(user.getUserNumber(), layout.getLayoutId());
    }

    private static String encode(String value) {
        // Null becomes "" and the value is trimmed before UTF-8 form encoding, so an inner space
        // becomes "+".
        return URLEncoder.encode(safe(value), StandardCharsets.UTF_8);
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

}
