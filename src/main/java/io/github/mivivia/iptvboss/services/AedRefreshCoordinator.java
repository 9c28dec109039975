/*
 * Decides whether a channel needs an AED refresh and saves a durable request for it, then runs
 * AedRefreshSession instances that drain the pending requests in batches, stopping at the
 * sports-data barrier until a caller-supplied waiter reports that sports data is ready. Three
 * static fields guarded by SESSION_LOCK let only one session or manual target operation own the
 * queue at a time. A background caller that arrives while a session is running sets a follow-up
 * flag, and the owner then loops once more if newer work exists. Manual refreshes first resolve
 * layout groups into eligible channels, may reserve admission, enqueue each channel as a
 * full-window request and run one session over those requests. They then summarize the per-AED
 * outcomes into a TargetRefreshResult.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.epg.events.AedEvent;
import io.github.mivivia.iptvboss.epg.events.AedRefreshRequest;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Collects AED refresh requests and processes the resulting durable work queue,
 * waiting at the sports-data barrier when needed.
 */
public final class AedRefreshCoordinator {

    /**
     * Five days in milliseconds, which is 432,000,000. isRetryWindowExpired compares the time
     * since the first no-match against this, and collect stops incremental no-match retries once
     * it is reached.
     */
    private static final long NO_MATCH_RETRY_WINDOW_MILLIS = Duration.ofDays(5L).toMillis();

    /**
     * Monitor for activeSession, activeTargetOperation and followUpRequested. Every read and write
     * of those three fields in this class happens inside synchronized blocks on this object.
     */
    private static final Object SESSION_LOCK = new Object();
    /**
     * The session currently draining durable work, or null. runSession, runSessionThroughBarrier
     * and refreshTargets set it, and each clears it in a finally block only if it still holds the
     * same instance.
     */
    private static AedRefreshSession activeSession;
    /**
     * Manual operation that holds admission, set by tryReserveTargetOperation or by
     * refreshTargets. While it is set, the background entry points return empty results instead of
     * starting a session.
     */
    private static TargetOperation activeTargetOperation;
    /**
     * Set when a caller finds a session already running. The owning loop reads and clears it under
     * the lock when its session ends, and starts another session only if this was set and the
     * finished session reports newer pending intent.
     */
    private static boolean followUpRequested;

    private AedRefreshCoordinator() { }

    /**
     * Returns false without saving when the database, channel, AED, channel type or key is
     * missing, or when a guard below suppresses the request. Otherwise it returns whatever
     * saveAedRefreshRequest returns. Reasons are tested in a fixed order and the first match wins:
     * explicit no-event, source name change, no assignment, different AED id, lookup fingerprint,
     * matching-config fingerprint, fallback promotion, then no-match retry.
     */
    public static boolean collect(Channel channel, EpgAdvancedDummyChannel requestedAed, boolean sourceNameChanged) {
        Database db = IPTVBoss.getDatabase();
        if (db == null || channel == null || requestedAed == null
                || channel.getType() == null || channel.getChannelKey() == null) return false;

        // Single timestamp for this call. It becomes requestedAt for new rows and is the clock for
        // the no-match retry window.
        long now = System.currentTimeMillis();
        AedChannelAssignment assignment = db.getAedAssignment(channel);
        AedRefreshRequest existing = db.getAedRefreshRequest(channel);
        AedRefreshRequest.Reason reason;
        AedRefreshRequest.Scope scope;
        long firstSeenAfter = 0L;

        // The explicit no-event check runs before every other comparison, so such a channel gets
        // an initial configured scan even if its name or assignment also changed.
        if (IPTVBoss.getMatcherService() != null
                && IPTVBoss.getMatcherService().isExplicitNoEventChannel(channel, requestedAed)) {
            reason = AedRefreshRequest.Reason.HARD_NO_EVENT;
            scope = AedRefreshRequest.Scope.INITIAL_CONFIGURED_SCAN;
        } else if (sourceNameChanged) {
            reason = AedRefreshRequest.Reason.SOURCE_NAME_CHANGED;
            scope = AedRefreshRequest.Scope.FULL_CONFIGURED_WINDOW;
        } else if (assignment == null) {
            reason = AedRefreshRequest.Reason.INITIAL_ASSIGNMENT;
            scope = AedRefreshRequest.Scope.INITIAL_CONFIGURED_SCAN;
        } else if (!Objects.equals(channel.getTvgid(), assignment.requestedAedId())) {
            reason = AedRefreshRequest.Reason.AED_ASSIGNMENT_CHANGED;
            scope = AedRefreshRequest.Scope.FULL_CONFIGURED_WINDOW;
        } else if (!Objects.equals(
                AedAssignmentService.lookupFingerprint(channel, requestedAed),
                assignment.lookupFingerprint())) {
            reason = AedRefreshRequest.Reason.LOOKUP_NAME_CHANGED;
            scope = AedRefreshRequest.Scope.FULL_CONFIGURED_WINDOW;
        } else if (!Objects.equals(
                AedAssignmentService.matchingConfigFingerprint(requestedAed, assignment),
                assignment.matchingConfigFingerprint())) {
            reason = AedRefreshRequest.Reason.MATCHING_CONFIG_CHANGED;
            scope = AedRefreshRequest.Scope.FULL_CONFIGURED_WINDOW;
        } else if (isPromotionEligible(channel, requestedAed, assignment)) {
            reason = AedRefreshRequest.Reason.FALLBACK_PROMOTION;
            scope = AedRefreshRequest.Scope.INCREMENTAL_CHANGED_EVENTS;
            // Promotion keeps firstSeenAfter only from an earlier promotion request. Any other
            // existing reason restarts it at 0.
            firstSeenAfter = existing != null && existing.reason() == reason
                    ? existing.firstSeenAfter() : 0L;
        } else if (assignment.outcome() == AedChannelAssignment.Outcome.NO_MATCH) {
            // The first no-match time comes from the existing request when positive, else from the
            // assignment's scan time. For example, with scannedAt = T and now = T plus five days,
            // the window has expired.
            long firstNoMatchAt = existing != null && existing.firstNoMatchAt() > 0L
                    ? existing.firstNoMatchAt() : assignment.scannedAt();
            if (isRetryWindowExpired(firstNoMatchAt, now)) {
                // An expired window saves an EXHAUSTED request and returns directly. This skips
                // the suppression guards and the scope merge below.
                return db.saveAedRefreshRequest(request(channel, requestedAed,
                        AedRefreshRequest.Reason.NO_MATCH_RETRY,
                        AedRefreshRequest.Scope.INCREMENTAL_NEW_EVENTS,
                        assignment.scannedAt(), existing, firstNoMatchAt,
                        AedRefreshRequest.State.EXHAUSTED, now));
            }
            // Within the window, only events newer than the last scan are examined, so
            // firstSeenAfter is the scan time.
            reason = AedRefreshRequest.Reason.NO_MATCH_RETRY;
            scope = AedRefreshRequest.Scope.INCREMENTAL_NEW_EVENTS;
            firstSeenAfter = assignment.scannedAt();
        } else {
            // No reason applies here, so a leftover promotion request for this channel is deleted
            // because the promotion no longer holds. Requests with other reasons stay in place.
            if (existing != null && existing.reason() == AedRefreshRequest.Reason.FALLBACK_PROMOTION) {
                db.deleteAedRefreshRequest(channel);
            }
            return false;
        }

        // A request already in HARD_NO_EVENT state blocks new requests unless the source name or
        // the lookup name changed.
        if (existing != null && existing.state() == AedRefreshRequest.State.HARD_NO_EVENT
                && !sourceNameChanged && reason != AedRefreshRequest.Reason.LOOKUP_NAME_CHANGED) {
            return false;
        }
        // An EXHAUSTED request only blocks another incremental-new-events retry. Broader scopes
        // such as a full window still pass.
        if (existing != null && existing.state() == AedRefreshRequest.State.EXHAUSTED
                && scope == AedRefreshRequest.Scope.INCREMENTAL_NEW_EVENTS) {
            return false;
        }

        // Merging with the existing row can only widen the scope. For example, an existing
        // INCREMENTAL_NEW_EVENTS row plus a new FULL_CONFIGURED_WINDOW gives
        // FULL_CONFIGURED_WINDOW with firstSeenAfter 0.
        AedRefreshRequest.Scope mergedScope = mergeScope(existing == null ? null : existing.scope(), scope);
        // CHANGED scope takes this call's value. NEW scope keeps the earlier positive cutoff, so
        // existing 100 with new 200 gives 100, and existing 0 with new 200 gives 200. The full and
        // initial scopes use 0.
        long mergedFirstSeenAfter = mergedScope == AedRefreshRequest.Scope.INCREMENTAL_CHANGED_EVENTS
                ? firstSeenAfter
                : mergedScope == AedRefreshRequest.Scope.INCREMENTAL_NEW_EVENTS
                        ? earliestPositive(existing == null ? 0L : existing.firstSeenAfter(), firstSeenAfter) : 0L;
        // firstNoMatchAt survives only for the new-events scope and only from an existing row. A
        // first retry without a row stores 0.
        long firstNoMatchAt = mergedScope == AedRefreshRequest.Scope.INCREMENTAL_NEW_EVENTS && existing != null
                ? existing.firstNoMatchAt() : 0L;
        // A promotion cannot evict an already-broader request for the same
        // target.
        if (reason == AedRefreshRequest.Reason.FALLBACK_PROMOTION
                && mergedScope != AedRefreshRequest.Scope.INCREMENTAL_CHANGED_EVENTS
                && existing != null) {
            // The existing row's reason is kept when the merged scope is wider than a promotion's.
            reason = existing.reason();
        }
        // The saved row is PENDING. The request helper keeps the existing requestedAt and attempt
        // data.
        AedRefreshRequest request = request(channel, requestedAed, reason, mergedScope,
                mergedFirstSeenAfter, existing, firstNoMatchAt,
                AedRefreshRequest.State.PENDING, now);
        return db.saveAedRefreshRequest(request);
    }

