/*
 * Maintains an on-disk cache of complete XC player API responses, one file per layout, content
 * generation, user source signature, action and optional category, and decides when those files
 * may be served. Request threads call getExactPlayerApiResponse, which reads the active generation
 * index, derives the caller's source signature and returns a hit. When the file is missing, it
 * records the miss so a single background fill thread can repair it. Rebuilds start through
 * scheduleExactResponsePrewarm on one coalescing thread, which plans representative users and
 * writes live, then deferred, then demanded responses into a fresh generation. That generation is
 * activated only when every step succeeded. A persisted restore epoch and fence decide whether an
 * older generation may still be served after a restore, while backoff, status and memory
 * diagnostics report how rebuilds are going.
 */
package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One instance per process, reached through getInstance. Its state is shared by request threads,
 * the prewarm thread, the fill executor and the hourly scheduler, and each group of fields is
 * guarded by its own lock or held in atomics.
 */
public final class XcLayoutMasterCacheManager {
    /**
     * One planned build unit: the layout, the user whose permissions stand in for every user with
     * the same source signature, and that signature.
     */
    private record ExactResponseVariant(Layout layout, User user,
                                        XcResponseVariantPlanner.SourceSignature signature) {
    }


    /**
     * Output of planning: the variants to build, counts for logging, whether any layout hit the
     * signature cap, each layout's referenced source ids (written into the generation index), and
     * the snapshot of demanded keys taken at planning time.
     */
    private record ExactResponsePrewarmPlan(List<ExactResponseVariant> variants, int layoutCount,
                                            int signatureCount, int failureCount, boolean limited,
                                            Map<Integer, List<Integer>> layoutSourceIds,
                                            Set<XcResponseVariantKey> demandedVariants) {
    }

    /**
     * Per-pass totals. responseCount counts only files this pass actually generated, not existing
     * files the cache returned.
     */
    private record ExactResponsePrewarmPassResult(int responseCount, int failureCount) {
    }

    /**
     * What a request-time lookup found. Only HIT carries a file that can be streamed; MISSING_FILE
     * also carries the key and path so a repair can be scheduled.
     */
    enum ExactResponseLookupOutcome {
        HIT, MISSING_FILE, INVALID_FILE, UNAVAILABLE_GENERATION, NON_CACHEABLE, DISABLED, LOOKUP_ERROR
    }

    record ExactResponseLookup(ExactResponseLookupOutcome outcome, Path path, XcResponseVariantKey key, String detail) {
        /**
         * Builds a non-hit result with no path or key. A null detail becomes an empty string, so
         * callers can log it without a null check.
         */
        static ExactResponseLookup of(ExactResponseLookupOutcome outcome, String detail) {
            return new ExactResponseLookup(outcome, null, null, detail == null ? "" : detail);
        }

        static ExactResponseLookup hit(Path path, XcResponseVariantKey key) {
            return new ExactResponseLookup(ExactResponseLookupOutcome.HIT, path, key, "");
        }

        static ExactResponseLookup missing(Path path, XcResponseVariantKey key, String detail) {
            return new ExactResponseLookup(ExactResponseLookupOutcome.MISSING_FILE, path, key, detail);
        }
    }

    /**
     * Snapshot returned by beginRestoreCacheEpoch so rollbackRestoreCacheEpoch can put the epoch
     * and fence back exactly; for example, (4, false, 5) restores epoch 4 with no fence.
     */
    public record RestoreEpochTransition(long previousEpoch, boolean previousFenceActive, long newEpoch) {
    }

    /**
     * Inputs needed to rebuild one missing variant off the request thread. It is stored per key
     * until a repair succeeds, a published prewarm covers it, or a new restore epoch clears it.
     */
    private record MissingVariantRepair(Layout layout, User user, String action, String categoryId) {
    }

    /**
     * Carries an IOException out of the readStrict callback, which cannot throw checked
     * exceptions, so writeExactResponse can unwrap it and rethrow the original.
     */
    private static final class ExactResponseGenerationException extends RuntimeException {
        private ExactResponseGenerationException(IOException cause) {
            super(cause);
        }
    }

    /**
     * Read on every check, so the cache can be switched off at runtime. Any value other than a
     * case-insensitive "true" disables it.
     */
    static final String EXACT_RESPONSE_CACHE_ENABLED_PROPERTY = "iptvboss.xc.exactResponseCache.enabled";
    static final String EXACT_RESPONSE_PREWARM_MAX_SIGNATURES_PROPERTY =
            "iptvboss.xc.exactResponseCache.maxPrewarmSignatures";
    static final String EXACT_RESPONSE_CACHE_MAX_BYTES_PROPERTY = "iptvboss.xc.exactResponseCache.maxBytes";
    static final String EXACT_RESPONSE_CACHE_RETIRE_GRACE_PROPERTY = "iptvboss.xc.exactResponseCache.retireGrace";
    private static final int DEFAULT_EXACT_RESPONSE_PREWARM_MAX_SIGNATURES = 256;
    /**
     * 512 shifted left by 20, that is 536,870,912 bytes (512 MiB). It is used when the max-bytes
     * property is absent, unparsable or not positive.
     */
    private static final long DEFAULT_EXACT_RESPONSE_CACHE_MAX_BYTES = 512L << 20;
    private static final Duration DEFAULT_EXACT_RESPONSE_CACHE_RETIRE_GRACE = Duration.ofHours(1);
    /**
     * File names under the exact-response directory. Each file holds a decimal epoch followed by a
     * newline and is written through atomicWriteText.
     */
    private static final String RESTORE_CACHE_FENCE_MARKER = "restore-cache-fence";
    private static final String RESTORE_EPOCH_FILE = "restore-epoch";
    /**
     * Live actions are built in the first pass at normal priority, and the deferred actions follow
     * at minimum priority. Together the two lists cover exactly EXACT_RESPONSE_ACTIONS.
     */
    private static final List<String> LIVE_PREWARM_ACTIONS = List.of(
            "get_live_categories", "get_live_streams");
    private static final List<String> DEFERRED_PREWARM_ACTIONS = List.of(
            "get_vod_categories", "get_vod_streams",
            "get_series_categories", "get_series");
    /**
     * Actions the cache can answer. Matching is case-insensitive, and any other action is
     * NON_CACHEABLE.
     */
    private static final List<String> EXACT_RESPONSE_ACTIONS = List.of(
            "get_live_categories", "get_live_streams",
            "get_vod_categories", "get_vod_streams",
            "get_series_categories", "get_series");

    private static final XcLayoutMasterCacheManager INSTANCE = new XcLayoutMasterCacheManager();

