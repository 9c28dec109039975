/*
 * Handles redirects itself, so each hop, not just the first, passes the supported-URL check before
 * it is requested, and up to 5 redirects after the first request are followed. The body streams
 * into a .part file beside the target. That file is moved into place only after a complete
 * download within the size limit, and the finally block deletes any leftover part file. Failures
 * are logged or reported by returning false, and nothing is thrown to the caller.
 */
package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * Downloads a bootstrap or link restore backup from an https link: follows at most a few redirects itself (each one
 * https too), and stops at 1 GB.
 */
final class SafeRemoteBackupDownloader {
    /**
     * This is 1 GiB, or 1073741824 bytes.
     */
    static final long MAX_BYTES = 1024L * 1024L * 1024L;
    private static final int MAX_REDIRECTS = 5;

    private final HttpClient client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER)
            .connectTimeout(Duration.ofSeconds(20))
            .build();

    boolean download(String url, Path target) {
        Path partial = target.resolveSibling(target.getFileName() + ".part");
        try {
            URI uri = URI.create(url);
            // Hop 0 is the original link and hops 1 to 5 are redirects; a sixth redirect ends the
            // loop and returns false.
            for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
                if (!XCBackupLinkNormalizer.isSupportedHttpUrl(uri.toString())) {
                    IPTVBoss.getMainLogger().write("Bootstrap backup link refused: not an https address.", LogLevel.INFO);
                    return false;
                }
                HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofMinutes(10))
                        .header("User-Agent", "IPTVBoss/" + IPTVBoss.getVersion()).GET().build();
                HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
                int status = response.statusCode();
                if (status >= 300 && status < 400) {
                    response.body().close();
                    String location = response.headers().firstValue("Location").orElse(null);
                    if (location == null) {
                        return false;
                    }
                    // A relative Location, such as a bare path, is resolved against the current
                    // address and keeps its scheme and host.
                    uri = uri.resolve(location);
                    continue;
                }
                if (status != 200) {
                    response.body().close();
                    IPTVBoss.getMainLogger().write("Bootstrap backup download failed with HTTP " + status, LogLevel.INFO);
                    return false;
                }
                // A declared length over the limit is refused before reading. A missing header
                // counts as 0 and leaves the check to the byte count below.
                if (response.headers().firstValueAsLong("Content-Length").orElse(0L) > MAX_BYTES) {
                    response.body().close();
                    return false;
                }
                if (target.getParent() != null) {
                    Files.createDirectories(target.getParent());
                }
                long total = 0L;
                try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(partial)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = in.read(buffer)) >= 0) {
                        total += read;
                        // Counting while streaming catches bodies that omit or understate their
                        // length, and the exception is logged by the outer catch before the part
                        // file is deleted.
                        if (total > MAX_BYTES) {
                            throw new IllegalStateException("Backup exceeded the 1 GB limit.");
                        }
                        out.write(buffer, 0, read);
                    }
                }
                Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
                // An empty body is moved into place too, but the method reports false.
                return total > 0L;
            }
            return false;
        } catch (Exception e) {
            IPTVBoss.getMainLogger().write("Bootstrap backup download failed: " + e.getMessage(), LogLevel.INFO);
            return false;
        } finally {
            try {
                Files.deleteIfExists(partial);
            } catch (Exception ignored) {
            }
        }
    }
}
