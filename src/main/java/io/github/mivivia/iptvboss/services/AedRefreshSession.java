/*
 * Runs a fixed snapshot of pending AED refresh requests in bounded chunks, each capped by a
 * request count and a time budget, so that callers can drive the work step by step. Requests are
 * grouped by requested AED id, and each group shares one AedRefreshPreparation that is opened when
 * the group is reached and closed when another group takes over. Each request is checked, matched
 * through AEDChannelUpdater, and then settled by a conditional replace or delete of the stored
 * request. Counters, the durable-request mirror and the per-work scratch fields are shared by all
 * steps. Callers construct the session, call processNextBatch or runToCompletion, may call
 * setSportsReady or cancel in between, and finally call close.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.epg.events.AedRefreshRequest;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.LongSupplier;

/**
 * Cooperative executor for a fixed snapshot of durable AED refresh requests.
 */
public final class AedRefreshSession implements AutoCloseable {

    /**
     * Per-chunk cap on processed requests. The constructor also uses it when it is given a zero or
     * negative maxRequests.
     */
    public static final int DEFAULT_MAX_REQUESTS = 50;
    /**
     * Two seconds expressed in nanoseconds. It is the per-chunk time budget and the fallback for a
     * non-positive maxNanos.
     */
    public static final long DEFAULT_MAX_NANOS = 2_000_000_000L;

    private final Database database;
    private final SourceManager sourceManager;
    private final EpgManager epgManager;
    /**
     * Captured once at construction. runtimeStillCurrent compares it with the live generation to
     * detect a swapped runtime.
     */
    private final long runtimeGeneration;
    private final String context;
    private final ProgressListener progressListener;
    private final LongSupplier nanoClock;
    private final int maxRequests;
    private final long maxNanos;
    /**
     * Lookup from (sourceId, type name, channel key) to the first channel seen with that key. It
     * is built once and read-only afterwards.
     */
    private final Map<ChannelKey, Channel> channelIndex;
    private final List<Group> groups;
    /**
     * All work items flattened in group order. Result.targetOutcomes and progress totals follow
     * this order and size.
     */
    private final List<Work> allWork;
    /**
     * The session's view of what is stored for each key. It is seeded from the snapshot and
     * updated only when a replace or delete reports APPLIED. hasNewerPendingIntent compares it
     * with the database.
     */
    private final Map<ChannelKey, AedRefreshRequest> durableRequests = new LinkedHashMap<>();
    /**
     * Volatile because cancel() takes no lock. A chunk that holds the monitor still sees the flag
     * before its next request.
     */
    private volatile boolean cancellationRequested;
    private boolean sportsReady;
    private boolean closed;
    /**
     * Once set, the session reports FAILED and skips restoring channel state, because the database
     * and managers it holds are no longer the live ones.
     */
    private boolean runtimeReplaced;

    /**
     * examined counts every processing attempt, including revisits of sports-deferred work.
     * visited counts each work item at most once.
     */
    private int examined;
    private int visited;
    private int matched;
    private int noMatch;
    private int failed;
    private int deferred;
    private int discarded;
    private int superseded;
    /**
     * Set only in the constructor, to the snapshot size.
     */
    private int pending;
    private int regex;
    private int hardNoEvents;
    private int sports;
    private int fullWindow;
    private int incremental;
    private int promotionCandidates;
    private int promotions;
    private int retainedFallbacks;
    private int expiredPromotions;
    private int promotionFailures;
    /**
     * AED id of the group whose request last passed validation. It is published in progress and
     * results.
     */
    private String currentAed;

    /**
     * The group whose preparation is open. Moving to a different group closes the previous group's
     * preparation first.
     */
    private Group preparedGroup;
    /**
     * Scratch pair that completeNormal writes and the end of process reads. It is reset before
     * each match so one request's deferral cannot leak into the next.
     */
    private boolean deferCurrentWorkForSports;
    private AedRefreshRequest deferredRequestForCurrentWork;
    /**
     * Sum of wall time spent in matching and result writes across all requests. It includes failed
     * attempts.
     */
    private long matchingNanos;
    private Status status = Status.RUNNING;

    public enum Status { RUNNING, COMPLETED, PAUSED, FAILED }

    /**
     * Per-target outcome. processNextBatch picks it from whichever counters changed during the
     * attempt.
     */
    public enum Outcome { HIT, MISS, NO_EVENT, DEFERRED, FAILED, DISCARDED, SUPERSEDED, UNVISITED }

    public record TargetOutcome(int sourceId, String channelType, String channelKey, Outcome outcome) {}

    /**
     * waitingForSports is true when sports-dependent work cannot run yet. hasRunnableWork is true
     * when another chunk would find work.
     */
    public record Progress(String currentAed, int visited, int total, boolean waitingForSports,
                           boolean hasRunnableWork) {}

    @FunctionalInterface
    public interface ProgressListener {
        void onProgress(Progress progress);
    }

    /**
     * Immutable summary built by result(). The counts are read at call time, so later chunks do
     * not change an earlier Result.
     */
    public record Result(Status status, int total, int visited, int examined, int matched, int noMatch,
                         int failed, int deferred, int discarded, int superseded, int unvisited,
                         boolean hasRunnableWork, boolean waitingForSports, int pending, int regex,
                         int hardNoEvents, int sports, int fullWindow, int incremental,
                         int promotionCandidates, int promotions, int retainedFallbacks,
                         int expiredPromotions, int promotionFailures, String currentAed,
                         List<TargetOutcome> targetOutcomes) {

        public Result {
            // List.copyOf makes an unmodifiable copy and throws NullPointerException for a null
            // list or a null element.
            targetOutcomes = List.copyOf(targetOutcomes);
        }

        /**
         * Convenience form that carries no per-target outcomes.
         */
        public Result(Status status, int total, int visited, int examined, int matched, int noMatch,
                      int failed, int deferred, int discarded, int superseded, int unvisited,
                      boolean hasRunnableWork, boolean waitingForSports, int pending, int regex,
                      int hardNoEvents, int sports, int fullWindow, int incremental,
                      int promotionCandidates, int promotions, int retainedFallbacks,
                      int expiredPromotions, int promotionFailures, String currentAed) {
            this(status, total, visited, examined, matched, noMatch, failed, deferred, discarded,
                    superseded, unvisited, hasRunnableWork, waitingForSports, pending, regex,
                    hardNoEvents, sports, fullWindow, incremental, promotionCandidates, promotions,
                    retainedFallbacks, expiredPromotions, promotionFailures, currentAed, List.of());
        }

        public boolean successful() {
            return status == Status.COMPLETED;
        }

        public boolean paused() {
            return status == Status.PAUSED;
        }

        public boolean hasFailures() {
            return status == Status.FAILED;
        }

    }

    /**
     * A completed result with zero counts and no current AED, for callers that have nothing to
     * refresh.
     */
    public static Result emptyResult() {
        return new Result(Status.COMPLETED, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, null);
    }

