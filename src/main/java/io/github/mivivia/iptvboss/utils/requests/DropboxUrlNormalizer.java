/*
 * Rewrites a URL on dropbox.com or any of its subdomains so that its dl and raw parameters are
 * dropped, dl=1 is appended and any fragment is removed. Null stays null, and unparsable text or
 * other hosts come back trimmed but otherwise unchanged.
 */
package io.github.mivivia.iptvboss.utils.requests;

import java.net.URI;

/** Turns a Dropbox share link (…?dl=0, /s/…, /scl/fi/…?rlkey=…) into a direct download link; other URLs pass unchanged. */
public final class DropboxUrlNormalizer {

    private DropboxUrlNormalizer() {
    }

    public static String normalize(String url) {
        if (url == null) {
            return null;
        }
        String value = url.trim();
        URI uri;
        try {
            uri = URI.create(value);
        } catch (IllegalArgumentException e) {
            return value;
        }
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        if (!host.equals("dropbox.com") && !host.endsWith(".dropbox.com") || host.equals("dl.dropboxusercontent.com")) {
            return value;
        }
        int queryStart = value.indexOf('?');
        int fragmentStart = value.indexOf('#');
        String base = value.substring(0, queryStart >= 0 ? queryStart : fragmentStart >= 0 ? fragmentStart : value.length());
        String query = queryStart < 0 ? "" : value.substring(queryStart + 1, fragmentStart > queryStart ? fragmentStart : value.length());
        StringBuilder kept = new StringBuilder();
        for (String parameter : query.split("&")) {
            // Empty pieces from a missing query or a doubled & are skipped, and each kept
            // parameter carries its own trailing &, so ?rlkey=k&dl=0 becomes ?rlkey=k&dl=1.
            if (parameter.isEmpty() || parameter.startsWith("dl=") || parameter.startsWith("raw=")) {
                continue;
            }
            kept.append(parameter).append('&');
        }
        return base + "?" + kept + "dl=1";
    }
}
