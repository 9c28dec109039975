/*
 * Writes an error as a problem+json body carrying the HTTP status, a machine-readable code and a
 * new random request id.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.javalin.http.Context;

/** RFC 7807 problem responses of the external /api/v1 endpoints. */
final class ExternalApiResponses {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ExternalApiResponses() {
    }

    /**
     * Sets status, content type and body on the context. A null detail is sent as an empty string,
     * and each call generates a new random UUID for requestId.
     */
    static void problem(Context ctx, int status, String code, String title, String detail) {
        ObjectNode root = MAPPER.createObjectNode();
        root.put("type", "about:blank");
        root.put("title", title);
        root.put("status", status);
        root.put("detail", detail == null ? "" : detail);
        root.put("code", code);
        root.put("requestId", java.util.UUID.randomUUID().toString());
        ctx.status(status);
        ctx.contentType("application/problem+json; charset=utf-8");
        ctx.result(root.toString());
    }
}