    /**
     * No-op listener, system clock, default budgets, and requests and channels loaded from the
     * live runtime.
     */
    public AedRefreshSession(boolean sportsReady, String context) {
        this(sportsReady, context, progress -> { }, System::nanoTime,
                DEFAULT_MAX_REQUESTS, DEFAULT_MAX_NANOS);
    }

    /**
     * Passing null for the snapshot and target channels makes the full constructor read pending
     * requests from the database and index every source's channels.
     */
    public AedRefreshSession(boolean sportsReady, String context, ProgressListener progressListener,
                             LongSupplier nanoClock, int maxRequests, long maxNanos) {
        this(sportsReady, context, progressListener, nanoClock, maxRequests, maxNanos, null, null);
    }

    public AedRefreshSession(boolean sportsReady, String context, ProgressListener progressListener,
                             LongSupplier nanoClock, int maxRequests, long maxNanos,
                             List<AedRefreshRequest> requestSnapshot, Collection<Channel> targetChannels) {
        // These references are kept so runtimeStillCurrent can check by identity that the same
        // runtime is still installed.
        this.database = IPTVBoss.getDatabase();
        this.sourceManager = IPTVBoss.getSourceManager();
        this.epgManager = IPTVBoss.getEpgManger();
        this.runtimeGeneration = IPTVBoss.getRuntimeGeneration();
        this.context = context == null || context.isBlank() ? "refresh" : context;
        this.progressListener = progressListener == null ? progress -> { } : progressListener;
        this.nanoClock = nanoClock == null ? System::nanoTime : nanoClock;
        // Non-positive limits fall back to the defaults. For example, maxRequests 0 becomes 50 and
        // maxNanos -1 becomes 2_000_000_000.
        this.maxRequests = maxRequests <= 0 ? DEFAULT_MAX_REQUESTS : maxRequests;
        this.maxNanos = maxNanos <= 0L ? DEFAULT_MAX_NANOS : maxNanos;
        this.sportsReady = sportsReady;
        // A null target collection indexes every source. An empty collection gives an empty index,
        // so every request finds no channel and is later discarded by process.
        this.channelIndex = targetChannels == null
                ? buildChannelIndex(sourceManager)
                : buildChannelIndex(targetChannels);
        // A supplied snapshot is copied so later caller changes cannot alter the work list.
        // Without a database and without a snapshot there is no work.
        List<AedRefreshRequest> requests = requestSnapshot == null
                ? database == null ? List.of() : database.getPendingAedRefreshRequestsStrict()
                : List.copyOf(requestSnapshot);
        // The legacy read is tried only for a self-loaded snapshot that came back null or empty. A
        // caller-supplied snapshot is never replaced.
        if (requestSnapshot == null && database != null && (requests == null || requests.isEmpty())) {
            List<AedRefreshRequest> legacyRequests = database.getPendingAedRefreshRequests();
            if (legacyRequests != null && !legacyRequests.isEmpty()) {
                requests = legacyRequests;
            }
        }
        // A null request list is treated as empty.
        this.groups = groupRequests(requests == null ? List.of() : requests);
        this.allWork = groups.stream().flatMap(group -> group.work.stream()).toList();
        // Seeds the mirror with the snapshot. If two requests share a key, the later one
        // overwrites the earlier in the mirror, but both stay as work items.
        for (Work work : allWork) {
            durableRequests.put(ChannelKey.of(work.request), work.request);
        }
        this.pending = allWork.size();
        // Lets listeners see the total and waiting state before any chunk runs.
        publishProgress(false);
    }

    /**
     * Runs one chunk and returns a fresh Result. A closed or no longer RUNNING session returns its
     * current Result without doing work. Status stays RUNNING when the budget runs out with work
     * left, or when only sports-deferred work remains.
     */
    public synchronized Result processNextBatch() {
        if (closed) {
            return result();
        }
        if (status != Status.RUNNING) {
            return result();
        }
        // A cancel that arrives between chunks pauses the session without touching any request and
        // releases open preparations.
        if (cancellationRequested) {
            status = Status.PAUSED;
            closePreparation();
            publishProgress(false);
            return result();
        }

        // The time budget is checked only between requests. One slow request can therefore push a
        // chunk past maxNanos, but it cannot start another request after that.
        long chunkStart = nanoClock.getAsLong();
        int processedThisChunk = 0;
        while (!cancellationRequested
                && processedThisChunk < maxRequests
                && nanoClock.getAsLong() - chunkStart < maxNanos) {
            // Checked before every request, so the session never writes through a database or
            // manager that has been swapped out.
            if (!runtimeStillCurrent()) {
                runtimeReplaced = true;
                status = Status.FAILED;
                break;
            }
            WorkSelection selection = nextWork();
            if (selection == null) {
                break;
            }
            Group group = selection.group();
            Work work = selection.work();
            // Parks sports-dependent work without counting it against maxRequests. Its new state
            // is not selectable while sports are not ready, so the loop moves on to other work
            // instead of spinning.
            if (!sportsReady && requiresSportsData(work)) {
                work.state = WorkState.SPORTS_DEFERRED;
                continue;
            }

            processedThisChunk++;
            examined++;
            if (!work.countedVisited) {
                work.countedVisited = true;
                visited++;
            }
            // Counter values before the attempt. Comparing them afterwards tells which branch the
            // attempt took without process returning a value.
            int matchedBefore = matched;
            int noMatchBefore = noMatch;
            int failedBefore = failed;
            int discardedBefore = discarded;
            int supersededBefore = superseded;
            int deferredBefore = deferred;
            // Any runtime exception from process is recorded as an attempt failure on the stored
            // request, unless fail finds the work already settled.
            try {
                process(group, work);
            } catch (RuntimeException exception) {
                fail(work, exception);
            }
            // Outcome precedence runs failure, superseded, discarded, deferred, hit, miss, then
            // no-event; otherwise the prior outcome is kept. For example, a no-match whose write
            // returns NOT_CURRENT raises both noMatch and superseded and ends as SUPERSEDED. A
            // failed persistence after deferred++ ends as FAILED.
            work.outcome = runtimeReplaced || failed > failedBefore ? Outcome.FAILED
                    : superseded > supersededBefore ? Outcome.SUPERSEDED
                    : discarded > discardedBefore ? Outcome.DISCARDED
                    : deferred > deferredBefore ? Outcome.DEFERRED
                    : matched > matchedBefore ? Outcome.HIT
                    : noMatch > noMatchBefore ? Outcome.MISS
                    : work.state == WorkState.DONE
                            && work.request.reason() == AedRefreshRequest.Reason.HARD_NO_EVENT
                            ? Outcome.NO_EVENT : work.outcome;
            publishProgress(false);
        }

        // After the loop, cancellation wins over runtime replacement. With nothing left to select,
        // the session completes, or fails if any request failed. When sports-deferred work remains
        // it stays RUNNING and announces that it is waiting.
        if (cancellationRequested) {
            status = Status.PAUSED;
            closePreparation();
        } else if (runtimeReplaced) {
            status = Status.FAILED;
            closePreparation();
        } else if (nextWork() == null) {
            if (waitingForSports()) {
                publishProgress(true);
            } else {
                status = failed > 0 ? Status.FAILED : Status.COMPLETED;
                closePreparation();
            }
        }
        // Logs what this chunk did, counting only requests that actually ran in it.
        logChunk(chunkStart, processedThisChunk);
        publishProgress(waitingForSports());
        return result();
    }

