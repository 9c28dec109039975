/*
 * Serves Console user, schedule and server-settings requests against the shared database, layout
 * manager and cached user list reached through IPTVBoss. Mutating calls validate their input first
 * and run database writes inside database.xcMutation. Afterward they align the in-memory user
 * list, delete M3U files left behind by renames or unassignments, and can regenerate outputs.
 * Rejections are BossAdminException with an HTTP-style status. Output writes go through
 * artifact(), which queues them into the caller's list while deferArtifacts is active on the same
 * thread. A user's layout assignment is stored in each Layout's enabled-user list, so every read
 * of a user's layouts scans all layouts.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.databind.JsonNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.database.SyncRunHistory;
import io.github.mivivia.iptvboss.database.SyncRunHistoryRepository;
import io.github.mivivia.iptvboss.database.SyncSchedule;
import io.github.mivivia.iptvboss.database.SyncScheduleRepository;
import io.github.mivivia.iptvboss.database.XcUserLayoutPasswords;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.bossauth.BossAuthorization;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.scheduling.SyncScheduleCollisionChecker;
import io.github.mivivia.iptvboss.utils.scheduling.SyncScheduleTime;
import io.github.mivivia.iptvboss.utils.xccloud.XCUserLinkBuilder;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

/**
 * User administration for the XC server (Console and /api/v1): create, update, delete users, their layout
 * assignments and per-layout XC passwords, the user M3U outputs and the Console's server settings. Output refreshes can
 * be deferred by the caller.
 */
final class XCAdminService {
    /**
     * Per-thread sink for deferred output refreshes; with no value set, artifact() runs each
     * refresh at once, and only calls on the thread that entered deferArtifacts are captured.
     */
    private static final ThreadLocal<List<Runnable>> DEFERRED_ARTIFACTS = new ThreadLocal<>();

    /** Runs the action; output refreshes it requests are appended to sink instead of being run. */
    static <T> T deferArtifacts(List<Runnable> sink, Supplier<T> action) {
        // The outer sink is saved so a nested deferArtifacts restores it on exit. When there was
        // none, the entry is removed so the thread keeps no stale list.
        List<Runnable> previous = DEFERRED_ARTIFACTS.get();
        DEFERRED_ARTIFACTS.set(sink);
        try {
            return action.get();
        } finally {
            if (previous == null) {
                DEFERRED_ARTIFACTS.remove();
            } else {
                DEFERRED_ARTIFACTS.set(previous);
            }
        }
    }

    /** Reads the "layoutPasswords" array ({layoutId, password}); throws BossAdminException(400) when invalid. */
    static List<BossLayoutPassword> parseLayoutPasswords(JsonNode request) {
        // A null request or an absent or null field yields an empty list, which setLayoutPasswords
        // treats as no change.
        JsonNode values = request == null ? null : request.get("layoutPasswords");
        if (values == null || values.isNull()) {
            return List.of();
        }
        if (!values.isArray()) {
            throw new BossAdminException(400, "layoutPasswords must be an array.");
        }
        List<BossLayoutPassword> passwords = new ArrayList<>();
        Set<Integer> layouts = new HashSet<>();
        Set<String> used = new HashSet<>();
        for (JsonNode value : values) {
            // A missing field reads as Jackson's missing node and fails these checks, so both keys
            // are required on every entry.
            if (!value.path("layoutId").canConvertToInt() || !value.path("password").isTextual()) {
                throw new BossAdminException(400, "Each layout password needs a layoutId and a password.");
            }
            int layoutId = value.path("layoutId").asInt();
            String password = value.path("password").asText();
            try {
                XcUserLayoutPasswords.validate(password);
            } catch (IllegalArgumentException e) {
                throw new BossAdminException(400, e.getMessage());
            }
            // Both duplicate checks run after validation: [{1,"a"},{1,"b"}] fails on the layout,
            // and [{1,"a"},{2,"a"}] fails on the password.
            if (!layouts.add(layoutId)) {
                throw new BossAdminException(400, "Layout " + layoutId + " is listed more than once.");
            }
            if (!used.add(password)) {
                throw new BossAdminException(400, "Each layout needs its own password.");
            }
            passwords.add(new BossLayoutPassword(layoutId, password));
        }
        return passwords;
    }

