/*
 * Runs the Javalin HTTP server. start() maps every route either to a handler object or to the
 * Console, automation and cloud-link methods of this class. The class owns the shared services and
 * exposes them through getters, and the constructor builds them in dependency order. Console admin
 * methods pass XCRequestSupport gates (update in progress, per-section admin access, sync running,
 * mutation lease) before work is queued through XCAdminCoordinator or
 * ExternalUserMutationCoordinator. Cloud-link routes authenticate a bearer token and turn the
 * service's result records into JSON. stop() stops the HTTP server first and then shuts the
 * background services down.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgWriter;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;
import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.HttpStatus;
import io.javalin.http.staticfiles.Location;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * The Xtream Codes compatible server: player_api.php, panel_api.php, get.php, xmltv.php, timeshift and stream
 * redirects for players; boss.php (web Console, sign-in, bootstrap restore, player pairing) for the administrator;
 * /api/v1 for automation keys. It listens on the configured port (loopback only when direct connections are blocked,
 * or on IPTVBOSS_XC_BIND_ADDRESS / -Diptvboss.xc.bindAddress).
 */
public class XCServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The bind address used when the configuration blocks direct connections, so only clients on
     * this host, such as a local reverse proxy, can connect.
     */
    private static final String LOOPBACK = "127.0.0.1";

    private final boolean testingServer;
    private final Logger xcLogger = LoggerManager.getInstance().getLogger("XCServer");
    /**
     * Concurrent because it is handed out through getLastSourceUsedMap and can be touched by
     * several request threads at once.
     */
    private final Map<String, Integer> lastSourceUsedMap = new ConcurrentHashMap<>();
    private final ClientAddressResolver clientAddressResolver = new ClientAddressResolver();
    private final AuthRateLimiter authRateLimiter = new AuthRateLimiter();
    private final XCAdminCoordinator adminCoordinator = new XCAdminCoordinator();
    private final XCAdminService adminService = new XCAdminService();
    private final XCBackgroundSyncCoordinator backgroundSyncCoordinator = new XCBackgroundSyncCoordinator();
    private final XCServerBootstrapService bootstrapService = new XCServerBootstrapService();
    private final BossAdminSecurity bossAdminSecurity;
    private final ServerReloadApiKeyStore reloadApiKeyStore;
    private final XCCloudSyncService cloudSyncService;
    private final XCUserActivityStore userActivityStore;
    private final ExternalMutationJournal externalMutationJournal;
    private final ApiAuditStore apiAuditStore;
    private final DebouncedUserBackupScheduler userBackupScheduler;
    private final ExternalUserMutationCoordinator externalMutationCoordinator;
    private final PlayerPairingStore pairingStore;
    private final String bindAddress;
    private final int serverPort;
    /**
     * The startup state, its message and the update flag are volatile so that a change made on
     * another thread is seen by request threads without locking.
     */
    private volatile XCServerStartupState startupState;
    private volatile String startupStateMessage = "";
    private volatile boolean updateInProgress;
    /**
     * Null until start() succeeds, and reset by stop(); both methods are synchronized, so the two
     * never overlap.
     */
    private Javalin app;

    public XCServer(boolean testingServer) {
        this.testingServer = testingServer;
        this.bossAdminSecurity = new BossAdminSecurity();
        XCCloudStateStore stateStore = new XCCloudStateStore();
        // The key store is built before the cloud sync service because that service receives it,
        // and it is also handed to ExternalApiSecurity in start().
        this.reloadApiKeyStore = new ServerReloadApiKeyStore(stateStore.reloadApiKeyPath(), Clock.systemUTC());
        this.cloudSyncService = new XCCloudSyncService(stateStore, reloadApiKeyStore);
        this.userActivityStore = new XCUserActivityStore();
        this.externalMutationJournal = new ExternalMutationJournal();
        this.apiAuditStore = new ApiAuditStore();
        // Pending user backups are published through the cloud sync service. The scheduler and the
        // mutation coordinator after it take services built above, so this construction order must
        // be kept.
        this.userBackupScheduler = new DebouncedUserBackupScheduler(cloudSyncService::publishPendingUserBackup, 5_000L);
        this.externalMutationCoordinator = new ExternalUserMutationCoordinator(externalMutationJournal,
                userBackupScheduler, apiAuditStore);
        this.pairingStore = new PlayerPairingStore();
        this.bindAddress = resolveBindAddress();
        this.serverPort = IPTVBoss.getConfig().getServerPort();
        // BOOTSTRAP_REQUIRED is chosen only for a real server process (not the testing server)
        // with no sources and no layouts. A fresh empty server starts in bootstrap; the GUI's
        // testing server always starts READY.
        this.startupState = !testingServer && IPTVBoss.isServerInstance()
                && IPTVBoss.getSourceManager().getSources().isEmpty()
                && IPTVBoss.getLayoutManager().getLayouts().isEmpty()
                ? XCServerStartupState.BOOTSTRAP_REQUIRED : XCServerStartupState.READY;
    }

    public synchronized void start() {
        JavalinPlayerApiHandler playerApi = new JavalinPlayerApiHandler();
        JavalinPanelApiHandler panelApi = new JavalinPanelApiHandler();
        JavalinM3UHandler m3u = new JavalinM3UHandler();
        JavalinTimeShiftHandler timeShift = new JavalinTimeShiftHandler();
        JavalinStreamRedirectHandler streams = new JavalinStreamRedirectHandler();
        JavalinBossHandler boss = new JavalinBossHandler();
        JavalinBossAuthHandler auth = new JavalinBossAuthHandler();
        JavalinBossBootstrapHandler bootstrap = new JavalinBossBootstrapHandler();
        JavalinLogsApiHandler logs = new JavalinLogsApiHandler();
        JavalinPlayerPairingHandler pairing = new JavalinPlayerPairingHandler(pairingStore);
        // The automation API keeps its own security chain: the shared key store, a per-key rate
        // limiter, the audit store and the same client address resolution used elsewhere.
        ExternalUsersApiHandler users = new ExternalUsersApiHandler(
                new ExternalApiSecurity(reloadApiKeyStore, new ApiKeyRateLimiter(), apiAuditStore,
                        clientAddressResolver::resolve),
                externalMutationCoordinator, externalMutationJournal);

        Javalin created = Javalin.create(config -> {
            config.showJavalinBanner = false;
            // Caps request size at 16 MiB, that is 16 × 1024 × 1024 = 16,777,216 bytes.
            config.http.maxRequestSize = 16L * 1024L * 1024L;
            // Static Console assets are registered only when the classpath holds an /xcserver
            // resource; otherwise the server starts without them.
            if (XCServer.class.getResource("/xcserver") != null) {
                config.staticFiles.add(files -> {
                    files.hostedPath = "/xcserver";
                    files.directory = "/xcserver";
                    files.location = Location.CLASSPATH;
                });
            }
        });

        // Any handler can throw BossAdminException. Its status code becomes the HTTP status, with
        // a JSON error of kind request_failed and the exception's message.
        created.exception(BossAdminException.class, (e, ctx) ->
                XCRequestSupport.sendJsonError(ctx, HttpStatus.forStatus(e.statusCode()), "request_failed", e.getMessage()));
        // Both filters run before the /boss.php page and all its sub-routes, so a trusted session
        // is restored before the auth and admin checks below read it.
        created.before("/boss.php", auth::restoreTrustedSession);
        created.before("/boss.php/*", auth::restoreTrustedSession);

        // Players (Xtream Codes API)
        created.get("/player_api.php", playerApi::handle);
        // GET and POST both map to the same handler, so the player API and panel API answer either
        // method.
        created.post("/player_api.php", playerApi::handle);
        created.get("/panel_api.php", panelApi::handle);
        created.post("/panel_api.php", panelApi::handle);
        created.get("/get.php", m3u::handle);
        created.get("/xmltv.php", this::handleXmltv);
        created.get("/timeshift.php", timeShift::handle);
        created.get("/streaming/timeshift.php", timeShift::handle);

        // Console pages, sign-in and bootstrap
        created.get("/", bootstrap::renderRoot);
        // renderConsole chooses between the sign-in gate, the bootstrap page and the Console
        // itself.
        created.get("/boss.php", ctx -> renderConsole(ctx, auth, boss, bootstrap));
        created.get("/boss.php/data", boss::fetchData);
        created.post("/boss.php/action", boss::handleAction);
        created.get("/boss.php/logs", logs::handle);
        created.get("/boss.php/auth/status", auth::status);
        created.post("/boss.php/auth/setup", auth::setup);
        created.post("/boss.php/auth/login", auth::login);
        created.post("/boss.php/auth/mfa", auth::verifyTotpLogin);
        created.post("/boss.php/auth/logout", auth::logout);
        // These account, TOTP, section-lock and bootstrap routes go through signedIn, which
        // demands a Console session and, on non-GET requests, a CSRF header.
        created.post("/boss.php/auth/account", ctx -> signedIn(ctx, auth, auth::updateAccount));
        created.get("/boss.php/auth/totp", ctx -> signedIn(ctx, auth, auth::totpStatus));
        created.post("/boss.php/auth/totp/enroll", ctx -> signedIn(ctx, auth, auth::beginTotpEnrollment));
        created.post("/boss.php/auth/totp/enable", ctx -> signedIn(ctx, auth, auth::enableTotp));
        created.post("/boss.php/auth/totp/recovery-codes", ctx -> signedIn(ctx, auth, auth::regenerateRecoveryCodes));
        created.post("/boss.php/auth/totp/disable", ctx -> signedIn(ctx, auth, auth::disableTotp));
        created.get("/boss.php/auth/section-security", ctx -> signedIn(ctx, auth, auth::sectionSecurityStatus));
        created.post("/boss.php/auth/section-security", ctx -> signedIn(ctx, auth, auth::updateSectionSecurity));
        created.post("/boss.php/auth/unlock", ctx -> signedIn(ctx, auth, auth::unlockSections));
        created.get("/boss.php/bootstrap", ctx -> signedIn(ctx, auth, bootstrap::renderPage));
        created.get("/boss.php/bootstrap/status", ctx -> signedIn(ctx, auth, bootstrap::handleStatus));
        // The restore route is checked with the API key rather than wrapped in signedIn.
        created.post("/boss.php/bootstrap/restore", ctx -> {
            if (XCRequestSupport.hasValidApiKey(ctx, XCRequestSupport.getRequestParams(ctx), true)) {
                bootstrap.handleRestoreLink(ctx);
            }
        });
        created.post("/boss.php/admin/reload-from-cloud", this::handleReloadFromCloud);
        created.get("/boss.php/admin/link-restore", this::consoleLinkRestore);
        created.post("/boss.php/admin/link-restore", this::consoleLinkRestore);

        // Console administration: users, API keys, player pairings
        created.get("/boss.php/admin/users", ctx -> consoleUsers(ctx, null));
        created.post("/boss.php/admin/users", ctx -> consoleUsers(ctx, "create"));
        created.get("/boss.php/admin/users/{userNumber}", ctx -> consoleUsers(ctx, null));
        created.put("/boss.php/admin/users/{userNumber}", ctx -> consoleUsers(ctx, "update"));
        created.delete("/boss.php/admin/users/{userNumber}", ctx -> consoleUsers(ctx, "delete"));
        // The pairing-code route is served by the player pairing handler directly, not through
        // consoleUsers.
        created.post("/boss.php/admin/users/{userNumber}/pairing-code", pairing::generate);
        created.post("/boss.php/admin/users/{userNumber}/m3u-output", ctx -> consoleUsers(ctx, "output"));
        created.get("/boss.php/admin/server-settings", this::consoleServerSettings);
        created.put("/boss.php/admin/server-settings", this::consoleServerSettings);
        created.get("/boss.php/admin/sync-schedules", this::consoleSchedules);
        created.post("/boss.php/admin/sync-schedules", this::consoleSchedules);
        created.put("/boss.php/admin/sync-schedules/{scheduleId}", this::consoleSchedules);
        created.delete("/boss.php/admin/sync-schedules/{scheduleId}", this::consoleSchedules);
        created.get("/boss.php/admin/sync-run-history", this::consoleSchedules);
        created.get("/boss.php/admin/user-activity", ctx -> {
            ctx.header("Cache-Control", "no-store");
            // Refused while an update is in progress; otherwise an API-key check comes before the
            // activity is serialized.
            if (!XCRequestSupport.rejectIfUpdating(ctx) && XCRequestSupport.hasValidApiKey(ctx, XCRequestSupport.getRequestParams(ctx))) {
                ctx.contentType("application/json; charset=utf-8").result(MAPPER.writeValueAsString(adminService.userActivity(userActivityStore)));
            }
        });
        created.get("/boss.php/admin/metadata", this::consoleMetadata);
        created.get("/boss.php/admin/api-keys", this::handleApiKeys);
        created.post("/boss.php/admin/api-keys", this::handleApiKeys);
        created.delete("/boss.php/admin/api-keys/{keyId}", this::handleApiKeys);
        created.get("/boss.php/admin/api-operations", this::consoleOperations);
        created.post("/boss.php/admin/api-operations/{operationId}/{action}", this::consoleOperations);
        created.get("/boss.php/admin/pairings", pairing::list);
        created.delete("/boss.php/admin/pairings", pairing::clearRevoked);
        created.get("/boss.php/admin/pairings/export", pairing::exportData);
        created.post("/boss.php/admin/pairings/import", pairing::importData);
        created.post("/boss.php/admin/pairings/{pairingId}/revoke", pairing::revoke);
        created.delete("/boss.php/admin/pairings/{pairingId}", pairing::removeRevoked);
        // The player-facing pairing routes: exchanging a code and fetching the current
        // configuration.
        created.post("/boss.php/player/v1/pair", pairing::exchange);
        created.get("/boss.php/player/v1/configuration", pairing::current);

        // External automation API
        created.get("/api/v1/users", users::list);
        created.post("/api/v1/users", users::create);
        created.get("/api/v1/users/metadata", users::metadata);
        created.get("/api/v1/users/{id}", users::get);
        created.patch("/api/v1/users/{id}", users::patch);
        created.delete("/api/v1/users/{id}", users::delete);
        created.post("/api/v1/users/{id}/reset-password", users::resetPassword);
        created.put("/api/v1/users/{id}/layouts/{layoutId}/password", users::setLayoutPassword);
        // Setting a layout password and regenerating it both go to setLayoutPassword.
        created.post("/api/v1/users/{id}/layouts/{layoutId}/password/regenerate", users::setLayoutPassword);
        created.get("/api/v1/operations/{operationId}", users::operation);

        // XC cloud link (IPTVBoss clients, XCCloudClient) and the Console's editor lease
        mapCloudRoutes(created);
        created.post("/boss.php/console/lease", this::handleConsoleLease);
        created.put("/boss.php/console/lease", this::handleConsoleLease);
        created.delete("/boss.php/console/lease", this::handleConsoleLease);
        // The Console's own cloud-client routes use cloudAdmin (admin access to Paired Devices),
        // not the bearer tokens of the /cloud/v1 routes.
        created.get("/boss.php/admin/cloud/clients", ctx -> cloudAdmin(ctx, () -> cloudSyncService.pairedClients()));
        created.post("/boss.php/admin/cloud/pairing-code", ctx -> cloudAdmin(ctx, () -> {
            XCCloudSyncService.PairingCodeResult code = cloudSyncService.pairingCode();
            return MAPPER.createObjectNode().put("status", "ok").put("pairingCode", code.pairingCode())
                    .put("expiresAt", code.expiresAt()).put("expiresInSeconds", code.expiresInSeconds());
        }));
        created.delete("/boss.php/admin/cloud/clients/{clientId}", ctx -> cloudAdmin(ctx, () -> {
            XCCloudSyncService.RevokeClientResult result = cloudSyncService.revokeClientWithResult(ctx.pathParam("clientId"));
            if (!result.revoked()) {
                // Thrown rather than written directly, so the exception mapping above turns it
                // into a 404 JSON error.
                throw new BossAdminException(404, "Linked client not found.");
            }
            return MAPPER.createObjectNode().put("status", "revoked").put("releasedLease", result.releasedLease());
        }));

        // Stream redirects: /user/pass/id, /type/user/pass/id, /timeshift/user/pass/length/time/id
        created.get("/{a}/{b}/{c}", streams::handle);
        created.get("/{a}/{b}/{c}/{d}", streams::handle);
        created.get("/{a}/{b}/{c}/{d}/{e}/{f}", streams::handle);

        // The cache is set up before the server listens, so the first player requests already see
        // the chosen cache mode.
        prepareResponseCache();
        created.start(bindAddress, serverPort);
        // Assigned only after the server has started, so a start that throws leaves app untouched.
        app = created;
        cloudSyncService.startIdleMonitor();
        xcLogger.write("IPTVBoss XC Server " + IPTVBoss.getVersion() + " listening on " + bindAddress + ":" + serverPort
                + (testingServer ? " (testing server)" : "") + " | state=" + startupState, LogLevel.INFO);
    }

    /**
     * The HTTP server is stopped first so that no new request reaches the services being shut down
     * after it.
     */
    public synchronized void stop() {
        if (app != null) {
            app.stop();
            app = null;
        }
        backgroundSyncCoordinator.shutdown(5_000L);
        externalMutationCoordinator.shutdown();
        userBackupScheduler.shutdown();
        cloudSyncService.shutdown();
        userActivityStore.close();
        xcLogger.write("IPTVBoss XC Server stopped", LogLevel.INFO);
    }

    /**
     * The exact-response cache is prebuilt only in a server process; the GUI's testing server serves player_api
     * from the database instead (unless the cache switch was set explicitly).
     */
    private void prepareResponseCache() {
        XcLayoutMasterCacheManager cache = XcLayoutMasterCacheManager.getInstance();
        // Outside a server process the cache switch is set to false only when unset, so an
        // explicit -D value keeps its effect.
        if (!IPTVBoss.isServerInstance()) {
            if (System.getProperty(XcLayoutMasterCacheManager.EXACT_RESPONSE_CACHE_ENABLED_PROPERTY) == null) {
                System.setProperty(XcLayoutMasterCacheManager.EXACT_RESPONSE_CACHE_ENABLED_PROPERTY, "false");
            }
            return;
        }
        cache.prepareStartupCachesForServing();
        // A daemon thread is used so the hourly refresh never keeps the JVM alive.
        cache.scheduleHourlyRefresh(Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "xc-hourly-cache-refresh");
            thread.setDaemon(true);
            return thread;
        }));
        // Prewarming is skipped while a bootstrap is pending, because there are no layouts or
        // sources yet to build answers from.
        if (!isBootstrapPending()) {
            cache.scheduleExactResponsePrewarm("xc-server-start");
        }
    }

    private void renderConsole(Context ctx, JavalinBossAuthHandler auth, JavalinBossHandler boss,
                               JavalinBossBootstrapHandler bootstrap) {
        // no-store keeps browsers and proxies from replaying a page that depends on sign-in and
        // bootstrap state.
        ctx.header("Cache-Control", "no-store");
        // The sign-in gate takes priority: an unconfigured admin account or a missing session
        // shows it even while a bootstrap is pending. Only a signed-in admin sees the bootstrap
        // page or the Console.
        if (!bossAdminSecurity.isConfigured() || !auth.isAuthenticated(ctx)) {
            auth.renderGate(ctx);
        } else if (isBootstrapPending()) {
            bootstrap.renderPage(ctx);
        } else {
            boss.renderPage(ctx);
        }
    }

    /** Runs a Console-only endpoint: a signed-in administrator, and the CSRF header on anything but GET. */
    private void signedIn(Context ctx, JavalinBossAuthHandler auth, JavalinRouteHandler handler) throws Exception {
        ctx.header("Cache-Control", "no-store");
        if (!XCRequestSupport.hasValidConsoleSession(ctx)) {
            return;
        }
        // GET requests skip the CSRF header check. Every other method without a valid header gets
        // a 403 csrf_rejected and the handler never runs.
        if (!"GET".equalsIgnoreCase(ctx.method().name()) && !auth.hasValidCsrf(ctx)) {
            XCRequestSupport.sendJsonError(ctx, HttpStatus.FORBIDDEN, "csrf_rejected", "The request could not be verified.");
            return;
        }
        handler.handle(ctx);
    }

    /** Console admin requests: refused while updating, and without a signed-in admin unlocked for the section. */
    private static boolean rejectConsoleRequest(Context ctx, XCRequestSupport.BossCapability capability) {
        ctx.header("Cache-Control", "no-store");
        // Returns true when the caller must stop. The update check runs first and short-circuits,
        // so admin access is evaluated only when no update is running.
        return XCRequestSupport.rejectIfUpdating(ctx)
                || !XCRequestSupport.hasValidBossAdminAccess(ctx, XCRequestSupport.getRequestParams(ctx), capability);
    }

    private void consoleUsers(Context ctx, String mutation) throws Exception {
        if (rejectConsoleRequest(ctx, XCRequestSupport.BossCapability.USERS)) {
            return;
        }
        String userNumberText = ctx.pathParamMap().get("userNumber");
        int userNumber;
        try {
            // The list and create routes have no {userNumber}, so -1 marks "no user". A
            // non-numeric segment gives a 400.
            userNumber = userNumberText == null ? -1 : Integer.parseInt(userNumberText);
        } catch (NumberFormatException e) {
            throw new BossAdminException(400, "Invalid user number.");
        }
        Object result;
        if (mutation == null) {
            result = userNumber < 0 ? adminService.listUsers() : adminService.getUserDetail(userNumber);
        } else {
            // Mutations also need no sync in progress and a held Console mutation lease; reads
            // skip both checks.
            if (XCRequestSupport.rejectMutationIfSyncRunning(ctx) || !XCRequestSupport.requireConsoleMutationLease(ctx)) {
                return;
            }
            // A blank body is treated as an empty object, so every field falls back to the
            // defaults below.
            JsonNode body = ctx.body().isBlank() ? MAPPER.createObjectNode() : MAPPER.readTree(ctx.body());
            String session = ctx.header(XCRequestSupport.CONSOLE_SESSION_HEADER);
            String lease = ctx.header(XCRequestSupport.CONSOLE_LEASE_HEADER);
            // The change runs through the mutation coordinator with the Console session and lease
            // headers, and is labelled by mutation, for example "console-user-update".
            result = externalMutationCoordinator.submitConsole("console-user-" + mutation, session, lease,
                    () -> switch (mutation) {
                        // For a new user, enabled defaults to true and generateM3uOutputs to false
                        // when the body omits them.
                        case "create" -> adminService.addUser(new BossAddUserRequest(
                                body.path("userName").asText(""), body.path("emailAddress").asText(""),
                                body.path("enabled").asBoolean(true), integers(body.path("layoutIds")),
                                body.path("generateM3uOutputs").asBoolean(false), credentials(body.path("credentials")),
                                XCAdminService.parseLayoutPasswords(body)));
                        case "update" -> {
                            // The name, email address and enabled flag fall back to the stored
                            // user. Layouts are replaced only when layoutIds is present, so an
                            // empty array clears them while an absent key keeps them.
                            // generateM3uOutputs and credentials always come from the body.
                            BossUserDetailResponse current = adminService.getUserDetail(userNumber);
                            yield adminService.updateUser(userNumber, new BossUpdateUserRequest(
                                    body.path("userName").asText(current.userName()),
                                    body.path("emailAddress").asText(current.emailAddress()),
                                    body.path("enabled").asBoolean(current.enabled()),
                                    body.has("layoutIds") ? integers(body.path("layoutIds")) : current.assignedLayoutIds(),
                                    body.path("generateM3uOutputs").asBoolean(false), credentials(body.path("credentials")),
                                    XCAdminService.parseLayoutPasswords(body)));
                        }
                        case "output" -> adminService.outputUserM3u(userNumber);
                        default -> adminService.deleteUser(userNumber);
                    });
            // A create answers 201; the other mutations answer 200.
            ctx.status("create".equals(mutation) ? 201 : 200);
        }
        ctx.contentType("application/json; charset=utf-8");
        ctx.result(MAPPER.writeValueAsString(result));
    }

    private void consoleServerSettings(Context ctx) throws Exception {
        if (rejectConsoleRequest(ctx, XCRequestSupport.BossCapability.SETTINGS)) {
            return;
        }
        // The current settings are read first and become the GET answer. A PUT replaces them with
        // the mutation's result.
        Object result = adminService.getServerSettings();
        if ("PUT".equals(ctx.method().name())) {
            if (XCRequestSupport.rejectMutationIfSyncRunning(ctx) || !XCRequestSupport.requireConsoleMutationLease(ctx)) {
                return;
            }
            BossServerSettingsUpdateRequest request = MAPPER.readValue(ctx.body(), BossServerSettingsUpdateRequest.class);
            result = adminCoordinator.submitMutation("console-server-settings",
                    () -> adminService.updateServerSettings(request));
        }
        ctx.contentType("application/json; charset=utf-8");
        ctx.result(MAPPER.writeValueAsString(result));
    }

    /** Server Settings' sync schedules (list, add, edit, delete) and their run history (?scheduleId=, ?manual=true). */
    private void consoleSchedules(Context ctx) throws Exception {
        if (rejectConsoleRequest(ctx, XCRequestSupport.BossCapability.SETTINGS)) {
            return;
        }
        String method = ctx.method().name();
        Object result;
        // The run-history route is tested first because it is also a GET, and the plain GET branch
        // would otherwise list schedules for it.
        if (ctx.path().endsWith("/sync-run-history")) {
            String scheduleId = ctx.queryParam("scheduleId");
            // A missing or blank scheduleId asks for the history of all schedules. manual is true
            // only for the exact text "true".
            result = adminService.runHistory(scheduleId == null || scheduleId.isBlank() ? null : (int) parseLong(scheduleId),
                    "true".equals(ctx.queryParam("manual")));
        } else if ("GET".equals(method)) {
            result = adminService.listSchedules();
        } else {
            if (XCRequestSupport.rejectMutationIfSyncRunning(ctx) || !XCRequestSupport.requireConsoleMutationLease(ctx)) {
                return;
            }
            // POST creates a schedule and passes id 0. PUT and DELETE take the id from the path,
            // and a non-numeric id gives a 400.
            int id = "POST".equals(method) ? 0 : (int) parseLong(ctx.pathParam("scheduleId"));
            JsonNode body = jsonBody(ctx);
            List<String> times = new ArrayList<>();
            // Non-array or missing times give an empty list.
            body.path("times").forEach(time -> times.add(time.asText()));
            result = adminCoordinator.submitMutation("console-sync-schedule", () -> "DELETE".equals(method)
                    ? adminService.deleteSchedule(id)
                    : adminService.saveSchedule(id, body.path("name").asText(""), times, body.path("enabled").asBoolean(true), body));
        }
        ctx.contentType("application/json; charset=utf-8");
        ctx.result(MAPPER.writeValueAsString(result));
    }

    /** Link Restore on a running server: POST queues a restore from {backupUrl}, GET reports its progress and result. */
    private void consoleLinkRestore(Context ctx) throws Exception {
        ctx.header("Cache-Control", "no-store"); // the progress is read while the restore holds the database
        // Only admin access to the Link Restore section is checked, so GET progress polling keeps
        // working during an update; only POST checks the update and sync state.
        if (!XCRequestSupport.hasValidBossAdminAccess(ctx, XCRequestSupport.getRequestParams(ctx),
                XCRequestSupport.BossCapability.LINK_RESTORE)) {
            return;
        }
        XCServerBootstrapService.RestoreSubmissionResult result = null;
        if ("POST".equals(ctx.method().name())) {
            if (XCRequestSupport.rejectIfUpdating(ctx) || XCRequestSupport.rejectMutationIfSyncRunning(ctx)) {
                return;
            }
            result = bootstrapService.queueLinkRestore(jsonBody(ctx).path("backupUrl").asText(""));
            // The HTTP status comes from the queueing result, while the body below still carries
            // the full restore status.
            ctx.status(result.httpStatus());
        }
        ObjectNode root = bootstrapService.buildLinkRestoreStatus();
        if (result != null) {
            // For a POST, the submission's status and message overwrite those fields of the
            // progress report.
            root.put("status", result.status()).put("message", result.message());
        }
        ctx.contentType("application/json; charset=utf-8");
        ctx.result(root.toString());
    }

    /** Boss Metadata: user counts against the plan, and every layout and source (the Add User form lists layouts). */
    private void consoleMetadata(Context ctx) throws Exception {
        if (rejectConsoleRequest(ctx, XCRequestSupport.BossCapability.METADATA)) {
            return;
        }
        var authorization = IPTVBoss.getBossAuthorization();
        ObjectNode root = MAPPER.createObjectNode().put("userCount", IPTVBoss.getSourceManager().getUsers().size())
                .put("maxUsers", authorization == null ? 2 : authorization.getMaxUsers())
                .put("proMember", authorization != null && authorization.isProMember());
        ArrayNode layouts = root.putArray("layouts");
        for (Layout layout : IPTVBoss.getLayoutManager().getLayouts()) {
            layouts.addObject().put("id", layout.getLayoutId()).put("name", layout.getName())
                    .put("enabled", layout.isEnabled()).put("xcEnabled", layout.isXCEnabled())
                    .put("m3uEnabled", layout.isM3UEnabled());
        }
        ArrayNode sources = root.putArray("sources");
        for (Source source : IPTVBoss.getSourceManager().getSources()) {
            sources.addObject().put("id", source.getSourceId()).put("name", source.getName());
        }
        ctx.contentType("application/json; charset=utf-8");
        ctx.result(MAPPER.writeValueAsString(root));
    }

    private void handleApiKeys(Context ctx) throws Exception {
        ctx.header("Cache-Control", "no-store");
        if (!XCRequestSupport.hasValidBossAdminAccess(ctx, XCRequestSupport.getRequestParams(ctx),
                XCRequestSupport.BossCapability.API_KEYS)) {
            return;
        }
        ObjectNode root = MAPPER.createObjectNode().put("status", "ok");
        switch (ctx.method().name()) {
            case "POST" -> {
                JsonNode body = ctx.body().isBlank() ? MAPPER.createObjectNode() : MAPPER.readTree(ctx.body());
                String name = body.path("name").asText("").trim();
                List<String> scopes = new ArrayList<>();
                body.path("scopes").forEach(scope -> scopes.add(scope.asText()));
                // The name must be 1 to 100 characters after trimming, and the scopes must be
                // non-empty and drawn from EXTERNAL_SCOPES. For example, a blank name, or a scope
                // outside that set, gives a 400.
                if (name.isEmpty() || name.length() > 100 || scopes.isEmpty()
                        || !ServerReloadApiKeyStore.EXTERNAL_SCOPES.containsAll(scopes)) {
                    throw new BossAdminException(400, "A key needs a name (up to 100 characters) and scopes from "
                            + ServerReloadApiKeyStore.EXTERNAL_SCOPES + ".");
                }
                ServerReloadApiKeyStore.RotationResult created = reloadApiKeyStore.createExternalKey(name, scopes,
                        body.path("expiresAt").asLong(0L));
                // Creation and revocation are both audited with the key id and the resolved client
                // address.
                apiAuditStore.record("key_created", created.keyId(), clientAddressResolver.resolve(ctx), name);
                // The secret appears only in this response; the listing below returns only the
                // prefix and metadata.
                root.put("keyId", created.keyId()).put("secret", created.secret())
                        .put("message", "Copy the key now; it is not shown again.");
                ctx.status(201);
            }
            case "DELETE" -> {
                // An unknown key id gives a 404.
                if (!reloadApiKeyStore.revoke(ctx.pathParam("keyId"))) {
                    throw new BossAdminException(404, "API key not found.");
                }
                apiAuditStore.record("key_revoked", ctx.pathParam("keyId"), clientAddressResolver.resolve(ctx), "");
                root.put("status", "revoked");
            }
            default -> {
                ArrayNode keys = root.putArray("keys");
                for (ServerReloadApiKeyStore.ApiKey key : reloadApiKeyStore.list()) {
                    ObjectNode item = keys.addObject().put("id", key.id).put("kind", key.kind).put("name", key.name)
                            .put("prefix", key.prefix).put("createdAt", key.createdAt).put("expiresAt", key.expiresAt)
                            .put("revoked", key.revokedAt > 0).put("lastUsedAt", key.lastUsedAt)
                            .put("lastUsedAddress", key.lastUsedAddress);
                    item.set("scopes", MAPPER.valueToTree(key.scopes));
                }
            }
        }
        ctx.contentType("application/json; charset=utf-8");
        ctx.result(root.toString());
    }

    /** API Keys' User Operations: the unpublished or failed user operations (no payloads), and Retry or Dismiss of a failed one. */
    private void consoleOperations(Context ctx) throws Exception {
        if (rejectConsoleRequest(ctx, XCRequestSupport.BossCapability.API_KEYS)) {
            return;
        }
        ObjectNode root = MAPPER.createObjectNode().put("status", "ok");
        if ("POST".equals(ctx.method().name())) {
            String id = ctx.pathParam("operationId");
            // Only "retry" and "dismiss" are actions; any other action segment gives a 404.
            boolean changed = switch (ctx.pathParam("action")) {
                case "retry" -> externalMutationCoordinator.retry(id);
                case "dismiss" -> externalMutationCoordinator.dismiss(id);
                default -> throw new BossAdminException(404, "Unknown operation action.");
            };
            // A refused retry or dismiss gives a 409, with the reasons in the message.
            if (!changed) {
                throw new BossAdminException(409, "Only a failed operation can be retried or dismissed, and not while"
                        + " user reconciliation is busy or a newer operation on the same user is pending.");
            }
            root.put("status", "retry".equals(ctx.pathParam("action")) ? "retried" : "dismissed");
        } else {
            ArrayNode operations = root.putArray("operations");
            for (ExternalMutationJournal.Operation operation : externalMutationJournal.listForConsole()) {
                operations.addObject().put("id", operation.id).put("origin", operation.origin).put("type", operation.type)
                        .put("targetId", operation.targetId).put("state", operation.state)
                        .put("updatedAt", operation.updatedAt).put("errorMessage", operation.errorMessage);
            }
        }
        ctx.contentType("application/json; charset=utf-8");
        ctx.result(root.toString());
    }

    private void handleReloadFromCloud(Context ctx) {
        if (!XCRequestSupport.hasValidApiKey(ctx, XCRequestSupport.getRequestParams(ctx))) {
            return;
        }
        // queueReload returns false when a reload is already queued, so repeated calls collapse
        // into one reload.
        boolean queued = adminCoordinator.queueReload(() -> {
            xcLogger.write("Reloading XC Server runtime after a cloud update", LogLevel.INFO);
            IPTVBoss.checkSyncStatus(false, false); // as the Console's Reload: the newer cloud backup, then fresh answers
        });
        // 202 in both cases; the status field tells whether this call queued a new reload.
        ctx.status(202);
        ctx.contentType("application/json; charset=utf-8");
        ctx.result(MAPPER.createObjectNode().put("status", queued ? "queued" : "already_queued")
                .put("message", queued ? "Reload queued." : "A reload is already queued.").toString());
    }

    /** xmltv.php: the layout's EPG output (or the universal EPG) for an authenticated user. */
    private void handleXmltv(Context ctx) throws Exception {
        outputToConsole("XMLTVHandler", true);
        if (XCRequestSupport.rejectIfUpdating(ctx)) {
            return;
        }
        // A null request means authentication failed, and the call returns without writing
        // anything further here.
        XCAuthenticatedLayoutRequest request = XCRequestSupport.authenticateLayoutRequest(ctx, false);
        if (request == null) {
            return;
        }
        Layout layout = request.layout();
        String directory;
        String fileName;
        // The folder EpgWriter writes the guide to
        if (layout.isOutputLayoutEpg()) {
            directory = EpgWriter.getOutputFolder(layout);
            fileName = layout.getEpgFileName();
        } else {
            directory = EpgWriter.getOutputFolder(null);
            fileName = IPTVBoss.getConfig().getEpgFileName();
        }
        File file = new File(directory, fileName);
        File gzip = new File(directory, fileName + ".gz");
        // The plain file is preferred, and the .gz beside it is the fallback. For example, with
        // guide.xml missing but guide.xml.gz present, the gzip is served as application/gzip.
        if (!file.isFile() && !gzip.isFile()) {
            outputToConsole(file.getPath() + " not found", false);
            XCRequestSupport.sendInvalidRequest(ctx, "epg_unavailable");
            return;
        }
        // Activity is recorded only when a guide file exists to serve.
        XCUserActivityTracker.recordSync(request.user());
        ctx.contentType(file.isFile() ? "application/xml; charset=utf-8" : "application/gzip");
        if (!file.isFile()) {
            file = gzip;
        }
        ctx.result(Files.newInputStream(file.toPath()));
    }

    // ---- XC cloud link API (/boss.php/cloud/v1, called by XCCloudClient) -----------------------------------------

    private interface CloudAction {
        /**
         * Returns a result record or JsonNode for cloud() to write, or null when the action has
         * already written the response itself.
         */
        Object run(Context ctx, XCCloudSyncService.AuthenticatedClient client) throws Exception;
    }

    private void mapCloudRoutes(Javalin created) {
        String base = "/boss.php/cloud/v1/";
        // Discovery and pair are mapped directly, without the bearer check in cloud(), because a
        // client has no token until pairing succeeds.
        created.get(base + "discovery", ctx -> cloudJson(ctx, 200, cloudSyncService.discovery()));
        created.post(base + "pair", ctx -> {
            JsonNode body = jsonBody(ctx);
            XCCloudSyncService.PairResult result = cloudSyncService.pair(body.path("pairingCode").asText(""),
                    body.path("installId").asText(""), body.path("clientName").asText(""),
                    clientAddressResolver.resolve(ctx));
            // A successful pair returns the client token and the reload API key together with the
            // server id and current revision.
            cloudJson(ctx, result.httpStatus(), MAPPER.createObjectNode().put("status", result.status())
                    .put("message", result.message()).put("serverId", result.serverId())
                    .put("clientId", result.clientId()).put("token", result.token())
                    .put("currentRevision", result.currentRevision()).put("reloadApiKey", result.reloadApiKey()));
        });
        cloud(created, "post", base + "reload-credential", (ctx, client) -> MAPPER.createObjectNode()
                .put("status", "ok").put("reloadApiKey", cloudSyncService.refreshReloadKey(client)));
        cloud(created, "get", base + "status", (ctx, client) -> cloudSyncService.status(client));
        cloud(created, "get", base + "activity", (ctx, client) -> cloudSyncService.activity(client));
        cloud(created, "post", base + "leases", (ctx, client) -> {
            JsonNode body = jsonBody(ctx);
            return cloudSyncService.acquireLease(client, body.path("baseRevision").asLong(),
                    body.path("ownerType").asText(""), body.path("host").asText(""), body.path("force").asBoolean());
        });
        cloud(created, "put", base + "leases/{leaseId}", (ctx, client) -> cloudSyncService.renewLease(client,
                ctx.pathParam("leaseId"), jsonBody(ctx).path("dirty").asBoolean()));
        cloud(created, "delete", base + "leases/{leaseId}", (ctx, client) ->
                cloudSyncService.releaseLease(client, ctx.pathParam("leaseId"))
                        ? new XCCloudSyncService.OperationResult(200, "released", "Editor lease released.", "")
                        : XCCloudSyncService.OperationResult.error(409, "lease_not_owned", "The editor lease is not held by this client."));
        // An upload is described entirely by headers, and a missing header reads as an empty
        // string. A missing or non-numeric base revision gives a 400 through parseLong.
        cloud(created, "post", base + "revisions", (ctx, client) -> cloudSyncService.receiveUpload(client,
                header(ctx, "X-XC-Lease-Id"), parseLong(header(ctx, "X-XC-Base-Revision")), ctx.req().getContentLengthLong(),
                header(ctx, "X-Content-SHA256"), header(ctx, "X-XC-Protocol-Version"), header(ctx, "X-IPTVBoss-Version"),
                header(ctx, "X-Database-Schema"), header(ctx, "X-XC-Reason"), ctx.req().getInputStream()));
        cloud(created, "post", base + "bootstrap/recover", (ctx, client) -> cloudSyncService.receiveBootstrapRecovery(
                client, ctx.req().getContentLengthLong(), header(ctx, "X-Content-SHA256"),
                header(ctx, "X-XC-Protocol-Version"), header(ctx, "X-IPTVBoss-Version"), header(ctx, "X-Database-Schema"),
                java.util.Set.of(header(ctx, "X-XC-Retain-Client-Ids").split(",")), ctx.req().getInputStream()));
        cloud(created, "post", base + "bootstrap/reset-trust", (ctx, client) ->
                cloudSyncService.resetTrustForFreshSetup(client, jsonBody(ctx).path("confirmation").asText("")));
        cloud(created, "get", base + "operations/{operationId}", (ctx, client) -> {
            ObjectNode operation = cloudSyncService.operation(ctx.pathParam("operationId"), client);
            return operation != null ? operation
                    : XCCloudSyncService.OperationResult.error(404, "operation_not_found", "Operation not found.");
        });
        cloud(created, "post", base + "snapshots/current", (ctx, client) -> cloudSyncService.createCurrentSnapshot(client));
        cloud(created, "get", base + "revisions/{revision}/download", (ctx, client) -> {
            long revision = parseLong(ctx.pathParam("revision"));
            java.nio.file.Path file = cloudSyncService.revisionFile(revision);
            if (file == null) {
                return XCCloudSyncService.OperationResult.error(404, "revision_not_found", "Backup revision not found.");
            }
            ctx.header("X-Content-SHA256", cloudSyncService.revisionChecksum(revision));
            ctx.contentType("application/zip");
            ctx.result(Files.newInputStream(file));
            // The ZIP and its checksum header are already written, so null tells cloud() to add
            // nothing.
            return null;
        });
        cloud(created, "post", base + "revisions/{revision}/restore", (ctx, client) -> cloudSyncService.restoreRevision(
                client, parseLong(ctx.pathParam("revision")), jsonBody(ctx).path("leaseId").asText("")));
        cloud(created, "delete", base + "clients/{clientId}", (ctx, client) -> {
            XCCloudSyncService.RevokeClientResult result = cloudSyncService.revokeClientWithResult(ctx.pathParam("clientId"));
            return result.revoked() ? new XCCloudSyncService.OperationResult(200, "revoked", "Client revoked.", "")
                    : XCCloudSyncService.OperationResult.error(404, "client_not_found", "Client not found.");
        });
        cloud(created, "post", base + "pairing-code", (ctx, client) -> {
            XCCloudSyncService.PairingCodeResult code = cloudSyncService.pairingCode();
            return MAPPER.createObjectNode().put("status", "ok").put("pairingCode", code.pairingCode())
                    .put("expiresAt", code.expiresAt()).put("expiresInSeconds", code.expiresInSeconds());
        });
        cloud(created, "post", base + "control/{action}", (ctx, client) -> cloudSyncService.control(ctx.pathParam("action")));
        cloud(created, "get", base + "schedules", (ctx, client) -> cloudSyncService.schedules());
        cloud(created, "post", base + "schedules/{scheduleId}/run", (ctx, client) ->
                cloudSyncService.runSchedule((int) parseLong(ctx.pathParam("scheduleId"))));
    }

    private void cloud(Javalin created, String method, String path, CloudAction action) {
        io.javalin.http.Handler handler = ctx -> {
            ctx.header("Cache-Control", "no-store");
            String authorization = ctx.header("Authorization");
            // The Bearer prefix is matched case-insensitively over its 7 characters, and the token
            // after it is trimmed. A missing or non-Bearer header gives a 401 without calling
            // authenticate.
            XCCloudSyncService.AuthenticatedClient client = authorization != null
                    && authorization.regionMatches(true, 0, "Bearer ", 0, 7)
                    ? cloudSyncService.authenticate(authorization.substring(7).trim()) : null;
            if (client == null) {
                cloudJson(ctx, 401, MAPPER.createObjectNode().put("status", "unauthorized")
                        .put("message", "The XC cloud client token is missing, invalid, or revoked."));
                return;
            }
            Object result = action.run(ctx, client);
            // Each result type carries its own HTTP status. A null result or any other type leaves
            // the response exactly as the action set it.
            if (result instanceof XCCloudSyncService.OperationResult operation) {
                cloudJson(ctx, operation.httpStatus(), MAPPER.createObjectNode().put("status", operation.status())
                        .put("message", operation.message()).put("operationId", operation.operationId()));
            } else if (result instanceof XCCloudSyncService.LeaseResult lease) {
                ObjectNode root = MAPPER.createObjectNode().put("status", lease.status()).put("message", lease.message());
                root.set("lease", lease.lease() == null ? null : MAPPER.valueToTree(lease.lease()));
                cloudJson(ctx, lease.httpStatus(), root);
            } else if (result instanceof XCCloudSyncService.UploadResult upload) {
                cloudJson(ctx, upload.httpStatus(), MAPPER.createObjectNode().put("status", upload.status())
                        .put("message", upload.message()).put("operationId", upload.operationId()));
            } else if (result instanceof XCCloudSyncService.FreshResetResult reset) {
                cloudJson(ctx, reset.httpStatus(), MAPPER.createObjectNode().put("status", reset.status())
                        .put("message", reset.message()).put("serverId", reset.serverId()));
            } else if (result instanceof JsonNode node) {
                cloudJson(ctx, 200, node);
            }
        };
        // Any method string other than get, put or delete is registered as POST.
        switch (method) {
            case "get" -> created.get(path, handler);
            case "put" -> created.put(path, handler);
            case "delete" -> created.delete(path, handler);
            default -> created.post(path, handler);
        }
    }

    private void cloudAdmin(Context ctx, java.util.function.Supplier<JsonNode> action) {
        ctx.header("Cache-Control", "no-store");
        // Writes 200 with the supplier's JSON only after admin access to Paired Devices passes;
        // the supplier does not run otherwise.
        if (XCRequestSupport.hasValidBossAdminAccess(ctx, XCRequestSupport.getRequestParams(ctx),
                XCRequestSupport.BossCapability.PAIRED_DEVICES)) { // the Paired Devices section's PIN lock
            cloudJson(ctx, 200, action.get());
        }
    }

    private void handleConsoleLease(Context ctx) {
        ctx.header("Cache-Control", "no-store");
        if (!XCRequestSupport.hasValidApiKey(ctx, XCRequestSupport.getRequestParams(ctx))) {
            return;
        }
        String session = header(ctx, XCRequestSupport.CONSOLE_SESSION_HEADER);
        String lease = header(ctx, XCRequestSupport.CONSOLE_LEASE_HEADER);
        if ("DELETE".equals(ctx.method().name())) {
            XCCloudSyncService.ConsoleLeaseReleaseResult result = cloudSyncService.releaseConsoleLeaseWithResult(session, lease);
            cloudJson(ctx, result.httpStatus(), MAPPER.createObjectNode().put("status", result.status())
                    .put("message", result.message()));
            return;
        }
        JsonNode body = jsonBody(ctx);
        // PUT renews and passes activityAgeMillis only when the body has it, and null otherwise.
        // POST acquires with the resolved client address and force defaulting to false.
        XCCloudSyncService.LeaseResult result = "PUT".equals(ctx.method().name())
                ? cloudSyncService.renewConsoleLease(session, lease,
                body.has("activityAgeMillis") ? body.path("activityAgeMillis").asLong() : null)
                : cloudSyncService.acquireConsoleLease(session, clientAddressResolver.resolve(ctx),
                body.path("force").asBoolean(false));
        ObjectNode root = MAPPER.createObjectNode().put("status", result.status()).put("message", result.message());
        root.set("lease", result.lease() == null ? null : MAPPER.valueToTree(result.lease()));
        cloudJson(ctx, result.httpStatus(), root);
    }

    private static void cloudJson(Context ctx, int status, JsonNode body) {
        ctx.status(status);
        ctx.contentType("application/json; charset=utf-8");
        ctx.result(body.toString());
    }

    private static JsonNode jsonBody(Context ctx) {
        try {
            JsonNode node = MAPPER.readTree(ctx.body());
            // An empty or malformed body becomes an empty object, so the callers' path() lookups
            // yield their defaults instead of failing.
            return node == null ? MAPPER.createObjectNode() : node;
        } catch (Exception e) {
            return MAPPER.createObjectNode();
        }
    }

    private static String header(Context ctx, String name) {
        String value = ctx.header(name);
        return value == null ? "" : value;
    }

    private static long parseLong(String value) {
        try {
            // Surrounding spaces are ignored, so " 42 " gives 42. Text such as "abc" gives a 400
            // "Invalid number: abc".
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            throw new BossAdminException(400, "Invalid number: " + value);
        }
    }

    static List<Integer> integers(JsonNode node) {
        List<Integer> values = new ArrayList<>();
        node.forEach(value -> {
            // Textual entries are skipped and fractional numbers are truncated: [1, "2", 3.5]
            // gives [1, 3]. A missing field gives an empty list.
            if (value.canConvertToInt()) {
                values.add(value.asInt());
            }
        });
        return values;
    }

    private static List<BossAddUserCredentialOverride> credentials(JsonNode node) {
        List<BossAddUserCredentialOverride> values = new ArrayList<>();
        // Fields missing from an entry default to sourceId 0, empty strings and enabled false.
        node.forEach(value -> values.add(new BossAddUserCredentialOverride(value.path("sourceId").asInt(),
                value.path("username").asText(""), value.path("password").asText(""),
                value.path("altUrl").asText(""), value.path("enabled").asBoolean(false))));
        return values;
    }

    private String resolveBindAddress() {
        // The system property takes precedence over the environment variable, and a non-blank
        // value from either is trimmed and used as given.
        String configured = System.getProperty("iptvboss.xc.bindAddress");
        if (configured == null || configured.isBlank()) {
            configured = System.getenv("IPTVBOSS_XC_BIND_ADDRESS");
        }
        if (configured != null && !configured.isBlank()) {
            return configured.trim();
        }
        return IPTVBoss.getConfig().isBlockDirectConnections() ? LOOPBACK : "0.0.0.0";
    }

    // ---- members used by the handlers ------------------------------------------------------------------------

    public Logger getXcLogger() {
        return xcLogger;
    }

    /** Writes a request trace to the XC Server log: handler headers at INFO, details at VERBOSE. */
    public void outputToConsole(String text, boolean header) {
        xcLogger.write(text, header ? LogLevel.INFO : LogLevel.VERBOSE);
    }

    /** The upstream username for this user's enabled credential of the source, else the source's own. */
    public String getUsername(User user, Source source) {
        User.Credential credential = XCRequestSupport.getEnabledCredential(user, source.getSourceId());
        return credential == null ? source.getUsername() : credential.getUsername();
    }

    public String getPassword(User user, Source source) {
        User.Credential credential = XCRequestSupport.getEnabledCredential(user, source.getSourceId());
        // Same rule as getUsername: the enabled credential's password, else the source's own.
        return credential == null ? source.getPassword() : credential.getPassword();
    }

    public long publishCloudDatabaseRevision(File backup, String reason) {
        // A null backup publishes nothing and returns revision 0.
        return backup == null ? 0L : cloudSyncService.publishServerBackup(backup.toPath(), reason);
    }

    public boolean isTestingServer() {
        return testingServer;
    }

    public int getServerPort() {
        return serverPort;
    }

    public String getServerProtocol() {
        // Always "http". A forwarded https request is recognised instead through
        // isTrustedForwardedHttps.
        return "http";
    }

    public String getAccessMode() {
        try {
            return InetAddress.getByName(bindAddress).isLoopbackAddress() ? "loopback" : "network";
        } catch (Exception e) {
            return "network";
        }
    }

    public boolean isUpdateInProgress() {
        return updateInProgress;
    }

    public void setUpdateInProgress(boolean updateInProgress) {
        this.updateInProgress = updateInProgress;
    }

    public XCServerStartupState getStartupState() {
        return startupState;
    }

    public String getStartupStateMessage() {
        return startupStateMessage;
    }

    public void setStartupState(XCServerStartupState state, String message) {
        this.startupState = state;
        // A null message is stored as an empty string and logged without the ": " suffix.
        this.startupStateMessage = message == null ? "" : message;
        xcLogger.write("XC Server state " + state + (message == null ? "" : ": " + message), LogLevel.INFO);
    }

    public boolean isBootstrapPending() {
        // Any state other than READY counts as pending, not only BOOTSTRAP_REQUIRED.
        return startupState != XCServerStartupState.READY;
    }

    /** True when a trusted reverse proxy on this host forwarded the request from https. */
    public boolean isTrustedForwardedHttps(Context ctx) {
        // X-Forwarded-Proto is honoured only from a loopback peer, so a remote client cannot claim
        // https by sending the header itself.
        return clientAddressResolver.isTrustedProxy(ctx) && "https".equalsIgnoreCase(ctx.header("X-Forwarded-Proto"));
    }

    public Map<String, Integer> getLastSourceUsedMap() {
        return lastSourceUsedMap;
    }

    public ClientAddressResolver getClientAddressResolver() {
        return clientAddressResolver;
    }

    public AuthRateLimiter getAuthRateLimiter() {
        return authRateLimiter;
    }

    public XCAdminCoordinator getAdminCoordinator() {
        return adminCoordinator;
    }

    public XCAdminService getAdminService() {
        return adminService;
    }

    public BossAdminSecurity getBossAdminSecurity() {
        return bossAdminSecurity;
    }

    public XCCloudSyncService getCloudSyncService() {
        return cloudSyncService;
    }

    public XCServerBootstrapService getBootstrapService() {
        return bootstrapService;
    }

    public XCBackgroundSyncCoordinator getBackgroundSyncCoordinator() {
        return backgroundSyncCoordinator;
    }

    public XCUserActivityStore getUserActivityStore() {
        return userActivityStore;
    }

    public DebouncedUserBackupScheduler getUserBackupScheduler() {
        return userBackupScheduler;
    }

    public ExternalMutationJournal getExternalMutationJournal() {
        return externalMutationJournal;
    }

    public ExternalUserMutationCoordinator getExternalMutationCoordinator() {
        return externalMutationCoordinator;
    }

    public ServerReloadApiKeyStore getReloadApiKeyStore() {
        return reloadApiKeyStore;
    }

    /** The client's address: the connection's, or X-Forwarded-For's last hop when a proxy on this host forwarded it. */
    public static final class ClientAddressResolver {
        public String resolve(Context ctx) {
            String remote = ctx.req().getRemoteAddr();
            String forwarded = ctx.header("X-Forwarded-For");
            // X-Forwarded-For is read only when the connection comes from loopback. From any other
            // peer the header is ignored and the connection's address is used.
            if (forwarded != null && !forwarded.isBlank() && isTrustedProxy(ctx)) {
                String[] hops = forwarded.split(",");
                String last = hops[hops.length - 1].trim();
                if (!last.isEmpty()) {
                    return last;
                }
            }
            return remote == null ? "" : remote;
        }

        boolean isTrustedProxy(Context ctx) {
            try {
                String remote = ctx.req().getRemoteAddr();
                // Any failure to parse the address counts as not trusted.
                return remote != null && InetAddress.getByName(remote).isLoopbackAddress();
            } catch (Exception e) {
                return false;
            }
        }
    }
}
