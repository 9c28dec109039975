/*
 * Rewrites a backup link so it downloads directly. Google Drive file or open links become a
 * uc?export=download URL built from the captured id. Dropbox links keep their path and query, but
 * any dl or raw parameter is replaced by dl=1. Any other link comes back trimmed.
 */
package io.github.mivivia.iptvboss.server;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Turns Dropbox / Google Drive share links into direct download links and checks that a link is a public https URL. */
final class XCBackupLinkNormalizer {
    private static final Pattern DRIVE_FILE = Pattern.compile("https://drive\\.google\\.com/file/d/([A-Za-z0-9_-]+).*");
    private static final Pattern DRIVE_OPEN = Pattern.compile("https://drive\\.google\\.com/(?:open|uc)\\?(?:.*&)?id=([A-Za-z0-9_-]+).*");

    private XCBackupLinkNormalizer() {
    }

    static String normalize(String link) {
        if (link == null) {
            return "";
        }
        String value = link.trim();
        Matcher drive = DRIVE_FILE.matcher(value);
        if (!drive.matches()) {
            drive = DRIVE_OPEN.matcher(value);
        }
        if (drive.matches()) {
            return "https://drive.google.com/uc?export=download&id=" + drive.group(1);
        }
        try {
            URI uri = URI.create(value);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
            if (host.equals("dropbox.com") || host.endsWith(".dropbox.com")) {
                String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
                // Example: the query rlkey=x&dl=0 loses &dl=0, leaving rlkey=x, and then becomes
                // rlkey=x&dl=1; the rebuilt URI drops any fragment.
                query = query.replaceAll("(^|&)(dl|raw)=[^&]*", "").replaceAll("^&", "");
                query = query.isEmpty() ? "dl=1" : query + "&dl=1";
                return new URI(uri.getScheme(), uri.getRawAuthority(), uri.getRawPath(), null, null).toString() + "?" + query;
            }
        } catch (Exception ignored) {
            return value;
        }
        return value;
    }

    static boolean isSupportedHttpUrl(String link) {
        try {
            URI uri = URI.create(link);
            // Requires https, a non-blank host and no user-info part; a null or malformed link
            // returns false.
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && !uri.getHost().isBlank()
                    && uri.getUserInfo() == null;
        } catch (Exception e) {
            return false;
        }
    }
}