    /**
     * Calls processNextBatch until the session leaves RUNNING or a chunk leaves nothing runnable.
     * It fails rather than blocking when it would need sports data.
     */
    public synchronized Result runToCompletion() {
        while (status == Status.RUNNING) {
            Result chunk = processNextBatch();
            if (chunk.waitingForSports()) {
                // Running to completion cannot wait for sports data, so the
                // session fails instead of blocking.
                status = Status.FAILED;
                break;
            }
            // A RUNNING chunk with no runnable work and no sports wait cannot occur here, so this
            // exits only on a status change or exhausted work.
            if (!chunk.hasRunnableWork() || chunk.status() != Status.RUNNING) {
                break;
            }
        }
        return result();
    }

    /**
     * Ignored once the session is closed or finished. Setting it true makes SPORTS_DEFERRED work
     * selectable in the next chunk. Setting it false affects only work selected afterwards.
     */
    public synchronized void setSportsReady(boolean sportsReady) {
        if (closed) {
            return;
        }
        if (status != Status.RUNNING) {
            return;
        }
        this.sportsReady = sportsReady;
        if (sportsReady) {
            publishProgress(false);
        }
    }

    /**
     * Unsynchronized so another thread can call it while a chunk is running. The chunk pauses
     * before its next request and keeps results already written.
     */
    public void cancel() {
        this.cancellationRequested = true;
    }

    public synchronized boolean isCancellationRequested() {
        return cancellationRequested;
    }

    /**
     * Forces FAILED only from RUNNING. A COMPLETED or PAUSED status is kept, but preparations are
     * released in every case.
     */
    public synchronized Result finishAsFailed() {
        if (status == Status.RUNNING) {
            status = Status.FAILED;
        }
        closePreparation();
        publishProgress(false);
        return result();
    }

    /**
     * Unvisited count, runnable flag and sports-wait flag are computed from live work state on
     * each call.
     */
    public synchronized Result result() {
        return new Result(status, allWork.size(), visited, examined, matched, noMatch, failed,
                deferred, discarded, superseded, unvisited(), hasRunnableWork(), waitingForSports(),
                pending, regex, hardNoEvents, sports, fullWindow, incremental,
                promotionCandidates, promotions, retainedFallbacks, expiredPromotions,
                promotionFailures, currentAed,
                allWork.stream().map(work -> new TargetOutcome(work.request.sourceId(),
                        work.request.channelType(), work.request.channelKey(), work.outcome)).toList());
    }

    /**
     * Reports whether the database's pending requests now differ from what this session expects to
     * be pending: added, removed or changed entries. If the read throws, it logs and answers
     * false.
     */
    synchronized boolean hasNewerPendingIntent() {
        if (database == null) {
            return false;
        }
        List<AedRefreshRequest> current;
        try {
            current = database.getPendingAedRefreshRequestsStrict();
            if (current == null || current.isEmpty()) {
                List<AedRefreshRequest> legacy = database.getPendingAedRefreshRequests();
                if (legacy != null && !legacy.isEmpty()) {
                    current = legacy;
                }
            }
            if (current == null) {
                current = List.of();
            }
        } catch (RuntimeException exception) {
            if (IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write("Unable to inspect newer AED intent after session: " + exception,
                        LogLevel.INFO);
            }
            return false;
        }
        // Only mirror entries still in PENDING state are expected. Requests the session rewrote to
        // ELIGIBLE, deferred or other states drop out of the comparison.
        Map<ChannelKey, AedRefreshRequest> expected = new LinkedHashMap<>();
        durableRequests.forEach((key, durableRequest) -> {
            if (durableRequest != null && durableRequest.state() == AedRefreshRequest.State.PENDING) {
                expected.put(key, durableRequest);
            }
        });
        Map<ChannelKey, AedRefreshRequest> observed = new LinkedHashMap<>();
        for (AedRefreshRequest request : current) {
            if (request != null) {
                observed.put(ChannelKey.of(request), request);
            }
        }
        // Map equality ignores insertion order and compares entries with AedRefreshRequest.equals.
        return !expected.equals(observed);
    }