    /**
     * Returns an empty result when a manual operation has reserved admission but has not started
     * its session yet. runSession repeats the check under the lock, since it can change after this
     * block.
     */
    public static RefreshResult processPending(boolean sportsReady, String context) {
        synchronized (SESSION_LOCK) {
            if (activeTargetOperation != null && activeSession == null) return RefreshResult.empty();
        }
        return toRefreshResult(runSession(sportsReady, context));
    }

    /**
     * Variant without a progress listener. It passes a null request snapshot, so the session is
     * not limited to a fixed request list.
     */
    public static AedRefreshSession.Result processThroughSportsBarrier(
            String context,
            BooleanSupplier awaitSports) {
        synchronized (SESSION_LOCK) {
            if (activeTargetOperation != null && activeSession == null) {
                return AedRefreshSession.emptyResult();
            }
        }
        return runSessionThroughBarrier(context, awaitSports, null, null);
    }

    public static AedRefreshSession.Result processThroughSportsBarrier(
            String context,
            BooleanSupplier awaitSports,
            AedRefreshSession.ProgressListener listener) {
        synchronized (SESSION_LOCK) {
            if (activeTargetOperation != null && activeSession == null) {
                return AedRefreshSession.emptyResult();
            }
        }
        return runSessionThroughBarrier(context, awaitSports, listener, null);
    }

    /**
     * Reads the pending requests up front and passes that list to the session, so the summary
     * covers exactly those rows. There is no admission precheck here, but runSessionThroughBarrier
     * returns an empty result while a manual operation is active. A missing database gives an
     * empty list.
     */
    public static TargetRefreshResult processPendingThroughSportsBarrier(
            String context,
            BooleanSupplier awaitSports,
            AedRefreshSession.ProgressListener listener) {
        Database database = IPTVBoss.getDatabase();
        List<AedRefreshRequest> requests =
                database == null ? List.of() : database.getPendingAedRefreshRequestsStrict();
        AedRefreshSession.Result result = runSessionThroughBarrier(
                context, awaitSports, listener, requests);
        return TargetRefreshResult.fromPending(requests, result);
    }

    /**
     * Cancels both under the lock. TargetOperation.cancel also cancels the session attached to it.
     */
    public static void cancelActiveSession() {
        synchronized (SESSION_LOCK) {
            if (activeTargetOperation != null) activeTargetOperation.cancel();
            if (activeSession != null) activeSession.cancel();
        }
    }

    /**
     * True while scheduled or manual AED processing owns durable work.
     */
    public static boolean hasActiveSession() {
        synchronized (SESSION_LOCK) { return activeSession != null || activeTargetOperation != null; }
    }

    /**
     * Resolves the requested layout groups into deduplicated channel
     * identities; linked groups are resolved from their target layout.
     */
    public static TargetSelection selectLayoutTargets(Collection<LayoutGroup> groups) {
        // Keeps channels of groups without any AED channel, so they are counted as
        // skipped-ineligible rather than dropped.
        return selectLayoutTargets(groups, false);
    }

    /** Expands every configured layout, keeping only groups that contain an AED channel. */
    public static TargetSelection selectAllLayoutTargets() {
        // Collects the groups of all layouts. Null layouts and null group lists are skipped, and
        // the same group appearing twice is deduplicated later.
        List<LayoutGroup> groups = new ArrayList<>();
        if (IPTVBoss.getLayoutManager() != null && IPTVBoss.getLayoutManager().getLayouts() != null) {
            for (Layout layout : IPTVBoss.getLayoutManager().getLayouts()) {
                if (layout != null && layout.getLayoutGroups() != null) groups.addAll(layout.getLayoutGroups());
            }
        }
        return selectLayoutTargets(groups, true);
    }

    /**
     * Groups are deduplicated by layout and group id. Channels are deduplicated across groups by
     * source id, type and key, and the first occurrence wins. A channel is eligible only if its
     * EPG source is the dummy source and its tvgid maps to an AED. The counts returned are
     * selected groups, unresolved references, distinct identities, skipped-ineligible identities
     * and distinct AED configurations.
     */
    private static TargetSelection selectLayoutTargets(
            Collection<LayoutGroup> groups, boolean discardChannelsInAedlessGroups) {
        int unresolvedReferences = 0;
        Set<String> eligibleConfigurations = new LinkedHashSet<>();
        LinkedHashSet<GroupIdentity> seenGroups = new LinkedHashSet<>();
        LinkedHashMap<ChannelIdentity, Channel> selected = new LinkedHashMap<>();
        LinkedHashMap<ChannelIdentity, Channel> eligible = new LinkedHashMap<>();
        SourceManager sources = IPTVBoss.getSourceManager();
        EpgManager epg = IPTVBoss.getEpgManger();
        int selectedGroups = 0;
        int skippedIneligible = 0;
        // A null collection gives an all-zero selection.
        if (groups == null) {
            return new TargetSelection(List.of(), 0, 0, 0, 0, 0);
        }
        for (LayoutGroup requested : groups) {
            // A repeat of the same layout id and group id is skipped, so it adds neither to the
            // group count nor to the channel counts.
            if (requested == null || !seenGroups.add(GroupIdentity.of(requested))) continue;
            GroupChannels resolved = resolveGroupChannels(requested);
            // A group that cannot be resolved still counts as selected, adds one unresolved
            // reference, and is not subject to the AED-less filter.
            if (resolved == null) {
                selectedGroups++;
                unresolvedReferences++;
                continue;
            }
            List<ResolvedChannel> resolvedChannels = new ArrayList<>();
            boolean groupHasAedMapping = false;
            for (LayoutChannel entry : resolved.channels()) {
                // Null entries become placeholders that the second pass counts as unresolved
                // references.
                if (entry == null) {
                    resolvedChannels.add(new ResolvedChannel(null, null));
                    continue;
                }
                // The AED is looked up by the channel's tvgid. A missing source manager, EPG
                // manager, channel or tvgid leaves it null.
                Channel channel = sources == null ? null : sources.getChannel(entry);
                EpgAdvancedDummyChannel aed = epg == null || channel == null || channel.getTvgid() == null
                        ? null : epg.getAdvancedDummyChannel(channel.getTvgid());
                if (aed != null) groupHasAedMapping = true;
                resolvedChannels.add(new ResolvedChannel(channel, aed));
            }
            // Groups without any AED channel are skipped entirely when only
            // AED-bearing groups are requested.
            if (discardChannelsInAedlessGroups && !groupHasAedMapping) continue;
            selectedGroups++;
            for (ResolvedChannel resolvedChannel : resolvedChannels) {
                Channel channel = resolvedChannel.channel();
                // A channel that was not found, or that lacks a type or key, counts as one
                // unresolved reference per occurrence.
                if (channel == null || ChannelIdentity.of(channel) == null) { unresolvedReferences++; continue; }
                ChannelIdentity identity = ChannelIdentity.of(channel);
                // A channel already taken from an earlier group is ignored completely and is not
                // counted again as skipped.
                if (selected.containsKey(identity)) continue;
                selected.put(identity, channel);
                EpgAdvancedDummyChannel aed = resolvedChannel.aed();
                // Example: a channel whose AED exists but whose EPG source is not the dummy source
                // is selected but counted in skippedIneligible.
                if (channel.getEpgSourceId() == EpgSourceIds.DUMMY && aed != null) {
                    // Configurations are counted by key, so ten channels sharing one AED add one
                    // configuration.
                    eligibleConfigurations.add(aedConfigurationKey(aed));
                    eligible.put(identity, channel);
                } else {
                    skippedIneligible++;
                }
            }
        }
        // Eligible channels keep the order in which they were first found.
        List<Channel> eligibleChannels = List.copyOf(eligible.values());
        return new TargetSelection(eligibleChannels, selectedGroups, unresolvedReferences, selected.size(),
                skippedIneligible, eligibleConfigurations.size());
    }