    BossAddUserResponse addUser(BossAddUserRequest request) {
        // Console-created users get a freshly generated base XC password and no external id.
        return createExternalUser(request, null, XcUserLayoutPasswords.generate());
    }

    BossAddUserResponse createExternalUser(BossAddUserRequest request, String externalId, String xcPassword) {
        Database database = requireDatabase();
        String userName = request.userName() == null ? "" : request.userName().trim();
        // -1 matches no user number, so the name is compared against every existing user.
        validateUserName(userName, -1);
        BossAuthorization authorization = IPTVBoss.getBossAuthorization();
        // Without authorization the limit is 2; a negative limit or Integer.MAX_VALUE means no
        // limit. The count uses the cached user list, so with a limit of 2 and two cached users
        // the request gets 403.
        int maxUsers = authorization == null ? 2 : authorization.getMaxUsers();
        if (maxUsers >= 0 && maxUsers != Integer.MAX_VALUE && IPTVBoss.getSourceManager().getUsers().size() >= maxUsers) {
            throw new BossAdminException(403, "Your plan allows " + maxUsers + " users. Remove a user or upgrade to add more.");
        }
        List<String> warnings = new ArrayList<>();
        // User creation, layout assignment and per-layout passwords run inside one mutation. The
        // cache update and output generation follow only after it returns.
        User user = database.xcMutation(() -> {
            User created = database.addNewUser(userName, credentials(null, request.credentials()), xcPassword, externalId);
            if (created == null) {
                throw new BossAdminException(500, "The user could not be created.");
            }
            // Email and enabled are set after addNewUser, so updateUser is needed to persist them.
            created.setEmailAddress(request.emailAddress() == null ? "" : request.emailAddress().trim());
            created.setEnabled(request.enabled());
            database.updateUser(created);
            assignLayouts(created, request.enabledLayoutIds(), warnings);
            setLayoutPasswords(created, request.layoutPasswords());
            return created;
        });
        // The cache is appended only after the mutation succeeds, so a rejected request leaves it
        // unchanged.
        IPTVBoss.getSourceManager().getUsers().add(user);
        List<Integer> assigned = assignedLayouts(user);
        List<Integer> generated = request.generateM3uOutputs() ? generateOutputs(user, warnings) : List.of();
        log("XC Console: user " + userName + " created");
        // The base XC password is returned so the caller can show it alongside the per-layout
        // access and login entries.
        return new BossAddUserResponse("created", user.getUserNumber(), user.getUserName(), xcPassword, assigned,
                xcLayouts(assigned), generated, XCUserLinkBuilder.baseUrl(), accessEntries(user), loginEntries(user),
                false, "User " + userName + " created.", warnings);
    }

    BossUserDetailResponse getUserDetail(int userNumber) {
        User user = requireUser(userNumber);
        List<BossUserCredentialEntry> credentials = new ArrayList<>();
        for (User.Credential credential : user.getCredentials()) {
            // Boolean.TRUE.equals maps a null enabled flag to false.
            credentials.add(new BossUserCredentialEntry(credential.getSourceId(), credential.getUsername(),
                    credential.getPassword(), credential.getAlturl(), Boolean.TRUE.equals(credential.getEnabled())));
        }
        return new BossUserDetailResponse(user.getUserNumber(), user.getUserName(), user.getEmailAddress(),
                user.isEnabled(), user.getLastSyncAt(), user.getLastPlayedAt(), user.getLastPlayedType(),
                user.getLastPlayedName(), user.getLastPlayedStreamId(), assignedLayouts(user), credentials,
                accessEntries(user), loginEntries(user), XCUserLinkBuilder.baseUrl());
    }

    List<BossUserDetailResponse> listUsers() {
        List<BossUserDetailResponse> users = new ArrayList<>();
        // Each row is built through getUserDetail, which looks the user up again by number.
        for (User user : requireDatabase().getUsers()) {
            users.add(getUserDetail(user.getUserNumber()));
        }
        return users;
    }