    /**
     * Idempotent. It releases preparations but leaves status as it is, so result() still reports
     * the last outcome.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        closePreparation();
    }

    /**
     * Settles one request in stages: validate the channel, detect changes since the snapshot,
     * prepare the group, handle promotion expiry and sports gating, match, and record the result.
     * Each early stage ends the work as DONE with exactly one counter raised, or with a failure.
     */
    private void process(Group group, Work work) {
        // Switching groups closes the previous group's preparation. A sports-deferred revisit to
        // an earlier group therefore reopens that group's preparation through ensurePreparation.
        if (preparedGroup != group) {
            if (preparedGroup != null && preparedGroup.preparation != null) {
                preparedGroup.preparation.close();
                preparedGroup.preparation = null;
            }
            preparedGroup = group;
        }
        AedRefreshRequest request = work.request;
        Channel channel = channelIndex.get(ChannelKey.of(request));
        // A request whose channel is gone, is no longer on the dummy EPG source, or lacks a tvgid,
        // type or key cannot be matched. Its stored request is removed: APPLIED counts as
        // discarded, FAILED as a failure, NOT_CURRENT as superseded.
        if (channel == null || channel.getEpgSourceId() != EpgSourceIds.DUMMY || channel.getTvgid() == null
                || channel.getType() == null || channel.getChannelKey() == null) {
            MutationOutcome discard = deleteRequest(request, channel);
            if (discard == MutationOutcome.APPLIED) {
                discarded++;
            } else if (discard == MutationOutcome.FAILED) {
                markFailed(work, "Failed to discard an invalid AED refresh request");
            } else {
                superseded++;
            }
            work.state = WorkState.DONE;
            return;
        }

        currentAed = group.requestedAedId;
        // The channel now points at a different AED or a different cuid than the request recorded,
        // so the request is removed. When the removal applied and the channel's current AED is
        // known, the channel is passed to AedRefreshCoordinator.collect with that AED.
        if (changedSinceSnapshot(request, channel)) {
            MutationOutcome deletion = deleteRequest(request, channel);
            if (deletion == MutationOutcome.APPLIED) {
                EpgAdvancedDummyChannel current = epgManager.getAdvancedDummyChannel(channel.getTvgid());
                if (current != null) {
                    AedRefreshCoordinator.collect(channel, current, false);
                }
                superseded++;
            } else if (deletion == MutationOutcome.FAILED) {
                markFailed(work, "Failed to supersede a changed AED refresh request");
            } else {
                superseded++;
            }
            work.state = WorkState.DONE;
            return;
        }

        // Rethrows a cached group failure. That makes every remaining request of a broken group
        // fail fast through fail() instead of rebuilding.
        AedRefreshPreparation currentPreparation = ensurePreparation(group);
        // Caching this failure on the group makes later requests for the same AED fail immediately
        // in ensurePreparation.
        EpgAdvancedDummyChannel requested = currentPreparation.aed(request.requestedAedId());
        if (requested == null) {
            IllegalStateException exception = new IllegalStateException(
                    "Requested AED configuration is unavailable: " + request.requestedAedId());
            group.preparationFailure = exception;
            fail(work, exception);
            return;
        }

        boolean hardNoEvent = IPTVBoss.getMatcherService() != null
                && IPTVBoss.getMatcherService().isExplicitNoEventChannel(channel, requested);
        // Only FALLBACK_PROMOTION requests with INCREMENTAL_CHANGED_EVENTS scope take the
        // promotion path.
        boolean promotion = isPromotionExecution(request);
        boolean regexBased = requested.isRegexBased();
        // Assignment stored before matching. It is used for promotion eligibility, the
        // persisted-promotion check, and as a lower bound on the scan time in completeNormal.
        AedChannelAssignment requestBeforeWindow = database.getAedAssignment(channel);
        // A promotion that is no longer eligible is removed rather than run. It is counted under
        // expiredPromotions as well as the deletion outcome.
        if (promotion && !AedRefreshCoordinator.isPromotionEligible(channel, requested,
                requestBeforeWindow, currentPreparation)) {
            expiredPromotions++;
            MutationOutcome deletion = deleteRequest(request, channel);
            if (deletion == MutationOutcome.APPLIED) {
                discarded++;
            } else if (deletion == MutationOutcome.FAILED) {
                markFailed(work, "Failed to discard an expired AED promotion request");
            } else {
                superseded++;
            }
            work.state = WorkState.DONE;
            return;
        }
        // Sports gating, checked again against the preparation's AED configuration. Deferral here
        // leaves the stored request untouched and the work selectable once sports are ready.
        boolean requiresSports = !regexBased && !hardNoEvent;
        if (requiresSports && !sportsReady) {
            deferred++;
            work.state = WorkState.SPORTS_DEFERRED;
            return;
        }

        // Incremental and promotion requests wait until the sports dataset has succeeded after the
        // request's firstSeenAfter. For example, firstSeenAfter 1000 with cursor 1000 rewrites the
        // request as ELIGIBLE and counts it as deferred, while cursor 1001 proceeds to matching.
        // The work still ends DONE for this session.
        long datasetCursor = database.getAedDatasetLastSuccessAt();
        if (requiresSports
                && (request.scope() == AedRefreshRequest.Scope.INCREMENTAL_NEW_EVENTS || promotion)
                && datasetCursor <= request.firstSeenAfter()) {
            AedRefreshRequest waitingState = new AedRefreshRequest(request.sourceId(), request.channelType(),
                    request.channelKey(), request.channelCuid(), request.requestedAedId(),
                    request.reason(), request.scope(), request.firstSeenAfter(), request.requestedAt(),
                    request.runId(), request.attemptCount(), request.lastAttemptAt(), null,
                    request.firstNoMatchAt(), AedRefreshRequest.State.ELIGIBLE);
            MutationOutcome replacement = replaceRequest(request, waitingState, channel);
            if (replacement == MutationOutcome.FAILED) {
                markFailed(work, "Failed to retain an AED request at the current sports dataset cursor");
            } else if (replacement == MutationOutcome.NOT_CURRENT) {
                superseded++;
            } else {
                deferred++;
            }
            work.state = WorkState.DONE;
            return;
        }
        // League data is loaded only when sports matching is needed. A failure is cached on the
        // group so its other requests fail fast.
        if (requiresSports) {
            try {
                currentPreparation.leagues(requested);
            } catch (RuntimeException exception) {
                group.preparationFailure = exception;
                throw exception;
            }
        }

        // Captured before matching so a deferral, an unpromoted fallback or a failure can put the
        // channel's AED fields back as they were.
        ChannelSnapshot snapshot = ChannelSnapshot.capture(channel);
        long startedAt = System.nanoTime();
        // Clears scratch left by the previous request, so only completeNormal for this request can
        // set a sports deferral.
        deferCurrentWorkForSports = false;
        deferredRequestForCurrentWork = null;
        try {
            // Copied into effectively final locals because the lambda below captures them.
            long attemptedDatasetCursor = datasetCursor;
            AedRefreshPreparation preparation = currentPreparation;
            AEDChannelUpdater.withRefreshPreparation(preparation, () -> {
                // Promotion counts as a candidate, a sports match and an incremental match,
                // whatever its result.
                if (promotion) {
                    promotionCandidates++;
                    sports++;
                    incremental++;
                    boolean promoted = AEDChannelUpdater.promoteFallback(requested, channel,
                            requestBeforeWindow == null ? null : requestBeforeWindow.effectiveAedId(),
                            request.firstSeenAfter(), attemptedDatasetCursor);
                    AedChannelAssignment assignment = database.getAedAssignment(channel);
                    // A promotion is accepted only when an assignment existed before, one exists
                    // now, and its effective AED id changed. For example, before "A" and after "A"
                    // throws, and so does any promotion with no prior assignment. The exception is
                    // handled by the catch below, which restores the channel and fails the work.
                    if (promoted && (assignment == null || requestBeforeWindow == null
                            || Objects.equals(requestBeforeWindow.effectiveAedId(),
                                    assignment.effectiveAedId()))) {
                        throw new IllegalStateException("Fallback promotion did not persist its assignment");
                    }
                    if (promoted) {
                        promotions++;
                        matched++;
                    } else {
                        // Promotion did not happen, so the channel's AED fields are restored and
                        // persisted and the fallback assignment stays.
                        snapshot.restore(channel);
                        AedRefreshCoordinator.persistRestoredChannel(channel);
                        retainedFallbacks++;
                    }
                    // Checked after the write-heavy step so a runtime swap during matching is not
                    // followed by request writes.
                    if (!runtimeStillCurrent()) {
                        runtimeReplaced = true;
                        throw new IllegalStateException("AED refresh runtime was replaced during promotion");
                    }
                    completePromotion(request, channel, requested, assignment, preparation,
                            attemptedDatasetCursor);
                    return;
                }
                if (regexBased || hardNoEvent) {
                    if (hardNoEvent) {
                        hardNoEvents++;
                    } else {
                        regex++;
                    }
                    AEDChannelUpdater.updateChannel(requested, channel);
                } else {
                    sports++;
                    // NEW_EVENTS retries only events after firstSeenAfter. Any other scope rescans
                    // the full configured window with a zero lower bound.
                    if (request.scope() == AedRefreshRequest.Scope.INCREMENTAL_NEW_EVENTS) {
                        incremental++;
                    } else {
                        fullWindow++;
                    }
                    AEDChannelUpdater.updateChannelForCommittedSportsRetry(requested, channel,
                            request.scope() == AedRefreshRequest.Scope.INCREMENTAL_NEW_EVENTS
                                    ? AEDChannelUpdater.SportsRetryMode.NEW_EVENTS
                                    : AEDChannelUpdater.SportsRetryMode.FULL_CONFIGURED_WINDOW,
                            request.scope() == AedRefreshRequest.Scope.INCREMENTAL_NEW_EVENTS
                                    ? request.firstSeenAfter() : 0L);
                }
                if (!runtimeStillCurrent()) {
                    runtimeReplaced = true;
                    throw new IllegalStateException("AED refresh runtime was replaced during matching");
                }
                completeNormal(request, channel, requested, hardNoEvent, requestBeforeWindow,
                        preparation, attemptedDatasetCursor, snapshot);
            });
        } catch (RuntimeException exception) {
            // If the preparation itself reports a failure, it is cached so the rest of the group
            // does not reuse it.
            if (currentPreparation.hasFailure()) {
                group.preparationFailure = exception;
            }
            // With the runtime swapped, the channel is neither restored nor marked failed here.
            // processNextBatch reports the attempt as FAILED through runtimeReplaced.
            if (runtimeReplaced || !runtimeStillCurrent()) {
                runtimeReplaced = true;
                return;
            }
            // Restore comes before fail so a failed attempt leaves the channel's AED fields as
            // they were before matching.
            snapshot.restore(channel);
            AedRefreshCoordinator.persistRestoredChannel(channel);
            fail(work, exception);
        } finally {
            // Runs for success and failure alike, so matching time and the per-request log cover
            // every attempt.
            matchingNanos += Math.max(0L, System.nanoTime() - startedAt);
            logMatch(startedAt, channel, request);
        }
        if (runtimeReplaced) {
            return;
        }
        // Pre-sets NO_EVENT for explicit no-event channels. processNextBatch keeps it when no
        // counter changed.
        if (hardNoEvent && work.state != WorkState.DONE) {
            work.outcome = Outcome.NO_EVENT;
        }
        // Keeps the deferred version of the request so a later revisit compares against what is
        // now stored.
        if (deferredRequestForCurrentWork != null) {
            work.request = deferredRequestForCurrentWork;
        }
        // Work stays SPORTS_DEFERRED only if completeNormal asked for it and sports are still not
        // ready. Otherwise it is done for this session.
        work.state = deferCurrentWorkForSports && !sportsReady
                ? WorkState.SPORTS_DEFERRED : WorkState.DONE;
    }