    /**
     * Resolves the channels of one group. Linked groups use the channels of
     * their target layout and group.
     */
    private static GroupChannels resolveGroupChannels(LayoutGroup group) {
        // A linked group takes its channels from the group it points at. If the linked layout or
        // group is missing, the result is null, which the caller counts as unresolved.
        if (group instanceof LinkedLayoutGroup linked) {
            Layout targetLayout = IPTVBoss.getLayoutManager() == null ? null
                    : IPTVBoss.getLayoutManager().getLayout(linked.getLinkedLayoutId());
            LayoutGroup targetGroup = targetLayout == null ? null
                    : targetLayout.getLayoutGroup(linked.getLinkedGroupId());
            return targetLayout == null || targetGroup == null ? null
                    : new GroupChannels(targetLayout, targetLayout.getChannels(SelectionType.CATEGORY, targetGroup));
        }
        Layout layout = IPTVBoss.getLayoutManager() == null ? null
                : IPTVBoss.getLayoutManager().getLayout(group.getLayoutId());
        // A plain group reads its channels from its own layout with category selection. A missing
        // layout gives null.
        return layout == null ? null : new GroupChannels(layout, layout.getChannels(SelectionType.CATEGORY, group));
    }

    /** Prefers the AED's original id, falling back to its output id. */
    private static String aedConfigurationKey(EpgAdvancedDummyChannel aed) {
        // If the original id is null or blank, the output id is used instead.
        if (aed == null) return "";
        String originalId = aed.getOriginalId();
        return originalId == null || originalId.isBlank() ? aed.getOutputId() : originalId;
    }

    /**
     * User-initiated refresh. Every eligible target is first persisted as a
     * full-window request, then those requests are processed, waiting at the
     * sports barrier when needed.
     */
    public static TargetRefreshResult refreshTargets(
            TargetSelection selection,
            String context,
            SportsBarrierAwaiter awaitSports,
            AedRefreshSession.ProgressListener listener) {
        // Passes no reservation, so admission succeeds only when no session and no target
        // operation are active.
        return refreshTargets(selection, context, awaitSports, listener, null);
    }

    /**
     * With a reservation, admission requires that reservation to still be the active operation.
     * Without one, no operation may be active. An active session always means busy. The finally
     * block closes the session and releases admission only for the objects this call owns, so
     * every return path, including zero eligible and early failures, frees the slot.
     */
    public static TargetRefreshResult refreshTargets(
            TargetSelection selection,
            String context,
            SportsBarrierAwaiter awaitSports,
            AedRefreshSession.ProgressListener listener,
            TargetOperationHandle reservation) {
        TargetSelection safeSelection = selection == null ? TargetSelection.empty() : selection;
        TargetOperation operation;
        synchronized (SESSION_LOCK) {
            if (activeSession != null
                    || (reservation == null ? activeTargetOperation != null
                    : activeTargetOperation != reservation.operation)) {
                return TargetRefreshResult.busy(safeSelection);
            }
            // Without a reservation the check above ensures activeTargetOperation is null, so a
            // new operation is created and published while the lock is still held.
            operation = reservation == null ? activeTargetOperation : reservation.operation;
            if (operation == null) {
                operation = new TargetOperation();
                activeTargetOperation = operation;
            }
        }
        int queued = 0;
        int failedToQueue = 0;
        int notQueued = 0;
        List<AedRefreshRequest> requests = new ArrayList<>();
        List<Channel> channels = new ArrayList<>();
        try {
            // An empty selection returns before any database work. The finally block still
            // releases admission.
            if (safeSelection.eligibleChannels().isEmpty()) {
                return TargetRefreshResult.zeroEligible(safeSelection);
            }
            for (Channel channel : safeSelection.eligibleChannels()) {
                // The runtime check runs before each enqueue. When it fails, every channel not yet
                // tried is added to notQueued. For example, with 10 eligible, 3 queued and 1
                // conflict, notQueued becomes 1 + (10 - 3 - 0 - 1) = 7.
                if (!targetRuntimeStillCurrent(operation)) {
                    notQueued += safeSelection.eligibleChannels().size()
                            - queued - failedToQueue - notQueued;
                    logTargetFailure(context,
                            new IllegalStateException("AED refresh runtime was replaced"));
                    return TargetRefreshResult.failed(safeSelection, queued, failedToQueue, notQueued);
                }
                // Cancellation during enqueueing reports PAUSED without a session result. Requests
                // already saved stay pending.
                if (operation.isCancelled()) {
                    notQueued += safeSelection.eligibleChannels().size()
                            - queued - failedToQueue - notQueued;
                    return TargetRefreshResult.paused(
                            safeSelection, queued, failedToQueue, notQueued, null);
                }
                QueueOutcome outcome;
                try {
                    outcome = enqueueManualTarget(channel);
                } catch (RuntimeException exception) {
                    failedToQueue++;
                    notQueued += safeSelection.eligibleChannels().size()
                            - queued - failedToQueue - notQueued;
                    logTargetFailure(context, exception);
                    return TargetRefreshResult.enqueueFailed(
                            safeSelection, queued, failedToQueue, notQueued);
                }
                // A saved request is processed. A NOT_CURRENT conflict skips only this channel.
                // Any other non-applied result stops the loop as an enqueue failure.
                if (outcome.request() != null) {
                    queued++;
                    requests.add(outcome.request());
                    channels.add(channel);
                } else if (outcome.conflict()) {
                    notQueued++;
                } else {
                    failedToQueue++;
                    notQueued += safeSelection.eligibleChannels().size()
                            - queued - failedToQueue - notQueued;
                    return TargetRefreshResult.enqueueFailed(
                            safeSelection, queued, failedToQueue, notQueued);
                }
            }
            // Checked again after the loop because a cancel or runtime swap can arrive during the
            // last enqueue.
            if (operation.isCancelled()) {
                notQueued += safeSelection.eligibleChannels().size()
                        - queued - failedToQueue - notQueued;
                return TargetRefreshResult.paused(
                        safeSelection, queued, failedToQueue, notQueued, null);
            }
            if (!targetRuntimeStillCurrent(operation)) {
                return TargetRefreshResult.failed(safeSelection, queued, failedToQueue, notQueued);
            }
            // If every channel hit a conflict, nothing was queued and the result is completed
            // without starting a session.
            if (requests.isEmpty()) {
                return TargetRefreshResult.completed(
                        safeSelection, queued, failedToQueue, notQueued, null);
            }
            // The session starts with sports not ready, so runTargetSession handles the barrier.
            // It gets the queued requests and their channels as parallel lists, since both were
            // appended together.
            AedRefreshSession session = new AedRefreshSession(
                    false, context, listener, System::nanoTime,
                    50,
                    2000000000L, requests, channels);
            // The session is stored on the operation before it becomes activeSession, so a cancel
            // through the handle or cancelActiveSession reaches it.
            operation.session = session;
            // Background entry points still return empty here, because activeTargetOperation is
            // checked before activeSession.
            synchronized (SESSION_LOCK) { activeSession = session; }
            AedRefreshSession.Result result = runTargetSession(
                    operation, session, context, awaitSports);
            return TargetRefreshResult.fromSession(
                    safeSelection, queued, failedToQueue, notQueued, result);
        } catch (RuntimeException exception) {
            // Once a session exists, a failure marks it failed and reports its result. Before
            // that, the untried remainder goes to notQueued, clamped at zero.
            logTargetFailure(context, exception);
            if (operation.session != null) {
                AedRefreshSession.Result result = operation.session.finishAsFailed();
                return TargetRefreshResult.fromSession(
                        safeSelection, queued, failedToQueue, notQueued, result);
            }
            int remainder = Math.max(0, safeSelection.eligibleChannels().size()
                    - queued - failedToQueue - notQueued);
            return TargetRefreshResult.failed(
                    safeSelection, queued, failedToQueue, notQueued + remainder);
        } finally {
            // The session is closed first. The static fields are then cleared only if they still
            // point at this call's objects.
            if (operation.session != null) operation.session.close();
            synchronized (SESSION_LOCK) {
                if (activeSession == operation.session) activeSession = null;
                if (activeTargetOperation == operation) activeTargetOperation = null;
            }
        }
    }

