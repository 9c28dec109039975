/*
 * Serves an already generated M3U playlist file for an authenticated layout user. The method logs
 * the request with password values masked, rejects requests during updates, and authenticates the
 * layout request. It then builds the file path: a per-user file name when the database holds more
 * than one user, under either the layout's custom output directory or the main output folder. It
 * streams an existing file as a download and records the user's activity; a missing file gets the
 * invalid-request response.
 */
package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.User;
import io.javalin.http.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

final class JavalinM3UHandler {

    void handle(Context ctx) throws IOException {
        IPTVBoss.getXCServer().outputToConsole("M3UHandler", true);
        // Masks each password=value run up to the next '&'. This match is case-sensitive, unlike
        // the masking in the panel handler.
        IPTVBoss.getXCServer().outputToConsole(
                ctx.req().getRequestURI()
                        + (ctx.req().getQueryString() == null ? "" : "?" + ctx.req().getQueryString().replaceAll("password=[^&]*", "password=***")),
                true
        );

        if (XCRequestSupport.rejectIfUpdating(ctx)) {
            return;
        }

        XCAuthenticatedLayoutRequest request = XCRequestSupport.authenticateLayoutRequest(ctx, true);
        if (request == null) {
            return;
        }

        Layout layout = request.layout();
        User user = request.user();
        int userCount = IPTVBoss.getDatabase().getUserCount();
        String filename = layout.getM3uFileName();

        // Every ".m3u" in the name is replaced. Example: with two users, "list.m3u" for user bob
        // becomes "list_bob.m3u".
        if (userCount > 1) {
            filename = filename.replace(".m3u", "_" + user.getUserName() + ".m3u");
        }

        String outputPath;
        if (layout.isUseCustomOutputDirectory()) {
            // The three parts are joined with no separator added, so the directory and cloud
            // folder values must already end in one.
            outputPath = layout.getOutputDirectory() + layout.getCloudFolder() + filename;
        } else {
            outputPath = IPTVBoss.getMainFolder() + "output" + File.separatorChar + filename;
        }

        IPTVBoss.getXCServer().outputToConsole(outputPath, false);
        File file = new File(outputPath);
        if (!file.exists()) {
            XCRequestSupport.sendInvalidRequest(ctx);
            return;
        }

        // The stream is handed to Javalin as the response body and is not closed in this method.
        InputStream inputStream = Files.newInputStream(file.toPath());
        // Activity is recorded only after the file is confirmed to exist.
        XCUserActivityTracker.recordSync(user);
        ctx.contentType("application/x-mpegURL");
        // The download name is fixed, whatever the file on disk is called.
        ctx.header("Content-Disposition", "attachment; filename=tv_channels.m3u");
        ctx.result(inputStream);
    }
}