    /**
     * Settles a normal match from the assignment just stored. A missing assignment, or one scanned
     * earlier than before the attempt, throws; equal scan times pass. It then branches on
     * deferred, explicit no-event, no-match or match, and each branch writes the request's next
     * durable state.
     */
    private void completeNormal(AedRefreshRequest request, Channel channel, EpgAdvancedDummyChannel requested,
                                boolean hardNoEvent, AedChannelAssignment requestStartedAt,
                                AedRefreshPreparation windowPreparation, long datasetCursor,
                                ChannelSnapshot snapshot) {
        AedChannelAssignment after = database.getAedAssignment(channel);
        if (after == null || requestStartedAt != null && after.scannedAt() < requestStartedAt.scannedAt()) {
            throw new IllegalStateException("AED refresh did not persist a completed assignment");
        }
        // A deferred assignment means matching could not finish. The channel fields are rolled
        // back and the request is stored as deferred with the assignment's outcome reason.
        if (AedRefreshCoordinator.isDeferredAssignment(after)) {
            String deferredOutcomeReason = after.outcomeReason();
            snapshot.restore(channel);
            AedRefreshCoordinator.persistRestoredChannel(channel);
            deferred++;
            AedRefreshRequest deferredRequest = request.withDeferred(System.currentTimeMillis(), deferredOutcomeReason);
            MutationOutcome replacement = replaceRequest(request, deferredRequest, channel);
            // On FAILED this throws PersistenceFailure. process then restores the channel and
            // fail() marks the work failed without another write.
            requireMutation(replacement, "Failed to retain a sports-deferred AED request");
            if (replacement == MutationOutcome.NOT_CURRENT) {
                superseded++;
            }
            // Only these two missing-data reasons keep the work deferred within this session, and
            // only when the deferred request was stored.
            if (replacement == MutationOutcome.APPLIED
                    && ("SPORTS_DATA_UNAVAILABLE".equals(deferredOutcomeReason)
                    || "SPORTS_EVENT_NOT_AVAILABLE".equals(deferredOutcomeReason))) {
                // Sports data is missing; keep this work deferred with the
                // stored request until sports data becomes ready.
                deferCurrentWorkForSports = true;
                deferredRequestForCurrentWork = deferredRequest;
            }
        } else if (hardNoEvent) {
            // Records an explicit no-event result as a HARD_NO_EVENT request with both time
            // cursors zeroed and one more attempt. It raises neither matched nor noMatch.
            AedRefreshRequest hardNoEventRequest = new AedRefreshRequest(request.sourceId(), request.channelType(),
                    request.channelKey(), request.channelCuid(), channel.getTvgid(),
                    AedRefreshRequest.Reason.HARD_NO_EVENT, request.scope(), 0L, request.requestedAt(),
                    request.runId(), request.attemptCount() + 1, System.currentTimeMillis(), null,
                    0L, AedRefreshRequest.State.HARD_NO_EVENT);
            MutationOutcome replacement = replaceRequest(request, hardNoEventRequest, channel);
            requireMutation(replacement, "Failed to persist an explicit no-event AED result");
            if (replacement == MutationOutcome.NOT_CURRENT) {
                superseded++;
            }
        } else if (after.outcome() == AedChannelAssignment.Outcome.NO_MATCH) {
            noMatch++;
            // Keeps the earliest no-match time across retries. For example, firstNoMatchAt 0 with
            // scannedAt 5000 starts the window at 5000, and a stored 3000 is kept. An expired
            // window marks the request EXHAUSTED instead of ELIGIBLE.
            long firstNoMatch = request.firstNoMatchAt() > 0L ? request.firstNoMatchAt() : after.scannedAt();
            AedRefreshRequest.State state = AedRefreshCoordinator.isRetryWindowExpired(firstNoMatch,
                    System.currentTimeMillis()) ? AedRefreshRequest.State.EXHAUSTED : AedRefreshRequest.State.ELIGIBLE;
            AedRefreshRequest noMatchRequest = request.withNoMatch(after.scannedAt(), firstNoMatch, state);
            MutationOutcome replacement = replaceRequest(request, noMatchRequest, channel);
            requireMutation(replacement, "Failed to persist an AED no-match result");
            if (replacement == MutationOutcome.NOT_CURRENT) {
                superseded++;
            }
        } else {
            // A match counts as matched even if the follow-up write is NOT_CURRENT. superseded
            // then rises as well and the outcome reported is SUPERSEDED.
            matched++;
            if (isPromotionExecution(request)
                    && AedRefreshCoordinator.isPromotionEligible(channel, requested, after, windowPreparation)) {
                AedRefreshRequest cursorRequest = request.withPromotionCursor(datasetCursor,
                        AedRefreshRequest.State.ELIGIBLE);
                MutationOutcome replacement = replaceRequest(request, cursorRequest, channel);
                requireMutation(replacement, "Failed to persist an AED promotion cursor");
                if (replacement == MutationOutcome.NOT_CURRENT) {
                    superseded++;
                }
            } else {
                MutationOutcome deletion = deleteRequest(request, channel);
                requireMutation(deletion, "Failed to acknowledge a completed AED request");
                if (deletion == MutationOutcome.NOT_CURRENT) {
                    superseded++;
                }
            }
        }
    }