    /**
     * Runs batches until the session stops running. At the sports barrier, cancellation is checked
     * before, during and after waiting. A cancel turns the session into its final result with one
     * more batch, and a not-ready answer without cancellation finishes it as failed. A null
     * awaiter counts as not ready. Once ready, AED assignments are migrated before the session is
     * told that sports data is available.
     */
    private static AedRefreshSession.Result runTargetSession(
            TargetOperation operation,
            AedRefreshSession session,
            String context,
            SportsBarrierAwaiter awaitSports) {
        while (session.result().status() == AedRefreshSession.Status.RUNNING) {
            AedRefreshSession.Result result = session.processNextBatch();
            // Batches that are not waiting for sports continue straight to the next loop test.
            if (!result.waitingForSports()) continue;
            if (operation.isCancelled()) {
                session.cancel();
                return session.processNextBatch();
            }
            boolean ready = awaitSports != null
                    && awaitSports.await(operation::isCancelled);
            if (!ready) {
                if (operation.isCancelled()) {
                    session.cancel();
                    return session.processNextBatch();
                }
                return session.finishAsFailed();
            }
            if (operation.isCancelled()) {
                session.cancel();
                return session.processNextBatch();
            }
            if (IPTVBoss.getEpgManger() != null) {
                IPTVBoss.getEpgManger().migrateAedAssignmentsAfterSportsReady();
            }
            session.setSportsReady(true);
        }
        return session.result();
    }

    /**
     * Builds a full-window PENDING request that keeps the existing row's reason, run id, attempt
     * data and first no-match time, or uses OUTPUT_STALE and the current sync run for a new row.
     * requestedAt is made strictly later than the existing one: with an existing value of now + 5,
     * it becomes now + 6. A value of Long.MAX_VALUE is left unincremented so it cannot overflow.
     * Inserts are only-if-absent and replaces are compare-and-swap, and NOT_CURRENT is reported as
     * a conflict rather than a failure.
     */
    private static QueueOutcome enqueueManualTarget(Channel channel) {
        Database db = IPTVBoss.getDatabase();
        AedRefreshRequest existing = db.getAedRefreshRequestStrict(channel);
        long minimumTickAfterExisting = existing == null || existing.requestedAt() == Long.MAX_VALUE
                ? 0L : existing.requestedAt() + 1L;
        long requestedAt = Math.max(System.currentTimeMillis(), minimumTickAfterExisting);
        AedRefreshRequest request = new AedRefreshRequest(
                channel.getSourceId(),
                channel.getType().name(),
                channel.getChannelKey(),
                channel.getCuid(),
                channel.getTvgid(),
                existing == null ? AedRefreshRequest.Reason.OUTPUT_STALE
                        : existing.reason(),
                AedRefreshRequest.Scope.FULL_CONFIGURED_WINDOW,
                0L,
                requestedAt,
                existing == null ? IPTVBoss.getCurrentSyncRunId() : existing.runId(),
                existing == null ? 0 : existing.attemptCount(),
                existing == null ? 0L : existing.lastAttemptAt(),
                null,
                existing == null ? 0L : existing.firstNoMatchAt(),
                AedRefreshRequest.State.PENDING);
        if (existing == null) {
            Database.AedRefreshRequestMutationResult result =
                    db.insertAedRefreshRequestIfAbsent(request);
            return result == Database.AedRefreshRequestMutationResult.APPLIED
                    ? new QueueOutcome(request, false)
                    : new QueueOutcome(null,
                            result == Database.AedRefreshRequestMutationResult.NOT_CURRENT);
        }
        Database.AedRefreshRequestMutationResult result =
                db.replaceAedRefreshRequestIfCurrentResult(existing, request);
        return result == Database.AedRefreshRequestMutationResult.APPLIED
                ? new QueueOutcome(request, false)
                : new QueueOutcome(null,
                        result == Database.AedRefreshRequestMutationResult.NOT_CURRENT);
    }