    BossUpdateUserResponse updateUser(int userNumber, BossUpdateUserRequest request) {
        Database database = requireDatabase();
        User user = requireUser(userNumber);
        String userName = request.userName() == null ? "" : request.userName().trim();
        // Passing the user's own number skips it in the duplicate check, so it may keep its name
        // or change only its case.
        validateUserName(userName, userNumber);
        String previousName = user.getUserName();
        List<String> warnings = new ArrayList<>();
        // Assignments are captured before the mutation; the difference from the state after it
        // gives the layouts whose files must be deleted.
        List<Integer> before = assignedLayouts(user);
        database.xcMutation(() -> {
            user.setUserName(userName);
            user.setEmailAddress(request.emailAddress() == null ? "" : request.emailAddress().trim());
            user.setEnabled(request.enabled());
            // The merge must happen before clear(), because credentials() reads and reuses the
            // user's current Credential objects. Clearing first would reset every source to
            // placeholder values.
            ArrayList<User.Credential> merged = credentials(user, request.credentials());
            user.getCredentials().clear();
            user.getCredentials().addAll(merged);
            database.updateUser(user);
            // A null or empty assignedLayoutIds unassigns the user from every layout.
            assignLayouts(user, request.assignedLayoutIds(), warnings);
            setLayoutPasswords(user, request.layoutPasswords());
            return null;
        });
        // The cached entry with the same number is swapped for this object; a user missing from
        // the cache is not added.
        replaceCachedUser(user);
        List<Integer> after = assignedLayouts(user);
        List<Integer> removed = new ArrayList<>(before);
        removed.removeAll(after);
        List<String> deleted = new ArrayList<>();
        // File names carry the user name, so on a rename every file under the old name is deleted
        // for all previously held layouts. Removed layouts are then cleared under the new name.
        // Renaming "ann" to "bob" with before [1,2] and after [2] deletes ann's files for 1 and 2,
        // then bob's for 1 if present.
        if (!previousName.equals(userName)) {
            deleted.addAll(deleteOutputs(previousName, before));
        }
        deleted.addAll(deleteOutputs(userName, removed));
        // Outputs are generated after the cache update, since generateOutputs reads the cached
        // user count.
        List<Integer> generated = request.generateM3uOutputs() ? generateOutputs(user, warnings) : List.of();
        log("XC Console: user " + userName + " updated");
        return new BossUpdateUserResponse("updated", userNumber, userName,
                previousName.equals(userName) ? "" : previousName, after, removed, xcLayouts(after), generated,
                deleted, XCUserLinkBuilder.baseUrl(), accessEntries(user), loginEntries(user), false,
                "User " + userName + " updated.", warnings);
    }

    BossDeleteUserResponse deleteUser(int userNumber) {
        Database database = requireDatabase();
        User user = requireUser(userNumber);
        // Captured before removal, because afterward no layout lists the user and the file names
        // to delete could not be found.
        List<Integer> layouts = assignedLayouts(user);
        database.xcMutation(() -> {
            // The user is taken off every layout that lists it before its row is removed.
            for (Layout layout : layouts()) {
                if (layout.getEnabledUsersArray().contains(userNumber)) {
                    layout.removedEnabledUser(userNumber);
                    database.updateLayout(layout);
                }
            }
            database.removeUser(user);
            return null;
        });
        // The cache and the activity tracker are cleaned only after the mutation succeeds.
        IPTVBoss.getSourceManager().getUsers().removeIf(value -> value.getUserNumber() == userNumber);
        XCUserActivityTracker.remove(user);
        List<String> deleted = deleteOutputs(user.getUserName(), layouts);
        log("XC Console: user " + user.getUserName() + " deleted");
        return new BossDeleteUserResponse("deleted", userNumber, user.getUserName(), layouts, deleted, false,
                "User " + user.getUserName() + " deleted.", List.of());
    }

    /** Writes the user's M3U output for every M3U-enabled layout assigned to it. */
    BossOutputUserM3uResponse outputUserM3u(int userNumber) {
        User user = requireUser(userNumber);
        List<String> warnings = new ArrayList<>();
        // A disabled user yields an empty list and a warning, so the message reports 0 outputs.
        List<Integer> generated = generateOutputs(user, warnings);
        log("XC Console: M3U outputs written for user " + user.getUserName());
        return new BossOutputUserM3uResponse("generated", userNumber, user.getUserName(), generated,
                XCUserLinkBuilder.baseUrl(), accessEntries(user), false,
                generated.size() + " M3U output(s) written for " + user.getUserName() + ".", warnings);
    }