    /**
     * After a promotion attempt, a request that is still eligible is kept with its cursor moved to
     * the dataset cursor used for this attempt. Otherwise it is removed. A FAILED write throws
     * PersistenceFailure.
     */
    private void completePromotion(AedRefreshRequest request, Channel channel,
                                   EpgAdvancedDummyChannel requested, AedChannelAssignment assignment,
                                   AedRefreshPreparation preparation, long datasetCursor) {
        if (AedRefreshCoordinator.isPromotionEligible(channel, requested, assignment, preparation)) {
            AedRefreshRequest cursorRequest = request.withPromotionCursor(datasetCursor,
                    AedRefreshRequest.State.ELIGIBLE);
            MutationOutcome replacement = replaceRequest(request, cursorRequest, channel);
            requireMutation(replacement, "Failed to persist an AED promotion cursor");
            if (replacement == MutationOutcome.NOT_CURRENT) {
                superseded++;
            }
        } else {
            MutationOutcome deletion = deleteRequest(request, channel);
            requireMutation(deletion, "Failed to acknowledge a completed AED promotion");
            if (deletion == MutationOutcome.NOT_CURRENT) {
                superseded++;
            }
        }
    }

    /**
     * Returns the group's open preparation, rebuilding it when it is no longer current. A stale
     * preparation found after a runtime swap ends the session as replaced instead of rebuilding
     * against old references. Creation failures are cached so the group is not retried.
     */
    private AedRefreshPreparation ensurePreparation(Group group) {
        if (group.preparationFailure != null) {
            throw group.preparationFailure;
        }
        if (group.preparation != null && !group.preparation.isCurrent()) {
            if (!runtimeStillCurrent()) {
                runtimeReplaced = true;
                throw new IllegalStateException("AED refresh runtime was replaced");
            }
            group.preparation.close();
            group.preparation = null;
        }
        if (group.preparation == null) {
            try {
                group.preparation = AedRefreshPreparation.create(database, epgManager, runtimeGeneration,
                        database.getAedDatasetLastSuccessAt());
            } catch (RuntimeException exception) {
                group.preparationFailure = exception;
                throw exception;
            }
        }
        return group.preparation;
    }

    /**
     * Linear scan in group order, then snapshot order within each group. It returns the first
     * UNVISITED item, or a SPORTS_DEFERRED item once sports are ready, and null when the session
     * is not RUNNING.
     */
    private WorkSelection nextWork() {
        if (status != Status.RUNNING) {
            return null;
        }
        for (Group group : groups) {
            for (Work work : group.work) {
                if (work.state == WorkState.UNVISITED
                        || work.state == WorkState.SPORTS_DEFERRED && sportsReady) {
                    return new WorkSelection(group, work);
                }
            }
        }
        return null;
    }

    /**
     * True only while sports are not ready and some item is either parked for sports or unvisited
     * and would need sports.
     */
    private boolean waitingForSports() {
        if (sportsReady) {
            return false;
        }
        boolean hasDeferred = false;
        for (Work work : allWork) {
            if (work.state == WorkState.UNVISITED) {
                if (requiresSportsData(work)) {
                    hasDeferred = true;
                }
            } else if (work.state == WorkState.SPORTS_DEFERRED) {
                hasDeferred = true;
            }
        }
        return hasDeferred;
    }

    /**
     * An AED unknown to the EPG manager counts as not needing sports, so the request goes on to
     * process and fails there. A missing channel or matcher service counts as needing sports.
     */
    private boolean requiresSportsData(Work work) {
        EpgAdvancedDummyChannel aed = epgManager == null ? null
                : epgManager.getAdvancedDummyChannel(work.request.requestedAedId());
        if (aed == null || aed.isRegexBased()
                || work.request.reason() == AedRefreshRequest.Reason.HARD_NO_EVENT) {
            return false;
        }
        Channel channel = channelIndex.get(ChannelKey.of(work.request));
        return channel == null || IPTVBoss.getMatcherService() == null
                || !IPTVBoss.getMatcherService().isExplicitNoEventChannel(channel, aed);
    }

    /**
     * Also false after cancellation or a runtime swap, even if unvisited work remains.
     */
    private boolean hasRunnableWork() {
        return status == Status.RUNNING && !cancellationRequested && !runtimeReplaced && nextWork() != null;
    }

    private int unvisited() {
        return (int) allWork.stream().filter(work -> work.state == WorkState.UNVISITED).count();
    }

    /**
     * Records a failed attempt on the stored request. Work already DONE is left alone. A
     * PersistenceFailure skips the write because the write just failed. NOT_CURRENT means another
     * writer changed the request, so the work ends as superseded instead of failed.
     */
    private void fail(Work work, RuntimeException exception) {
        if (work.state == WorkState.DONE) {
            return;
        }
        // Uses the exception's class name when it has no message.
        String reason = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
        if (exception instanceof PersistenceFailure) {
            markFailed(work, reason);
            return;
        }
        Channel channel = channelIndex.get(ChannelKey.of(work.request));
        MutationOutcome replacement = replaceRequest(work.request,
                work.request.withAttemptFailure(System.currentTimeMillis(), reason), channel);
        if (replacement == MutationOutcome.APPLIED || replacement == MutationOutcome.FAILED) {
            markFailed(work, reason);
        } else {
            superseded++;
            work.state = WorkState.DONE;
        }
    }

