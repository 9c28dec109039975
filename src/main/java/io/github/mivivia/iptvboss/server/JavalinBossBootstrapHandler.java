/*
 * Serves the first-run bootstrap page and its JSON endpoints for the XC server. Both page routes
 * answer 404 unless a running server reports bootstrap pending; otherwise they return HTML from
 * XCBootstrapPageRenderer. handleStatus returns the bootstrap service's status JSON with a console
 * CSRF token added. handleRestoreLink reads a backup URL from the request, queues a restore, and
 * replies with the status JSON merged with the submission's outcome and HTTP status.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.javalin.http.Context;
import io.javalin.http.HttpStatus;

import java.util.Map;

final class JavalinBossBootstrapHandler {

    /**
     * One mapper shared by all instances, used both for parsing request bodies and for writing
     * responses.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final XCBootstrapPageRenderer renderer = new XCBootstrapPageRenderer();

    void renderRoot(Context ctx) {
        if (!isBootstrapPending()) {
            ctx.status(HttpStatus.NOT_FOUND);
            return;
        }
        renderBootstrap(ctx);
    }

    void renderPage(Context ctx) {
        if (!isBootstrapPending()) {
            ctx.status(HttpStatus.NOT_FOUND);
            return;
        }
        renderBootstrap(ctx);
    }

    void handleStatus(Context ctx) throws Exception {
        // Unlike handleRestoreLink, this method does not check for a null server before calling
        // it.
        ObjectNode root = IPTVBoss.getXCServer().getBootstrapService().buildStatusResponse();
        // Added to the status JSON so that the client receives the token in the same response.
        root.put("csrfToken", XCRequestSupport.consoleCsrfToken(ctx));
        writeJson(ctx, root);
    }

    void handleRestoreLink(Context ctx) throws Exception {
        XCServer server = IPTVBoss.getXCServer();
        if (server == null) {
            XCRequestSupport.sendJsonError(ctx, HttpStatus.SERVICE_UNAVAILABLE, "unavailable",
                    "XC Server is not running.");
            return;
        }
        String backupUrl = extractBackupUrl(ctx);
        // The returned result supplies the message fields and the HTTP code used below.
        XCServerBootstrapService.RestoreSubmissionResult result = server.getBootstrapService().queueRestore(backupUrl);
        ObjectNode root = server.getBootstrapService().buildStatusResponse();
        // These puts overwrite any status or message fields already present in the bootstrap
        // status JSON.
        root.put("status", result.status());
        root.put("message", result.message());
        ctx.status(result.httpStatus());
        writeJson(ctx, root);
    }

    private void renderBootstrap(Context ctx) {
        ctx.contentType("text/html; charset=utf-8");
        ctx.result(renderer.render());
    }

    /**
     * A server that is not running (null) counts as not pending, so the page routes answer 404.
     */
    private boolean isBootstrapPending() {
        XCServer server = IPTVBoss.getXCServer();
        return server != null && server.isBootstrapPending();
    }

    /**
     * The JSON body wins over request parameters. If the body is missing, blank or unparseable, is
     * not a JSON object, or has a blank backupUrl, the method falls back to the backupUrl
     * parameter, and returns "" if that is absent too. Example: body {"backupUrl":""} with
     * ?backupUrl=x yields "x".
     */
    private String extractBackupUrl(Context ctx) {
        String body = ctx.body();
        if (body != null && !body.isBlank()) {
            try {
                JsonNode parsedBody = OBJECT_MAPPER.readTree(body);
                if (parsedBody != null && parsedBody.isObject()) {
                    // path() yields a missing node for an absent field, and asText("") then
                    // returns the empty default.
                    String backupUrl = parsedBody.path("backupUrl").asText("");
                    if (!backupUrl.isBlank()) {
                        return backupUrl;
                    }
                }
            } catch (Exception ignored) {
                // fall through to query parameters
            }
        }

        Map<String, String> requestParams = XCRequestSupport.getRequestParams(ctx);
        return requestParams.getOrDefault("backupUrl", "");
    }

    private void writeJson(Context ctx, ObjectNode root) throws Exception {
        ctx.contentType("application/json; charset=utf-8");
        // Written with the default pretty printer, unlike the compact output of the logs API.
        ctx.result(OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(root));
    }
}