    BossServerSettingsResponse getServerSettings() {
        return serverSettings("ok", "", List.of());
    }

    /** Applies the Console's server settings through the same Config setters as the XC Settings dialog. */
    BossServerSettingsResponse updateServerSettings(BossServerSettingsUpdateRequest request) {
        Config config = IPTVBoss.getConfig();
        List<String> warnings = new ArrayList<>();
        // With server_info.json present, the URL and include-port settings are left unchanged and
        // a warning is returned; sync times and idle minutes still apply.
        if (serverInfoFile().exists()) {
            warnings.add("server_info.json sets the server URL and Include Port in URL; they were not changed.");
        } else {
            // Only serverUrl is optional here; without an override file the include-port flag is
            // written on every call.
            if (request.serverUrl() != null) {
                config.setServerUrl(request.serverUrl());
            }
            config.setIncludePortInUrl(request.includePortInUrl());
        }
        if (request.syncTimes() != null) {
            // Times are trimmed, blanks dropped and the rest comma-joined: [" 03:00", "", "15:30"]
            // becomes "03:00,15:30", and an empty list stores an empty string.
            config.setServerSyncTimes(String.join(",", request.syncTimes().stream().map(String::trim)
                    .filter(time -> !time.isEmpty()).toList()));
        }
        if (request.consoleEditIdleMinutes() != null) {
            config.setConsoleEditIdleMinutes(request.consoleEditIdleMinutes());
        }
        log("XC Console: server settings updated");
        return serverSettings("updated", "Server settings saved.", warnings);
    }

    private BossServerSettingsResponse serverSettings(String status, String message, List<String> warnings) {
        Config config = IPTVBoss.getConfig();
        java.io.File override = serverInfoFile();
        // Read back by splitting on commas; a null or blank value gives an empty list. Both
        // editability flags are true only when no override file exists.
        String times = config.getServersSyncTimes();
        return new BossServerSettingsResponse(status, config.getServerUrl(), config.getServerPort(),
                config.isIncludePortInUrl(), times == null || times.isBlank() ? List.of() : List.of(times.split(",")),
                IPTVBoss.getXCServer().getBossAdminSecurity().hasSectionPin(), override.exists(),
                override.exists() ? override.getPath() : "", !override.exists(), !override.exists(), false, message,
                warnings);
    }

    /** The server_info.json override that Config prefers for the server URL, port and include-port. */
    private static java.io.File serverInfoFile() {
        // The main folder is concatenated directly, so it must already end with a separator.
        return new java.io.File(IPTVBoss.getMainFolder() + "server_info.json");
    }

    /** Sets the user's base XC password; layouts without their own password derive theirs from it. */
    BossResetPasswordResponse setExternalUserPassword(int userNumber, String password) {
        try {
            // The password is validated before any lookup, so an invalid one gets 400 even for an
            // unknown user.
            XcUserLayoutPasswords.validate(password);
        } catch (IllegalArgumentException e) {
            throw new BossAdminException(400, e.getMessage());
        }
        Database database = requireDatabase();
        User user = requireUser(userNumber);
        database.xcMutation(() -> {
            // Only the base password changes; per-layout passwords stored in getXcPasswords stay
            // as they are.
            user.setPassword(password);
            database.updateUser(user);
            return null;
        });
        replaceCachedUser(user);
        return passwordResponse(user, "Password updated.");
    }

    BossResetPasswordResponse setLayoutPassword(int userNumber, int layoutId, String password) {
        User user = requireUser(userNumber);
        Layout layout = IPTVBoss.getLayoutManager().getLayout(layoutId);
        if (layout == null) {
            throw new BossAdminException(404, "Layout not found.");
        }
        // Only assigned layouts can get a password; the password itself is checked inside
        // setLayoutPasswords, where an invalid one becomes 400.
        if (!layout.getEnabledUsersArray().contains(userNumber)) {
            throw new BossAdminException(400, "The user is not assigned to layout " + layoutId + ".");
        }
        setLayoutPasswords(user, List.of(new BossLayoutPassword(layoutId, password)));
        return passwordResponse(user, "Layout password updated.");
    }

