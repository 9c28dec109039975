/*
 * Coordinates user mutations that arrive through an external API with Console edits, background
 * replay and database publication. submit records each request in the journal, deduplicated by key
 * id and idempotency key, and applies it live only when no earlier pending operation is still
 * unapplied; otherwise the single daemon monitor thread settles it on a later tick. One reentrant
 * handoff lock orders submit, console mutations, replay, retry, dismiss and a publication window
 * opened with beginHandoff and closed with endHandoff. During that window replayForPublication
 * collects responses and deferred output refreshes, which completePublication passes to the
 * journal and then runs. Each mutation type turns payload JSON into an admin-service request and
 * answers with a JSON view of the user.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.locking.LockSnapshot;
import io.github.mivivia.iptvboss.utils.locking.SharedWriteLockManager;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

final class ExternalUserMutationCoordinator {
    /**
     * Shared Jackson mapper, used only to build response nodes and to turn response lists into
     * JSON trees.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final ExternalMutationJournal journal;
    private final DebouncedUserBackupScheduler backupScheduler;
    private final ApiAuditStore auditStore;
    /**
     * Supplies the user-management lock snapshot that editorActive reads.
     */
    private final SharedWriteLockManager lockManager = new SharedWriteLockManager();
    /**
     * Every entry point uses tryLock, so contention makes a call return, fail with 409 or
     * reschedule instead of blocking. Because the lock is reentrant, retry and
     * replayAfterReplacementWhenReady can call replayPending while they already hold it.
     */
    private final ReentrantLock handoff = new ReentrantLock();
    /**
     * Replay responses keyed by operation id, filled by replayForPublication and handed to
     * journal.published; touched only while handoff is held, and cleared by completePublication
     * and endHandoff.
     */
    private final Map<String, JsonNode> handoffResponses = new HashMap<>();
    /**
     * Output refresh tasks that XCAdminService.deferArtifacts queued during replay, held back
     * until completeRestoreArtifacts runs them.
     */
    private final List<Runnable> handoffArtifacts = new ArrayList<>();
    /**
     * One thread runs both the periodic settle task and the post-replacement retries, so those
     * never overlap each other; it is a daemon thread, so it does not keep the JVM alive.
     */
    private final ScheduledExecutorService monitor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "xc-external-mutation-replay");
        thread.setDaemon(true);
        return thread;
    });

    ExternalUserMutationCoordinator(ExternalMutationJournal journal, DebouncedUserBackupScheduler backupScheduler,
            ApiAuditStore auditStore) {
        this.journal = journal;
        this.backupScheduler = backupScheduler;
        this.auditStore = auditStore;
        // Fixed delay: the next settle starts two seconds after the previous one finishes, so a
        // slow pass never stacks up runs.
        monitor.scheduleWithFixedDelay(this::settleAfterEditorRelease, 2L, 2L, TimeUnit.SECONDS);
    }

    SubmitResult submit(ExternalApiSecurity.Principal principal, String idempotencyKey, String type, String targetId, ObjectNode payload) {
        // created is false when the key id and idempotency key match an operation already in the
        // journal.
        ExternalMutationJournal.AcceptResult accepted = journal.accept(principal.keyId(), idempotencyKey, type, targetId, payload);
        ExternalMutationJournal.Operation operation = accepted.operation();
        if (!accepted.created()) {
            // A repeat returns the stored state and response with repeated true and is never
            // applied a second time.
            return result(operation, true);
        }
        // When another thread holds the lock, the operation stays in the journal without being
        // applied here, and the caller gets its current state.
        if (!handoff.tryLock()) {
            return result(operation, false);
        }
        try {
            // Keep journal order: defer while an earlier pending operation
            // has not been applied live.
            for (ExternalMutationJournal.Operation earlier : journal.pending()) {
                // The scan stops at this operation, so only operations ordered before it are
                // checked.
                if (earlier.id.equals(operation.id)) {
                    break;
                }
                // For example, if pending is [A not live-applied, B new], B is left unapplied so
                // it cannot take effect before A.
                if (!earlier.liveApplied) {
                    return result(operation, false);
                }
            }
            // Sampled once, so the suppress and resume pairing and the chosen journal state all
            // rest on the same answer.
            boolean editorActive = editorActive();
            try {
                if (editorActive) {
                    // Backups are cancelled and suppressed only while an editor is active, and the
                    // finally block resumes them under the same condition.
                    backupScheduler.cancelPending();
                    backupScheduler.suppress();
                }
                JsonNode response = apply(operation);
                if (editorActive) {
                    // With an editor active the change is live but stays marked for replay; the
                    // trailing true records it as live-applied, and no backup is scheduled.
                    journal.mark(operation.id, "applied_live_pending_replay", response, "", "", true);
                } else {
                    journal.mark(operation.id, "applied", response, "", "", true);
                    // With no editor active the operation is final, so a debounced backup is
                    // scheduled.
                    backupScheduler.schedule();
                }
                auditStore.record("mutation_accepted", principal.keyId(), principal.clientAddress(),
                        type + " user=" + targetId + " operation=" + operation.id);
            } catch (BossAdminException e) {
                // An active editor, 409 or 503 leaves the operation pending_replay and not
                // live-applied for a later pass; any other admin error, such as 400 or 404, marks
                // it failed.
                if (editorActive || e.statusCode() == 409 || e.statusCode() == 503) {
                    journal.mark(operation.id, "pending_replay", null, "live_apply_deferred", e.getMessage(), false);
                } else {
                    journal.mark(operation.id, "failed", null, "mutation_rejected", e.getMessage(), false);
                }
            } catch (Exception e) {
                // Exceptions that are not admin errors are retried later only when an editor was
                // active; otherwise the operation fails.
                journal.mark(operation.id, editorActive ? "pending_replay" : "failed", null, "mutation_failed", safeMessage(e), false);
            } finally {
                if (editorActive) {
                    backupScheduler.resume();
                }
            }
            // Re-read so the returned result shows the state just written by mark.
            ExternalMutationJournal.Operation updated = journal.getForKey(operation.id, principal.keyId());
            return result(updated, false);
        } finally {
            handoff.unlock();
        }
    }

    /**
     * Reserves the lock for a publication and returns whether it succeeded; endHandoff must later
     * run on the same thread, because ReentrantLock.unlock throws IllegalMonitorStateException for
     * a thread that does not hold it.
     */
    boolean beginHandoff() {
        return handoff.tryLock();
    }

    boolean ownsHandoff() {
        return handoff.isHeldByCurrentThread();
    }

    /**
     * Runs a Console mutation under the same handoff lock used for external
     * replay, so a manual edit and a replay do not interleave.
     */
    <T> T submitConsole(String name, String sessionId, String leaseId, Callable<T> action) {
        // Fails at once with 409 instead of waiting for replay or publication to finish.
        if (!handoff.tryLock()) {
            throw new BossAdminException(409, "User reconciliation is busy. Retry shortly.");
        }
        try {
            // Refuses a console change while any unpublished operation is either not live-applied
            // or failed.
            if (journal.unpublishedOperations().stream().anyMatch(op -> !op.liveApplied
                    || "failed".equals(op.state))) {
                throw new BossAdminException(409, "Resolve pending user operations before making another console change.");
            }
            // The lease check runs inside the coordinator's submission, so ownership is confirmed
            // just before the action runs.
            return IPTVBoss.getXCServer().getAdminCoordinator().submitMutation(name, () -> {
                XCCloudSyncService cloud = IPTVBoss.getXCServer().getCloudSyncService();
                if (cloud.isConsoleEditingCoordinationEnabled()
                        && !cloud.ownsConsoleLease(sessionId, leaseId)) {
                    throw new BossAdminException(409,
                            "Console editing ownership changed before the user mutation could start.");
                }
                return action.call();
            });
        } finally {
            handoff.unlock();
        }
    }

    void endHandoff() {
        // Drops collected responses and any refresh tasks that have not run yet before releasing
        // the lock.
        handoffResponses.clear();
        handoffArtifacts.clear();
        handoff.unlock();
    }

    void completePublication(ExternalMutationJournal.Publication publication) {
        // Delegates with zero as the shared cloud timestamp.
        completePublication(publication, 0L);
    }

    void completePublication(ExternalMutationJournal.Publication publication, long sharedCloudTimestamp) {
        // Callers must have reserved the handoff through beginHandoff on this thread.
        if (!handoff.isHeldByCurrentThread()) {
            throw new IllegalStateException("Database handoff is not reserved.");
        }
        // Passes the responses collected by replayForPublication along with the publication.
        journal.published(publication, handoffResponses, sharedCloudTimestamp);
        handoffResponses.clear();
        completeRestoreArtifacts();
    }

    /**
     * Runs the output refreshes that were deferred during replay. A failing
     * refresh is logged and does not stop the others.
     */
    void completeRestoreArtifacts() {
        // Copies and then clears the list, so a task that queues another artifact adds to the
        // emptied list instead of the one being iterated, which would throw
        // ConcurrentModificationException.
        List<Runnable> committed = new ArrayList<>(handoffArtifacts);
        handoffArtifacts.clear();
        for (Runnable artifact : committed) {
            try {
                // A RuntimeException is logged at INFO and the loop goes on; Errors still
                // propagate.
                artifact.run();
            } catch (RuntimeException failure) {
                IPTVBoss.getMainLogger().write(
                        "Committed user output refresh failed; regenerate user outputs from the Console.",
                        LogLevel.INFO);
            }
        }
    }

    void replayForPublication(boolean databaseReplaced) {
        if (!handoff.isHeldByCurrentThread()) {
            throw new IllegalStateException("Database handoff is not reserved.");
        }
        // Walks every unpublished operation in journal order.
        for (ExternalMutationJournal.Operation operation : journal.unpublishedOperations()) {
            // A single failed operation aborts the whole publication until it is retried or
            // dismissed.
            if ("failed".equals(operation.state)) {
                throw new IllegalStateException("Unresolved external operation " + operation.id + ": "
                        + operation.errorMessage);
            }
            // When the database was kept, live-applied operations are already in it and are
            // skipped; when it was replaced, every unpublished operation is applied again.
            if (!databaseReplaced && operation.liveApplied) {
                continue;
            }
            JsonNode response;
            try {
                // Calls applyDirect without the admin coordinator, while deferArtifacts queues
                // output refreshes into handoffArtifacts instead of running them now.
                response = XCAdminService.deferArtifacts(handoffArtifacts, () -> applyDirect(operation));
            } catch (RuntimeException failure) {
                // Admin errors below 500 mark the operation failed as replay_conflict and keep its
                // liveApplied flag; 5xx and other runtime errors leave the journal unchanged. Both
                // cases rethrow and abort the publication.
                if (failure instanceof BossAdminException conflict && conflict.statusCode() < 500) {
                    journal.mark(operation.id, "failed", null, "replay_conflict",
                            "User " + operation.targetId + ": " + safeMessage(failure), operation.liveApplied);
                }
                throw failure;
            }
            // Only successful replays add a response.
            handoffResponses.put(operation.id, response);
        }
    }

    void onDatabaseReplaced() {
        // During a restore nothing is scheduled, so replay depends on a later call or on the
        // periodic settle task.
        if (IPTVBoss.isDatabaseRestoreInProgress()) {
            // No replay is scheduled while a restore is running.
            return;
        }
        // First attempt runs 250 ms later on the monitor thread.
        monitor.schedule(this::replayAfterReplacementWhenReady, 250L, TimeUnit.MILLISECONDS);
    }

    private void replayAfterReplacementWhenReady() {
        // Reschedules itself every second until no restore, recovery or transition is running, the
        // server exists and no update is in progress.
        if (IPTVBoss.isDatabaseRestoreInProgress() || IPTVBoss.isDatabaseRestoreRecoveryRequired()
                || IPTVBoss.isDatabaseTransitionInProgress()
                || IPTVBoss.getXCServer() == null
                || IPTVBoss.getXCServer().isUpdateInProgress()) {
            monitor.schedule(this::replayAfterReplacementWhenReady, 1L, TimeUnit.SECONDS);
            return;
        }
        // A busy lock also retries after one second, so contention never drops the replay.
        if (!handoff.tryLock()) {
            monitor.schedule(this::replayAfterReplacementWhenReady, 1L, TimeUnit.SECONDS);
            return;
        }
        try {
            // True makes replayPending reapply every unpublished operation, live-applied ones
            // included.
            replayPending(true);
        } finally {
            handoff.unlock();
        }
    }

    boolean retry(String operationId) {
        if (!handoff.tryLock()) {
            return false;
        }
        try {
            // Replays only when the journal reports a change; the nested tryLock in replayPending
            // succeeds because this thread already holds the lock.
            boolean changed = journal.retry(operationId);
            if (changed) {
                replayPending(false);
            }
            return changed;
        } finally {
            handoff.unlock();
        }
    }

    boolean dismiss(String operationId) {
        if (!handoff.tryLock()) {
            return false;
        }
        try {
            return journal.dismiss(operationId);
        } finally {
            handoff.unlock();
        }
    }

    void shutdown() {
        // Cancels the periodic settle task and any queued replacement retries, and interrupts a
        // task that is running.
        monitor.shutdownNow();
    }

    boolean isEditorActive() {
        return editorActive();
    }

    private void settleAfterEditorRelease() {
        // Any exception is swallowed: it keeps the journal records pending, and an exception
        // escaping a fixed-delay task would cancel every later run.
        try {
            // Skips this tick during a transition; the next tick checks again two seconds later.
            if (IPTVBoss.isDatabaseRestoreInProgress() || IPTVBoss.isDatabaseRestoreRecoveryRequired()
                    || IPTVBoss.isDatabaseTransitionInProgress() || IPTVBoss.getXCServer() == null
                    || IPTVBoss.getXCServer().isUpdateInProgress()) {
                return;
            }
            replayPending(false);
        } catch (Exception ignored) {
            // Keep durable records pending; the next tick can apply them.
        }
    }

    private void replayPending(boolean databaseWasReplaced) {
        // Returns silently when the lock is busy; the next monitor tick tries again.
        if (!handoff.tryLock()) {
            return;
        }
        try {
            // After a replacement every unpublished operation is replayed; otherwise only
            // journal.pending().
            for (ExternalMutationJournal.Operation operation : databaseWasReplaced
                    ? journal.unpublishedOperations() : journal.pending()) {
                // The pass stops at the first failed operation, so later ones wait and keep their
                // journal order.
                if ("failed".equals(operation.state)) {
                    return;
                }
                // Already live-applied operations are in the current database and need no reapply.
                if (!databaseWasReplaced && operation.liveApplied) {
                    continue;
                }
                try {
                    JsonNode response = apply(operation);
                    // Editor state is read again after the apply, so the new state reflects any
                    // change during it.
                    journal.mark(operation.id, editorActive() ? "applied_live_pending_replay" : "applied",
                            response, "", "", true);
                    // A backup is scheduled after every successful replay, whether or not an
                    // editor is active.
                    backupScheduler.schedule();
                    auditStore.record("mutation_replayed", operation.keyId, "",
                            operation.type + " operation=" + operation.id);
                } catch (Exception e) {
                    // Non-admin exceptions and 409 or 503 end the pass without marking, to be
                    // retried next tick; any other admin error marks the operation failed as
                    // replay_conflict and ends the pass.
                    if (!(e instanceof BossAdminException) || e instanceof BossAdminException busy
                            && (busy.statusCode() == 409 || busy.statusCode() == 503)) {
                        return;
                    }
                    journal.mark(operation.id, "failed", journal.response(operation, true),
                            "replay_conflict", safeMessage(e), operation.liveApplied);
                    auditStore.record("mutation_replay_failed", operation.keyId, "",
                            operation.type + " operation=" + operation.id);
                    return;
                }
            }
        } finally {
            handoff.unlock();
        }
    }

    private JsonNode apply(ExternalMutationJournal.Operation operation) {
        // Runs through the admin coordinator's external-mutation path under a name such as
        // external-patch.
        return IPTVBoss.getXCServer().getAdminCoordinator()
                .submitExternalMutation("external-" + operation.type, () -> applyDirect(operation));
    }

    private JsonNode applyDirect(ExternalMutationJournal.Operation operation) {
        JsonNode payload = journal.payload(operation);
        // A payload carrying _databaseId is applied only to the database whose identifier matches;
        // payloads without it skip the check.
        if (payload.has("_databaseId")
                && !payload.path("_databaseId").asText().equals(IPTVBoss.getDatabase().loadIdentifier())) {
            throw new BossAdminException(400, "The incoming database has a different identity.");
        }
        // An unknown type raises 400, which replayPending records as failed.
        return switch (operation.type) {
            case "create" -> applyCreate(payload);
            case "patch" -> applyPatch(operation.targetId, payload);
            case "delete" -> applyDelete(operation.targetId);
            case "reset_password" -> applyReset(operation.targetId, payload);
            case "layout_password" -> applyLayoutPassword(operation.targetId, payload);
            default -> throw new BossAdminException(400, "Unknown external mutation type.");
        };
    }

    private ObjectNode applyCreate(JsonNode body) {
        // The request comes from _effective, else _request, else the body itself, but id and
        // xcPassword are always read from the outer body.
        JsonNode request = body.has("_effective") ? body.get("_effective")
                : body.has("_request") ? body.get("_request") : body;
        String id = body.path("id").asText();
        String password = body.path("xcPassword").asText();
        List<BossLayoutPassword> layoutPasswords = XCAdminService.parseLayoutPasswords(request);
        // Example: xcPassword "abc" and layoutIds [3, 7], with only layout 7 XC-enabled, gives the
        // single entry (7, "abc7"); unknown layouts are skipped.
        if (!body.has("_effective")) {
            // Without an effective payload, derive layout passwords from the
            // XC password for each requested XC-enabled layout.
            layoutPasswords = new ArrayList<>();
            for (int layoutId : integers(request.path("layoutIds"))) {
                Layout layout = IPTVBoss.getDatabase().getLayout(layoutId);
                if (layout != null && layout.isXCEnabled()) {
                    layoutPasswords.add(new BossLayoutPassword(layoutId, password + layoutId));
                }
            }
        }
        // Missing fields default to empty strings, enabled true and no M3U generation.
        BossAddUserRequest addRequest = new BossAddUserRequest(
                request.path("userName").asText(""),
                request.path("emailAddress").asText(""),
                request.path("enabled").asBoolean(true),
                integers(request.path("layoutIds")),
                request.path("generateM3uOutputs").asBoolean(false),
                credentials(request.path("credentials")),
                layoutPasswords);
        BossAddUserResponse response = IPTVBoss.getXCServer().getAdminService()
                .createExternalUser(addRequest, id, password);
        ObjectNode result = MAPPER.createObjectNode();
        result.put("id", id);
        result.put("userNumber", response.userNumber());
        result.put("userName", response.userName());
        // Layout passwords are read back from the stored user rather than copied from the request.
        result.set("layoutPasswords", userView(requireUser(id)).path("layoutPasswords"));
        result.set("layoutIds", MAPPER.valueToTree(response.assignedLayouts()));
        result.set("m3uGeneratedLayoutIds", MAPPER.valueToTree(response.m3uGeneratedLayouts()));
        result.set("warnings", MAPPER.valueToTree(response.warnings()));
        return result;
    }

    private ObjectNode applyPatch(String id, JsonNode body) {
        // Fields missing from the body keep their current values; generateM3uOutputs defaults to
        // false on every patch, and layout passwords come only from the body.
        body = body.has("_effective") ? body.get("_effective") : body;
        User user = requireUser(id);
        BossUserDetailResponse current = IPTVBoss.getXCServer().getAdminService().getUserDetail(user.getUserNumber());
        // For example, a body of {"enabled": false} keeps name, email and layouts and only
        // disables the user.
        String userName = body.has("userName") ? body.path("userName").asText("") : current.userName();
        String email = body.has("emailAddress") ? body.path("emailAddress").asText("") : current.emailAddress();
        boolean enabled = body.has("enabled") ? body.path("enabled").asBoolean() : current.enabled();
        List<Integer> layouts = body.has("layoutIds")
                ? integers(body.path("layoutIds")) : current.assignedLayoutIds();
        BossUpdateUserRequest update = new BossUpdateUserRequest(
                userName, email, enabled, layouts, body.path("generateM3uOutputs").asBoolean(false),
                mergedCredentialPatch(current, body.path("credentials")),
                XCAdminService.parseLayoutPasswords(body));
        BossUpdateUserResponse response = IPTVBoss.getXCServer().getAdminService()
                .updateUser(user.getUserNumber(), update);
        ObjectNode result = userView(requireUser(id));
        result.set("m3uGeneratedLayoutIds", MAPPER.valueToTree(response.m3uGeneratedLayouts()));
        result.set("warnings", MAPPER.valueToTree(response.warnings()));
        return result;
    }

    private ObjectNode applyDelete(String id) {
        User user = IPTVBoss.getDatabase().getUserByExternalId(id);
        ObjectNode result = MAPPER.createObjectNode();
        result.put("id", id);
        // Deleting an absent user still reports success with alreadyAbsent, so replaying a delete
        // after the user is gone does not fail.
        if (user == null) {
            result.put("deleted", true);
            result.put("alreadyAbsent", true);
            return result;
        }
        BossDeleteUserResponse response = IPTVBoss.getXCServer().getAdminService().deleteUser(user.getUserNumber());
        result.put("deleted", true);
        result.put("userName", response.userName());
        result.set("warnings", MAPPER.valueToTree(response.warnings()));
        return result;
    }

    private ObjectNode applyReset(String id, JsonNode body) {
        User user = requireUser(id);
        String password = body.path("xcPassword").asText();
        BossResetPasswordResponse response = IPTVBoss.getXCServer().getAdminService()
                .setExternalUserPassword(user.getUserNumber(), password);
        ObjectNode result = MAPPER.createObjectNode();
        result.put("id", id);
        result.put("userName", response.userName());
        // The response echoes the new password.
        result.put("xcPassword", password);
        result.set("warnings", MAPPER.valueToTree(response.warnings()));
        return result;
    }

    private ObjectNode applyLayoutPassword(String id, JsonNode body) {
        User user = requireUser(id);
        // A missing layoutId reads as 0 through asInt.
        BossResetPasswordResponse response = IPTVBoss.getXCServer().getAdminService()
                .setLayoutPassword(user.getUserNumber(), body.path("layoutId").asInt(), body.path("password").asText());
        // userView reads user detail again after the change, so the view shows the new layout
        // password.
        ObjectNode result = userView(user);
        result.set("warnings", MAPPER.valueToTree(response.warnings()));
        return result;
    }

    ObjectNode userView(User user) {
        BossUserDetailResponse detail = IPTVBoss.getXCServer().getAdminService().getUserDetail(user.getUserNumber());
        ObjectNode result = MAPPER.createObjectNode();
        // The id shown is the external id looked up from the user number.
        result.put("id", IPTVBoss.getDatabase().getExternalUserId(user.getUserNumber()));
        result.put("userNumber", user.getUserNumber());
        result.put("userName", detail.userName());
        result.put("emailAddress", detail.emailAddress());
        result.put("enabled", detail.enabled());
        result.set("layoutIds", MAPPER.valueToTree(detail.assignedLayoutIds()));
        ArrayNode passwords = result.putArray("layoutPasswords");
        for (BossXcLoginEntry entry : detail.xcLoginEntries()) {
            ObjectNode value = passwords.addObject();
            value.put("layoutId", entry.layoutId());
            value.put("password", entry.password());
        }
        ArrayNode credentials = result.putArray("credentials");
        for (BossUserCredentialEntry credential : detail.credentials()) {
            ObjectNode value = credentials.addObject();
            value.put("sourceId", credential.sourceId());
            value.put("username", credential.username());
            value.put("altUrl", credential.alturl());
            value.put("enabled", credential.enabled());
            // Only whether a source password is set is exposed, not the value.
            value.put("passwordConfigured",
                    credential.password() != null && !credential.password().isEmpty());
        }
        return result;
    }

    private User requireUser(String id) {
        // An unknown external id becomes a 404 admin error, which submit records as failed unless
        // an editor is active.
        User user = IPTVBoss.getDatabase().getUserByExternalId(id);
        if (user == null) {
            throw new BossAdminException(404, "User not found.");
        }
        return user;
    }

    private List<BossAddUserCredentialOverride> mergedCredentialPatch(BossUserDetailResponse current, JsonNode patch) {
        // A missing or non-array patch yields an empty override list.
        if (patch == null || !patch.isArray()) {
            return List.of();
        }
        Map<Integer, BossUserCredentialEntry> existing = new HashMap<>();
        current.credentials().forEach(value -> existing.put(value.sourceId(), value));
        List<BossAddUserCredentialOverride> values = new ArrayList<>();
        patch.forEach(node -> {
            // A missing sourceId becomes Integer.MIN_VALUE, which matches no existing entry and is
            // sent as a new credential.
            int sourceId = node.path("sourceId").asInt(Integer.MIN_VALUE);
            BossUserCredentialEntry old = existing.get(sourceId);
            // New sources fill missing fields with empty text or false; existing sources keep
            // their current values for missing fields. For example, {"sourceId": 5, "enabled":
            // false} keeps source 5's username, password and altUrl. Sources left out of the patch
            // are not added to the list.
            if (old == null) {
                values.add(new BossAddUserCredentialOverride(sourceId,
                        node.path("username").asText(""), node.path("password").asText(""),
                        node.path("altUrl").asText(""), node.path("enabled").asBoolean(false)));
            } else {
                values.add(new BossAddUserCredentialOverride(sourceId,
                        node.has("username") ? node.path("username").asText("") : old.username(),
                        node.has("password") ? node.path("password").asText("") : old.password(),
                        node.has("altUrl") ? node.path("altUrl").asText("") : old.alturl(),
                        node.has("enabled") ? node.path("enabled").asBoolean() : old.enabled()));
            }
        });
        return values;
    }

    private static List<BossAddUserCredentialOverride> credentials(JsonNode node) {
        if (node == null || !node.isArray()) {
            return List.of();
        }
        List<BossAddUserCredentialOverride> values = new ArrayList<>();
        // A missing sourceId reads as 0 through asInt.
        node.forEach(value -> values.add(new BossAddUserCredentialOverride(value.path("sourceId").asInt(),
                value.path("username").asText(""), value.path("password").asText(""),
                value.path("altUrl").asText(""), value.path("enabled").asBoolean(false))));
        return values;
    }

    private static List<Integer> integers(JsonNode node) {
        if (node == null || !node.isArray()) {
            return List.of();
        }
        List<Integer> values = new ArrayList<>();
        node.forEach(value -> {
            // Entries that cannot convert to int are dropped, so [1, "x", 2] gives [1, 2].
            if (value.canConvertToInt()) {
                values.add(value.asInt());
            }
        });
        return values;
    }

    private boolean editorActive() {
        try {
            // An active cloud lease counts as an editor; otherwise any local GUI, local no-GUI or
            // user-management lock, or a remote lock that is active or unreadable, does.
            if (IPTVBoss.getXCServer() != null
                    && IPTVBoss.getXCServer().getCloudSyncService().hasActiveLease()) {
                return true;
            }
            LockSnapshot snapshot = lockManager.getUserManagementSnapshot();
            return snapshot.localGuiActive() || snapshot.localNoGuiActive()
                    || snapshot.localUserManagementLock() != null
                    || snapshot.remoteLockActive() || snapshot.remoteLockUnavailable();
        } catch (Exception ignored) {
            // If the lock state cannot be read, treat an editor as active.
            return true;
        }
    }

    private SubmitResult result(ExternalMutationJournal.Operation operation, boolean repeated) {
        JsonNode response = journal.response(operation, true);
        // replayPending is true for accepted, pending_replay and applied_live_pending_replay.
        boolean deferred = "accepted".equals(operation.state) || "pending_replay".equals(operation.state)
                || "applied_live_pending_replay".equals(operation.state);
        return new SubmitResult(operation.id, operation.state, operation.liveApplied, deferred,
                response, operation.errorCode, operation.errorMessage, repeated);
    }

    private static String safeMessage(Exception e) {
        // Falls back to a fixed text when the exception has no message.
        return e.getMessage() == null ? "External mutation failed." : e.getMessage();
    }

    record SubmitResult(String operationId, String state, boolean liveApplied, boolean replayPending,
                        JsonNode result, String errorCode, String errorMessage, boolean repeated) {}
}
