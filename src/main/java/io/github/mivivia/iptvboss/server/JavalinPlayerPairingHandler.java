/*
 * Serves the HTTP endpoints that pair player devices with users and let admins manage those
 * pairings. Player routes (exchange, current) get their answer from PlayerPairingStore, which
 * calls configuration back to build the user's layout settings. Admin routes check a capability
 * first, then act on the store. Every handler body runs through respond, which sets no-store JSON
 * headers and turns a PlayerPairingStore.Failure into an HTTP status and an error object. Most
 * bodies call available first, so they stop with 503 while the database or XC server is changing.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.xccloud.XCUserLinkBuilder;
import io.javalin.http.Context;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

final class JavalinPlayerPairingHandler {
    /**
     * Shared Jackson mapper that parses request bodies and builds every JSON response.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private final PlayerPairingStore store;
    private final PlayerDiscoveryClient discovery;
    JavalinPlayerPairingHandler(PlayerPairingStore store) { this(store, new PlayerDiscoveryClient()); }
    JavalinPlayerPairingHandler(PlayerPairingStore store, PlayerDiscoveryClient discovery) { this.store = store; this.discovery = discovery; }
    /**
     * Each of the four fields must be a JSON string of at most 128 characters. The store gets the
     * client address and configuration as a callback for the bound user. A replayed request
     * answers 200 and a new pairing answers 201.
     */
    void exchange(Context ctx) { respond(ctx, () -> { available(); var body = body(ctx); var result = store.exchange(text(body, "short_code"), text(body, "request_id"), text(body, "device_name"), text(body, "player_name"), address(ctx), this::configuration); ctx.status(result.replay() ? 200 : 201); return result.body(); }); }
    /**
     * The "Bearer " prefix is matched case-insensitively. Headers over 128 characters are refused
     * before the token after the 7-character prefix is trimmed.
     */
    void current(Context ctx) { respond(ctx, () -> { available(); var header = ctx.header("Authorization"); if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7) || header.length() > 128) throw new PlayerPairingStore.Failure(401, "invalid_pairing_token", "A player pairing bearer token is required."); return store.current(header.substring(7).trim(), address(ctx), this::configuration); }); }
    void generate(Context ctx) {
        // If the admin check fails, this handler writes nothing more.
        if (!admin(ctx, XCRequestSupport.BossCapability.USERS)) return;
        respond(ctx, () -> {
            available();
            int number = number(ctx.pathParam("userNumber")); User user = IPTVBoss.getDatabase().getUser(number);
            if (user == null) throw new PlayerPairingStore.Failure(404, "user_not_found", "User not found.");
            if (!user.isEnabled()) throw new PlayerPairingStore.Failure(403, "user_disabled", "The user is disabled.");
            // The field is optional. A present value that is not a JSON integer, such as 10.5 or
            // "10", is refused as a bad request.
            var requested = body(ctx).get("expires_in_minutes"); if (requested != null && !requested.isInt()) throw PlayerPairingStore.bad("expires_in_minutes must be an integer.");
            // A missing value defaults to 10 minutes. The database instance and server URL are
            // captured now, so revalidate can notice if either changes while discovery runs.
            int duration = requested == null ? 10 : requested.intValue(); PlayerPairingStore.validateDuration(duration); var binding = new PlayerPairingStore.Binding(number, user.getUserName()); var expectedDatabase = IPTVBoss.getDatabase(); String expectedServerUrl = XCUserLinkBuilder.baseUrl();
            // Runs just before each store write. It rechecks that the database object and URL are
            // unchanged, that the user number still has the same name, and that the user is still
            // enabled.
            Runnable revalidate = () -> { available(); if (IPTVBoss.getDatabase() != expectedDatabase || !Objects.equals(expectedServerUrl, XCUserLinkBuilder.baseUrl())) throw new PlayerPairingStore.Failure(503, "configuration_unavailable", "Server configuration changed. Retry later."); User currentUser = expectedDatabase.getUser(number); if (currentUser == null || !Objects.equals(binding.userName(), currentUser.getUserName())) throw new PlayerPairingStore.Failure(401, "pairing_user_mismatch", "The selected user changed. Select the user again."); if (!currentUser.isEnabled()) throw new PlayerPairingStore.Failure(403, "user_disabled", "The user is disabled."); };
            // Discovery gets a callback that registers its candidate code. If it yields no result,
            // a local code is generated instead, and discovery_available reports which path was
            // taken.
            var discovered = discovery.create(expectedServerUrl, duration, candidate -> { revalidate.run(); return store.register(binding, candidate); });
            var generated = discovered.orElseGet(() -> { revalidate.run(); return store.generate(binding, duration); });
            return JSON.createObjectNode().put("server_url", expectedServerUrl).put("short_code", generated.short_code()).put("expires_at", generated.expires_at()).put("discovery_available", discovered.isPresent());
        });
    }
    /**
     * An optional user_number query filter narrows the list. A timestamp of 0 means never and is
     * written as JSON null, and a pairing is "active" only while revokedAt is 0.
     */
    void list(Context ctx) { if (!admin(ctx, XCRequestSupport.BossCapability.PAIRED_DEVICES)) return; respond(ctx, () -> { available(); Integer filter = ctx.queryParam("user_number") == null ? null : number(ctx.queryParam("user_number")); var root = JSON.createObjectNode(); var devices = root.putArray("pairings"); for (var pairing : store.list()) { if (filter != null && pairing.userNumber != filter) continue; ObjectNode item = PlayerPairingStore.identity(pairing).put("user_number", pairing.userNumber).put("user_name", pairing.userName).put("device_name", pairing.deviceName).put("player_name", pairing.playerName).put("last_ip", pairing.lastIp).put("status", pairing.revokedAt == 0 ? "active" : "revoked"); if (pairing.lastContact > 0) item.put("last_contact", PlayerPairingStore.iso(pairing.lastContact)); else item.putNull("last_contact"); if (pairing.revokedAt > 0) item.put("revoked_at", PlayerPairingStore.iso(pairing.revokedAt)); else item.putNull("revoked_at"); devices.add(item); } return root; }); }
    void revoke(Context ctx) { if (!admin(ctx, XCRequestSupport.BossCapability.PAIRED_DEVICES)) return; respond(ctx, () -> { store.revoke(ctx.pathParam("pairingId")); return JSON.createObjectNode().put("status", "revoked"); }); }
    void removeRevoked(Context ctx) { if (!admin(ctx, XCRequestSupport.BossCapability.PAIRED_DEVICES)) return; respond(ctx, () -> { store.removeRevoked(ctx.pathParam("pairingId")); return JSON.createObjectNode().put("status", "removed"); }); }
    /**
     * When the user_number query parameter is absent, the store receives a null filter. The
     * response carries the count the store reports as removed.
     */
    void clearRevoked(Context ctx) { if (!admin(ctx, XCRequestSupport.BossCapability.PAIRED_DEVICES)) return; respond(ctx, () -> { Integer filter = ctx.queryParam("user_number") == null ? null : number(ctx.queryParam("user_number")); return JSON.createObjectNode().put("status", "removed").put("removed", store.clearRevoked(filter)); }); }
    /**
     * Content-Disposition makes browsers save the export as a JSON file.
     */
    void exportData(Context ctx) { if (!admin(ctx, XCRequestSupport.BossCapability.PAIRED_DEVICES)) return; respond(ctx, () -> { ctx.header("Content-Disposition", "attachment; filename=xc-player-pairings.json"); return store.exportData(); }); }
    /**
     * The validator accepts an imported binding only if the current database has that user number
     * with the same user name.
     */
    void importData(Context ctx) { if (!admin(ctx, XCRequestSupport.BossCapability.PAIRED_DEVICES)) return; respond(ctx, () -> { available(); store.importData(body(ctx), binding -> { var user = IPTVBoss.getDatabase().getUser(binding.userNumber()); return user != null && Objects.equals(user.getUserName(), binding.userName()); }); return JSON.createObjectNode().put("status", "imported"); }); }
    /**
     * Callback used by the store on exchange and current. It rechecks the binding against the live
     * database, fails with 401 on a mismatch, 403 if the user is disabled, and 503 while the XC
     * password cache is not ready or the base URL is blank.
     */
    private ObjectNode configuration(PlayerPairingStore.Binding binding) {
        available(); var user = IPTVBoss.getDatabase().getUser(binding.userNumber());
        if (user == null || !Objects.equals(user.getUserName(), binding.userName())) throw new PlayerPairingStore.Failure(401, "pairing_user_mismatch", "The paired user no longer matches this server. Pair again.");
        if (!user.isEnabled()) throw new PlayerPairingStore.Failure(403, "user_disabled", "The user is disabled.");
        var cache = IPTVBoss.getDatabase().getXcPasswords(); String baseUrl = XCUserLinkBuilder.baseUrl();
        if (!cache.ready() || baseUrl.isBlank()) throw new PlayerPairingStore.Failure(503, "layout_cache_not_ready", "XC configuration is not ready. Retry later.");
        return layoutConfiguration(user, IPTVBoss.getDatabase().getLayouts(), baseUrl, layout -> XCUserLinkBuilder.password(user, layout), layout -> XCUserLinkBuilder.xmltv(user, layout));
    }
    /**
     * Includes only XC-enabled layouts whose enabled users contain this user, ordered by layout
     * id. Any blank password aborts the whole response with 503. A layout with its own EPG gets a
     * nested epg URL. Otherwise the first such layout in id order sets universal_epg once: with
     * layouts 3 and 5 both lacking output EPG, universal_epg comes from layout 3.
     */
    static ObjectNode layoutConfiguration(User user, List<Layout> layouts, String baseUrl, Function<Layout, String> password, Function<Layout, String> epgUrl) {
        var root = JSON.createObjectNode().put("schema_version", "1.0"); var entries = root.putArray("layouts");
        layouts.stream().filter(layout -> layout.isXCEnabled() && layout.getEnabledUsersArray().contains(user.getUserNumber())).sorted(Comparator.comparingInt(Layout::getLayoutId)).forEach(layout -> {
            String secret = password.apply(layout);
            if (secret == null || secret.isBlank()) throw new PlayerPairingStore.Failure(503, "layout_cache_not_ready", "XC layout credentials are not ready. Retry later.");
            var item = entries.addObject().put("layout_id", layout.getLayoutId()).put("layout_name", layout.getName()).put("layout_url", baseUrl).put("username", user.getUserName()).put("password", secret);
            if (layout.isOutputLayoutEpg()) item.putObject("epg").put("url", epgUrl.apply(layout));
            else if (!root.has("universal_epg")) root.putObject("universal_epg").put("url", epgUrl.apply(layout));
        }); return root;
    }
    /**
     * Fails with 503 during a database transition or restore recovery, when no XC server exists,
     * or while that server is updating or awaiting bootstrap.
     */
    private static void available() { var server = IPTVBoss.getXCServer(); if (IPTVBoss.isDatabaseTransitionInProgress() || IPTVBoss.isDatabaseRestoreRecoveryRequired() || server == null || server.isUpdateInProgress() || server.isBootstrapPending()) throw new PlayerPairingStore.Failure(503, "configuration_unavailable", "XC configuration is unavailable. Retry later."); }
    /**
     * The no-store header is set before the check, so denied responses are not cached either.
     */
    private static boolean admin(Context ctx, XCRequestSupport.BossCapability capability) { ctx.header("Cache-Control", "no-store"); return XCRequestSupport.hasValidBossAdminAccess(ctx, XCRequestSupport.getRequestParams(ctx), capability); }
    private static String address(Context ctx) { return IPTVBoss.getXCServer().getClientAddressResolver().resolve(ctx); }
    /**
     * Non-numeric path or query values become bad-request failures instead of
     * NumberFormatException.
     */
    private static int number(String value) { try { return Integer.parseInt(value); } catch (NumberFormatException e) { throw PlayerPairingStore.bad("Invalid user number."); } }
    /**
     * path returns a missing node for absent fields, so absent, null and non-string values all
     * fail the isTextual test.
     */
    private static String text(JsonNode body, String name) { if (!body.path(name).isTextual() || body.path(name).textValue().length() > 128) throw PlayerPairingStore.bad("Invalid " + name + "."); return body.path(name).textValue(); }
    /**
     * An empty body or a non-object root such as an array is refused, and parse errors become bad
     * requests.
     */
    private static JsonNode body(Context ctx) { try { var node = JSON.readTree(ctx.body()); if (node == null || !node.isObject()) throw PlayerPairingStore.bad("A JSON object is required."); return node; } catch (IOException e) { throw PlayerPairingStore.bad("Invalid JSON request."); } }
    /**
     * Only PlayerPairingStore.Failure is caught here. Any other exception leaves this method
     * unhandled.
     */
    private static void respond(Context ctx, Supplier<ObjectNode> action) {
        ctx.header("Cache-Control", "no-store"); ctx.contentType("application/json; charset=utf-8");
        try { ctx.result(action.get().toString()); }
        catch (PlayerPairingStore.Failure e) { ctx.status(e.status); if (e.status == 429 || e.status == 503) ctx.header("Retry-After", e.status == 429 ? "600" : "5"); ObjectNode root = JSON.createObjectNode(); root.putObject("error").put("code", e.code).put("message", e.getMessage()); ctx.result(root.toString()); }
    }
}