    private BossResetPasswordResponse passwordResponse(User user, String message) {
        List<Integer> assigned = assignedLayouts(user);
        return new BossResetPasswordResponse("updated", user.getUserNumber(), user.getUserName(), assigned,
                xcLayouts(assigned), XCUserLinkBuilder.baseUrl(), accessEntries(user), loginEntries(user), false,
                message, List.of());
    }

    private void setLayoutPasswords(User user, List<BossLayoutPassword> passwords) {
        // Entries are written one by one in order, so a failing entry stops the loop after earlier
        // ones were already set. A null list changes nothing.
        for (BossLayoutPassword entry : passwords == null ? List.<BossLayoutPassword>of() : passwords) {
            try {
                requireDatabase().getXcPasswords().set(user.getUserNumber(), entry.layoutId(), entry.password());
            } catch (IllegalArgumentException e) {
                throw new BossAdminException(400, e.getMessage());
            }
        }
    }

    private void assignLayouts(User user, List<Integer> layoutIds, List<String> warnings) {
        Database database = requireDatabase();
        // LinkedHashSet drops duplicate ids and keeps request order for the warnings.
        Set<Integer> wanted = new LinkedHashSet<>(layoutIds == null ? List.of() : layoutIds);
        Set<Integer> known = new HashSet<>();
        // Every layout is reconciled, and a layout is written only when its membership changes.
        // With the user on [1,2] and wanted [2,3], layout 3 gains the user, 1 loses it and 2 is
        // untouched.
        for (Layout layout : layouts()) {
            known.add(layout.getLayoutId());
            boolean has = layout.getEnabledUsersArray().contains(user.getUserNumber());
            if (wanted.contains(layout.getLayoutId()) && !has) {
                layout.addEnabledUser(user.getUserNumber());
                database.updateLayout(layout);
            } else if (!wanted.contains(layout.getLayoutId()) && has) {
                layout.removedEnabledUser(user.getUserNumber());
                database.updateLayout(layout);
            }
        }
        // Unknown ids only add a warning; they do not fail the request.
        for (int id : wanted) {
            if (!known.contains(id)) {
                warnings.add("Layout " + id + " does not exist and was skipped.");
            }
        }
    }

    /** The user's credentials: overrides first, then the current (or blank) credential of every other source. */
    private ArrayList<User.Credential> credentials(User existing, List<BossAddUserCredentialOverride> overrides) {
        // Every override must name an existing source, else 400. For a repeated sourceId, the last
        // override wins.
        Map<Integer, BossAddUserCredentialOverride> bySource = new HashMap<>();
        for (BossAddUserCredentialOverride override : overrides == null ? List.<BossAddUserCredentialOverride>of() : overrides) {
            if (IPTVBoss.getSourceManager().getSource(override.sourceId()) == null) {
                throw new BossAdminException(400, "Source " + override.sourceId() + " does not exist.");
            }
            bySource.put(override.sourceId(), override);
        }
        ArrayList<User.Credential> result = new ArrayList<>();
        // The result holds one credential per current source, in source order. Credentials of
        // sources no longer present are not carried over.
        for (Source source : IPTVBoss.getSourceManager().getSources()) {
            User.Credential current = null;
            if (existing != null) {
                // If several credentials share a source, the last one found is used.
                for (User.Credential credential : existing.getCredentials()) {
                    if (credential.getSourceId() == source.getSourceId()) {
                        current = credential;
                    }
                }
            }
            BossAddUserCredentialOverride override = bySource.get(source.getSourceId());
            // A source with no credential gets a disabled placeholder with expiry 0.
            if (current == null) {
                current = new User.Credential();
                current.setSourceId(source.getSourceId());
                current.setUsername("user");
                current.setPassword("pass");
                current.setExpiry(0L);
                current.setMaxConnections("Unknown");
                current.setEnabled(false);
            }
            // An override replaces username, password, alturl and enabled, but keeps expiry and
            // max connections.
            if (override != null) {
                current.setUsername(override.username());
                current.setPassword(override.password());
                current.setAlturl(override.alturl());
                current.setEnabled(override.enabled());
            }
            result.add(current);
        }
        return result;
    }