    private final AtomicBoolean hourlyRefreshScheduled = new AtomicBoolean(false);
    private final AtomicBoolean startupMetadataPreloadInProgress = new AtomicBoolean(false);
    /**
     * Bumped on every accepted prewarm request. It is captured into each XcCacheInputToken and
     * also handed to the input repository as a live supplier. It also appears in the generation
     * name and in the layout-plan memo key.
     */
    private final AtomicLong requestedRevision = new AtomicLong(0L);
    private final AtomicLong exactResponseHitCount = new AtomicLong(0L);
    private final AtomicLong directFallbackCount = new AtomicLong(0L);
    private final AtomicLong exactResponseGeneratedCount = new AtomicLong(0L);
    /**
     * Long.MIN_VALUE means no cooldown message has been logged yet. Otherwise it holds the
     * nanoTime of the last message and is used to log at most about once a minute.
     */
    private final AtomicLong lastCooldownLogNanos = new AtomicLong(Long.MIN_VALUE);
    /**
     * Names the generation the prewarm is currently building, so cleanup protects it until the
     * build finishes. The finally block clears it only if it still names that build.
     */
    private final AtomicReference<String> exactResponseGenerationInProgress = new AtomicReference<>();
    /**
     * Guards restoreEpoch, restoreFenceActive, restoreEpochLoaded and restoreEpochDirectory. Every
     * method whose name ends in Locked is called only while this lock is held.
     */
    private final Object restoreEpochLock = new Object();
    private long restoreEpoch;
    private boolean restoreFenceActive;
    private boolean restoreEpochLoaded;
    private final XcRebuildBackoff rebuildBackoff = new XcRebuildBackoff();
    private final AtomicReference<RebuildStatus> rebuildStatus = new AtomicReference<>(RebuildStatus.IDLE);
    private final AtomicReference<MemoryDiagnostics> memoryDiagnostics =
            new AtomicReference<>(MemoryDiagnostics.empty());
    /**
     * One daemon thread at minimum priority runs every missing-file repair and request fill.
     * Repairs therefore never run concurrently with each other; they queue behind one another.
     */
    private final ExecutorService exactResponseFillExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "xc-exact-response-fill");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });
    /**
     * Keys that already have a task queued; add returning false suppresses duplicates. Each task
     * removes its key in finally, so a later miss can queue the key again.
     */
    private final Set<XcResponseVariantKey> scheduledExactResponseFills = ConcurrentHashMap.newKeySet();
    private final Set<XcResponseVariantKey> scheduledMissingRepairs = ConcurrentHashMap.newKeySet();
    /**
     * Demanded variants are keys that a request found missing. They stay until a repair or a
     * published prewarm covers them, and planning snapshots them so the next build includes them.
     */
    private final java.util.Set<XcResponseVariantKey> missingVariantKeys = ConcurrentHashMap.newKeySet();
    private final ConcurrentHashMap<XcResponseVariantKey, MissingVariantRepair> missingVariantRepairs =
            new ConcurrentHashMap<>();
    private final Object exactResponseCacheLock = new Object();
    private final Object exactLayoutPlanLock = new Object();
    private final Object exactPrewarmLock = new Object();
    /**
     * Random per process, so generations built by different runs of the program never share a
     * name.
     */
    private final String exactResponseProcessGeneration = "process_" + UUID.randomUUID();
    /**
     * Memo from layout id to referenced source ids. It is valid only for the database, runtime
     * generation and requested revision recorded in the plan fields below, and it is guarded by
     * exactLayoutPlanLock.
     */
    private final Map<Integer, List<Integer>> exactLayoutSourceIds = new HashMap<>();
    private Path exactResponseCacheDirectory;
    private XcExactResponseCache exactResponseCache;
    private Database exactLayoutPlanDatabase;
    private long exactLayoutPlanRuntimeGeneration = Long.MIN_VALUE;
    private long exactLayoutPlanRequestedRevision = Long.MIN_VALUE;
    /**
     * Volatile because isRepairDeferred reads it without exactPrewarmLock; all writes happen under
     * that lock. exactPrewarmRequested and its reason are read and written only under the lock.
     */
    private volatile boolean exactPrewarmRunning;
    private boolean exactPrewarmRequested;
    private String exactPrewarmRequestedReason;
    private Path restoreEpochDirectory;

    private XcLayoutMasterCacheManager() {
    }

    public static XcLayoutMasterCacheManager getInstance() {
        return INSTANCE;
    }

    public MemoryDiagnostics getMemoryDiagnostics() {
        return memoryDiagnostics.get();
    }

    public RebuildStatus getRebuildStatus() {
        return rebuildStatus.get();
    }

    public boolean isRebuildAttemptEligible() {
        return rebuildBackoff.isEligible();
    }

    public boolean isExactResponseCacheEnabled() {
        return Boolean.parseBoolean(System.getProperty(EXACT_RESPONSE_CACHE_ENABLED_PROPERTY, "true"));
    }

    /**
     * Request-time path. It checks the switch and parameters, reads the active generation index,
     * maps the user onto the layout's published source ids and looks up the exact file. It never
     * lets a RuntimeException escape: anything unexpected becomes LOOKUP_ERROR, so the caller
     * always gets a result.
     */
    ExactResponseLookup getExactPlayerApiResponse(Layout layout, Map<String, String> requestParams, User user) {
        if (!isExactResponseCacheEnabled()) {
            return ExactResponseLookup.of(ExactResponseLookupOutcome.DISABLED, "exact-response cache disabled");
        }
        if (layout == null || requestParams == null || user == null) {
            return ExactResponseLookup.of(ExactResponseLookupOutcome.NON_CACHEABLE, "request is not cacheable");
        }
        String action = requestParams.get("action");
        if (!isExactResponseAction(action)) {
            return ExactResponseLookup.of(ExactResponseLookupOutcome.NON_CACHEABLE, "action is outside the exact-response cache");
        }
        try {
            Path cacheDirectory = getCacheDirectory();
            if (cacheDirectory == null) {
                return ExactResponseLookup.of(ExactResponseLookupOutcome.UNAVAILABLE_GENERATION, "xcFilesPath is unavailable");
            }

            // Only stream and series list actions are keyed by category. For any other action a
            // category_id parameter is ignored and the key carries a null category.
            String categoryId = null;
            if (isCategoryScopedAction(action) && requestParams.containsKey("category_id")) {
                categoryId = requestParams.get("category_id");
                if (categoryId == null || categoryId.isBlank()) {
                    return ExactResponseLookup.of(ExactResponseLookupOutcome.NON_CACHEABLE, "category id is invalid");
                }
                try {
                    int parsedCategoryId = Integer.parseInt(categoryId);
                    if (parsedCategoryId <= 0) {
                        return ExactResponseLookup.of(ExactResponseLookupOutcome.NON_CACHEABLE, "category id is invalid");
                    }
                    // Stores the canonical form so equivalent ids share one key: "007" parses to 7
                    // and becomes "7". "0", "-3", "abc" and blank values are all NON_CACHEABLE.
                    categoryId = Integer.toString(parsedCategoryId);
                } catch (NumberFormatException ignored) {
                    return ExactResponseLookup.of(ExactResponseLookupOutcome.NON_CACHEABLE, "category id is invalid");
                }
            }
            XcExactResponseCache cache = exactResponseCacheFor(cacheDirectory);
            XcExactResponseCache.ActiveGenerationLookup generation = cache.activeGenerationResult();
            if (generation.outcome() != XcExactResponseCache.LookupOutcome.HIT) {
                return ExactResponseLookup.of(mapLookupOutcome(generation.outcome()), generation.detail());
            }
            // The index must come from the current restore epoch, or from an older epoch while the
            // restore fence is up. This check can also lift the fence as a side effect.
            if (!isRestoreEpochCompatible(generation.index())) {
                return ExactResponseLookup.of(ExactResponseLookupOutcome.UNAVAILABLE_GENERATION,
                        "active exact-response generation is from before the restore epoch");
            }
            List<Integer> indexedSourceIds = generation.index().layoutSourceIds().get(layout.getLayoutId());
            if (indexedSourceIds == null) {
                return ExactResponseLookup.of(ExactResponseLookupOutcome.UNAVAILABLE_GENERATION,
                        "layout is not present in the published generation");
            }
            // The signature is derived from the source ids the published index recorded for this
            // layout, together with the user, rather than from the layout's current data.
            XcResponseVariantPlanner.SourceSignature signature =
                    XcResponseVariantPlanner.signatureForUser(indexedSourceIds, user);
            // An empty signature is never planned or built by the prewarm, so there is no file to
            // look up for it.
            if (signature.sourceIds().isEmpty()) {
                return ExactResponseLookup.of(ExactResponseLookupOutcome.NON_CACHEABLE,
                        "user has no currently authorized published sources");
            }
            XcResponseVariantKey key = XcResponseVariantKey.of(layout.getLayoutId(),
                    generation.index().generation(), signature.sourceIds(), action, categoryId);
            XcExactResponseCache.ActiveLookup lookup = cache.findActiveResult(key);
            // Covers every constant of the cache's own outcome enum. A constant added there stops
            // this switch from compiling until it is mapped here.
            ExactResponseLookup result = switch (lookup.outcome()) {
                case HIT -> ExactResponseLookup.hit(lookup.path(), key);
                case MISSING_FILE -> ExactResponseLookup.missing(lookup.path(), key, lookup.detail());
                case INVALID_FILE -> ExactResponseLookup.of(ExactResponseLookupOutcome.INVALID_FILE, lookup.detail());
                case UNAVAILABLE_GENERATION -> ExactResponseLookup.of(
                        ExactResponseLookupOutcome.UNAVAILABLE_GENERATION, lookup.detail());
                case LOOKUP_ERROR -> ExactResponseLookup.of(ExactResponseLookupOutcome.LOOKUP_ERROR, lookup.detail());
            };
            if (result.outcome() == ExactResponseLookupOutcome.HIT) {
                exactResponseHitCount.incrementAndGet();
            } else if (result.outcome() == ExactResponseLookupOutcome.MISSING_FILE) {
                missingVariantKeys.add(key);
                missingVariantRepairs.putIfAbsent(key, new MissingVariantRepair(
                        layout, user, action, categoryId));
                scheduleMissingVariantRepair(cache, key, layout, user, action, categoryId);
            }
            return result;
        } catch (RuntimeException e) {
            log("Exact XC response lookup failed; temporary unavailability. " + e.getMessage(), LogLevel.INFO);
            return ExactResponseLookup.of(ExactResponseLookupOutcome.LOOKUP_ERROR, e.getMessage());
        }
    }

    /**
     * Translates the cache's generation-level outcome. DISABLED and NON_CACHEABLE are decided in
     * this class, never by the cache.
     */
    private ExactResponseLookupOutcome mapLookupOutcome(XcExactResponseCache.LookupOutcome outcome) {
        return switch (outcome) {
            case HIT -> ExactResponseLookupOutcome.HIT;
            case MISSING_FILE -> ExactResponseLookupOutcome.MISSING_FILE;
            case INVALID_FILE -> ExactResponseLookupOutcome.INVALID_FILE;
            case UNAVAILABLE_GENERATION -> ExactResponseLookupOutcome.UNAVAILABLE_GENERATION;
            case LOOKUP_ERROR -> ExactResponseLookupOutcome.LOOKUP_ERROR;
        };
    }

    /**
     * Queues at most one background repair per key. The deferral and generation checks are
     * repeated inside the task because conditions can change while it waits on the single fill
     * thread; a stale key simply drops out without writing.
     */
    private void scheduleMissingVariantRepair(XcExactResponseCache cache, XcResponseVariantKey key,
                                              Layout layout, User user, String action, String categoryId) {
        if (isRepairDeferred() || !scheduledMissingRepairs.add(key)) {
            return;
        }
        exactResponseFillExecutor.execute(() -> {
            try {
                if (isRepairDeferred() || !isActiveGeneration(cache, key.contentGeneration())) {
                    return;
                }
                // Recomputes the user's signature against the current active index. If it no
                // longer equals the key's source ids, a file built for this user would not match
                // the key, so the repair is skipped.
                if (!isCurrentAuthorizationVariant(cache, key, layout, user)) {
                    return;
                }
                // Repairs build from a fresh input token. They use the writeExactResponse overload
                // that works from the layout and user directly, without the shared AED context
                // that a prewarm loads.
                XcCacheInputToken inputToken = XcCacheInputToken.capture(requestedRevision.get());
                XcCacheInputRepository inputRepository = new XcCacheInputRepository(
                        IPTVBoss.getDatabase(), inputToken, requestedRevision::get);
                XcExactResponseCache.FillResult result = cache.getOrFillResult(key,
                        output -> writeExactResponse(inputRepository, layout, user, action, categoryId, output), true);
                // The demand is cleared only when a file now exists and its generation is still
                // active. Otherwise the key stays for the next prewarm.
                if ((result.generated() || result.path() != null) && isActiveGeneration(cache, key.contentGeneration())) {
                    missingVariantKeys.remove(key);
                    missingVariantRepairs.remove(key);
                }
            } catch (IOException | RuntimeException e) {
                log("Exact XC response missing-file repair failed | action=" + key.action()
                        + " | layout=" + key.layoutId() + " | " + e.getMessage(), LogLevel.VERBOSE);
            } finally {
                // Always released, even on failure, so a later miss for the same key can queue a
                // new repair.
                scheduledMissingRepairs.remove(key);
            }
        });
    }

    /**
     * True only when the cache's active index names this generation and passes the restore-epoch
     * check, which may lift the fence.
     */
    private boolean isActiveGeneration(XcExactResponseCache cache, String generation) {
        XcExactResponseCache.ActiveGenerationLookup active = cache.activeGenerationResult();
        return active.outcome() == XcExactResponseCache.LookupOutcome.HIT
                && active.index() != null
                && generation.equals(active.index().generation())
                && isRestoreEpochCompatible(active.index());
    }

    /**
     * Unlike isActiveGeneration, this does not consult the restore epoch. It checks only that the
     * generation is still active and that the user's current signature equals the key's source
     * ids.
     */
    private boolean isCurrentAuthorizationVariant(XcExactResponseCache cache, XcResponseVariantKey key,
                                                  Layout layout, User user) {
        XcExactResponseCache.ActiveGenerationLookup active = cache.activeGenerationResult();
        if (active.outcome() != XcExactResponseCache.LookupOutcome.HIT
                || active.index() == null
                || !key.contentGeneration().equals(active.index().generation())) {
            return false;
        }
        List<Integer> indexedSourceIds = active.index().layoutSourceIds().get(layout.getLayoutId());
        return indexedSourceIds != null
                && XcResponseVariantPlanner.signatureForUser(indexedSourceIds, user).sourceIds().equals(key.sourceIds());
    }

    /**
     * Repairs hold off during any of these states, including a running prewarm, which builds the
     * demanded keys itself. schedulePendingMissingRepairs replays the backlog once the prewarm
     * loop has cleared its running flag.
     */
    private boolean isRepairDeferred() {
        return IPTVBoss.getNoGuiRunning() || IPTVBoss.isInternalSyncActive()
                || IPTVBoss.isDatabaseTransitionInProgress() || startupMetadataPreloadInProgress.get()
                || exactPrewarmRunning;
    }

    /**
     * Re-queues every remembered demand that still has repair inputs. Keys whose repair entry was
     * removed are skipped, and nothing happens while repairs are deferred.
     */
    private void schedulePendingMissingRepairs() {
        if (isRepairDeferred()) {
            return;
        }
        Path cacheDirectory = getCacheDirectory();
        if (cacheDirectory == null) {
            return;
        }
        XcExactResponseCache cache = exactResponseCacheFor(cacheDirectory);
        for (XcResponseVariantKey key : missingVariantKeys) {
            MissingVariantRepair repair = missingVariantRepairs.get(key);
            if (repair != null) {
                scheduleMissingVariantRepair(cache, key, repair.layout(), repair.user(),
                        repair.action(), repair.categoryId());
            }
        }
    }

    /**
     * Only server instances with the cache enabled rebuild, and if sports data is not ready the
     * request goes to the deferral hook instead. Otherwise the request bumps requestedRevision and
     * either starts the single prewarm thread or, when one is already running, leaves a flag and a
     * reason for it to pick up.
     */
    public void scheduleExactResponsePrewarm(String reason) {
        if (!IPTVBoss.isServerInstance() || !isExactResponseCacheEnabled()) {
            return;
        }
        String normalizedReason = normalizeReason(reason);
        if (!IPTVBoss.isAedSportsDataReady()) {
            IPTVBoss.deferExactResponsePrewarmUntilSportsReady(normalizedReason);
            return;
        }
        synchronized (exactPrewarmLock) {
            // Incremented before the flag is set, so an in-flight pass reads a newer value through
            // its live supplier than the one its token captured.
            requestedRevision.incrementAndGet();
            exactPrewarmRequested = true;
            exactPrewarmRequestedReason = normalizedReason;
            if (exactPrewarmRunning) {
                log("Coalescing exact XC response prewarm request | reason=" + normalizedReason, LogLevel.VERBOSE);
                return;
            }
            // Set under the lock by the caller that wins, so at most one prewarm thread exists at
            // a time. The loop clears it under the same lock.
            exactPrewarmRunning = true;
        }

        Thread prewarmThread = new Thread(this::runExactResponsePrewarmLoop,
                "xc-exact-response-prewarm");
        prewarmThread.setDaemon(true);
        prewarmThread.setPriority(Thread.NORM_PRIORITY);
        prewarmThread.start();
    }

    /**
     * Runs passes until no new request arrived during the last one. The request flag is cleared
     * before each pass, so a request that lands mid-pass sets it again and forces another pass
     * with the latest reason. Several requests during one pass collapse into a single extra pass.
     */
    private void runExactResponsePrewarmLoop() {
        try {
            while (true) {
                String reason;
                synchronized (exactPrewarmLock) {
                    exactPrewarmRequested = false;
                    reason = exactPrewarmRequestedReason;
                }

                // After waiting out a sync the reason is read again, because more requests may
                // have replaced it in the meantime.
                if (IPTVBoss.isInternalSyncActive()) {
                    log("Deferring exact XC response prewarm until background sync runtime settles | reason="
                            + (reason == null ? "unspecified" : reason), LogLevel.INFO);
                    awaitBackgroundSyncToSettle();
                    synchronized (exactPrewarmLock) {
                        reason = exactPrewarmRequestedReason;
                        exactPrewarmRequested = false;
                    }
                }

                // While backoff is active the pass is skipped but still counts as handled. A later
                // scheduled or explicit request tries again.
                if (!rebuildBackoff.isEligible()) {
                    logCooldownSkip(reason == null ? "unspecified" : reason);
                } else {
                    prewarmExactResponseVariants(reason == null ? "unspecified" : reason);
                }

                // Checking the flag and clearing exactPrewarmRunning under one lock closes the gap
                // where a request sees "running" yet the loop exits without seeing its flag.
                synchronized (exactPrewarmLock) {
                    if (exactPrewarmRequested && isExactResponseCacheEnabled()) {
                        continue;
                    }
                    exactPrewarmRunning = false;
                    schedulePendingMissingRepairs();
                    return;
                }
            }
        } catch (OutOfMemoryError e) {
            // Out-of-memory is recorded under its own backoff category. Both error paths clear the
            // running flag so future requests can start a new thread, then replay any pending
            // repairs.
            synchronized (exactPrewarmLock) {
                exactPrewarmRequested = false;
                exactPrewarmRunning = false;
            }
            rebuildStatus.set(RebuildStatus.DEGRADED);
            rebuildBackoff.recordFailure(XcRebuildBackoff.FailureCategory.OUT_OF_MEMORY);
            schedulePendingMissingRepairs();
            log("Exact XC response replacement prewarm aborted after out-of-memory; the published XC cache remains serving when available.", LogLevel.INFO);
        } catch (Throwable e) {
            synchronized (exactPrewarmLock) {
                exactPrewarmRequested = false;
                exactPrewarmRunning = false;
            }
            rebuildStatus.set(RebuildStatus.DEGRADED);
            rebuildBackoff.recordFailure(XcRebuildBackoff.FailureCategory.ORDINARY);
            schedulePendingMissingRepairs();
            log("Exact XC response replacement prewarm failed; the published XC cache remains serving when available.", LogLevel.INFO);
            log(e instanceof Exception exception ? exception : new RuntimeException(e), LogLevel.INFO);
        }
    }

    /**
     * Polls every 100 ms until the sync ends or the cache is turned off. An interrupt restores the
     * thread's flag and returns at once, so the pass may then start while the sync is still
     * active.
     */
    private void awaitBackgroundSyncToSettle() {
        while (IPTVBoss.isInternalSyncActive() && isExactResponseCacheEnabled()) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Performs one full rebuild into a brand-new generation: load inputs, plan representative
     * variants, write live, then deferred, then demanded responses, and publish only if nothing
     * failed. Any failure leaves the previously active generation in place; the catch blocks only
     * set DEGRADED and record a backoff category.
     */
    private void prewarmExactResponseVariants(String reason) {
        long startedNanos = System.nanoTime();
        XcExactResponseBuildProfiler profiler = new XcExactResponseBuildProfiler();
        IPTVBoss.M3uOutputRuntimeScope runtimeScope = null;
        boolean loadedRuntime = false;
        String contentGeneration = null;
        int layoutCount = 0;
        int signatureCount = 0;
        int responseCount = 0;
        int failureCount = 0;

        try {
            Path cacheDirectory = getCacheDirectory();
            if (cacheDirectory == null) throw new IOException("xcFilesPath is unavailable");
            // Sports data may have become unready between scheduling and now. The request is
            // handed back to the deferral hook, and the pass returns without touching status or
            // backoff.
            if (!IPTVBoss.awaitAedSportsDataReadyForOutput(reason)) {
                IPTVBoss.deferExactResponsePrewarmUntilSportsReady(reason);
                log("Deferring exact XC response prewarm because Boss Sports data is not ready | reason=" + reason, LogLevel.INFO);
                return;
            }
            awaitStartupMetadataPreload(reason);
            rebuildStatus.set(RebuildStatus.RUNNING);
            updateMemoryDiagnostics("pass-start", null, 0, 0, 0, 0L, 0L, null);
            // On a server instance the pass opens a database-backed runtime scope whose source and
            // layout managers feed the input repository and the resolvers. The scope is closed in
            // finally.
            if (shouldUseLoadedRuntime()) {
                long runtimeStartedNanos = System.nanoTime();
                runtimeScope = IPTVBoss.openDatabaseBackedM3uOutputRuntime();
                loadedRuntime = true;
                profiler.recordPhase("runtime-load", System.nanoTime() - runtimeStartedNanos);
            }

            XcCacheInputToken inputToken = XcCacheInputToken.capture(requestedRevision.get());
            XcCacheInputRepository inputRepository = new XcCacheInputRepository(IPTVBoss.getDatabase(),
                    inputToken, requestedRevision::get, loadedRuntime ? runtimeScope.getSourceManager() : null,
                    loadedRuntime ? runtimeScope.getLayoutManager() : null, profiler);
            long inputStartedNanos = System.nanoTime();
            List<Layout> layouts = inputRepository.loadEnabledLayoutDescriptors();
            // With no enabled layouts nothing is published and the active generation stays as it
            // is, but the pass still counts as a success for backoff.
            if (layouts.isEmpty()) {
                inputRepository.validate();
                profiler.recordPhase("input", System.nanoTime() - inputStartedNanos);
                rebuildStatus.set(RebuildStatus.IDLE);
                rebuildBackoff.recordSuccess();
                log("No XC-enabled layouts; skipping exact-response prewarm.", LogLevel.INFO);
                return;
            }
            layouts = filterValidLayoutDescriptors(layouts);

            List<User> users = inputRepository.loadUsers();
            profiler.recordPhase("input", System.nanoTime() - inputStartedNanos);
            layoutCount = layouts.size();
            XcExactResponseCache cache = exactResponseCacheFor(cacheDirectory);
            // The name is fixed before any file is written and marked as in progress, so a
            // concurrent cleanup protects the partial generation.
            contentGeneration = exactResponseContentGeneration(inputToken);
            exactResponseGenerationInProgress.set(contentGeneration);
            int maxSignatures = exactResponsePrewarmMaxSignatures();
            inputRepository.validate();
            long aedStartedNanos = System.nanoTime();
            final AedResolutionContext aedContext;
            try {
                // Loaded once per pass and shared by every resolver. A failure here is classed as
                // an input read failure (DATABASE_UNAVAILABLE backoff) rather than an ordinary
                // one.
                aedContext = AedResolutionContext.loadAll();
            } catch (RuntimeException e) {
                throw new XcCacheInputReadException("shared AED context", e);
            } finally {
                long elapsed = System.nanoTime() - aedStartedNanos;
                profiler.recordDatabase("shared AED context", elapsed);
                profiler.recordPhase("aed-context", elapsed);
            }
            inputRepository.validate();

            long planningStartedNanos = System.nanoTime();
            ExactResponsePrewarmPlan plan = planExactResponseVariants(inputRepository, inputToken,
                    layouts, users, maxSignatures);
            profiler.recordPhase("planning", System.nanoTime() - planningStartedNanos);
            signatureCount = plan.signatureCount();
            long liveStartedNanos = System.nanoTime();
            ExactResponsePrewarmPassResult livePass = prewarmExactResponseActionPass(inputRepository, cache,
                    contentGeneration, plan.variants(), LIVE_PREWARM_ACTIONS, "live", aedContext,
                    loadedRuntime, profiler);
            profiler.recordPhase("live", System.nanoTime() - liveStartedNanos);
            inputRepository.validate();
            // From here on, and in every later pass of the same loop thread, work runs at minimum
            // priority so the deferred VOD and series actions give other threads precedence.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            Thread.yield();
            long deferredStartedNanos = System.nanoTime();
            ExactResponsePrewarmPassResult deferredPass = prewarmExactResponseActionPass(inputRepository, cache,
                    contentGeneration, plan.variants(), DEFERRED_PREWARM_ACTIONS, "deferred", aedContext,
                    loadedRuntime, profiler);
            profiler.recordPhase("deferred", System.nanoTime() - deferredStartedNanos);
            inputRepository.validate();
            // Planning failures count too, so a layout that could not be planned blocks
            // publication even if every response that was written succeeded.
            failureCount = plan.failureCount() + livePass.failureCount() + deferredPass.failureCount();
            responseCount = livePass.responseCount() + deferredPass.responseCount();
            ExactResponsePrewarmPassResult demandedPass = prewarmDemandedResponseVariants(
                    inputRepository, cache, contentGeneration, plan, aedContext, loadedRuntime, profiler);
            responseCount += demandedPass.responseCount();
            failureCount += demandedPass.failureCount();
            inputRepository.validate();
            updateMemoryDiagnostics("pass-complete", null, layouts.size(), plan.signatureCount(), responseCount,
                    0L, 0L, contentGeneration);

            // Publication order: write the index with the epoch seen now, validate the generation
            // against the response count and layout sources, re-check inputs, then confirm the
            // epoch has not moved before activating. A restore that begins in between raises an
            // input-changed exception, and the new generation is not activated.
            if (failureCount == 0) {
                inputRepository.validate();
                long publicationEpoch = currentRestoreEpoch();
                cache.writeGenerationIndex(contentGeneration, publicationEpoch, plan.layoutSourceIds());
                cache.validateGeneration(contentGeneration, responseCount, plan.layoutSourceIds());
                inputRepository.validate();
                if (currentRestoreEpoch() != publicationEpoch) {
                    throw new XcCacheInputChangedException("restore epoch changed before cache activation");
                }
                cache.activateGeneration(contentGeneration);
                // Runs the restore-epoch check on the just-activated generation, which lifts the
                // fence when this build carries the current epoch.
                completeRestoreEpochIfCompatible(cache, contentGeneration);
                // Clears the demands snapshotted at planning time; demands recorded after planning
                // remain for repair.
                removePublishedDemands(plan.demandedVariants());
                // Passes the new generation as protected, alongside any generations still used by
                // queued fills or repairs.
                cleanupExactResponseCache(cache, contentGeneration, reason);
                log("Activated exact XC response generation | generation=" + contentGeneration
                        + " | restoreEpoch=" + publicationEpoch + " | reason=" + reason, LogLevel.INFO);
                rebuildStatus.set(RebuildStatus.IDLE);
                rebuildBackoff.recordSuccess();
            } else {
                rebuildStatus.set(RebuildStatus.DEGRADED);
                rebuildBackoff.recordFailure(XcRebuildBackoff.FailureCategory.ORDINARY);
                log("Exact XC response replacement was not activated because prewarm had failures; the prior published XC cache remains serving when available.",
                        LogLevel.INFO);
            }
            log("Exact XC response prewarm complete | reason=" + reason + " | layouts=" + plan.layoutCount()
                    + " | signatures=" + plan.signatureCount() + " | liveResponses=" + livePass.responseCount()
                    + " | deferredResponses=" + deferredPass.responseCount()
                    + " | demandedResponses=" + demandedPass.responseCount()
                    + " | generatedResponses=" + exactResponseGeneratedCount.get() + " | cacheHits="
                    + exactResponseHitCount.get() + " | directFallbacks=" + directFallbackCount.get()
                    + " | failures=" + failureCount + " | limited=" + plan.limited(), LogLevel.INFO);
        } catch (XcCacheInputChangedException e) {
            // The input-changed and input-read catches come before the general IOException or
            // RuntimeException handler, so each of them gets its own backoff category.
            rebuildStatus.set(RebuildStatus.DEGRADED);
            rebuildBackoff.recordFailure(XcRebuildBackoff.FailureCategory.INPUT_GENERATION_CHANGED);
            log("Exact XC response replacement prewarm superseded by an input generation change; the prior published XC cache remains serving when available | reason="
                    + reason + " | " + e.getMessage(), LogLevel.INFO);
        } catch (XcCacheInputReadException e) {
            rebuildStatus.set(RebuildStatus.DEGRADED);
            rebuildBackoff.recordFailure(XcRebuildBackoff.FailureCategory.DATABASE_UNAVAILABLE);
            log("Exact XC response replacement prewarm could not prepare its input; the prior published XC cache remains serving when available | reason="
                    + reason + " | " + e.getMessage(), LogLevel.INFO);
        } catch (IOException | RuntimeException e) {
            rebuildStatus.set(RebuildStatus.DEGRADED);
            rebuildBackoff.recordFailure(XcRebuildBackoff.FailureCategory.ORDINARY);
            log("Exact XC response replacement prewarm failed; the prior published XC cache remains serving when available | reason="
                    + reason + " | " + e.getMessage(), LogLevel.INFO);
            log(e instanceof Exception exception ? exception : new RuntimeException(e), LogLevel.INFO);
        } finally {
            // Uses compareAndSet so the marker is cleared only if it still names this build.
            if (contentGeneration != null) exactResponseGenerationInProgress.compareAndSet(contentGeneration, null);
            if (runtimeScope != null) {
                runtimeScope.close();
            }
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedNanos);
            log("Exact XC response prewarm end | reason=" + reason + " | elapsedMillis=" + elapsedMillis,
                    LogLevel.VERBOSE);
            log(profiler.summary(reason, loadedRuntime, layoutCount, signatureCount, responseCount, failureCount),
                    LogLevel.INFO);
            updateMemoryDiagnostics("idle", null, 0, 0, 0, 0L, 0L, null);
            schedulePendingMissingRepairs();
        }
    }

    /**
     * Builds the variant list for every layout. XcResponseVariantPlanner supplies one
     * representative user per distinct source signature. Empty signatures are dropped, and at most
     * maxSignatures are taken per layout: 300 signatures under a cap of 256 keep the first 256 in
     * map order and set limited. Input changes abort the whole plan, while other per-layout errors
     * are counted and planning continues.
     */
    private ExactResponsePrewarmPlan planExactResponseVariants(XcCacheInputRepository inputRepository,
                                                               XcCacheInputToken inputToken, List<Layout> layouts,
                                                               List<User> users, int maxSignatures) throws IOException {
        ArrayList<ExactResponseVariant> variants = new ArrayList<>();
        Map<Integer, List<Integer>> plannedLayoutSourceIds = new LinkedHashMap<>();
        // Snapshot taken once, so demands arriving during the build are neither planned nor
        // cleared at publication.
        Set<XcResponseVariantKey> demandedVariants = Set.copyOf(missingVariantKeys);
        int failureCount = 0;
        int signatureCount = 0;
        boolean limited = false;
        for (Layout layout : layouts) {
            if (layout == null || layout.getLayoutId() < 0) {
                log("Skipping invalid XC layout descriptor during exact response prewarm | layoutId="
                        + (layout == null ? "null" : layout.getLayoutId()), LogLevel.INFO);
                continue;
            }
            int layoutSignatureCount = 0;
            try {
                inputRepository.validate();
                List<Integer> layoutSourceIds = exactLayoutSourceIds(layout, inputRepository, inputToken);
                plannedLayoutSourceIds.put(layout.getLayoutId(), layoutSourceIds);
                Map<XcResponseVariantPlanner.SourceSignature, User> representatives =
                        XcResponseVariantPlanner.representatives(layout, layoutSourceIds, users);
                for (var representative : representatives.entrySet()) {
                    if (representative.getKey().sourceIds().isEmpty()) {
                        continue;
                    }
                    if (layoutSignatureCount >= maxSignatures) {
                        limited = true;
                        break;
                    }
                    layoutSignatureCount++;
                    signatureCount++;
                    variants.add(new ExactResponseVariant(layout, representative.getValue(),
                            representative.getKey()));
                }
                for (XcResponseVariantKey demand : demandedVariants) {
                    // A demand is used only if it names the same layout, has sources, and every
                    // source id it names is still referenced by the layout. It is added only when
                    // a representative exists for exactly that signature and that signature is not
                    // already planned.
                    if (demand.layoutId() != layout.getLayoutId() || demand.sourceIds().isEmpty()
                            || !layoutSourceIds.containsAll(demand.sourceIds())) {
                        continue;
                    }
                    XcResponseVariantPlanner.SourceSignature demandedSignature =
                            new XcResponseVariantPlanner.SourceSignature(demand.sourceIds());
                    User representative = representatives.get(demandedSignature);
                    if (representative != null && variants.stream().noneMatch(candidate ->
                            candidate.layout().getLayoutId() == layout.getLayoutId()
                                    && candidate.signature().sourceIds().equals(demandedSignature.sourceIds()))) {
                        // Counts toward signatureCount but not toward the per-layout cap, so
                        // demanded variants can exceed maxSignatures.
                        variants.add(new ExactResponseVariant(layout, representative, demandedSignature));
                        signatureCount++;
                    }
                }
            } catch (XcCacheInputChangedException e) {
                throw e;
            } catch (IOException | RuntimeException e) {
                failureCount++;
                log("Exact XC response layout planning failed | layout=" + layout.getLayoutId()
                        + " | " + e.getMessage(), LogLevel.INFO);
            }
        }
        // The lists and map are immutable copies. layoutCount is the size of the input list,
        // including any descriptors skipped above.
        return new ExactResponsePrewarmPlan(List.copyOf(variants), layouts.size(), signatureCount,
                failureCount, limited, Map.copyOf(plannedLayoutSourceIds), demandedVariants);
    }

    /**
     * Builds one resolver per variant and reuses it for every action of the pass; for example, 3
     * variants with the two live actions give 3 resolvers and 6 fills. A resolver failure counts
     * once and skips all of that variant's actions, each action failure counts separately, and an
     * input change aborts the pass.
     */
    private ExactResponsePrewarmPassResult prewarmExactResponseActionPass(
            XcCacheInputRepository inputRepository, XcExactResponseCache cache, String contentGeneration,
            List<ExactResponseVariant> variants, List<String> actions, String passName,
            AedResolutionContext aedContext, boolean useLoadedRuntime, XcExactResponseBuildProfiler profiler) throws IOException {
        int responseCount = 0;
        int failureCount = 0;
        for (ExactResponseVariant variant : variants) {
            inputRepository.validate();
            long resolverStartedNanos = System.nanoTime();
            final XCContentResolver resolver;
            try {
                resolver = createExactResponseResolver(inputRepository, variant.layout(), variant.user(), aedContext, useLoadedRuntime, profiler);
            } catch (XcCacheInputChangedException e) {
                throw e;
            } catch (IOException | RuntimeException e) {
                failureCount++;
                log("Exact XC response resolver failed | pass=" + passName + " | layout="
                        + variant.layout().getLayoutId() + " | signature=" + variant.signature().value()
                        + " | " + e.getMessage(), LogLevel.INFO);
                continue;
            } finally {
                profiler.recordPhase(passName + ".resolver", System.nanoTime() - resolverStartedNanos);
            }
            for (String action : actions) {
                inputRepository.validate();
                long responseStartedNanos = System.nanoTime();
                try {
                    XcResponseVariantKey key = XcResponseVariantKey.of(variant.layout().getLayoutId(),
                            contentGeneration, variant.signature().sourceIds(), action, null);
                    XcExactResponseCache.FillResult fillResult = cache.getOrFillResult(key,
                            output -> writeExactResponse(inputRepository, resolver, action, null, output), true);
                    // Only generated files are counted; a fill that found an existing file is
                    // profiled but not counted.
                    if (fillResult.generated()) exactResponseGeneratedCount.incrementAndGet();
                    profiler.recordResponse(fillResult.path(), fillResult.generated());
                    if (fillResult.generated()) responseCount++;
                } catch (XcCacheInputChangedException e) {
                    throw e;
                } catch (IOException | RuntimeException e) {
                    failureCount++;
                    log("Exact XC response variant failed | pass=" + passName + " | layout=" + variant.layout().getLayoutId()
                            + " | signature=" + variant.signature().value() + " | action=" + action
                            + " | " + e.getMessage(), LogLevel.INFO);
                } finally {
                    profiler.recordPhase(passName + "." + action, System.nanoTime() - responseStartedNanos);
                }
            }
        }
        return new ExactResponsePrewarmPassResult(responseCount, failureCount);
    }

    /**
     * Builds each demanded key that planning matched to a variant, using the demand's own action
     * and category, so category-scoped misses exist in the new generation. Each demand gets its
     * own resolver. Demands without a planned variant are skipped and do not count as failures.
     */
    private ExactResponsePrewarmPassResult prewarmDemandedResponseVariants(
            XcCacheInputRepository inputRepository, XcExactResponseCache cache, String contentGeneration,
            ExactResponsePrewarmPlan plan, AedResolutionContext aedContext, boolean useLoadedRuntime,
            XcExactResponseBuildProfiler profiler) throws IOException {
        int responseCount = 0;
        int failureCount = 0;
        for (XcResponseVariantKey demand : plan.demandedVariants()) {
            ExactResponseVariant variant = plan.variants().stream()
                    .filter(candidate -> candidate.layout().getLayoutId() == demand.layoutId()
                            && candidate.signature().sourceIds().equals(demand.sourceIds()))
                    .findFirst().orElse(null);
            if (variant == null) {
                continue;
            }
            inputRepository.validate();
            long resolverStartedNanos = System.nanoTime();
            final XCContentResolver resolver;
            try {
                resolver = createExactResponseResolver(inputRepository, variant.layout(), variant.user(),
                        aedContext, useLoadedRuntime, profiler);
            } catch (XcCacheInputChangedException e) {
                throw e;
            } catch (IOException | RuntimeException e) {
                failureCount++;
                log("Exact XC demanded response resolver failed | layout=" + demand.layoutId()
                        + " | " + e.getMessage(), LogLevel.INFO);
                continue;
            } finally {
                profiler.recordPhase("demanded.resolver", System.nanoTime() - resolverStartedNanos);
            }
            try {
                XcResponseVariantKey key = XcResponseVariantKey.of(demand.layoutId(), contentGeneration,
                        demand.sourceIds(), demand.action(), demand.categoryId());
                XcExactResponseCache.FillResult result = cache.getOrFillResult(key,
                        output -> writeExactResponse(inputRepository, resolver, demand.action(),
                                demand.categoryId(), output), true);
                if (result.generated()) exactResponseGeneratedCount.incrementAndGet();
                profiler.recordResponse(result.path(), result.generated());
                if (result.generated()) responseCount++;
            } catch (XcCacheInputChangedException e) {
                throw e;
            } catch (IOException | RuntimeException e) {
                failureCount++;
                log("Exact XC demanded response variant failed | layout=" + demand.layoutId()
                        + " | action=" + demand.action() + " | " + e.getMessage(), LogLevel.INFO);
            }
        }
        return new ExactResponsePrewarmPassResult(responseCount, failureCount);
    }

    /**
     * Matches by variant content rather than by full key equality. A demand recorded against any
     * older generation for the same layout, sources, action and category is therefore cleared as
     * well.
     */
    private void removePublishedDemands(Set<XcResponseVariantKey> demands) {
        if (demands == null || demands.isEmpty()) {
            return;
        }
        for (XcResponseVariantKey published : demands) {
            missingVariantKeys.removeIf(candidate -> sameVariant(candidate, published));
            missingVariantRepairs.keySet().removeIf(candidate -> sameVariant(candidate, published));
        }
    }

    /**
     * Compares every key part except the content generation; categories may be null on either
     * side.
     */
    private boolean sameVariant(XcResponseVariantKey first, XcResponseVariantKey second) {
        return first.layoutId() == second.layoutId()
                && first.sourceIds().equals(second.sourceIds())
                && first.action().equals(second.action())
                && Objects.equals(first.categoryId(), second.categoryId());
    }

    /**
     * Drops null descriptors and negative ids, logs them once as a batch, and returns an immutable
     * list. For example, [id 1, null, id -2 named X] gives [id 1] and logs count=2 entries=[null,
     * id=-2,name=X]. Null or empty input gives an empty list.
     */
    List<Layout> filterValidLayoutDescriptors(List<Layout> layouts) {
        if (layouts == null || layouts.isEmpty()) {
            return List.of();
        }
        ArrayList<Layout> validLayouts = new ArrayList<>(layouts.size());
        ArrayList<String> invalidDetails = new ArrayList<>();
        int invalidCount = 0;
        for (Layout layout : layouts) {
            if (layout == null || layout.getLayoutId() < 0) {
                invalidCount++;
                invalidDetails.add(layout == null ? "null"
                        : "id=" + layout.getLayoutId() + ",name=" + layout.getName());
                continue;
            }
            validLayouts.add(layout);
        }
        if (invalidCount > 0) {
            log("Skipped invalid XC layout descriptors during exact response prewarm | count="
                    + invalidCount + " | entries=" + invalidDetails, LogLevel.INFO);
        }
        return List.copyOf(validLayouts);
    }

    /**
     * Builds the resolver inside readStrict. A strict-read failure is unwrapped to its cause when
     * there is one, and every failure is reported as an input read failure that names the
     * resolver.
     */
    private XCContentResolver createExactResponseResolver(XcCacheInputRepository inputRepository, Layout layout, User user,
                                                          AedResolutionContext aedContext, boolean useLoadedRuntime,
                                                          XcExactResponseBuildProfiler profiler) throws IOException {
        inputRepository.validate();
        try {
            return IPTVBoss.getDatabase().readStrict(() -> new XCContentResolver(layout, user,
                    true, aedContext, useLoadedRuntime, profiler));
        } catch (Database.StrictReadException e) {
            throw new XcCacheInputReadException("exact response resolver",
                    e.getCause() == null ? e : e.getCause());
        } catch (RuntimeException e) {
            throw new XcCacheInputReadException("exact response resolver", e);
        }
    }

    /**
     * Writes one response through a prepared resolver. Inputs are validated before and after, so a
     * write that overlapped an input change ends in the validate exception instead of returning
     * normally. Generator IOExceptions are tunnelled out of readStrict and rethrown unchanged.
     */
    private void writeExactResponse(XcCacheInputRepository inputRepository, XCContentResolver resolver, String action,
                                    String categoryId, OutputStream output) throws IOException {
        inputRepository.validate();
        try {
            IPTVBoss.getDatabase().readStrict(() -> {
                try {
                    XcExactResponseGenerator.writePlayerResponse(output, resolver, action, categoryId);
                    return null;
                } catch (IOException ioException) {
                    throw new ExactResponseGenerationException(ioException);
                }
            });
        } catch (ExactResponseGenerationException e) {
            throw (IOException) e.getCause();
        }
        inputRepository.validate();
    }

    /**
     * Works like the resolver overload, but the generator builds from the layout and user itself.
     * Missing-file repairs use this overload.
     */
    private void writeExactResponse(XcCacheInputRepository inputRepository, Layout layout, User user, String action,
                                    String categoryId, OutputStream output) throws IOException {
        inputRepository.validate();
        try {
            IPTVBoss.getDatabase().readStrict(() -> {
                try {
                    XcExactResponseGenerator.writePlayerResponse(output, layout, user, action, categoryId);
                    return null;
                } catch (IOException ioException) {
                    throw new ExactResponseGenerationException(ioException);
                }
            });
        } catch (ExactResponseGenerationException e) {
            throw (IOException) e.getCause();
        }
        inputRepository.validate();
    }

    /**
     * Returns the layout's referenced source ids, memoised for the current input token. The memo
     * resets when the database instance (compared by reference), the runtime generation or the
     * requested revision changes. The lookup runs outside the lock, and its result is stored only
     * if the token is still current, so a slow thread cannot refill the memo with results from an
     * older token.
     */
    private List<Integer> exactLayoutSourceIds(Layout layout, XcCacheInputRepository inputRepository,
                                               XcCacheInputToken inputToken) throws IOException {
        inputRepository.validate();
        synchronized (exactLayoutPlanLock) {
            if (exactLayoutPlanDatabase != inputToken.database()
                    || exactLayoutPlanRuntimeGeneration != inputToken.runtimeGeneration()
                    || exactLayoutPlanRequestedRevision != inputToken.requestedRevision()) {
                exactLayoutPlanDatabase = inputToken.database();
                exactLayoutPlanRuntimeGeneration = inputToken.runtimeGeneration();
                exactLayoutPlanRequestedRevision = inputToken.requestedRevision();
                exactLayoutSourceIds.clear();
            }
            List<Integer> cached = exactLayoutSourceIds.get(layout.getLayoutId());
            if (cached != null) {
                return cached;
            }
        }
        List<Integer> planned = XcResponseVariantPlanner.referencedSourceIds(layout, inputRepository);
        synchronized (exactLayoutPlanLock) {
            if (exactLayoutPlanDatabase == inputToken.database()
                    && exactLayoutPlanRuntimeGeneration == inputToken.runtimeGeneration()
                    && exactLayoutPlanRequestedRevision == inputToken.requestedRevision()) {
                exactLayoutSourceIds.put(layout.getLayoutId(), planned);
            }
        }
        return planned;
    }

    /**
     * The name has the shape process_<random>-build_<random>-runtime_<runtime
     * generation>-revision_<requested revision>, for example ending in -runtime_7-revision_12. The
     * build UUID makes every call unique even when the token has not changed.
     */
    String exactResponseContentGeneration(XcCacheInputToken inputToken) {
        return exactResponseProcessGeneration + "-build_" + UUID.randomUUID()
                + "-runtime_" + inputToken.runtimeGeneration()
                + "-revision_" + inputToken.requestedRevision();
    }

    private boolean isExactResponseAction(String action) {
        return action != null && EXACT_RESPONSE_ACTIONS.stream()
                .anyMatch(candidate -> candidate.equalsIgnoreCase(action));
    }

    /**
     * Only these list actions accept a category filter; the category list actions do not.
     */
    private boolean isCategoryScopedAction(String action) {
        return "get_live_streams".equalsIgnoreCase(action)
                || "get_vod_streams".equalsIgnoreCase(action)
                || "get_series".equalsIgnoreCase(action);
    }

    /**
     * Reads the cache reference under its lock and fails if no lookup, prewarm or startup step has
     * created a cache yet.
     */
    void streamExactResponse(Path responseFile, OutputStream output) throws IOException {
        XcExactResponseCache cache;
        synchronized (exactResponseCacheLock) {
            cache = exactResponseCache;
        }
        if (cache == null) {
            throw new IOException("Exact XC response cache is not initialized");
        }
        cache.stream(responseFile, output);
    }

    /**
     * Only a lookup that carries a path, normally a HIT, can be streamed.
     */
    void streamExactResponse(ExactResponseLookup lookup, OutputStream output) throws IOException {
        if (lookup == null || lookup.path() == null) {
            throw new IOException("Exact XC response lookup did not contain a response path");
        }
        streamExactResponse(lookup.path(), output);
    }

    /**
     * Queues a fill for one key on the shared fill thread, with at most one task per key at a
     * time. Failures are logged at verbose level, and the key is released in finally.
     */
    private void scheduleExactResponseFill(XcExactResponseCache cache, XcResponseVariantKey key,
                                           XcExactResponseCache.ResponseWriter writer) {
        if (!scheduledExactResponseFills.add(key)) {
            return;
        }
        exactResponseFillExecutor.execute(() -> {
            try {
                XcExactResponseCache.FillResult fillResult = cache.getOrFillResult(key, writer, true);
                if (fillResult.generated()) exactResponseGeneratedCount.incrementAndGet();
            } catch (IOException | RuntimeException e) {
                log("Exact XC response request fill failed | action=" + key.action()
                        + " | layout=" + key.layoutId() + " | " + e.getMessage(), LogLevel.VERBOSE);
            } finally {
                scheduledExactResponseFills.remove(key);
            }
        });
    }

    void recordDirectFallback() {
        directFallbackCount.incrementAndGet();
    }

    /**
     * Registers an already-keyed lookup as missing again and schedules its repair, keeping the
     * first recorded layout and user if an entry already exists. Lookups without a key, or without
     * a layout or user, are ignored.
     */
    void recordDisappearedResponse(ExactResponseLookup lookup, Layout layout, User user) {
        if (lookup == null || lookup.key() == null || layout == null || user == null) {
            return;
        }
        XcResponseVariantKey key = lookup.key();
        missingVariantKeys.add(key);
        missingVariantRepairs.putIfAbsent(key, new MissingVariantRepair(
                layout, user, key.action(), key.categoryId()));
        Path cacheDirectory = getCacheDirectory();
        if (cacheDirectory != null) {
            scheduleMissingVariantRepair(exactResponseCacheFor(cacheDirectory), key,
                    layout, user, key.action(), key.categoryId());
        }
    }

    /**
     * One cache object per directory. A changed xcFilesPath replaces it, and every caller then
     * shares the new instance.
     */
    private XcExactResponseCache exactResponseCacheFor(Path cacheDirectory) {
        synchronized (exactResponseCacheLock) {
            if (exactResponseCache == null || !cacheDirectory.equals(exactResponseCacheDirectory)) {
                exactResponseCacheDirectory = cacheDirectory;
                exactResponseCache = new XcExactResponseCache(cacheDirectory);
            }
            return exactResponseCache;
        }
    }

    private void cleanupExactResponseCacheForCurrentDirectory(String reason) {
        Path cacheDirectory = getCacheDirectory();
        if (cacheDirectory != null) {
            cleanupExactResponseCache(exactResponseCacheFor(cacheDirectory), null, reason);
        }
    }

    /**
     * Collects every generation still in use: the given one, those of queued fills and repairs,
     * and the build in progress. These are passed as protected to the disk-ceiling enforcement
     * along with the configured size and grace period. The sets are read at one moment, and errors
     * defer cleanup instead of propagating.
     */
    private void cleanupExactResponseCache(XcExactResponseCache cache, String protectedGeneration,
                                           String reason) {
        try {
            Set<String> protectedGenerations = new HashSet<>();
            if (protectedGeneration != null) {
                protectedGenerations.add(protectedGeneration);
            }
            scheduledExactResponseFills.stream()
                    .map(XcResponseVariantKey::contentGeneration)
                    .forEach(protectedGenerations::add);
            scheduledMissingRepairs.stream()
                    .map(XcResponseVariantKey::contentGeneration)
                    .forEach(protectedGenerations::add);
            String generationInProgress = exactResponseGenerationInProgress.get();
            if (generationInProgress != null) {
                protectedGenerations.add(generationInProgress);
            }
            XcExactResponseCache.CleanupResult result = cache.enforceDiskCeiling(
                    exactResponseCacheMaxBytes(), exactResponseCacheRetireGrace(), protectedGenerations);
            if (result.deletedGenerations() > 0) {
                log("Cleaned retired exact XC response generations | reason=" + reason
                        + " | deletedGenerations=" + result.deletedGenerations()
                        + " | deletedBytes=" + result.deletedBytes()
                        + " | remainingBytes=" + result.remainingBytes(), LogLevel.INFO);
            }
        } catch (IOException | RuntimeException e) {
            log("Exact XC response generation cleanup deferred | reason=" + reason
                    + " | " + e.getMessage(), LogLevel.INFO);
        }
    }

    /**
     * The property value is in bytes: "1073741824" gives 1 GiB, while "0", "-5" or "1G" fall back
     * to the default.
     */
    private long exactResponseCacheMaxBytes() {
        String configured = System.getProperty(EXACT_RESPONSE_CACHE_MAX_BYTES_PROPERTY,
                Long.toString(DEFAULT_EXACT_RESPONSE_CACHE_MAX_BYTES));
        try {
            long value = Long.parseLong(configured);
            return value > 0L ? value : DEFAULT_EXACT_RESPONSE_CACHE_MAX_BYTES;
        } catch (NumberFormatException ignored) {
            return DEFAULT_EXACT_RESPONSE_CACHE_MAX_BYTES;
        }
    }

    /**
     * Expects ISO-8601 duration text as Duration.parse accepts it, for example "PT30M". Unparsable
     * text falls back to one hour.
     */
    private Duration exactResponseCacheRetireGrace() {
        String configured = System.getProperty(EXACT_RESPONSE_CACHE_RETIRE_GRACE_PROPERTY,
                DEFAULT_EXACT_RESPONSE_CACHE_RETIRE_GRACE.toString());
        try {
            return Duration.parse(configured);
        } catch (RuntimeException ignored) {
            return DEFAULT_EXACT_RESPONSE_CACHE_RETIRE_GRACE;
        }
    }

    /**
     * Per-layout signature cap; non-positive or unparsable values fall back to 256.
     */
    private int exactResponsePrewarmMaxSignatures() {
        String configured = System.getProperty(EXACT_RESPONSE_PREWARM_MAX_SIGNATURES_PROPERTY,
                Integer.toString(DEFAULT_EXACT_RESPONSE_PREWARM_MAX_SIGNATURES));
        try {
            int value = Integer.parseInt(configured);
            return value > 0 ? value : DEFAULT_EXACT_RESPONSE_PREWARM_MAX_SIGNATURES;
        } catch (NumberFormatException ignored) {
            return DEFAULT_EXACT_RESPONSE_PREWARM_MAX_SIGNATURES;
        }
    }

    private boolean shouldUseLoadedRuntime() {
        return IPTVBoss.isServerInstance();
    }

    /**
     * Null when xcFilesPath is unset or blank, and every caller treats that as the cache being
     * unavailable.
     */
    private Path getCacheDirectory() {
        String xcFilesPath = IPTVBoss.getXcFilesPath();
        return xcFilesPath == null || xcFilesPath.isBlank() ? null : Path.of(xcFilesPath);
    }

    /**
     * Runs cleanup, then reports whether an epoch-compatible active generation exists. It returns
     * only PRESERVED_STALE or MISSING, so rebuildRequired is always true for its result, even when
     * old files can be served. The compatibility check may also lift the restore fence.
     */
    public StartupCacheStatus prepareStartupCachesForServing() {
        if (!isExactResponseCacheEnabled()) {
            log("Exact XC response cache is disabled; serving directly from the database.", LogLevel.INFO);
            return StartupCacheStatus.MISSING;
        }
        Path cacheDirectory = getCacheDirectory();
        if (cacheDirectory == null) {
            log("No exact XC response cache directory was available at startup.", LogLevel.INFO);
            return StartupCacheStatus.MISSING;
        }
        XcExactResponseCache cache = exactResponseCacheFor(cacheDirectory);
        try {
            cleanupExactResponseCache(cache, null, "startup");
            XcExactResponseCache.ActiveGenerationLookup active = cache.activeGenerationResult();
            if (active.outcome() == XcExactResponseCache.LookupOutcome.HIT && active.index() != null
                    && isRestoreEpochCompatible(active.index())) {
                log("Prepared published exact XC response generation for startup serving | activeGeneration="
                        + active.index().generation() + " | restoreEpoch="
                        + active.index().restoreEpoch(), LogLevel.INFO);
                return StartupCacheStatus.PRESERVED_STALE;
            }
            log("Published exact XC response generation is not yet available at startup; legacy files are retained for prewarm.",
                    LogLevel.INFO);
        } catch (RuntimeException e) {
            log("Could not inspect the preserved exact XC response cache at startup.", LogLevel.INFO);
            log(e, LogLevel.INFO);
        }
        log("No preserved exact XC response generation was available at startup.", LogLevel.INFO);
        return StartupCacheStatus.MISSING;
    }

    /**
     * While this flag is set, prewarm passes wait up to 30 seconds and missing-file repairs are
     * deferred. completeStartupMetadataPreload must follow, or prewarms end with an input-changed
     * exception.
     */
    public void beginStartupMetadataPreload() {
        startupMetadataPreloadInProgress.set(true);
    }

    public void completeStartupMetadataPreload() {
        startupMetadataPreloadInProgress.set(false);
    }

    /**
     * True only when, after cleanup, an epoch-compatible active generation is available to serve;
     * any inspection error yields false.
     */
    public boolean ensureServingCachesReadyForReload() {
        if (!isExactResponseCacheEnabled()) {
            return false;
        }
        Path cacheDirectory = getCacheDirectory();
        if (cacheDirectory == null) {
            return false;
        }
        XcExactResponseCache cache = exactResponseCacheFor(cacheDirectory);
        try {
            cleanupExactResponseCache(cache, null, "reload");
            XcExactResponseCache.ActiveGenerationLookup active = cache.activeGenerationResult();
            return active.outcome() == XcExactResponseCache.LookupOutcome.HIT
                    && active.index() != null
                    && isRestoreEpochCompatible(active.index());
        } catch (RuntimeException e) {
            log("Could not inspect the preserved exact XC response cache for reload serving.", LogLevel.INFO);
            log(e, LogLevel.INFO);
            return false;
        }
    }

    /**
     * Starts a new restore epoch: increments it (for example 4 to 5), raises the fence, and
     * persists the fence before the epoch. The fence file holds the new epoch, so if the process
     * stops between the two writes, loading takes the larger value and still lands on 5. Queued
     * fills and remembered demands are dropped because their keys describe content from before the
     * restore. Throws once the epoch has reached Long.MAX_VALUE.
     */
    public RestoreEpochTransition beginRestoreCacheEpoch() {
        synchronized (restoreEpochLock) {
            ensureRestoreEpochLoadedLocked();
            long next = restoreEpoch == Long.MAX_VALUE ? Long.MAX_VALUE : restoreEpoch + 1L;
            if (next == Long.MAX_VALUE && restoreEpoch == Long.MAX_VALUE) {
                throw new IllegalStateException("Restore epoch exhausted");
            }
            RestoreEpochTransition transition = new RestoreEpochTransition(
                    restoreEpoch, restoreFenceActive, next);
            restoreEpoch = next;
            restoreFenceActive = true;
            persistRestoreFenceLocked();
            persistRestoreEpochLocked();
            scheduledExactResponseFills.clear();
            missingVariantKeys.clear();
            missingVariantRepairs.clear();
            return transition;
        }
    }

    /**
     * Restores the epoch and fence recorded in the transition and rewrites or deletes the fence
     * file to match. The fills and demands dropped when the epoch began are not restored. A null
     * transition does nothing.
     */
    public void rollbackRestoreCacheEpoch(RestoreEpochTransition transition) {
        if (transition == null) {
            return;
        }
        synchronized (restoreEpochLock) {
            ensureRestoreEpochLoadedLocked();
            restoreEpoch = transition.previousEpoch();
            restoreFenceActive = transition.previousFenceActive();
            persistRestoreEpochLocked();
            if (restoreFenceActive) {
                persistRestoreFenceLocked();
            } else {
                clearRestoreFenceLocked();
            }
        }
    }

    /**
     * Re-runs the compatibility check for a generation that should now be active; that check's
     * side effect lifts the fence when the generation carries the current epoch. Lookup failures
     * are logged, not thrown.
     */
    public void completeRestoreEpochIfCompatible(XcExactResponseCache cache, String generation) {
        try {
            XcExactResponseCache.GenerationIndex active = cache.activeIndex();
            if (active == null || !generation.equals(active.generation()) || !isRestoreEpochCompatible(active)) {
                return;
            }
        } catch (IOException | RuntimeException e) {
            log("Published XC cache could not reconcile the restore epoch: " + e.getMessage(), LogLevel.INFO);
        }
    }


    /**
     * Passing true starts a new epoch exactly as beginRestoreCacheEpoch does. Passing false clears
     * the fence but keeps the epoch value.
     */
    public void setRestoreCacheFence(boolean enabled) {
        if (enabled) {
            beginRestoreCacheEpoch();
            return;
        }
        synchronized (restoreEpochLock) {
            ensureRestoreEpochLoadedLocked();
            clearRestoreFenceLocked();
        }
    }

    /**
     * Loads the persisted value on first use, or after the cache directory has changed.
     */
    private long currentRestoreEpoch() {
        synchronized (restoreEpochLock) {
            ensureRestoreEpochLoadedLocked();
            return restoreEpoch;
        }
    }

    /**
     * Example with epoch 5 and the fence up: an index from epoch 4 is servable, and an index from
     * epoch 5 is servable and clears the fence, after which epoch-4 indexes are refused. Failures
     * while loading or clearing report the index as incompatible.
     */
    private boolean isRestoreEpochCompatible(XcExactResponseCache.GenerationIndex index) {
        if (index == null) {
            return false;
        }
        synchronized (restoreEpochLock) {
            try {
                ensureRestoreEpochLoadedLocked();
                // A generation from the current epoch lifts the fence; while the fence is up, older generations stay servable.
                if (index.restoreEpoch() == restoreEpoch) {
                    if (restoreFenceActive) {
                        clearRestoreFenceLocked();
                    }
                    return true;
                }
                return restoreFenceActive;
            } catch (RuntimeException e) {
                return false;
            }
        }
    }

    /**
     * Reloads when state was never loaded or xcFilesPath now points elsewhere; with no directory
     * the state is epoch 0 with no fence and nothing is persisted. Otherwise the epoch file is
     * read, with negatives clamped to 0 and unparsable text giving 0. A fence file then raises the
     * epoch to its own value if larger, or by one if unparsable: epoch 3 with fence 5 gives 5, and
     * epoch 3 with unreadable fence text gives 4. The merged epoch is written back.
     */
    private void ensureRestoreEpochLoadedLocked() {
        Path cacheDirectory = getCacheDirectory();
        if (restoreEpochLoaded && Objects.equals(restoreEpochDirectory, cacheDirectory)) {
            return;
        }
        if (cacheDirectory == null) {
            restoreEpoch = 0L;
            restoreFenceActive = false;
            restoreEpochLoaded = true;
            restoreEpochDirectory = null;
            return;
        }
        Path root = cacheDirectory.resolve("exact-response");
        try {
            restoreEpoch = 0L;
            restoreFenceActive = false;
            Files.createDirectories(root);
            Path epochFile = root.resolve(RESTORE_EPOCH_FILE);
            if (Files.isRegularFile(epochFile)) {
                try {
                    long value = Long.parseLong(Files.readString(epochFile).trim());
                    restoreEpoch = Math.max(0L, value);
                } catch (NumberFormatException ignored) {
                    restoreEpoch = 0L;
                }
            }
            Path fence = root.resolve(RESTORE_CACHE_FENCE_MARKER);
            if (Files.isRegularFile(fence)) {
                restoreFenceActive = true;
                try {
                    long fencedEpoch = Long.parseLong(Files.readString(fence).trim());
                    if (fencedEpoch > restoreEpoch) {
                        restoreEpoch = fencedEpoch;
                    }
                } catch (NumberFormatException ignored) {
                    restoreEpoch = restoreEpoch == Long.MAX_VALUE ? Long.MAX_VALUE : restoreEpoch + 1L;
                }
            }
            restoreEpochDirectory = cacheDirectory;
            restoreEpochLoaded = true;
            persistRestoreEpochLocked();
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the persisted restore epoch", e);
        }
    }

    /**
     * Fails with IllegalStateException when no directory is configured or when the write fails;
     * the value itself is written atomically.
     */
    private void persistRestoreEpochLocked() {
        Path cacheDirectory = getCacheDirectory();
        if (cacheDirectory == null) {
            throw new IllegalStateException("XC cache directory is unavailable");
        }
        Path root = cacheDirectory.resolve("exact-response");
        try {
            Files.createDirectories(root);
            atomicWriteText(root.resolve(RESTORE_EPOCH_FILE), Long.toString(restoreEpoch));
        } catch (IOException e) {
            throw new IllegalStateException("Could not persist the restore epoch", e);
        }
    }

    private void persistRestoreFenceLocked() {
        Path cacheDirectory = getCacheDirectory();
        if (cacheDirectory == null) {
            throw new IllegalStateException("XC cache directory is unavailable");
        }
        Path root = cacheDirectory.resolve("exact-response");
        try {
            Files.createDirectories(root);
            atomicWriteText(root.resolve(RESTORE_CACHE_FENCE_MARKER), Long.toString(restoreEpoch));
        } catch (IOException e) {
            throw new IllegalStateException("Could not persist the restore cache fence", e);
        }
    }

    /**
     * The in-memory flag drops only after the file is gone. With no directory configured, neither
     * the file nor the flag changes.
     */
    private void clearRestoreFenceLocked() {
        Path cacheDirectory = getCacheDirectory();
        if (cacheDirectory == null) {
            return;
        }
        try {
            Files.deleteIfExists(cacheDirectory.resolve("exact-response").resolve(RESTORE_CACHE_FENCE_MARKER));
            restoreFenceActive = false;
        } catch (IOException e) {
            throw new IllegalStateException("Could not clear the restore cache fence", e);
        }
    }

    /**
     * Writes the text plus a newline to a uniquely named sibling, forces it to storage, then
     * atomically replaces the target, so readers see either the old or the new value. Filesystems
     * without atomic move are refused. The finally delete removes the temporary file when any step
     * failed; after a successful move there is nothing left to delete.
     */
    private void atomicWriteText(Path target, String value) throws IOException {
        Path temporary = target.resolveSibling(target.getFileName() + "." + UUID.randomUUID() + ".tmp");
        try {
            Files.writeString(temporary, value + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                channel.force(true);
            }
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            throw new IOException("Atomic restore state publication is required", e);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Schedules at most once per process, and a null executor is ignored. The first run lands at
     * the next top of the hour, then runs repeat hourly at a fixed rate. Each run cleans the
     * current directory and requests a prewarm while the cache is enabled.
     */
    public void scheduleHourlyRefresh(ScheduledExecutorService executor) {
        if (executor == null || !hourlyRefreshScheduled.compareAndSet(false, true)) {
            return;
        }
        long initialDelayMillis = computeMillisUntilNextHour();
        executor.scheduleAtFixedRate(() -> {
            if (!isExactResponseCacheEnabled()) {
                return;
            }
            cleanupExactResponseCacheForCurrentDirectory("hourly-refresh");
            scheduleExactResponsePrewarm("hourly-refresh");
        }, initialDelayMillis, Duration.ofHours(1).toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Polls every 100 ms for up to 30 seconds. A timeout or an interrupt is reported as an input
     * change, so the pass is recorded under the input-generation-changed backoff category.
     */
    private void awaitStartupMetadataPreload(String reason) throws XcCacheInputChangedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30L);
        boolean loggedWait = false;
        while (startupMetadataPreloadInProgress.get()) {
            if (!loggedWait) {
                log("Waiting for startup metadata preload before exact XC response prewarm | reason="
                        + reason, LogLevel.INFO);
                loggedWait = true;
            }
            if (System.nanoTime() >= deadline) {
                throw new XcCacheInputChangedException("startup metadata preload did not settle");
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new XcCacheInputChangedException("prewarm interrupted while awaiting startup metadata");
            }
        }
    }

    /**
     * Computes the local-time delay to the next full hour: at 10:42:30 the target is 11:00:00 and
     * the result is 1,050,000 ms.
     */
    private long computeMillisUntilNextHour() {
        ZonedDateTime now = ZonedDateTime.now();
        ZonedDateTime nextHour = now.truncatedTo(ChronoUnit.HOURS).plusHours(1L);
        return Math.max(0L, Duration.between(now, nextHour).toMillis());
    }

    /**
     * Logs the backoff skip at most about once per minute, timing with the monotonic nanoTime
     * clock rather than wall-clock time.
     */
    private void logCooldownSkip(String reason) {
        long now = System.nanoTime();
        long previous = lastCooldownLogNanos.get();
        if (previous == Long.MIN_VALUE || now - previous >= TimeUnit.MINUTES.toNanos(1L)) {
            lastCooldownLogNanos.set(now);
            log("Skipping exact XC response prewarm because backoff is active | reason=" + reason
                    + " | cooldownRemainingMillis=" + rebuildCooldownRemainingMillis()
                    + " | failureCategory=" + rebuildBackoff.lastFailureCategory(), LogLevel.INFO);
        }
    }

    private String normalizeReason(String reason) {
        return reason == null || reason.isBlank() ? "unspecified" : reason;
    }

    public long rebuildCooldownRemainingMillis() {
        return TimeUnit.NANOSECONDS.toMillis(rebuildBackoff.remainingNanos());
    }

    /**
     * IDLE after a success or an empty layout set, RUNNING during a pass, and DEGRADED after any
     * failure.
     */
    public enum RebuildStatus { IDLE, RUNNING, DEGRADED }

    /**
     * PRESERVED_FRESH is the only status that does not require a rebuild.
     */
    public enum StartupCacheStatus {
        PRESERVED_FRESH(false),
        PRESERVED_STALE(true),
        MISSING(true);

        private final boolean rebuildRequired;

        StartupCacheStatus(boolean rebuildRequired) {
            this.rebuildRequired = rebuildRequired;
        }

        public boolean rebuildRequired() {
            return rebuildRequired;
        }
    }

    /**
     * Published whole through an AtomicReference, so readers never see fields from two different
     * phases. Every call in this class passes a null currentLayoutId and zero fill and
     * retired-generation counts.
     */
    public record MemoryDiagnostics(
            String phase,
            Integer currentLayoutId,
            long layoutCount,
            long signatureCount,
            long responseCount,
            long activeFillCount,
            long retiredGenerationCount,
            String activeGeneration
    ) {
        static MemoryDiagnostics empty() {
            return new MemoryDiagnostics("idle", null, 0L, 0L, 0L, 0L, 0L, null);
        }
    }

    private void updateMemoryDiagnostics(String phase, Integer currentLayoutId, int layoutCount, int signatureCount,
                                         int responseCount, long activeFillCount,
                                         long retiredGenerationCount, String activeGeneration) {
        memoryDiagnostics.set(new MemoryDiagnostics(phase, currentLayoutId, layoutCount,
                signatureCount, responseCount, activeFillCount, retiredGenerationCount, activeGeneration));
    }

    /**
     * Messages are dropped when no main logger exists.
     */
    private void log(String message, LogLevel level) {
        Logger logger = IPTVBoss.getMainLogger();
        if (logger != null) {
            logger.write(message, level);
        }
    }

    private void log(Exception exception, LogLevel level) {
        Logger logger = IPTVBoss.getMainLogger();
        if (logger != null) {
            logger.write(exception, level);
        }
    }
}
