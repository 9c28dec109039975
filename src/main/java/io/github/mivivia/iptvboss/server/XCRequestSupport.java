/*
 * Shared request guards and response helpers for the XC server's HTTP handlers, built on Javalin's
 * Context. The guards check server state (restore recovery, update or database transition,
 * bootstrap, NoGUI sync), credentials (XC username/password resolved to a user and layout, console
 * session cookie, reload API key), CSRF tokens, console editing leases and per-section PIN
 * unlocks. When a check fails, the guard writes the status, headers and body to the context
 * itself, and the caller only needs to stop. Most state is read through IPTVBoss statics, so the
 * results follow whatever XC server and database are current when the request arrives.
 */
package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.XcUserLayoutPasswords;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.sources.User;
import io.javalin.http.Context;
import io.javalin.http.HttpStatus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class XCRequestSupport {
    /**
     * Together with the lease header, identifies the console editor; requireConsoleMutationLease
     * passes both values to the cloud sync service.
     */
    static final String CONSOLE_SESSION_HEADER = "X-XC-Console-Session-Id";
    static final String CONSOLE_LEASE_HEADER = "X-XC-Console-Lease-Id";
    /**
     * Preferred header for the section unlock token; isSectionPinAuthorized reads the legacy
     * header only when this one is missing or blank.
     */
    static final String SECTION_UNLOCK_HEADER = "X-XC-Section-Unlock-Token";
    static final String LEGACY_SECTION_UNLOCK_HEADER = "X-Boss-Admin-Token";

    private static final String INVALID_REQUEST = "Invalid Request";
    /**
     * Sent as the Retry-After value on every 503 built here, and by sendLayoutCacheUnavailable.
     */
    private static final int RETRY_AFTER_SECONDS = 5;

    /**
     * Each constant maps to one flag of the section lock policy in requiresSectionPin, which
     * decides whether that area needs a PIN unlock.
     */
    enum BossCapability {
        LOG_VIEWING,
        LOG_DOWNLOADING,
        METADATA,
        SETTINGS,
        USERS,
        PAIRED_DEVICES,
        LINK_RESTORE,
        API_KEYS
    }

    private XCRequestSupport() {
    }

    /**
     * Throws instead of returning null, so callers can chain on the result, but only while the XC
     * server exists.
     */
    static XCAdminCoordinator getAdminCoordinator() {
        XCServer server = IPTVBoss.getXCServer();
        if (server == null) {
            throw new IllegalStateException("XC Server is not running");
        }
        return server.getAdminCoordinator();
    }

    /**
     * Query parameters go in first and form parameters second, so a form value replaces a query
     * value with the same key. Only the first value of a repeated key is kept.
     */
    static HashMap<String, String> getRequestParams(Context ctx) {
        HashMap<String, String> values = new HashMap<>();
        mergeParams(values, ctx.queryParamMap());
        mergeParams(values, ctx.formParamMap());
        return values;
    }

    /**
     * Returns true when a 503 has already been written and the handler must stop. Restore recovery
     * is checked first, so its message wins when an update is also running.
     */
    static boolean rejectIfUpdating(Context ctx) {
        XCServer server = IPTVBoss.getXCServer();
        if (IPTVBoss.isDatabaseRestoreRecoveryRequired()) {
            ctx.status(HttpStatus.SERVICE_UNAVAILABLE);
            ctx.header("Retry-After", Integer.toString(RETRY_AFTER_SECONDS));
            ctx.contentType("text/plain; charset=utf-8");
            ctx.result("Database restore recovery required. Service unavailable.");
            return true;
        }
        if ((server != null && server.isUpdateInProgress()) || IPTVBoss.isDatabaseTransitionInProgress()) {
            return sendUpdateInProgress(ctx);
        }
        return false;
    }

    static boolean sendUpdateInProgress(Context ctx) {
        ctx.status(HttpStatus.SERVICE_UNAVAILABLE);
        ctx.header("Retry-After", Integer.toString(RETRY_AFTER_SECONDS));
        ctx.contentType("text/plain; charset=utf-8");
        ctx.result("Update in progress. Retry later.");
        return true;
    }

    /**
     * Returns true after writing a 409, and only while a NoGUI sync runs. The caller should skip
     * the mutation.
     */
    static boolean rejectMutationIfSyncRunning(Context ctx) {
        if (!IPTVBoss.getNoGuiRunning()) {
            return false;
        }
        sendJsonError(ctx, HttpStatus.CONFLICT, "sync_in_progress",
                "Cannot modify XC Server settings while NoGUI sync is running.");
        return true;
    }

    /**
     * The polarity is the opposite of the reject* methods: true means the caller may go on. No
     * lease is needed when the server is absent or coordination is off. Otherwise both the session
     * and lease headers must match a lease owned by the cloud sync service, or a 409 is written.
     */
    static boolean requireConsoleMutationLease(Context ctx) {
        XCServer server = IPTVBoss.getXCServer();
        if (server == null
                || !server.getCloudSyncService().isConsoleEditingCoordinationEnabled()) {
            return true;
        }
        String sessionId = ctx.header(CONSOLE_SESSION_HEADER);
        String leaseId = ctx.header(CONSOLE_LEASE_HEADER);
        if (server != null && server.getCloudSyncService().ownsConsoleLease(sessionId, leaseId)) {
            return true;
        }
        sendJsonError(ctx, HttpStatus.CONFLICT, "editor_lease_required",
                "Begin Console editing before changing the XC Server database.");
        return false;
    }

    /**
     * Applies only the SETTINGS section lock and does not check the session or API key. On failure
     * it writes a 401 JSON error.
     */
    static boolean isConfiguredAdminAuthorized(Context ctx) {
        if (!requiresSectionPin(BossCapability.SETTINGS)) {
            return true;
        }
        if (isSectionPinAuthorized(ctx, BossCapability.SETTINGS)) {
            return true;
        }
        sendJsonError(ctx, HttpStatus.UNAUTHORIZED, "pin_unlock_required", "PIN Unlock Required");
        return false;
    }

    /**
     * Writes a JSON 503 whose message comes from the server's startup state and is escaped before
     * it is embedded. It returns false when no server exists.
     */
    static boolean rejectIfBootstrapRequired(Context ctx) {
        XCServer server = IPTVBoss.getXCServer();
        if (server == null || !server.isBootstrapPending()) {
            return false;
        }
        ctx.status(HttpStatus.SERVICE_UNAVAILABLE);
        ctx.header("Retry-After", Integer.toString(RETRY_AFTER_SECONDS));
        ctx.contentType("application/json; charset=utf-8");
        ctx.result("{\"status\":\"bootstrap_required\",\"message\":\"" + escapeJson(resolveBootstrapMessage(server)) + "\"}");
        return true;
    }

    /**
     * Writes a 403 with no body and logs to the server console.
     */
    static void sendInvalidRequest(Context ctx) {
        IPTVBoss.getXCServer().outputToConsole(INVALID_REQUEST, false);
        ctx.status(HttpStatus.FORBIDDEN);
    }

    /**
     * Logs the reason through the stream failure log before the generic 403, so the client never
     * sees the reason.
     */
    static void sendInvalidRequest(Context ctx, String reason) {
        XCStreamSupport.logFailure(ctx, reason, null);
        sendInvalidRequest(ctx);
    }

    static void sendLayoutCacheUnavailable(Context ctx) {
        ctx.header("Retry-After", Integer.toString(RETRY_AFTER_SECONDS));
        sendJsonError(ctx, HttpStatus.SERVICE_UNAVAILABLE, "layout_cache_not_ready",
            "XC layout data is still being prepared. Retry later.");
    }

    /**
     * Returns null whenever a response has already been written. Credentials may come from the
     * query string or the form, and a form value wins when both are given.
     */
    static XCAuthenticatedLayoutRequest authenticateLayoutRequest(Context ctx, boolean requireM3uEnabled) {
        if (rejectIfBootstrapRequired(ctx)) {
            return null;
        }

        HashMap<String, String> requestParams = getRequestParams(ctx);
        String encodedPassword = requestParams.get("password");
        String username = requestParams.get("username");
        if (encodedPassword == null || username == null) {
            sendInvalidRequest(ctx, "missing_credentials");
            return null;
        }

        // Resolve the presented username / password to the user and layout they were issued for.
        XcUserLayoutPasswords passwords = IPTVBoss.getDatabase().getXcPasswords();
        // The password store is not loaded yet, so this writes a 503 with Retry-After and no body
        // instead of a 403, and clients can retry instead of treating it as bad credentials.
        if (!passwords.ready()) {
            XCStreamSupport.logFailure(ctx, "credentials_unavailable", null);
            ctx.status(HttpStatus.SERVICE_UNAVAILABLE);
            ctx.header("Retry-After", Integer.toString(RETRY_AFTER_SECONDS));
            return null;
        }
        XcUserLayoutPasswords.Login login = passwords.resolve(username, encodedPassword);
        if (login == null) {
            sendInvalidRequest(ctx, "invalid_credentials");
            return null;
        }
        Layout layout = IPTVBoss.getDatabase().getLayout(login.layoutId());
        // The attribute is set before the authorization check, so it is present even on requests
        // later denied for layout access.
        ctx.attribute("xc.authenticatedLayoutId", login.layoutId());
        User user = IPTVBoss.getDatabase().getUser(login.userNumber());
        // Authorization runs again from the loaded records: the user and layout must exist and be
        // enabled, and the password must resolve under the user's stored username to this same
        // user and layout.
        if (!isAuthorizedLayoutRequest(user, layout, encodedPassword, requireM3uEnabled)) {
            sendInvalidRequest(ctx, "layout_access_denied");
            return null;
        }
        return new XCAuthenticatedLayoutRequest(layout, user, requestParams);
    }

    /**
     * Every condition must hold: both records exist, the user is enabled, the layout has XC
     * enabled, the user is in its enabled list and the password matches. M3U fetching is needed
     * only when the caller asks for it.
     */
    static boolean isAuthorizedLayoutRequest(User user, Layout layout, String password,
                                             boolean requireM3uEnabled) {
        if (user == null || layout == null) {
            return false;
        }
        if (!user.isEnabled()
            || !layout.isXCEnabled()
            || !layout.getEnabledUsersArray().contains(user.getUserNumber())
            || !matchesLayoutPassword(user, layout, password)) {
            return false;
        }
        return !requireM3uEnabled || IPTVBoss.getConfig().isM3UFetchingEnabled();
    }

    /**
     * Resolves with the stored username rather than the one in the request, and then needs both
     * the user number and the layout id to match, so a password issued for another layout fails.
     */
    private static boolean matchesLayoutPassword(User user, Layout layout, String password) {
        XcUserLayoutPasswords.Login login = IPTVBoss.getDatabase().getXcPasswords()
                .resolve(user.getUserName(), password);
        return login != null
                && login.userNumber() == user.getUserNumber()
                && login.layoutId() == layout.getLayoutId();
    }

    /**
     * Returns the first enabled credential for the source, or null for a null user or when none
     * matches.
     */
    static User.Credential getEnabledCredential(User user, int sourceId) {
        if (user == null) {
            return null;
        }
        for (User.Credential credential : user.getCredentials()) {
            if (credential.getSourceId() == sourceId && credential.getEnabled()) {
                return credential;
            }
        }
        return null;
    }

    static boolean hasEnabledCredential(User user, int sourceId) {
        return getEnabledCredential(user, sourceId) != null;
    }

    static boolean canAccessLayoutChannel(User user, LayoutChannel layoutChannel) {
        return layoutChannel != null && hasEnabledCredential(user, layoutChannel.getSourceId());
    }

    /**
     * The channel must be enabled and the user must hold an enabled credential for its source.
     * Then some enabled group of the layout, with the channel's type, must be the channel's own
     * group or reach it through a chain of links.
     */
    static boolean canAccessLayoutChannel(User user, Layout layout, LayoutChannel channel) {
        if (!canAccessLayoutChannel(user, channel) || !channel.isEnabled()) {
            return false;
        }
        for (LayoutGroup group : IPTVBoss.getDatabase().getLayoutGroups(layout.getLayoutId(), channel.getType())) {
            if (!group.isEnabled()) {
                continue;
            }
            if (group.getLayoutId() == channel.getLayoutId() && group.getGroupId() == channel.getGroupId()) {
                return true;
            }
            // Follow linked groups, guarding against link cycles.
            Set<String> visited = new HashSet<>();
            while (group instanceof LinkedLayoutGroup linked
                && visited.add(linked.getLinkedLayoutId() + ":" + linked.getLinkedGroupId())) {
                group = IPTVBoss.getDatabase().getLayoutGroup(linked.getLinkedLayoutId(), linked.getLinkedGroupId());
                if (group == null) {
                    break;
                }
                if (group.getLayoutId() == channel.getLayoutId() && group.getGroupId() == channel.getGroupId()) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean hasValidApiKey(Context ctx, Map<String, String> requestParams) {
        return hasValidApiKey(ctx, requestParams, false);
    }

    /**
     * requestParams is not read here. Access comes from either a console session or, only on the
     * reload endpoint, a reload key that the key store checks against the client IP.
     */
    static boolean hasValidApiKey(Context ctx, Map<String, String> requestParams,
                                  boolean allowBootstrapMode) {
        XCServer server = IPTVBoss.getXCServer();
        BossAdminSecurity.AdminSession adminSession = server == null ? null : consoleSession(ctx, server);
        boolean consoleSession = adminSession != null;
        String headerApiKey = ctx.header("X-IPTVBoss-Api-Key");
        // Only the reload endpoint accepts the dedicated reload key in the header.
        boolean internalEndpoint = "/boss.php/admin/reload-from-cloud".equals(ctx.path());
        boolean internalApiKey = internalEndpoint && server != null
                && server.getReloadApiKeyStore().matchesReloadKey(headerApiKey, ctx.ip());
        // The reload endpoint answers 403 with its own error code, and every other endpoint
        // answers 401 asking for sign-in.
        if (!consoleSession && !internalApiKey) {
            if (internalEndpoint) {
                sendJsonError(ctx, HttpStatus.FORBIDDEN, "invalid_reload_api_key",
                        "The XC reload API key is missing, invalid, expired, or revoked.");
            } else {
                sendJsonError(ctx, HttpStatus.UNAUTHORIZED, "authentication_required",
                        "Administrator sign-in required.");
            }
            return false;
        }
        // CSRF applies only to console sessions and only to methods other than GET. Requests
        // authenticated by the reload key skip it.
        if (consoleSession && !"GET".equalsIgnoreCase(ctx.method().name())
                && !server.getBossAdminSecurity().isValidCsrf(adminSession, ctx.header("X-XC-CSRF-Token"))) {
            sendJsonError(ctx, HttpStatus.FORBIDDEN, "csrf_rejected", "The request could not be verified.");
            return false;
        }
        // The bootstrap check runs after authentication, so unauthenticated clients get 401/403
        // rather than the bootstrap message.
        if (!allowBootstrapMode && rejectIfBootstrapRequired(ctx)) {
            return false;
        }
        return true;
    }

    static boolean hasValidConsoleSession(Context ctx) {
        XCServer server = IPTVBoss.getXCServer();
        if (server != null && consoleSession(ctx, server) != null) {
            return true;
        }
        sendJsonError(ctx, HttpStatus.UNAUTHORIZED, "authentication_required",
                "Administrator sign-in required.");
        return false;
    }

    /**
     * Returns an empty string when there is no server or no session.
     */
    static String consoleCsrfToken(Context ctx) {
        XCServer server = IPTVBoss.getXCServer();
        if (server == null) {
            return "";
        }
        BossAdminSecurity.AdminSession session = consoleSession(ctx, server);
        return session == null ? "" : session.csrfToken();
    }

    /**
     * A session already stored on the request as an attribute takes precedence. Otherwise the
     * session cookie is looked up in the admin security store, which may return null.
     */
    private static BossAdminSecurity.AdminSession consoleSession(Context ctx, XCServer server) {
        BossAdminSecurity.AdminSession restored = ctx.attribute("iptvboss.xc.admin-session");
        return restored != null
                ? restored
                : server.getBossAdminSecurity().session(ctx.cookie("IPTVBOSS_XC_SESSION"));
    }

    static boolean hasValidBossAdminAccess(Context ctx, Map<String, String> requestParams) {
        return hasValidBossAdminAccess(ctx, requestParams, BossCapability.SETTINGS);
    }

    /**
     * Authentication comes first, then the section lock. A 503 reports that no PIN is configured
     * at all, and a 401 reports that a PIN exists but the request did not unlock it.
     */
    static boolean hasValidBossAdminAccess(Context ctx, Map<String, String> requestParams,
                                           BossCapability capability) {
        if (!hasValidApiKey(ctx, requestParams)) {
            return false;
        }
        if (!requiresSectionPin(capability)) {
            return true;
        }
        if (!isSectionPinAuthorized(ctx, capability)) {
            if (!IPTVBoss.getXCServer().getBossAdminSecurity().hasSectionPin()) {
                sendJsonError(ctx, HttpStatus.SERVICE_UNAVAILABLE, "section_pin_not_configured",
                        "A section PIN must be configured before this section can be accessed.");
                return false;
            }
            sendJsonError(ctx, HttpStatus.UNAUTHORIZED, "pin_unlock_required", "PIN Unlock Required");
            return false;
        }
        return true;
    }

    /**
     * When the section is locked but no PIN is configured, this returns false even with a token
     * present, so a locked section cannot be opened without a PIN.
     */
    static boolean isSectionPinAuthorized(Context ctx, BossCapability capability) {
        if (!requiresSectionPin(capability)) {
            return true;
        }
        if (!IPTVBoss.getXCServer().getBossAdminSecurity().hasSectionPin()) {
            return false;
        }
        XCServer server = IPTVBoss.getXCServer();
        String token = ctx.header(SECTION_UNLOCK_HEADER);
        if (token == null || token.isBlank()) {
            // Fall back to the legacy unlock header.
            token = ctx.header(LEGACY_SECTION_UNLOCK_HEADER);
        }
        return server != null && server.getBossAdminSecurity().isValidToken(token);
    }

    /**
     * When no server exists, the allLocked policy is used instead of the server's configured one.
     */
    static boolean requiresSectionPin(BossCapability capability) {
        XCServer server = IPTVBoss.getXCServer();
        BossAdminSecurity.SectionLockPolicy policy = server == null
                ? BossAdminSecurity.SectionLockPolicy.allLocked()
                : server.getBossAdminSecurity().sectionLockPolicy();
        return switch (capability) {
            case LOG_VIEWING -> policy.logViewing();
            case LOG_DOWNLOADING -> policy.logDownloading();
            case METADATA -> policy.metadata();
            case SETTINGS -> policy.serverSettings();
            case USERS -> policy.users();
            case PAIRED_DEVICES -> policy.pairedDevices();
            case LINK_RESTORE -> policy.linkRestore();
            case API_KEYS -> policy.apiKeys();
        };
    }

    /**
     * Both strings go through escapeJson, which handles only backslashes and double quotes, so
     * other control characters reach the body unchanged.
     */
    static void sendJsonError(Context ctx, HttpStatus status, String error, String message) {
        ctx.status(status);
        ctx.contentType("application/json; charset=utf-8");
        ctx.result("{\"status\":\"error\",\"error\":\"" + escapeJson(error) + "\",\"message\":\""
                + escapeJson(message) + "\"}");
    }

    /**
     * Keys with a null or empty value list are skipped, so an empty form entry does not erase a
     * query value already merged.
     */
    private static void mergeParams(Map<String, String> target, Map<String, List<String>> source) {
        source.forEach((key, values) -> {
            if (values != null && !values.isEmpty()) {
                target.put(key, values.getFirst());
            }
        });
    }

    private static String resolveBootstrapMessage(XCServer server) {
        String message = server.getStartupStateMessage();
        if (message == null || message.isBlank()) {
            return "XC Server requires an IPTVBoss database restore before it can operate.";
        }
        return message;
    }

    /**
     * Backslashes must be escaped before quotes. Example: a"b becomes a\"b. In the reverse order
     * the backslash added for the quote would be doubled, giving a\\"b.
     */
    private static String escapeJson(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