    private List<Integer> generateOutputs(User user, List<String> warnings) {
        List<Integer> generated = new ArrayList<>();
        if (!user.isEnabled()) {
            warnings.add("M3U outputs are not generated for a disabled user.");
            return generated;
        }
        for (Layout layout : layouts()) {
            // Only M3U-enabled layouts that list the user are written, and their ids are reported
            // even when the write is deferred.
            if (layout.isM3UEnabled() && layout.getEnabledUsersArray().contains(user.getUserNumber())) {
                generated.add(layout.getLayoutId());
                // A lone user's output has no user suffix, as the sync's M3U output and get.php name it
                artifact(() -> IPTVBoss.getM3UWriter().writeOutput(layout,
                        IPTVBoss.getSourceManager().getUsers().size() == 1 ? null : List.of(user), true));
            }
        }
        return generated;
    }

    private List<String> deleteOutputs(String userName, List<Integer> layoutIds) {
        List<String> deleted = new ArrayList<>();
        for (int layoutId : layoutIds) {
            Layout layout = IPTVBoss.getLayoutManager().getLayout(layoutId);
            // Unknown layouts and layouts without an M3U file name are skipped.
            if (layout == null || layout.getM3uFileName() == null) {
                continue;
            }
            // A custom directory is followed by the cloud folder; otherwise the file sits in the
            // main folder's output directory.
            String directory = layout.isUseCustomOutputDirectory()
                    ? layout.getOutputDirectory() + layout.getCloudFolder()
                    : IPTVBoss.getMainFolder() + "output" + java.io.File.separatorChar;
            // "_" plus the user name goes before the extension: "list.m3u" for user "ann" becomes
            // "list_ann.m3u". replace rewrites every ".m3u" in the name.
            java.io.File file = new java.io.File(directory
                    + layout.getM3uFileName().replace(".m3u", "_" + userName + ".m3u"));
            // Missing or non-regular files are skipped, and only successful deletions are
            // reported.
            if (file.isFile() && file.delete()) {
                deleted.add(file.getName());
            }
        }
        return deleted;
    }

    private static void artifact(Runnable refresh) {
        List<Runnable> deferred = DEFERRED_ARTIFACTS.get();
        if (deferred != null) {
            deferred.add(refresh);
        } else {
            refresh.run();
        }
    }

    private List<Integer> assignedLayouts(User user) {
        List<Integer> ids = new ArrayList<>();
        for (Layout layout : layouts()) {
            // Ids come back in the layout manager's order, not the order they were requested.
            if (layout.getEnabledUsersArray().contains(user.getUserNumber())) {
                ids.add(layout.getLayoutId());
            }
        }
        return ids;
    }

    private List<Integer> xcLayouts(List<Integer> assigned) {
        List<Integer> ids = new ArrayList<>();
        for (int id : assigned) {
            Layout layout = IPTVBoss.getLayoutManager().getLayout(id);
            // Unknown ids are dropped and only XC-enabled layouts are kept.
            if (layout != null && layout.isXCEnabled()) {
                ids.add(id);
            }
        }
        return ids;
    }

    private List<BossLayoutAccessEntry> accessEntries(User user) {
        List<BossLayoutAccessEntry> entries = new ArrayList<>();
        for (Layout layout : layouts()) {
            if (!layout.getEnabledUsersArray().contains(user.getUserNumber())) {
                continue;
            }
            // Passwords, M3U and EPG links are resolved per layout through XCUserLinkBuilder and
            // User, so each layout can carry its own password.
            entries.add(new BossLayoutAccessEntry(layout.getLayoutId(), layout.getName(), layout.isXCEnabled(),
                    layout.isM3UEnabled(), user.getUserName(), XCUserLinkBuilder.password(user, layout),
                    user.getM3uLink(layout), user.getTinyM3uLink(layout),
                    XCUserLinkBuilder.resolveEpg(user, layout, layout.getEPGLink()),
                    XCUserLinkBuilder.resolveTinyUrl(layout.getTinyURLEPGLink()),
                    XCUserLinkBuilder.resolveEpg(user, layout, layout.getEPGGZLink()),
                    XCUserLinkBuilder.resolveTinyUrl(layout.getTinyURLEPGGZLink())));
        }
        return entries;
    }

    private List<BossXcLoginEntry> loginEntries(User user) {
        List<BossXcLoginEntry> entries = new ArrayList<>();
        for (Layout layout : layouts()) {
            if (layout.isXCEnabled() && layout.getEnabledUsersArray().contains(user.getUserNumber())) {
                entries.add(new BossXcLoginEntry(layout.getLayoutId(), layout.getName(), user.getUserName(),
                        XCUserLinkBuilder.password(user, layout)));
            }
        }
        return entries;
    }

