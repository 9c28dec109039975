/*
 * Checks an external API request in a fixed order. It extracts the secret, authenticates it
 * against the key store for the client's address, charges the key's rate limit, then checks the
 * required scope. Each failure writes its own problem response, and both failed authentication and
 * scope denials are recorded in the audit store. Handlers call require first and stop when it
 * returns null.
 */
package io.github.mivivia.iptvboss.server;

import io.javalin.http.Context;

import java.util.function.Function;

/** Authenticates /api/v1 calls by named API key (X-API-Key or Authorization: Bearer), checks scope and rate limit. */
final class ExternalApiSecurity {
    private final ServerReloadApiKeyStore keys;
    private final ApiKeyRateLimiter limiter;
    private final ApiAuditStore audit;
    /**
     * Supplies the caller's address, which is used for key authentication, the audit entries and
     * the returned principal.
     */
    private final Function<Context, String> clientAddress;

    ExternalApiSecurity(ServerReloadApiKeyStore keys, ApiKeyRateLimiter limiter, ApiAuditStore audit,
                        Function<Context, String> clientAddress) {
        this.keys = keys;
        this.limiter = limiter;
        this.audit = audit;
        this.clientAddress = clientAddress;
    }

    record Principal(String keyId, String name, String clientAddress) {
    }

    /** Returns the caller, or null after writing a problem response. A null scope accepts any valid key. */
    Principal require(Context ctx, String scope) {
        // This is set before any check, so the success response and every error response are all
        // marked uncacheable.
        ctx.header("Cache-Control", "no-store");
        String address = clientAddress.apply(ctx);
        String secret = ctx.header("X-API-Key");
        String authorization = ctx.header("Authorization");
        // X-API-Key wins when present and non-blank. Otherwise an Authorization header starting
        // with Bearer, in any letter case, supplies the text after its first seven characters,
        // trimmed.
        if ((secret == null || secret.isBlank()) && authorization != null
                && authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            secret = authorization.substring(7).trim();
        }
        if (secret == null || secret.isBlank()) {
            ctx.header("WWW-Authenticate", "Bearer");
            ExternalApiResponses.problem(ctx, 401, "api_key_required", "Unauthorized", "An API key is required.");
            return null;
        }
        ServerReloadApiKeyStore.ApiKey key = keys.authenticateExternal(secret, address);
        if (key == null) {
            audit.record("authentication_failed", "", address, ctx.method().name() + " " + ctx.path());
            ctx.header("WWW-Authenticate", "Bearer");
            ExternalApiResponses.problem(ctx, 401, "invalid_api_key", "Unauthorized",
                    "The API key is invalid, expired, or revoked.");
            return null;
        }
        // The limit is charged before the scope check, so a request later denied for scope still
        // uses one of the key's requests, and the rate headers are sent on that denial too.
        ApiKeyRateLimiter.LimitStatus limit = limiter.consume(key.id);
        ctx.header("X-RateLimit-Limit", Integer.toString(ApiKeyRateLimiter.LIMIT));
        ctx.header("X-RateLimit-Remaining", Integer.toString(limit.remaining()));
        ctx.header("X-RateLimit-Reset", Long.toString(limit.resetSeconds()));
        if (limit.limited()) {
            ctx.header("Retry-After", Long.toString(limit.resetSeconds()));
            ExternalApiResponses.problem(ctx, 429, "rate_limited", "Too Many Requests",
                    "The API key exceeded " + ApiKeyRateLimiter.LIMIT + " requests per minute.");
            return null;
        }
        if (scope != null && !key.scopes.contains(scope)) {
            audit.record("scope_denied", key.id, address, scope + " " + ctx.method().name() + " " + ctx.path());
            ExternalApiResponses.problem(ctx, 403, "insufficient_scope", "Forbidden",
                    "The API key does not have the " + scope + " scope.");
            return null;
        }
        return new Principal(key.id, key.name, address);
    }
}
