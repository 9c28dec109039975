/*
 * Normalizes cloud paths by trimming, turning backslashes into slashes and collapsing repeated
 * slashes. From that form it builds absolute paths, parent folders with a trailing slash, and bare
 * file names.
 */
package io.github.mivivia.iptvboss.utils.cloudproviders;

/** Normalizes cloud provider paths to absolute, slash-separated form. */
public final class CloudPath {

    private CloudPath() {
    }

    /**
     * A listed entry that is already absolute is kept as it is; otherwise it is joined to the
     * folder, so ("backups", "a.zip") gives "/backups/a.zip".
     */
    public static String resolveListedEntry(String folder, String entry) {
        String normalizedEntry = normalize(entry);
        if (normalizedEntry.startsWith("/")) {
            return normalizedEntry;
        }
        return normalizeFolder(folder) + normalizedEntry;
    }

    public static String folder(String path) {
        String normalizedPath = normalizeAbsolute(path);
        int separator = normalizedPath.lastIndexOf('/');
        // A separator at index 0 means the path sits at the root, so "b.zip" becomes "/b.zip" and
        // the result is "/".
        return separator <= 0 ? "/" : normalizedPath.substring(0, separator + 1);
    }

    public static String fileName(String path) {
        String normalizedPath = normalize(path);
        int separator = normalizedPath.lastIndexOf('/');
        return separator < 0 ? normalizedPath : normalizedPath.substring(separator + 1);
    }

    public static String normalizeAbsolute(String path) {
        String normalizedPath = normalize(path);
        return normalizedPath.startsWith("/") ? normalizedPath : "/" + normalizedPath;
    }

    private static String normalizeFolder(String folder) {
        String normalizedFolder = normalizeAbsolute(folder);
        return normalizedFolder.endsWith("/") ? normalizedFolder : normalizedFolder + "/";
    }

    private static String normalize(String value) {
        if (value == null) {
            // Null is treated as an empty string, which normalizeAbsolute then turns into "/".
            return "";
        }
        String normalized = value.trim().replace('\\', '/');
        while (normalized.contains("//")) {
            normalized = normalized.replace("//", "/");
        }
        return normalized;
    }
}