    private void validateUserName(String userName, int userNumber) {
        // Allows 1 to 64 characters from the listed set: "ann.smith" passes, while "ann smith"
        // fails on the space.
        if (userName.isBlank() || userName.length() > 64 || !userName.matches("[A-Za-z0-9._~@!$*:-]+")) {
            throw new BossAdminException(400,
                    "User names need 1 to 64 letters, digits or . _ ~ @ ! $ * : - characters.");
        }
        for (User other : requireDatabase().getUsers()) {
            // The comparison ignores case, so "Ann" conflicts with an existing "ann".
            if (other.getUserNumber() != userNumber && other.getUserName().equalsIgnoreCase(userName)) {
                throw new BossAdminException(400, "A user named " + userName + " already exists.");
            }
        }
    }

    private void replaceCachedUser(User user) {
        List<User> cached = IPTVBoss.getSourceManager().getUsers();
        cached.replaceAll(value -> value.getUserNumber() == user.getUserNumber() ? user : value);
    }

    private User requireUser(int userNumber) {
        User user = requireDatabase().getUser(userNumber);
        if (user == null) {
            throw new BossAdminException(404, "User not found.");
        }
        return user;
    }

    /** The layouts the running program holds (the ones the GUI and the output writers use). */
    private static List<Layout> layouts() {
        return IPTVBoss.getLayoutManager().getLayouts();
    }

    /** The sync schedules for the Console, each with its next trigger time (today or tomorrow) when enabled. */
    List<Map<String, Object>> listSchedules() {
        // Next runs are computed in the zone SyncScheduleTime resolves; disabled schedules get
        // none.
        ZonedDateTime now = ZonedDateTime.now(SyncScheduleTime.resolveZone());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (SyncSchedule schedule : new SyncScheduleRepository(requireDatabase()).getAll()) {
            ZonedDateTime next = schedule.enabled() ? SyncScheduleTime.nextOccurrence(schedule.triggerTimes(), now) : null;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", schedule.id());
            row.put("name", schedule.name());
            row.put("enabled", schedule.enabled());
            // LocalTime.toString may include seconds, so the first five characters keep HH:mm:
            // "07:05:30" becomes "07:05".
            row.put("times", schedule.triggerTimes().stream().map(time -> time.toString().substring(0, 5)).toList());
            row.put("syncSources", schedule.syncSources());
            row.put("sourceIds", schedule.sourceIds());
            row.put("syncEpgs", schedule.syncEpgs());
            row.put("epgSourceIds", schedule.epgSourceIds());
            row.put("outputM3U", schedule.outputM3U());
            row.put("outputXML", schedule.outputXML());
            // Epoch milliseconds, or null when the schedule is disabled.
            row.put("nextRunAt", next == null ? null : next.toInstant().toEpochMilli());
            row.put("lastStatus", schedule.lastStatus());
            row.put("lastStartedAt", schedule.lastStartedAt());
            row.put("lastSuccessAt", schedule.lastSuccessAt());
            rows.add(row);
        }
        return rows;
    }