    /**
     * Does nothing when no main logger exists. The message includes the context and the
     * exception's toString.
     */
    private static void logTargetFailure(String context, RuntimeException exception) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(
                    "Manual AED target refresh failed | context=" + context + " | error=" + exception,
                    LogLevel.INFO);
        }
    }

    /** False once the database, managers or runtime generation changed since the operation began. */
    private static boolean targetRuntimeStillCurrent(TargetOperation operation) {
        // Compares by reference with the objects captured when the operation was created, and also
        // fails while a database transition is running.
        return operation.database == IPTVBoss.getDatabase()
                && operation.sourceManager == IPTVBoss.getSourceManager()
                && operation.epgManager == IPTVBoss.getEpgManger()
                && operation.runtimeGeneration == IPTVBoss.getRuntimeGeneration()
                && !IPTVBoss.isDatabaseTransitionInProgress();
    }

    @FunctionalInterface
    public interface SportsBarrierAwaiter {
        /**
         * Receives the operation's cancellation check and returns true only when sports data is
         * ready. runTargetSession treats false as a failure unless a cancel was requested.
         */
        boolean await(BooleanSupplier isCancelled);
    }

    /**
     * eligibleChannels and targets are copied into unmodifiable lists. The six-argument
     * constructor derives targets from eligibleChannels.
     */
    public record TargetSelection(
            List<Channel> eligibleChannels,
            int selectedGroupCount,
            int unresolvedLayoutReferences,
            int selectedIdentityCount,
            int skippedIneligible,
            int eligibleAedConfigurationCount,
            List<TargetIdentity> targets) {
        /**
         * Derives the target snapshot from the eligible channels.
         */
        public TargetSelection(
                List<Channel> eligibleChannels,
                int selectedGroupCount,
                int unresolvedLayoutReferences,
                int selectedIdentityCount,
                int skippedIneligible,
                int eligibleAedConfigurationCount) {
            this(eligibleChannels, selectedGroupCount, unresolvedLayoutReferences,
                    selectedIdentityCount, skippedIneligible, eligibleAedConfigurationCount,
                    AedRefreshCoordinator.snapshotTargets(eligibleChannels));
        }
        public TargetSelection {
            // A null channel list becomes empty. targets is copied as given.
            eligibleChannels = eligibleChannels == null ? List.of() : List.copyOf(eligibleChannels);
            targets = List.copyOf(targets);
        }
        /**
         * All-zero selection used when refreshTargets receives null.
         */
        static TargetSelection empty() { return new TargetSelection(List.of(), 0, 0, 0, 0, 0); }
        public int eligibleTargetCount() { return eligibleChannels.size(); }
    }

    /** Snapshot of a target channel and its AED, used for summaries. */
    public record TargetIdentity(
            int sourceId, String channelType, String channelKey,
            String aedId, String aedName) {}

    /**
     * Produces one TargetIdentity per channel identity, with the first occurrence winning. The
     * display name is the AED's output id if one is found, otherwise the configured id. For
     * example, tvgid "x" with no AED is named "x", and a null tvgid becomes the string "null"
     * through String.valueOf.
     */
    private static List<TargetIdentity> snapshotTargets(List<Channel> channels) {
        if (channels == null) return List.of();
        LinkedHashMap<ChannelIdentity, TargetIdentity> targets = new LinkedHashMap<>();
        for (Channel channel : channels) {
            ChannelIdentity identity = ChannelIdentity.of(channel);
            if (identity == null) continue;
            String configuredId = channel.getTvgid();
            EpgAdvancedDummyChannel aed = IPTVBoss.getEpgManger() == null || configuredId == null
                    ? null : IPTVBoss.getEpgManger().getAdvancedDummyChannel(configuredId);
            String name = aed == null ? configuredId : aed.getOutputId();
            targets.putIfAbsent(identity, new TargetIdentity(
                    identity.sourceId(), identity.channelType(), identity.channelKey(),
                    configuredId, name == null || name.isBlank() ? String.valueOf(configuredId) : name));
        }
        return List.copyOf(targets.values());
    }

    /**
     * Counts for one AED, one for each session outcome. stillPending is -1 when the pending rows
     * could not be read.
     */
    public record AedSummary(String aedId, String aedName, int channels, int hits,
                             int misses, int stillPending, int failed, int noEvent,
                             int discarded, int superseded, int unvisited, int deferred) {
        /**
         * Checks are ordered: any failure, then busy admission, then paused with remaining work,
         * then unvisited targets, unknown or positive pending counts, and finally deferred,
         * discarded or superseded work. Example: COMPLETED admission, nothing unvisited or
         * pending, and one discarded target gives "Needs attention".
         */
        public String status(TargetAdmission admission) {
            if (failed > 0) return "Needs attention";
            if (admission == TargetAdmission.BUSY) return "Not processed";
            if (admission == TargetAdmission.PAUSED && (unvisited > 0 || stillPending != 0)) {
                return "Paused";
            }
            if (unvisited > 0) return "Not processed";
            if (stillPending < 0) return "Pending unknown";
            if (stillPending > 0) return "Pending";
            if (deferred > 0 || discarded > 0 || superseded > 0) return "Needs attention";
            return "Complete";
        }
    }

    public enum TargetAdmission { COMPLETED, BUSY, ZERO_ELIGIBLE, ENQUEUE_FAILED, PAUSED, FAILED }

    public record TargetRefreshResult(TargetAdmission admission, int selectedGroupCount,
                                      int unresolvedLayoutReferences,
                                      int selectedIdentityCount, int skippedIneligible,
                                      int eligibleAedConfigurationCount, int eligibleTargetCount,
                                      int queued, int failedToQueue, int notEnqueued,
                                      AedRefreshSession.Result sessionResult,
                                      int stillPending,
                                      List<AedSummary> aedSummaries) {
        /** -1 means the durable pending rows could not be counted safely. */
        public TargetRefreshResult(TargetAdmission admission, int selectedGroups,
                                   int unresolved, int identities, int skipped,
                                   int aeds, int eligible, int queued, int failed,
                                   int notEnqueued, AedRefreshSession.Result result,
                                   int stillPending) {
            this(admission, selectedGroups, unresolved, identities, skipped, aeds, eligible,
                    queued, failed, notEnqueued, result, stillPending, List.of());
        }
        public TargetRefreshResult(TargetAdmission admission, int selectedGroups,
                                   int unresolved, int identities, int skipped,
                                   int aeds, int eligible, int queued, int failed,
                                   int notEnqueued, AedRefreshSession.Result result) {
            this(admission, selectedGroups, unresolved, identities, skipped, aeds, eligible,
                    queued, failed, notEnqueued, result, -1);
        }
        /**
         * Copies the summary list into an unmodifiable list.
         */
        public TargetRefreshResult {
            aedSummaries = List.copyOf(aedSummaries);
        }
        /**
         * Nothing was queued, so every eligible target is reported as not enqueued.
         */
        public static TargetRefreshResult busy(TargetSelection selection) {
            return of(TargetAdmission.BUSY, selection, 0, 0,
                    selection.eligibleTargetCount(), null);
        }
        static TargetRefreshResult zeroEligible(TargetSelection selection) {
            return of(TargetAdmission.ZERO_ELIGIBLE, selection, 0, 0,
                    selection.eligibleTargetCount(), null);
        }
        static TargetRefreshResult enqueueFailed(TargetSelection selection, int queued,
                                                 int failed, int notEnqueued) {
            return of(TargetAdmission.ENQUEUE_FAILED, selection, queued, failed, notEnqueued, null);
        }
        static TargetRefreshResult paused(TargetSelection selection, int queued, int failed,
                                          int notEnqueued, AedRefreshSession.Result result) {
            return of(TargetAdmission.PAUSED, selection, queued, failed, notEnqueued, result);
        }
        static TargetRefreshResult completed(TargetSelection selection, int queued,
                                             int failed, int notEnqueued,
                                             AedRefreshSession.Result result) {
            return of(TargetAdmission.COMPLETED, selection, queued, failed, notEnqueued, result);
        }
        public static TargetRefreshResult failed(TargetSelection selection, int queued,
                                                 int failed, int notEnqueued) {
            return of(TargetAdmission.FAILED, selection, queued, failed, notEnqueued, null);
        }
        /**
         * PAUSED and FAILED are passed through. Any other status, including RUNNING or a null
         * result, maps to COMPLETED.
         */
        static TargetRefreshResult fromSession(TargetSelection selection, int queued, int failed,
                                               int notEnqueued, AedRefreshSession.Result result) {
            TargetAdmission admission = result != null
                    && result.status() == AedRefreshSession.Status.PAUSED
                    ? TargetAdmission.PAUSED
                    : result != null && result.status() == AedRefreshSession.Status.FAILED
                    ? TargetAdmission.FAILED : TargetAdmission.COMPLETED;
            return of(admission, selection, queued, failed, notEnqueued, result);
        }
        /**
         * Summarizes a pending snapshot instead of a layout selection, so the group, unresolved
         * and skipped counts are zero and both identity counts equal the snapshot size. Unlike
         * fromSession, a RUNNING or null result maps to FAILED. The AED count counts distinct
         * requested AED ids, null included.
         */
        static TargetRefreshResult fromPending(List<AedRefreshRequest> requests,
                                               AedRefreshSession.Result result) {
            List<AedRefreshRequest> snapshot = requests == null ? List.of()
                    : List.copyOf(requests);
            List<AedSummary> summaries = summarizePending(snapshot, result);
            // If any AED group reports -1, the total is -1. Otherwise it is the sum of the groups.
            int stillPending = summaries.stream().anyMatch(row -> row.stillPending() < 0)
                    ? -1 : summaries.stream().mapToInt(AedSummary::stillPending).sum();
            int aedCount = (int) snapshot.stream()
                    .map(AedRefreshRequest::requestedAedId).distinct().count();
            TargetAdmission admission = result == null ? TargetAdmission.FAILED
                    : switch (result.status()) {
                        case PAUSED -> TargetAdmission.PAUSED;
                        case FAILED, RUNNING -> TargetAdmission.FAILED;
                        case COMPLETED -> TargetAdmission.COMPLETED;
                    };
            return new TargetRefreshResult(admission, 0, 0, snapshot.size(), 0,
                    aedCount, snapshot.size(), 0, 0, 0,
                    result, stillPending, summaries);
        }
        /**
         * Builds the per-AED summaries and total pending count, then copies the counts from the
         * selection.
         */
        private static TargetRefreshResult of(TargetAdmission admission, TargetSelection selection,
                                              int queued, int failed, int notEnqueued,
                                              AedRefreshSession.Result result) {
            List<AedSummary> summaries = summarizeTargets(selection, result);
            int stillPending = summaries.stream().anyMatch(row -> row.stillPending() < 0)
                    ? -1
                    : summaries.stream().mapToInt(AedSummary::stillPending).sum();
            return new TargetRefreshResult(admission, selection.selectedGroupCount(),
                    selection.unresolvedLayoutReferences(), selection.selectedIdentityCount(),
                    selection.skippedIneligible(), selection.eligibleAedConfigurationCount(),
                    selection.eligibleTargetCount(), queued, failed, notEnqueued, result,
                    stillPending, summaries);
        }
        /**
         * True only when a session produced a result. Admission outcomes such as busy, zero
         * eligible or enqueue failure carry none.
         */
        public boolean processingBegan() { return sessionResult != null; }
        public boolean successful() {
            // Requires COMPLETED admission and, if a session ran, a successful session.
            return admission == TargetAdmission.COMPLETED
                    && (sessionResult == null || sessionResult.successful());
        }
    }

    /**
     * A channel's identity is its source id, type name and key. Cuid and tvgid are left out, so a
     * request still matches its channel after the AED id changes.
     */
    private record ChannelIdentity(int sourceId, String channelType, String channelKey) {
        static ChannelIdentity of(Channel channel) {
            return channel == null || channel.getType() == null || channel.getChannelKey() == null
                    ? null
                    : new ChannelIdentity(channel.getSourceId(),
                            channel.getType().name(), channel.getChannelKey());
        }
        static ChannelIdentity of(AedRefreshRequest request) {
            return request == null || request.channelType() == null || request.channelKey() == null
                    ? null
                    : new ChannelIdentity(request.sourceId(),
                            request.channelType(), request.channelKey());
        }
    }

    /**
     * Groups the selection's targets by AED id in first-seen order. Session outcomes are matched
     * by identity, and targets without an outcome count as UNVISITED. Pending rows are re-read
     * after the run, so stillPending counts targets whose requests are still queued, or -1 when
     * reading fails. Rows are sorted by name case-insensitively, then by id with nulls last.
     */
    private static List<AedSummary> summarizeTargets(TargetSelection selection,
                                                     AedRefreshSession.Result result) {
        if (selection.targets().isEmpty()) return List.of();
        Set<ChannelIdentity> pending = new HashSet<>();
        boolean pendingKnown = false;
        try {
            Database database = IPTVBoss.getDatabase();
            List<AedRefreshRequest> rows =
                    database == null ? null : database.getPendingAedRefreshRequestsStrict();
            if (rows != null) {
                for (AedRefreshRequest row : rows) pending.add(ChannelIdentity.of(row));
                pendingKnown = true;
            }
        } catch (RuntimeException exception) {
            logTargetFailure("Unable to count still-pending AED refresh requests", exception);
        }

        // If the session lists an identity twice, the later outcome overwrites the earlier one.
        Map<ChannelIdentity, AedRefreshSession.Outcome> outcomes = new LinkedHashMap<>();
        if (result != null) {
            for (AedRefreshSession.TargetOutcome aggregate : result.targetOutcomes()) {
                outcomes.put(new ChannelIdentity(aggregate.sourceId(),
                        aggregate.channelType(), aggregate.channelKey()), aggregate.outcome());
            }
        }

        LinkedHashMap<String, List<TargetIdentity>> groups = new LinkedHashMap<>();
        for (TargetIdentity target : selection.targets()) {
            groups.computeIfAbsent(target.aedId(), ignored -> new ArrayList<>()).add(target);
        }
        List<AedSummary> summaries = new ArrayList<>();
        for (List<TargetIdentity> group : groups.values()) {
            // One counter per outcome, indexed by ordinal and read back by ordinal below.
            int[] counts = new int[AedRefreshSession.Outcome.values().length];
            int stillPending = 0;
            for (TargetIdentity target : group) {
                ChannelIdentity identity = new ChannelIdentity(target.sourceId(),
                        target.channelType(), target.channelKey());
                counts[outcomes.getOrDefault(identity, AedRefreshSession.Outcome.UNVISITED).ordinal()]++;
                if (pending.contains(identity)) stillPending++;
            }
            TargetIdentity first = group.getFirst();
            summaries.add(new AedSummary(first.aedId(), first.aedName(), group.size(),
                    counts[AedRefreshSession.Outcome.HIT.ordinal()],
                    counts[AedRefreshSession.Outcome.MISS.ordinal()],
                    pendingKnown ? stillPending : -1,
                    counts[AedRefreshSession.Outcome.FAILED.ordinal()],
                    counts[AedRefreshSession.Outcome.NO_EVENT.ordinal()],
                    counts[AedRefreshSession.Outcome.DISCARDED.ordinal()],
                    counts[AedRefreshSession.Outcome.SUPERSEDED.ordinal()],
                    counts[AedRefreshSession.Outcome.UNVISITED.ordinal()],
                    counts[AedRefreshSession.Outcome.DEFERRED.ordinal()]));
        }
        summaries.sort(Comparator.comparing(AedSummary::aedName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(AedSummary::aedId, Comparator.nullsLast(String::compareTo)));
        return List.copyOf(summaries);
    }

    /**
     * Same counting as summarizeTargets, but grouped by each request's requested AED id and named
     * through pendingAedName. Null requests and outcomes with a null outcome value are skipped,
     * and pending rows without an identity are ignored.
     */
    private static List<AedSummary> summarizePending(List<AedRefreshRequest> requests,
                                                     AedRefreshSession.Result result) {
        if (requests == null || requests.isEmpty()) return List.of();
        Set<ChannelIdentity> pending = new HashSet<>();
        boolean pendingKnown = false;
        try {
            Database database = IPTVBoss.getDatabase();
            List<AedRefreshRequest> rows = database == null ? null : database.getPendingAedRefreshRequestsStrict();
            if (rows != null) {
                for (AedRefreshRequest row : rows) {
                    ChannelIdentity identity = ChannelIdentity.of(row);
                    if (identity != null) pending.add(identity);
                }
                pendingKnown = true;
            }
        } catch (RuntimeException exception) {
            logTargetFailure("Unable to count still-pending AED refresh requests", exception);
        }
        Map<ChannelIdentity, AedRefreshSession.Outcome> outcomes = new LinkedHashMap<>();
        if (result != null) {
            for (AedRefreshSession.TargetOutcome outcome : result.targetOutcomes()) {
                if (outcome != null && outcome.outcome() != null) {
                    outcomes.put(new ChannelIdentity(outcome.sourceId(), outcome.channelType(), outcome.channelKey()),
                            outcome.outcome());
                }
            }
        }
        LinkedHashMap<String, List<AedRefreshRequest>> groups = new LinkedHashMap<>();
        for (AedRefreshRequest request : requests) {
            if (request != null) {
                groups.computeIfAbsent(request.requestedAedId(), ignored -> new ArrayList<>()).add(request);
            }
        }
        List<AedSummary> summaries = new ArrayList<>();
        for (Map.Entry<String, List<AedRefreshRequest>> group : groups.entrySet()) {
            List<AedRefreshRequest> items = group.getValue();
            int[] counts = new int[AedRefreshSession.Outcome.values().length];
            int stillPending = 0;
            for (AedRefreshRequest item : items) {
                ChannelIdentity identity = ChannelIdentity.of(item);
                AedRefreshSession.Outcome outcome = outcomes.getOrDefault(identity, AedRefreshSession.Outcome.UNVISITED);
                counts[outcome.ordinal()]++;
                if (pending.contains(identity)) stillPending++;
            }
            summaries.add(new AedSummary(group.getKey(), pendingAedName(group.getKey()), items.size(),
                    counts[AedRefreshSession.Outcome.HIT.ordinal()],
                    counts[AedRefreshSession.Outcome.MISS.ordinal()],
                    pendingKnown ? stillPending : -1,
                    counts[AedRefreshSession.Outcome.FAILED.ordinal()],
                    counts[AedRefreshSession.Outcome.NO_EVENT.ordinal()],
                    counts[AedRefreshSession.Outcome.DISCARDED.ordinal()],
                    counts[AedRefreshSession.Outcome.SUPERSEDED.ordinal()],
                    counts[AedRefreshSession.Outcome.UNVISITED.ordinal()],
                    counts[AedRefreshSession.Outcome.DEFERRED.ordinal()]));
        }
        summaries.sort(Comparator.comparing(AedSummary::aedName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(AedSummary::aedId, Comparator.nullsLast(String::compareTo)));
        return List.copyOf(summaries);
    }

    /**
     * Uses the AED's output id when it is found and not blank. Otherwise the id itself is used, or
     * an empty string for a null id.
     */
    private static String pendingAedName(String aedId) {
        EpgManager epg = IPTVBoss.getEpgManger();
        EpgAdvancedDummyChannel aed = epg == null || aedId == null
                ? null : epg.getAdvancedDummyChannel(aedId);
        String name = aed == null ? null : aed.getOutputId();
        return name == null || name.isBlank() ? aedId == null ? "" : aedId : name;
    }

    /**
     * Key used to deduplicate requested groups by layout id and group id.
     */
    private record GroupIdentity(int layoutId, int groupId) {
        static GroupIdentity of(LayoutGroup group) {
            return new GroupIdentity(group.getLayoutId(), group.getGroupId());
        }
    }

    private record GroupChannels(Layout layout, List<LayoutChannel> channels) {
        /**
         * A null channel list becomes an empty unmodifiable list.
         */
        private GroupChannels {
            channels = channels == null ? List.of() : List.copyOf(channels);
        }
    }

    private record ResolvedChannel(Channel channel, EpgAdvancedDummyChannel aed) {}
    private record QueueOutcome(AedRefreshRequest request, boolean conflict) {}

    /**
     * Captures the database, both managers and the runtime generation when it is created, for
     * targetRuntimeStillCurrent. Its volatile fields are written and read from different threads
     * without the lock.
     */
    private static final class TargetOperation {
        private final Database database = IPTVBoss.getDatabase();
        private final SourceManager sourceManager = IPTVBoss.getSourceManager();
        private final EpgManager epgManager = IPTVBoss.getEpgManger();
        private final long runtimeGeneration = IPTVBoss.getRuntimeGeneration();
        private volatile boolean cancellationRequested;
        private volatile AedRefreshSession session;
        private void cancel() {
            // The flag is set before the session is read, so a session attached afterwards is
            // still stopped by the isCancelled checks in refreshTargets.
            cancellationRequested = true;
            AedRefreshSession current = session;
            if (current != null) current.cancel();
        }
        private boolean isCancelled() { return cancellationRequested; }
    }

    /** Exclusive admission handle for a target operation. */
    public static final class TargetOperationHandle implements AutoCloseable {
        private final TargetOperation operation;
        private TargetOperationHandle(TargetOperation operation) { this.operation = operation; }
        public void cancel() { operation.cancel(); }
        /**
         * Before a session starts, close releases admission. Once a session exists, close only
         * cancels it and leaves the release to refreshTargets' finally block. Calling close after
         * the operation has ended does nothing.
         */
        @Override public void close() {
            synchronized (SESSION_LOCK) {
                if (activeTargetOperation == operation && operation.session == null) {
                    activeTargetOperation = null;
                } else if (activeTargetOperation == operation) {
                    operation.cancel();
                }
            }
        }
    }

    /**
     * Returns null when a session or another operation is active. Otherwise it publishes a new
     * operation, which blocks background processing until it is closed or used by refreshTargets.
     */
    public static TargetOperationHandle tryReserveTargetOperation() {
        synchronized (SESSION_LOCK) {
            if (activeSession != null || activeTargetOperation != null) return null;
            TargetOperation operation = new TargetOperation();
            activeTargetOperation = operation;
            return new TargetOperationHandle(operation);
        }
    }

    public record RefreshResult(int pending, int regex, int hardNoEvents, int sports,
                                int fullWindow, int incremental, int matched,
                                int noMatch, int deferred, int failures,
                                AedRefreshSession.Status status,
                                int visited, int examined, int discarded,
                                int superseded, int unvisited,
                                boolean hasRunnableWork, boolean waitingForSports) {
        /**
         * Short form for a finished run: the status is COMPLETED, visited and examined equal
         * pending, and the remaining counts are zero or false.
         */
        public RefreshResult(int pending, int regex, int hardNoEvents, int sports,
                             int fullWindow, int incremental, int matched,
                             int noMatch, int deferred, int failures) {
            this(pending, regex, hardNoEvents, sports, fullWindow, incremental,
                    matched, noMatch, deferred, failures,
                    AedRefreshSession.Status.COMPLETED, pending, pending, 0, 0, 0, false, false);
        }
        public static RefreshResult empty() {
            return new RefreshResult(0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    AedRefreshSession.Status.COMPLETED, 0, 0, 0, 0, 0, false, false);
        }
        public boolean successful() { return status == AedRefreshSession.Status.COMPLETED; }
    }

    /**
     * Missing database or managers returns a failed result from a new session. The loop claims
     * activeSession under the lock, runs the session, releases the slot, and repeats only if
     * another caller asked for a follow-up and newer pending intent exists. Each session is closed
     * before the next iteration or the return.
     */
    private static AedRefreshSession.Result runSession(boolean sportsReady, String context) {
        Database database = IPTVBoss.getDatabase();
        if (database == null || IPTVBoss.getSourceManager() == null || IPTVBoss.getEpgManger() == null) {
            return new AedRefreshSession(false, context).finishAsFailed();
        }
        while (true) {
            AedRefreshSession session;
            synchronized (SESSION_LOCK) {
                // A manual operation owns the work, so the background caller gets an empty result.
                if (activeTargetOperation != null) return AedRefreshSession.emptyResult();
                if (activeSession != null) {
                    // A second caller does not wait. It requests a follow-up and gets the running
                    // session's current result.
                    followUpRequested = true;
                    return activeSession.result();
                }
                followUpRequested = false;
                session = new AedRefreshSession(sportsReady, context);
                activeSession = session;
            }
            try {
                AedRefreshSession.Result result;
                boolean followUp;
                try {
                    // With sports ready, the session runs to completion. Without it, batches
                    // continue only while the session runs, is not waiting for sports and still
                    // has runnable work.
                    if (sportsReady) {
                        result = session.runToCompletion();
                    } else {
                        // Without sports data, only drain work that can run now.
                        do {
                            result = session.processNextBatch();
                        } while (result.status() == AedRefreshSession.Status.RUNNING
                                && !result.waitingForSports() && result.hasRunnableWork());
                    }
                } finally {
                    // Releasing the slot and reading the flag under one lock means any caller
                    // arriving afterwards starts its own session instead of relying on a
                    // follow-up.
                    synchronized (SESSION_LOCK) {
                        if (activeSession == session) activeSession = null;
                        followUp = followUpRequested;
                        followUpRequested = false;
                    }
                }
                if (!followUp || !session.hasNewerPendingIntent()) return result;
            } finally {
                session.close();
            }
        }
    }

    /**
     * Same ownership and follow-up loop as runSession, but the session gets a listener, batch
     * parameters and an optional request snapshot. A barrier wait blocks on awaitSports. If ready,
     * assignments are migrated and sports marked ready. Otherwise the session finishes as failed.
     * Cancellation is not polled here, so a cancel goes through the session itself.
     */
    private static AedRefreshSession.Result runSessionThroughBarrier(String context,
                                                                     BooleanSupplier awaitSports,
                                                                     AedRefreshSession.ProgressListener listener,
                                                                     List<AedRefreshRequest> requestSnapshot) {
        Database database = IPTVBoss.getDatabase();
        if (database == null || IPTVBoss.getSourceManager() == null || IPTVBoss.getEpgManger() == null) {
            return new AedRefreshSession(false, context).finishAsFailed();
        }
        while (true) {
            AedRefreshSession session;
            synchronized (SESSION_LOCK) {
                if (activeTargetOperation != null) return AedRefreshSession.emptyResult();
                if (activeSession != null) {
                    followUpRequested = true;
                    return activeSession.result();
                }
                followUpRequested = false;
                session = new AedRefreshSession(false, context, listener, System::nanoTime,
                        50,
                        2000000000L, requestSnapshot, null);
                activeSession = session;
            }
            try {
                AedRefreshSession.Result result;
                boolean followUp;
                try {
                    while (session.result().status() == AedRefreshSession.Status.RUNNING) {
                        AedRefreshSession.Result batch = session.processNextBatch();
                        if (batch.waitingForSports()) {
                            boolean ready = awaitSports != null && awaitSports.getAsBoolean();
                            if (ready) {
                                if (IPTVBoss.getEpgManger() != null) {
                                    IPTVBoss.getEpgManger().migrateAedAssignmentsAfterSportsReady();
                                }
                                session.setSportsReady(true);
                            } else {
                                session.finishAsFailed();
                                break;
                            }
                        } else if (batch.status() != AedRefreshSession.Status.RUNNING) {
                            break;
                        }
                    }
                    result = session.result();
                } finally {
                    synchronized (SESSION_LOCK) {
                        if (activeSession == session) activeSession = null;
                        followUp = followUpRequested;
                        followUpRequested = false;
                    }
                }
                if (!followUp || !session.hasNewerPendingIntent()) return result;
            } finally {
                session.close();
            }
        }
    }

    /**
     * A null session result becomes empty. Otherwise every field is copied, with the session's
     * failed count stored as failures.
     */
    private static RefreshResult toRefreshResult(AedRefreshSession.Result result) {
        return result == null ? RefreshResult.empty() : new RefreshResult(
                result.pending(), result.regex(), result.hardNoEvents(), result.sports(),
                result.fullWindow(), result.incremental(), result.matched(),
                result.noMatch(), result.deferred(), result.failed(),
                result.status(), result.visited(), result.examined(), result.discarded(),
                result.superseded(), result.unvisited(), result.hasRunnableWork(), result.waitingForSports());
    }

    static boolean isPromotionEligible(Channel channel, EpgAdvancedDummyChannel requestedAed,
                                       AedChannelAssignment current) {
        // Without a preparation context, the fallback chain is computed directly by
        // AedFallbackChain.
        return isPromotionEligible(channel, requestedAed, current, null);
    }

    /**
     * Requires an EVENT assignment whose effective AED differs from the requested one. The
     * fallback chain from the requested AED must end at the effective AED, and some AED before the
     * last one must not be regex-based. The stored event must also start within the effective
     * AED's keep period. Example: chain [A non-regex, B] with effective B has a higher sports
     * source, A.
     */
    static boolean isPromotionEligible(Channel channel, EpgAdvancedDummyChannel requestedAed,
                                       AedChannelAssignment current, AedRefreshPreparation context) {
        if (current == null || current.outcome() != AedChannelAssignment.Outcome.EVENT) return false;
        if (Objects.equals(current.requestedAedId(), current.effectiveAedId())) return false;
        List<EpgAdvancedDummyChannel> chain = context == null
                ? AedFallbackChain.through(requestedAed, current.effectiveAedId())
                : context.fallbackChain(requestedAed, current.effectiveAedId());
        // An empty chain, or one that ends at an AED other than the effective one, means the
        // assignment did not come from this fallback path.
        if (chain.isEmpty() || !Objects.equals(
                AedFallbackChain.id(chain.getLast()), current.effectiveAedId())) {
            return false;
        }
        // The last element is left out because it is the effective AED itself.
        boolean higherSports = chain.subList(0, chain.size() - 1).stream()
                .anyMatch(aed -> !aed.isRegexBased());
        if (!higherSports || current.eventKey() == null) return false;
        AedEvent event = IPTVBoss.getDatabase().getAedEventByKey(current.eventKey());
        EpgAdvancedDummyChannel effective = chain.getLast();
        return event != null && AEDChannelUpdater.eventWithinKeepPeriod(
                Instant.ofEpochMilli(event.startTimeEpoch()),
                effective.getHoursBack(), effective.getHoursAhead(),
                effective.getDuration(), false, false);
    }

    /**
     * True only for refresh-requested assignments whose reason says sports data or a sports event
     * was not available.
     */
    static boolean isDeferredAssignment(AedChannelAssignment assignment) {
        if (assignment == null || !assignment.refreshRequested()) return false;
        return "SPORTS_DATA_UNAVAILABLE".equals(assignment.outcomeReason())
                || "SPORTS_EVENT_NOT_AVAILABLE".equals(assignment.outcomeReason());
    }

    /**
     * Updates the channel on the first source with a matching source id. Exceptions from the
     * update are ignored, and no matching source leaves nothing changed.
     */
    static void persistRestoredChannel(Channel channel) {
        for (Source source : IPTVBoss.getSourceManager().getSources()) {
            if (source.getSourceId() != channel.getSourceId()) continue;
            try { source.updateChannel(channel); }
            catch (RuntimeException ignored) { }
            return;
        }
    }

    /**
     * New rows use now as requestedAt, while existing rows keep theirs along with their attempt
     * count and last attempt time. The run id is always the current sync run.
     */
    private static AedRefreshRequest request(Channel channel, EpgAdvancedDummyChannel aed,
            AedRefreshRequest.Reason reason, AedRefreshRequest.Scope scope,
            long firstSeenAfter, AedRefreshRequest existing, long firstNoMatchAt,
            AedRefreshRequest.State state, long now) {
        return new AedRefreshRequest(channel.getSourceId(), channel.getType().name(),
                channel.getChannelKey(), channel.getCuid(), channel.getTvgid(), reason, scope,
                firstSeenAfter, existing == null ? now : existing.requestedAt(),
                IPTVBoss.getCurrentSyncRunId(),
                existing == null ? 0 : existing.attemptCount(),
                existing == null ? 0L : existing.lastAttemptAt(), null,
                firstNoMatchAt, state);
    }

    /**
     * Precedence is FULL_CONFIGURED_WINDOW, then INITIAL_CONFIGURED_SCAN, then a newer
     * INCREMENTAL_CHANGED_EVENTS, and otherwise INCREMENTAL_NEW_EVENTS. Example: old CHANGED with
     * newer NEW gives NEW, and old NEW with newer CHANGED gives CHANGED.
     */
    private static AedRefreshRequest.Scope mergeScope(AedRefreshRequest.Scope old,
            AedRefreshRequest.Scope newer) {
        if (old == AedRefreshRequest.Scope.FULL_CONFIGURED_WINDOW
                || newer == AedRefreshRequest.Scope.FULL_CONFIGURED_WINDOW)
            return AedRefreshRequest.Scope.FULL_CONFIGURED_WINDOW;
        if (old == AedRefreshRequest.Scope.INITIAL_CONFIGURED_SCAN
                || newer == AedRefreshRequest.Scope.INITIAL_CONFIGURED_SCAN)
            return AedRefreshRequest.Scope.INITIAL_CONFIGURED_SCAN;
        if (newer == AedRefreshRequest.Scope.INCREMENTAL_CHANGED_EVENTS)
            return newer;
        return AedRefreshRequest.Scope.INCREMENTAL_NEW_EVENTS;
    }

    /**
     * Values of zero or below count as absent. For example, (0, 200) gives 200, (100, 200) gives
     * 100, and (0, -1) gives -1.
     */
    private static long earliestPositive(long left, long right) {
        if (left <= 0L) return right;
        if (right <= 0L) return left;
        return Math.min(left, right);
    }

    static boolean isRetryWindowExpired(long firstNoMatchAt, long now) {
        // A first no-match time of zero or below never expires. Example: first no-match at T and
        // now at T plus 432,000,000 ms reaches the window exactly and counts as expired.
        return firstNoMatchAt > 0L && now - firstNoMatchAt >= NO_MATCH_RETRY_WINDOW_MILLIS;
    }
}