    /**
     * Idempotent through the DONE check, so one work item never raises failed twice. Promotion
     * requests also raise promotionFailures.
     */
    private void markFailed(Work work, String reason) {
        if (work.state == WorkState.DONE) {
            return;
        }
        failed++;
        if (work.request.reason() == AedRefreshRequest.Reason.FALLBACK_PROMOTION) {
            promotionFailures++;
        }
        work.state = WorkState.DONE;
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write("AED refresh request failed | context=" + context
                    + " | sourceId=" + work.request.sourceId() + " | channelKey=" + work.request.channelKey()
                    + " | error=" + reason, LogLevel.INFO);
        }
    }

    private enum MutationOutcome { APPLIED, NOT_CURRENT, FAILED }

    /**
     * Only FAILED throws. NOT_CURRENT passes so callers can count it as superseded.
     */
    private static void requireMutation(MutationOutcome outcome, String message) {
        if (outcome == MutationOutcome.FAILED) {
            throw new PersistenceFailure(message);
        }
    }

    /**
     * Marks a failed durable write so fail() does not try to write an attempt failure on top of
     * it.
     */
    private static final class PersistenceFailure extends RuntimeException {
        private PersistenceFailure(String message) {
            super(message);
        }
    }

    /**
     * The cuid is compared only when both sides have one. For example, a request cuid of null
     * against channel cuid "x" is not a change. A tvgid that differs from the requested AED id
     * always is.
     */
    private boolean changedSinceSnapshot(AedRefreshRequest request, Channel channel) {
        return channel.getEpgSourceId() != EpgSourceIds.DUMMY
                || request.channelCuid() != null && channel.getCuid() != null
                && !Objects.equals(request.channelCuid(), channel.getCuid())
                || !Objects.equals(request.requestedAedId(), channel.getTvgid());
    }

    /**
     * Compare-and-replace with three fallbacks: the result-returning call, then the boolean call,
     * then a read-compare-save when a channel is known. The mirror is updated, under the expected
     * request's key, only when the replace applied.
     */
    private MutationOutcome replaceRequest(AedRefreshRequest expected, AedRefreshRequest replacement, Channel channel) {
        Database.AedRefreshRequestMutationResult result =
                database.replaceAedRefreshRequestIfCurrentResult(expected, replacement);
        if (result != null) {
            MutationOutcome outcome = mapMutation(result);
            if (outcome == MutationOutcome.APPLIED) {
                durableRequests.put(ChannelKey.of(expected), replacement);
            }
            return outcome;
        }
        if (database.replaceAedRefreshRequestIfCurrent(expected, replacement)) {
            durableRequests.put(ChannelKey.of(expected), replacement);
            return MutationOutcome.APPLIED;
        }
        // Saves only if the stored request still equals the expected one. Otherwise another writer
        // changed it and the result is NOT_CURRENT.
        if (channel != null && Objects.equals(database.getAedRefreshRequest(channel), expected)) {
            if (database.saveAedRefreshRequest(replacement)) {
                durableRequests.put(ChannelKey.of(expected), replacement);
                return MutationOutcome.APPLIED;
            }
            return MutationOutcome.FAILED;
        }
        return MutationOutcome.NOT_CURRENT;
    }

    /**
     * Compare-and-delete with the same fallback order as replaceRequest. Without a channel it
     * deletes by key without comparing and reports APPLIED.
     */
    private MutationOutcome deleteRequest(AedRefreshRequest expected, Channel channel) {
        Database.AedRefreshRequestMutationResult result =
                database.deleteAedRefreshRequestIfCurrentResult(expected);
        if (result != null) {
            MutationOutcome outcome = mapMutation(result);
            if (outcome == MutationOutcome.APPLIED) {
                durableRequests.remove(ChannelKey.of(expected));
            }
            return outcome;
        }
        if (database.deleteAedRefreshRequestIfCurrent(expected)) {
            durableRequests.remove(ChannelKey.of(expected));
            return MutationOutcome.APPLIED;
        }
        if (channel == null) {
            database.deleteAedRefreshRequest(expected.sourceId(), expected.channelType(), expected.channelKey());
            durableRequests.remove(ChannelKey.of(expected));
            return MutationOutcome.APPLIED;
        }
        if (channel != null) {
            if (!Objects.equals(database.getAedRefreshRequest(channel), expected)) {
                return MutationOutcome.NOT_CURRENT;
            }
            // Success is confirmed by reading back. A request still present afterwards is reported
            // as FAILED.
            database.deleteAedRefreshRequest(channel);
            if (database.getAedRefreshRequest(channel) == null) {
                durableRequests.remove(ChannelKey.of(expected));
                return MutationOutcome.APPLIED;
            }
            return MutationOutcome.FAILED;
        }
        return MutationOutcome.NOT_CURRENT;
    }

    private static MutationOutcome mapMutation(Database.AedRefreshRequestMutationResult result) {
        return switch (result) {
            case APPLIED -> MutationOutcome.APPLIED;
            case NOT_CURRENT -> MutationOutcome.NOT_CURRENT;
            case FAILED -> MutationOutcome.FAILED;
        };
    }

    /**
     * The session stays valid only while the same database, EPG manager and source manager
     * instances are installed, the generation is unchanged and no database transition is running.
     * A null database or EPG manager always makes it false.
     */
    private boolean runtimeStillCurrent() {
        return database != null && epgManager != null
                && database == IPTVBoss.getDatabase()
                && epgManager == IPTVBoss.getEpgManger()
                && sourceManager == IPTVBoss.getSourceManager()
                && runtimeGeneration == IPTVBoss.getRuntimeGeneration()
                && !IPTVBoss.isDatabaseTransitionInProgress();
    }

    /**
     * The sports-waiting flag is the argument OR the computed state. Listener exceptions are
     * swallowed so progress reporting cannot abort a chunk.
     */
    private void publishProgress(boolean waitingForSports) {
        try {
            progressListener.onProgress(new Progress(currentAed, visited, allWork.size(),
                    waitingForSports || waitingForSports(), hasRunnableWork()));
        } catch (RuntimeException exception) {
            // Listener failures must not interrupt the refresh.
        }
    }

    /**
     * Candidate and query totals include only groups whose preparation is still open. Once
     * preparations are closed at the end, those totals read zero.
     */
    private void logChunk(long startedAt, int examinedThisChunk) {
        long elapsedNanos = Math.max(0L, nanoClock.getAsLong() - startedAt);
        String message = "AED refresh chunk | context=" + context
                + " | elapsedMs=" + (elapsedNanos / 1_000_000L)
                + " | examined=" + examinedThisChunk
                + " | visited=" + visited + "/" + allWork.size()
                + " | matched=" + matched
                + " | noMatch=" + noMatch
                + " | failed=" + failed
                + " | deferred=" + deferred
                + " | discarded=" + discarded
                + " | superseded=" + superseded
                + " | candidates=" + groups.stream().mapToInt(group -> group.preparation == null
                        ? 0 : group.preparation.candidateCount()).sum()
                + " | queryMs=" + groups.stream().mapToLong(group -> group.preparation == null
                        ? 0L : group.preparation.queryNanos()).sum() / 1_000_000L
                + " | matchingWriteMs=" + (matchingNanos / 1_000_000L);
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
        }
        if (IPTVBoss.getEpgWriter() != null && IPTVBoss.getEpgWriter().getAEDLogger() != null) {
            IPTVBoss.getEpgWriter().getAEDLogger().write(message, LogLevel.INFO);
        }
    }

    /**
     * Per-request timing at verbose level, measured from the same start as matchingNanos.
     */
    private void logMatch(long startedAt, Channel channel, AedRefreshRequest request) {
        if (IPTVBoss.getEpgWriter() == null) {
            return;
        }
        IPTVBoss.getEpgWriter().getAEDLogger().write("AED refresh request finished | sourceId="
                + request.sourceId() + " | channel=" + AEDChannelUpdater.getSanitizedChannelRef(channel)
                + " | elapsedMs=" + Math.max(0L, System.nanoTime() - startedAt) / 1_000_000L,
                LogLevel.VERBOSE);
    }

    /**
     * Releases every group's preparation but keeps each group's cached failure, so a failed group
     * stays failed for the whole session.
     */
    private void closePreparation() {
        for (Group group : groups) {
            if (group.preparation != null) {
                group.preparation.close();
                group.preparation = null;
            }
        }
        preparedGroup = null;
    }

    /**
     * Indexes every channel of every source using the TOTAL selection. The first channel wins on a
     * duplicate key, and channels without a type or key are skipped.
     */
    private static Map<ChannelKey, Channel> buildChannelIndex(SourceManager sourceManager) {
        if (sourceManager == null) {
            return Map.of();
        }
        LinkedHashMap<ChannelKey, Channel> index = new LinkedHashMap<>();
        List<Source> sources = sourceManager.getSources();
        if (sources == null) {
            return Map.of();
        }
        for (Source source : sources) {
            if (source == null) {
                continue;
            }
            List<Channel> channels = source.getChannels(SelectionType.TOTAL, null, null);
            if (channels == null) {
                continue;
            }
            for (Channel channel : channels) {
                ChannelKey key = ChannelKey.of(channel);
                if (key != null) {
                    index.putIfAbsent(key, channel);
                }
            }
        }
        return Collections.unmodifiableMap(index);
    }

    /**
     * Same indexing over a caller's channels, with the first occurrence winning on duplicate keys.
     */
    private static Map<ChannelKey, Channel> buildChannelIndex(Collection<Channel> channels) {
        if (channels == null || channels.isEmpty()) {
            return Map.of();
        }
        LinkedHashMap<ChannelKey, Channel> index = new LinkedHashMap<>();
        for (Channel channel : channels) {
            ChannelKey key = ChannelKey.of(channel);
            if (key != null) {
                index.putIfAbsent(key, channel);
            }
        }
        return Collections.unmodifiableMap(index);
    }

    private static boolean isPromotionExecution(AedRefreshRequest request) {
        return request != null
                && request.reason() == AedRefreshRequest.Reason.FALLBACK_PROMOTION
                && request.scope() == AedRefreshRequest.Scope.INCREMENTAL_CHANGED_EVENTS;
    }

    /**
     * Groups requests by requested AED id, keeping snapshot order within each group, then orders
     * groups by the requestedAt of their first request. For example, group A first at 200 and
     * group B first at 100 puts B first even if A appeared first. The sort is stable, so ties keep
     * first-appearance order.
     */
    private static List<Group> groupRequests(List<AedRefreshRequest> requests) {
        LinkedHashMap<String, Group> groups = new LinkedHashMap<>();
        if (requests != null) {
            for (AedRefreshRequest request : requests) {
                if (request == null) {
                    continue;
                }
                groups.computeIfAbsent(request.requestedAedId(), Group::new).work.add(new Work(request));
            }
        }

        // Order groups by the request time of their first request.
        ArrayList<Group> ordered = new ArrayList<>(groups.values());
        // Groups are created only when a request is added, so the empty-group case does not arise
        // here. If it did, the group would sort last.
        ordered.sort(Comparator.comparingLong(group -> group.work.isEmpty()
                ? Long.MAX_VALUE : group.work.getFirst().request.requestedAt()));
        return List.copyOf(ordered);
    }

    /**
     * Preparation and cached failure are per AED id, so a failure in one group never blocks
     * another.
     */
    private static final class Group {
        private final String requestedAedId;
        private final List<Work> work = new ArrayList<>();
        private AedRefreshPreparation preparation;
        private RuntimeException preparationFailure;

        private Group(String requestedAedId) {
            this.requestedAedId = requestedAedId;
        }
    }

    private enum WorkState { UNVISITED, SPORTS_DEFERRED, DONE }

    /**
     * The request is mutable because a sports deferral swaps in the stored deferred version.
     */
    private static final class Work {
        private AedRefreshRequest request;
        private WorkState state = WorkState.UNVISITED;
        private boolean countedVisited;
        private Outcome outcome = Outcome.UNVISITED;

        private Work(AedRefreshRequest request) {
            this.request = request;
        }
    }

    private record WorkSelection(Group group, Work work) {}

    /**
     * The type is held as a string: the enum's name() for channels and channelType() for requests.
     * The two must use the same spelling to match.
     */
    private record ChannelKey(int sourceId, String type, String key) {

        private static ChannelKey of(Channel channel) {
            return channel == null || channel.getType() == null || channel.getChannelKey() == null
                    ? null : new ChannelKey(channel.getSourceId(), channel.getType().name(),
                    channel.getChannelKey());
        }

        private static ChannelKey of(AedRefreshRequest request) {
            return request == null ? null
                    : new ChannelKey(request.sourceId(), request.channelType(), request.channelKey());
        }
    }

    /**
     * AED-related channel fields that matching may change, kept so they can be rolled back.
     */
    private record ChannelSnapshot(
            int aedNumber,
            long lastAdvDumOutput,
            boolean aedNeedsRefresh,
            String updateName,
            String updateLogo,
            String event,
            String league,
            String team,
            long startTime,
            boolean explicitRegexDate,
            String lookupName,
            boolean useLookupName
    ) {
        private static ChannelSnapshot capture(Channel channel) {
            return new ChannelSnapshot(
                    channel.getAEDNumber(),
                    channel.getLastAdvDumOutput(),
                    channel.isAedNeedsRefresh(),
                    channel.getLastAEDUpdateChannelName(),
                    channel.getLastAEDUpdateLogo(),
                    channel.getLastAEDEvent(),
                    channel.getLastAEDLeague(),
                    channel.getTeamBasedAEDTeam(),
                    channel.getLastAEDStartTime(),
                    channel.isLastAEDRegexExplicitDate(),
                    channel.getAedLookupChannelName(),
                    channel.isUseAedLookupChannelName()
            );
        }

        /**
         * Restores the in-memory channel only. Callers persist it afterwards through
         * AedRefreshCoordinator.persistRestoredChannel.
         */
        private void restore(Channel channel) {
            channel.setAEDNumber(aedNumber);
            channel.setLastAdvDumOutput(lastAdvDumOutput);
            channel.setAedNeedsRefresh(aedNeedsRefresh);
            channel.setLastAEDUpdateChannelName(updateName);
            channel.setLastAEDUpdateLogo(updateLogo);
            channel.setLastAEDEvent(event);
            channel.setLastAEDLeague(league);
            channel.setTeamBasedAEDTeam(team);
            channel.setLastAEDStartTime(startTime);
            channel.setLastAEDRegexExplicitDate(explicitRegexDate);
            channel.setAedLookupChannelName(lookupName);
            channel.setUseAedLookupChannelName(useLookupName);
        }
    }
}