    /**
     * Adds (id 0) or edits a schedule's name, times and enabled state, checked as SyncScheduleEditorDialog does; its
     * actions and sources come from body (as the schedule dialog sends them), else an edit keeps the saved ones and a
     * new schedule runs every action on all sources.
     */
    Map<String, Object> saveSchedule(int id, String name, List<String> times, boolean enabled, JsonNode body) {
        SyncScheduleRepository repository = new SyncScheduleRepository(requireDatabase());
        // An id of 0 or less creates a new schedule; a positive id that is not found gets 404.
        SyncSchedule existing = id <= 0 ? null : repository.getById(id)
                .orElseThrow(() -> new BossAdminException(404, "Sync schedule not found."));
        if (name == null || name.isBlank()) {
            throw new BossAdminException(400, "Schedule name is required.");
        }
        // TreeSet sorts and removes duplicates: ["15:00", "03:00", "03:00"] becomes [03:00,
        // 15:00].
        TreeSet<LocalTime> parsed = new TreeSet<>();
        try {
            times.forEach(time -> parsed.add(LocalTime.parse(time.trim())));
        } catch (DateTimeParseException e) {
            throw new BossAdminException(400, "Times must be HH:mm (24-hour).");
        }
        if (parsed.isEmpty()) {
            throw new BossAdminException(400, "At least one trigger time is required.");
        }
        List<LocalTime> triggerTimes = new ArrayList<>(parsed);
        SyncScheduleCollisionChecker checker = new SyncScheduleCollisionChecker(repository);
        // Each time is checked against this schedule's other times and the saved schedules, with 0
        // standing for a new schedule. The first collision rejects the save.
        for (int i = 0; i < triggerTimes.size(); i++) {
            List<LocalTime> others = new ArrayList<>(triggerTimes);
            others.remove(i);
            checker.findCollision(Math.max(id, 0), triggerTimes.get(i), others).ifPresent(collision -> {
                throw new BossAdminException(400, collision.toMessage(existing == null ? "this schedule" : existing.name()));
            });
        }
        // Body fields that are absent keep the saved values for an edit; a new schedule enables
        // every action and gets empty source lists. The trimmed name is passed a second time as
        // the last argument.
        SyncSchedule saved = repository.save(new SyncSchedule(existing == null ? 0 : id, name.trim(), enabled, triggerTimes,
                body.path("syncSources").asBoolean(existing == null || existing.syncSources()),
                body.has("sourceIds") ? XCServer.integers(body.path("sourceIds")) : existing == null ? List.of() : existing.sourceIds(),
                body.path("syncEpgs").asBoolean(existing == null || existing.syncEpgs()),
                body.has("epgSourceIds") ? XCServer.integers(body.path("epgSourceIds"))
                        : existing == null ? List.of() : existing.epgSourceIds(),
                body.path("outputM3U").asBoolean(existing == null || existing.outputM3U()),
                body.path("outputXML").asBoolean(existing == null || existing.outputXML()), name.trim()));
        log("XC Console saved sync schedule " + saved.name());
        return Map.of("status", "saved", "id", saved.id());
    }

    Map<String, Object> deleteSchedule(int id) {
        // delete() returning false means no schedule had that id.
        if (!new SyncScheduleRepository(requireDatabase()).delete(id)) {
            throw new BossAdminException(404, "Sync schedule not found.");
        }
        log("XC Console deleted sync schedule #" + id);
        return Map.of("status", "deleted", "id", id);
    }

    /** The last 10 days of sync runs as SyncScheduleManagerDialog lists them (all, manual only, or one schedule). */
    List<SyncRunHistory> runHistory(Integer scheduleId, boolean manualOnly) {
        // The window starts ten days before now; a null scheduleId goes to findRecent together
        // with manualOnly.
        return new SyncRunHistoryRepository(requireDatabase())
                .findRecent(System.currentTimeMillis() - Duration.ofDays(10).toMillis(), scheduleId, manualOnly);
    }

    /** Each user's last XC sync and playback, as UserActivityDialog shows them. */
    List<Map<String, Object>> userActivity(XCUserActivityStore store) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Rows follow the cached user list. Stored activity is preferred, and the User's own
        // fields are used when the store has no entry.
        for (User user : IPTVBoss.getSourceManager().getUsers()) {
            XCUserActivityStore.Activity activity = store.get(user.getUserNumber());
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("userNumber", user.getUserNumber());
            row.put("userName", user.getUserName());
            row.put("enabled", user.isEnabled());
            row.put("lastSyncAt", activity != null ? activity.lastSyncAt() : user.getLastSyncAt());
            row.put("lastPlayedAt", activity != null ? activity.lastPlayedAt() : user.getLastPlayedAt());
            row.put("lastPlayedType", activity != null ? activity.lastPlayedType() : user.getLastPlayedType());
            row.put("lastPlayedName", activity != null ? activity.lastPlayedName() : user.getLastPlayedName());
            rows.add(row);
        }
        return rows;
    }

    private static Database requireDatabase() {
        Database database = IPTVBoss.getDatabase();
        if (database == null) {
            // 503 tells callers the database is not loaded rather than that a user is missing.
            throw new BossAdminException(503, "The XC Server database is not available.");
        }
        return database;
    }

    private static void log(String message) {
        IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
    }
}
