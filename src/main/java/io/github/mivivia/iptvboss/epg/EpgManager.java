/*
 * Keeps the application's EPG sources, the catalog of provided sources, new tags and the Boss
 * Sports data lifecycle, and orders sports channels for a layout group. Sports loading goes from
 * ensureBossSportsDataReady to loadEventData and then completeSportsRefresh. The entry method
 * checks eligibility and, under bossSportsLoadLock, either reuses a ready result, joins an
 * unfinished load or starts a new numbered attempt. loadEventData fetches and writes on a pool
 * thread and rechecks at each stage that the attempt is still current. bossSportsDatabaseWrites
 * counts write sections, so other code can wait for them through awaitBossSportsDatabaseWrites.
 * getSportsChannelList sorts channels into buckets and joins them in the group's sort-option
 * order.
 */
package io.github.mivivia.iptvboss.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.epg.events.AedEvent;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossSport;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LayoutGroup.SportsSortBucket;
import io.github.mivivia.iptvboss.layouts.LayoutGroup.SportsSortOption;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.panels.dialogs.epg.EditEpg;
import io.github.mivivia.iptvboss.services.AEDChannelUpdater;
import io.github.mivivia.iptvboss.services.AEDStateValidity;
import io.github.mivivia.iptvboss.services.AedAssignmentMigrationService;
import io.github.mivivia.iptvboss.services.AedNoMatchRetryService;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.services.AedStateResolver;
import io.github.mivivia.iptvboss.services.RegexAEDService;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.requests.RequestManager;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.time.MetadataTimeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.scene.control.Alert;

public class EpgManager {
    /**
     * URL template for the sports feed. loadEventData fills {token} with the config's validation
     * token and {license} with the config's license token.
     */
    private static final String bossSportsUrl = "https://download2.vendor.example/{token}/{license}/EPG/sports.json";
    /**
     * Loaded sources in display order. The list is returned to callers as is, not copied.
     * saveEpgOrder stores each source's index as its order, and removeEpgSource takes a source out
     * later, on the FX thread.
     */
    private final ArrayList<EpgSource> epgSources = new ArrayList<>();
    /**
     * Provided sources keyed by display name, filled by processEpgSources. Insertion order is
     * kept, and a later catalog line with the same name replaces the earlier entry.
     */
    private final LinkedHashMap<String, BossEPGSource> providedSources = new LinkedHashMap<>();
    private final ArrayList<NewTag> newTags = new ArrayList<>();
    /**
     * Guards the load fields (future, database, generation, last result) and makes loadEventData's
     * final currency check and database write atomic against a new attempt starting.
     */
    private final Object bossSportsLoadLock = new Object();
    /**
     * Number of sports-related database write sections in progress. Each section increments it on
     * entry and decrements it in a finally block; awaitBossSportsDatabaseWrites polls it until it
     * reaches zero.
     */
    private final AtomicInteger bossSportsDatabaseWrites = new AtomicInteger(0);
    /**
     * Source of attempt ids. incrementAndGet means the first attempt gets 1 and every later
     * attempt gets a larger id.
     */
    private final AtomicLong bossSportsAttemptSequence = new AtomicLong();
    /**
     * Fetches and decodes the sports list for a URI. A thrown RuntimeException, a null return or
     * an empty list each make the load fail at the "json" stage.
     */
    private final Function<URI, List<BossSport>> bossSportsDataLoader;
    private CompletableFuture<SportsRefreshResult> bossSportsLoadFuture;
    private Database bossSportsLoadDatabase;
    /**
     * Starts at Long.MIN_VALUE, so no real load matches before the first attempt records its
     * generation.
     */
    private long bossSportsLoadGeneration = Long.MIN_VALUE;
    /**
     * Volatile because the async load stages read it without holding the lock. A newer attempt
     * overwrites it, and every older attempt then fails its currency checks.
     */
    private volatile long bossSportsLoadAttemptId = Long.MIN_VALUE;
    /**
     * Set after a successful database write, or when a cached ready result is reused. Cleared when
     * a new attempt starts or an attempt ends without being ready. Read by
     * isBossSportsDataAvailableForAedRetry.
     */
    private volatile boolean bossSportsDataCommittedForAedRetry;
    /**
     * Last result recorded by a current attempt. A non-forcing call returns it directly while it
     * is ready and the database and generation still match.
     */
    private SportsRefreshResult lastSportsRefreshResult;

    /**
     * The production constructor downloads the provided-source catalog on the calling thread and
     * fetches sports data with RequestManager's JSON mapping.
     */
    public EpgManager() {
        this(true, uri -> RequestManager.getMappedObject(uri, new BossSportListTypeReference()));
    }

    /**
     * Lets the caller skip the catalog download and inject a sports loader. A null loader fails at
     * once with NullPointerException.
     */
    EpgManager(boolean loadProvidedSources, Function<URI, List<BossSport>> bossSportsDataLoader) {
        this.bossSportsDataLoader = Objects.requireNonNull(bossSportsDataLoader);
        if (loadProvidedSources) {
            addProvidedSources();
        }
    }

    /**
     * Forces a new refresh and returns without waiting. The database and generation are captured
     * first so the completion callback can tell whether the runtime has moved on. The callback
     * runs with the captured database bound as the execution database, and any alert is shown on
     * the FX thread.
     */
    public void loadBossSportsData(boolean withAlert) {
        var targetDatabase = IPTVBoss.getDatabase();
        var runtimeGeneration = IPTVBoss.getRuntimeGeneration();
        var refresh = ensureBossSportsDataReady(true);
        refresh.whenComplete((result, throwable) -> IPTVBoss.withExecutionDatabase(
                targetDatabase,
                () -> {
                    // A stale runtime context, a null result or an exception produces neither a
                    // log line nor an alert.
                    if (throwable != null || result == null
                            || !IPTVBoss.isCurrentRuntimeContext(targetDatabase, this, runtimeGeneration)) {
                        return null;
                    }
                    if (result.ready()) {
                        IPTVBoss.getMainLogger().write("Successfully Loaded Sports Data", LogLevel.INFO);
                        if (withAlert) {
                            Platform.runLater(() -> sendAlert("Successfully Loaded Sports Data", true));
                        }
                    } else {
                        IPTVBoss.getMainLogger().write("Sports Data Failed to Load", LogLevel.INFO);
                        if (withAlert) {
                            Platform.runLater(() -> sendAlert("Sports Data Failed to Load", false));
                        }
                    }
                    return null;
                }));
    }

    /**
     * Forces a refresh and waits up to timeoutMillis, returning true only for a ready result. On
     * timeout, interruption or execution failure it marks sports data unloaded for the captured
     * database and generation and returns false. A timeout does not cancel the refresh, which can
     * still finish later and mark the data loaded through completeSportsRefresh.
     */
    public boolean loadBossSportsDataBlocking(boolean withAlert, long timeoutMillis) {
        var targetDatabase = IPTVBoss.getDatabase();
        var runtimeGeneration = IPTVBoss.getRuntimeGeneration();
        var refresh = ensureBossSportsDataReady(true);
        try {
            var result = refresh.get(timeoutMillis, TimeUnit.MILLISECONDS);
            if (result.ready()) {
                IPTVBoss.getMainLogger().write("Successfully Loaded Sports Data", LogLevel.INFO);
                if (withAlert) {
                    Platform.runLater(() -> sendAlert("Successfully Loaded Sports Data", true));
                }
            } else {
                IPTVBoss.getMainLogger().write("Sports Data Failed to Load", LogLevel.INFO);
                if (withAlert) {
                    Platform.runLater(() -> sendAlert("Sports Data Failed to Load", false));
                }
            }
            return result.ready();
        } catch (TimeoutException e) {
            IPTVBoss.setSportsDataLoaded(false, targetDatabase, runtimeGeneration);
            IPTVBoss.getMainLogger().write("Timed out waiting for Boss Sports data to load", LogLevel.INFO);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the wait cleared, so callers further up can still
            // see the interruption.
            Thread.currentThread().interrupt();
            IPTVBoss.setSportsDataLoaded(false, targetDatabase, runtimeGeneration);
            IPTVBoss.getMainLogger().write("Interrupted while waiting for Boss Sports data to load", LogLevel.INFO);
        } catch (ExecutionException e) {
            IPTVBoss.setSportsDataLoaded(false, targetDatabase, runtimeGeneration);
            IPTVBoss.getMainLogger().write("Boss Sports load failed: " + e.getMessage(), LogLevel.INFO);
        }
        return false;
    }

    /**
     * Non-forcing entry: returns a cached ready result or joins an unfinished load when both
     * belong to the current database and generation, and otherwise starts a new attempt.
     */
    public CompletableFuture<SportsRefreshResult> ensureBossSportsDataReady() {
        return ensureBossSportsDataReady(false);
    }

    /**
     * When ineligible, returns a completed not-ready future and changes no state. Otherwise all
     * decisions run under the lock. For example, two non-forcing callers in one generation get the
     * same future for attempt 1. A forced call always starts attempt 2, and attempt 1's later
     * stages then fail their currency checks with stage "runtime". The returned future is built so
     * that failures arrive as failed results rather than as exceptions.
     */
    private CompletableFuture<SportsRefreshResult> ensureBossSportsDataReady(boolean forceRefresh) {
        var targetDatabase = IPTVBoss.getDatabase();
        var runtimeGeneration = IPTVBoss.getRuntimeGeneration();
        var databasePresent = targetDatabase != null;
        var managerCurrent = IPTVBoss.getEpgManger() == this;
        var loadEligible = canLoadBossSportsData();
        if (!databasePresent || !managerCurrent || !loadEligible) {
            // Every failing check contributes a reason. A missing database plus an ineligible
            // account gives "database-missing,sports-load-ineligible".
            var reason = joinReasons(
                    !databasePresent ? "database-missing" : null,
                    !managerCurrent ? "epg-manager-not-current" : null,
                    !loadEligible ? "sports-load-ineligible" : null);
            return CompletableFuture.completedFuture(SportsRefreshResult.notReady(
                    runtimeGeneration, targetDatabase, "eligibility", reason));
        }
        synchronized (bossSportsLoadLock) {
            // Reuse path: the result is ready and belongs to this database and generation. Both
            // flags are set again so they agree with the returned result.
            if (!forceRefresh && lastSportsRefreshResult != null && lastSportsRefreshResult.ready()
                    && bossSportsLoadDatabase == targetDatabase
                    && bossSportsLoadGeneration == runtimeGeneration) {
                bossSportsDataCommittedForAedRetry = true;
                IPTVBoss.setSportsDataLoaded(true, targetDatabase, runtimeGeneration);
                return CompletableFuture.completedFuture(lastSportsRefreshResult);
            }
            // Joins an unfinished load for the same database and generation instead of starting a
            // parallel fetch.
            if (!forceRefresh && bossSportsLoadFuture != null && !bossSportsLoadFuture.isDone()
                    && bossSportsLoadDatabase == targetDatabase
                    && bossSportsLoadGeneration == runtimeGeneration) {
                return bossSportsLoadFuture;
            }
            // Clears both flags before the new attempt starts, so readers see unloaded data until
            // this attempt completes.
            bossSportsDataCommittedForAedRetry = false;
            IPTVBoss.setSportsDataLoaded(false, targetDatabase, runtimeGeneration);
            bossSportsLoadDatabase = targetDatabase;
            bossSportsLoadGeneration = runtimeGeneration;
            // The id is taken and published while the lock is held, so the async stages and the
            // completion hook can compare against it.
            var attemptId = bossSportsAttemptSequence.incrementAndGet();
            bossSportsLoadAttemptId = attemptId;
            var correlation = sportsRefreshCorrelation("attempt", attemptId, runtimeGeneration, targetDatabase);
            // On loader success, completeSportsRefresh produces the result. On loader failure, its
            // stage, reason, duration and counts become a failed result. Any exception, including
            // the RuntimeException thrown by completeSportsRefresh, becomes a failed "pipeline"
            // result with zero counts.
            var refresh = this.loadEventData(targetDatabase, runtimeGeneration, attemptId)
                    .thenApply(loaded -> loaded.success()
                            ? completeSportsRefresh(targetDatabase, runtimeGeneration, attemptId, loaded)
                            : SportsRefreshResult.failed(
                            runtimeGeneration, targetDatabase, loaded.failureStage(), loaded.failureReason(),
                            loaded.durationMillis(), loaded.counts()))
                    .exceptionally(throwable -> SportsRefreshResult.failed(
                            runtimeGeneration, targetDatabase, "pipeline",
                            "pipeline-exception " + safeThrowableDescription(throwable), 0,
                            SportsDataCounts.empty()));
            bossSportsLoadFuture = refresh;
            // Runs under the lock and does nothing once a newer attempt has replaced this one.
            // This keeps a late completion from overwriting newer state.
            refresh.whenComplete((result, throwable) -> {
                synchronized (bossSportsLoadLock) {
                    if (bossSportsLoadAttemptId != attemptId) {
                        return;
                    }
                    // Any outcome that is not both refreshed and ready withdraws the retry
                    // availability.
                    if (throwable != null || result == null || !result.refreshSucceeded() || !result.ready()) {
                        bossSportsDataCommittedForAedRetry = false;
                    }
                    // Successful refreshes were already logged inside completeSportsRefresh, so
                    // only unsuccessful ones are logged here.
                    if (throwable == null && result != null) {
                        lastSportsRefreshResult = result;
                        if (!result.refreshSucceeded()) {
                            logSportsRefreshSummary(result, correlation);
                        }
                    }
                    // A not-ready future is dropped so the next call starts fresh. A ready future
                    // stays stored, but the join check needs an unfinished future, so a done one
                    // is never handed out by that branch.
                    if (bossSportsLoadFuture == refresh && (throwable != null || result == null || !result.ready())) {
                        bossSportsLoadFuture = null;
                    }
                }
            });
            return refresh;
        }
    }

    /**
     * Requires an authorization, a Pro membership and no active database transition. A missing
     * authorization returns false without logging; the other two cases log why before returning
     * false.
     */
    private boolean canLoadBossSportsData() {
        var authorization = IPTVBoss.getBossAuthorization();
        var authorizationPresent = authorization != null;
        var proMember = authorizationPresent && authorization.isProMember();
        var transitionActive = IPTVBoss.isDatabaseTransitionInProgress();
        if (!authorizationPresent) {
            return false;
        }
        if (!proMember) {
            if (IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write("Boss Sports skipped for non-Pro account", LogLevel.INFO);
            }
            return false;
        }
        if (transitionActive) {
            if (IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write("Skipping Boss Sports load while a database transition is active", LogLevel.INFO);
            }
            return false;
        }
        return true;
    }

    /**
     * Final step of a successful load. It runs inside withStableDatabase and withExecutionDatabase
     * and counts as a database write. A superseded attempt gets a not-ready "runtime" result that
     * keeps the load's counts. Any exception is wrapped in a RuntimeException, which the pipeline
     * turns into a failed result.
     */
    private SportsRefreshResult completeSportsRefresh(
            Database targetDatabase, long runtimeGeneration, long attemptId, SportsLoadResult loaded) {
        var correlation = sportsRefreshCorrelation("attempt", attemptId, runtimeGeneration, targetDatabase);
        try {
            return IPTVBoss.withStableDatabase(() -> {
                bossSportsDatabaseWrites.incrementAndGet();
                try {
                    return IPTVBoss.withExecutionDatabase(targetDatabase, () -> {
                        if (!isCurrentSportsAttempt(targetDatabase, runtimeGeneration, attemptId)) {
                            return SportsRefreshResult.notReady(
                                    runtimeGeneration, targetDatabase, "runtime",
                                    "attempt-invalid-before-readiness", loaded.durationMillis(), loaded.counts());
                        }
                        // The dataset's last-success timestamp is read from the target database
                        // and copied into the result.
                        var datasetLastSuccessAt = targetDatabase.getAedDatasetLastSuccessAt();
                        var ready = isCurrentSportsAttempt(targetDatabase, runtimeGeneration, attemptId);
                        if (ready) {
                            // The loaded flag is set only for the database and generation this
                            // attempt was started for.
                            IPTVBoss.setSportsDataLoaded(true, targetDatabase, runtimeGeneration);
                        }
                        // A successful refresh carries an empty retry result and no failure stage
                        // or reason, and it is always logged.
                        var result = new SportsRefreshResult(
                                true, ready, datasetLastSuccessAt,
                                AedNoMatchRetryService.RetryResult.empty(),
                                runtimeGeneration, System.identityHashCode(targetDatabase),
                                loaded.durationMillis(), loaded.counts().sports(),
                                loaded.counts().leagues(), loaded.counts().teams(), loaded.counts().events(),
                                null, null);
                        logSportsRefreshSummary(result, correlation);
                        return result;
                    });
                } finally {
                    // Decrementing in finally keeps an exception from leaving the counter raised.
                    // A raised counter would make every awaitBossSportsDatabaseWrites call run
                    // until its timeout.
                    bossSportsDatabaseWrites.decrementAndGet();
                }
            });
        } catch (Exception exception) {
            throw new RuntimeException("Failed to complete Boss Sports refresh", exception);
        }
    }

    /**
     * True only when the retry flag is set and the database and generation match both the last
     * attempt's values and the live runtime. This manager must also still be the current one, and
     * no database transition may be active.
     */
    public boolean isBossSportsDataAvailableForAedRetry(Database database, long runtimeGeneration) {
        return bossSportsDataCommittedForAedRetry && database != null
                && database == bossSportsLoadDatabase && database == IPTVBoss.getDatabase()
                && runtimeGeneration == bossSportsLoadGeneration
                && runtimeGeneration == IPTVBoss.getRuntimeGeneration()
                && IPTVBoss.getEpgManger() == this && !IPTVBoss.isDatabaseTransitionInProgress();
    }

    /**
     * Writes one INFO line. The database appears as its hex identity hash, and a null or blank
     * failure field prints as "none". Nothing is written without a logger.
     */
    private void logSportsRefreshSummary(SportsRefreshResult result, String correlation) {
        if (IPTVBoss.getMainLogger() == null || result == null) {
            return;
        }
        IPTVBoss.getMainLogger().write(
                "AED sports refresh summary correlation=" + correlation
                        + " generation=" + result.runtimeGeneration()
                        + " database=" + Integer.toHexString(result.databaseIdentity())
                        + " datasetLastSuccessAt=" + result.datasetLastSuccessAt()
                        + " refreshSucceeded=" + result.refreshSucceeded()
                        + " ready=" + result.ready()
                        + " durationMs=" + result.durationMillis()
                        + " sports=" + result.sportsCount()
                        + " leagues=" + result.leagueCount()
                        + " teams=" + result.teamCount()
                        + " events=" + result.eventCount()
                        + " failureStage=" + valueOrNone(result.failureStage())
                        + " failureReason=" + valueOrNone(result.failureReason()),
                LogLevel.INFO);
    }

    /**
     * Builds a modal information dialog and blocks in showAndWait, so it must run on the FX
     * thread. Both callers post it with Platform.runLater.
     */
    private void sendAlert(String message, boolean result) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        IPTVBoss.initDialogOwner(alert);
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.setTitle("Sports Data");
        alert.setHeaderText(message);
        alert.setContentText("Sports Data has " + (result ? "successfully" : "failed to") + " loaded");
        alert.showAndWait();
    }

    /**
     * Reads through the live runtime database rather than the database recorded by the last sports
     * attempt.
     */
    public List<BossSport> getBossSports() {
        return IPTVBoss.getDatabase().getBossSports();
    }

    /**
     * Polls every 50 ms until the write counter is zero or the deadline passes. At zero it returns
     * true at once without logging. With a 200 ms timeout and writes that never end, about four
     * polls run and then it returns false. An interrupt restores the flag and returns false.
     */
    public boolean awaitBossSportsDatabaseWrites(String reason, long timeoutMillis) {
        if (bossSportsDatabaseWrites.get() == 0) {
            return true;
        }
        IPTVBoss.getMainLogger().write("Waiting for Boss Sports database writes to finish before " + reason, LogLevel.INFO);
        // The deadline is based on the wall clock, so changing the system time lengthens or
        // shortens the wait.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (bossSportsDatabaseWrites.get() > 0) {
            if (System.currentTimeMillis() >= deadline) {
                IPTVBoss.getMainLogger().write("Timed out waiting for Boss Sports database writes before " + reason, LogLevel.INFO);
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                IPTVBoss.getMainLogger().write("Interrupted while waiting for Boss Sports database writes before " + reason, LogLevel.INFO);
                return false;
            }
        }
        return true;
    }

    /**
     * Counted as a database write so callers of awaitBossSportsDatabaseWrites also wait for
     * migration. The migration is skipped silently when a transition is active, the generation
     * changed, this manager was replaced or no database exists.
     */
    private void migrateAedAssignments(long runtimeGeneration) {
        bossSportsDatabaseWrites.incrementAndGet();
        try {
            if (IPTVBoss.isDatabaseTransitionInProgress() || !IPTVBoss.isCurrentRuntimeGeneration(runtimeGeneration)
                    || IPTVBoss.getEpgManger() != this || IPTVBoss.getDatabase() == null) {
                return;
            }
            AedAssignmentMigrationService.migrateAfterFreshSportsLoad(
                    IPTVBoss.getDatabase(), IPTVBoss.getSourceManager(), this, runtimeGeneration);
        } finally {
            bossSportsDatabaseWrites.decrementAndGet();
        }
    }

    /**
     * Uses the live generation, so migration runs only if the runtime is still in that generation
     * when the check is made.
     */
    public void migrateAedAssignmentsAfterSportsReady() {
        migrateAedAssignments(IPTVBoss.getRuntimeGeneration());
    }

    /**
     * Runs the fetch and write asynchronously through supplyAsync without an executor, which uses
     * the common fork-join pool, with the target database bound. Elapsed time is measured from
     * this call. Each failure is labeled "json" for config or fetch problems, "runtime" when the
     * attempt became stale, or "database" for write problems. Anything not handled inside the
     * stages becomes an "unhandled-exception" failure.
     */
    private CompletableFuture<SportsLoadResult> loadEventData(
            Database targetDatabase, long runtimeGeneration, long attemptId) {
        var loadStartedNanos = System.nanoTime();
        return CompletableFuture.supplyAsync(() -> IPTVBoss.withExecutionDatabase(targetDatabase, () -> {
            var config = IPTVBoss.getConfig();
            var configPresent = config != null;
            var validationTokenPresent = configPresent && config.getValidationToken() != null
                    && !config.getValidationToken().isEmpty();
            var licenseTokenPresent = configPresent && config.getToken() != null && !config.getToken().isEmpty();
            // Both tokens must be non-null and non-empty. Every missing item is listed, for
            // example "validation-token-missing,license-token-missing".
            if (!configPresent || !validationTokenPresent || !licenseTokenPresent) {
                var reason = joinReasons(
                        !configPresent ? "config-missing" : null,
                        !validationTokenPresent ? "validation-token-missing" : null,
                        !licenseTokenPresent ? "license-token-missing" : null);
                return SportsLoadResult.failure("json", reason, SportsDataCounts.empty(), elapsedMillis(loadStartedNanos));
            }
            // First currency check, made before any network work starts.
            if (!isCurrentSportsAttempt(targetDatabase, runtimeGeneration, attemptId)) {
                return SportsLoadResult.failure(
                        "runtime", "attempt-invalid-before-fetch", SportsDataCounts.empty(), elapsedMillis(loadStartedNanos));
            }
            // The tokens are read from the config again here, separately from the presence check
            // above.
            var url = bossSportsUrl.replace("{token}", IPTVBoss.getConfig().getValidationToken())
                    .replace("{license}", IPTVBoss.getConfig().getToken());
            List<BossSport> loadedBossSports;
            try {
                // Only RuntimeExceptions thrown by the loader are caught here. Their messages go
                // through safeThrowableDescription before being recorded.
                loadedBossSports = bossSportsDataLoader.apply(URI.create(url));
            } catch (RuntimeException exception) {
                return SportsLoadResult.failure(
                        "json", "loader-exception " + safeThrowableDescription(exception),
                        SportsDataCounts.empty(), elapsedMillis(loadStartedNanos));
            }
            if (loadedBossSports == null) {
                return SportsLoadResult.failure(
                        "json", "loader-returned-null fetch-or-parse-failure",
                        SportsDataCounts.empty(), elapsedMillis(loadStartedNanos));
            }
            // An empty decoded list counts as a failure and never reaches the database write.
            if (loadedBossSports.isEmpty()) {
                return SportsLoadResult.failure(
                        "json", "decoded-empty-array", SportsDataCounts.empty(), elapsedMillis(loadStartedNanos));
            }
            // Counts are computed before the write, so even a failed write reports how much data
            // was fetched.
            var counts = SportsDataCounts.from(loadedBossSports);
            if (!isCurrentSportsAttempt(targetDatabase, runtimeGeneration, attemptId)) {
                return SportsLoadResult.failure(
                        "runtime", "attempt-invalid-after-fetch", counts, elapsedMillis(loadStartedNanos));
            }
            // The counter is raised before entering the lock, so waiters already see the write
            // while it is still blocked on the lock.
            bossSportsDatabaseWrites.incrementAndGet();
            try {
                // Holding the lock means no new attempt can begin between the last currency check
                // and the write, because starting an attempt takes the same lock to change the id.
                synchronized (bossSportsLoadLock) {
                    if (!isCurrentSportsAttempt(targetDatabase, runtimeGeneration, attemptId)) {
                        return SportsLoadResult.failure(
                                "runtime", "attempt-invalid-before-database-write", counts,
                                elapsedMillis(loadStartedNanos));
                    }
                    boolean refreshed;
                    try {
                        // A false return and a thrown RuntimeException are both reported as
                        // failures at the "database" stage.
                        refreshed = targetDatabase.refreshBossSportsData(loadedBossSports);
                    } catch (RuntimeException exception) {
                        return SportsLoadResult.failure(
                                "database", "database-exception " + safeThrowableDescription(exception),
                                counts, elapsedMillis(loadStartedNanos));
                    }
                    if (!refreshed) {
                        return SportsLoadResult.failure(
                                "database", "database-refresh-returned-false", counts,
                                elapsedMillis(loadStartedNanos));
                    }
                    // Set while the lock is still held, right after the write and before
                    // completeSportsRefresh runs.
                    bossSportsDataCommittedForAedRetry = true;
                    return SportsLoadResult.success(counts, elapsedMillis(loadStartedNanos));
                }
            } finally {
                bossSportsDatabaseWrites.decrementAndGet();
            }
        })).exceptionally(throwable -> SportsLoadResult.failure(
                "json", "unhandled-exception " + safeThrowableDescription(throwable),
                SportsDataCounts.empty(), elapsedMillis(loadStartedNanos)));
    }

    /**
     * An attempt is current when its id, database instance and generation equal the stored values,
     * no transition is active, and the runtime context still names this database, this manager and
     * this generation.
     */
    private boolean isCurrentSportsAttempt(Database database, long runtimeGeneration, long attemptId) {
        return attemptId == bossSportsLoadAttemptId
                && database == bossSportsLoadDatabase
                && runtimeGeneration == bossSportsLoadGeneration
                && !IPTVBoss.isDatabaseTransitionInProgress()
                && IPTVBoss.isCurrentRuntimeContext(database, this, runtimeGeneration);
    }

    /**
     * Outcome of a sports refresh. refreshSucceeded means fetch, write and completion all ran;
     * ready means the data is usable for the recorded database and generation. databaseIdentity is
     * an identity hash, 0 for a null database, not a stable id.
     */
    public record SportsRefreshResult(
            boolean refreshSucceeded,
            boolean ready,
            long datasetLastSuccessAt,
            AedNoMatchRetryService.RetryResult retryResult,
            long runtimeGeneration,
            int databaseIdentity,
            long durationMillis,
            int sportsCount,
            int leagueCount,
            int teamCount,
            int eventCount,
            String failureStage,
            String failureReason
    ) {
        /**
         * Shorter form: duration and all counts are zero, with no failure stage or reason.
         */
        public SportsRefreshResult(
                boolean refreshSucceeded, boolean ready,
                long datasetLastSuccessAt, AedNoMatchRetryService.RetryResult retryResult,
                long runtimeGeneration, int databaseIdentity) {
            this(refreshSucceeded, ready, datasetLastSuccessAt, retryResult,
                    runtimeGeneration, databaseIdentity, 0, 0, 0, 0, 0, null, null);
        }

        /**
         * Like the shorter form, but it keeps a failure stage and reason.
         */
        public SportsRefreshResult(
                boolean refreshSucceeded, boolean ready,
                long datasetLastSuccessAt, AedNoMatchRetryService.RetryResult retryResult,
                long runtimeGeneration, int databaseIdentity, String failureStage, String failureReason) {
            this(refreshSucceeded, ready, datasetLastSuccessAt, retryResult,
                    runtimeGeneration, databaseIdentity, 0, 0, 0, 0, 0, failureStage, failureReason);
        }

        /**
         * Failed results set both flags false, the dataset timestamp and retry counts to empty,
         * and use 0 as the identity of a null database.
         */
        public static SportsRefreshResult failed(long runtimeGeneration, Database database) {
            return failed(runtimeGeneration, database, "unknown", "refresh-failed");
        }

        public static SportsRefreshResult failed(
                long runtimeGeneration, Database database, String failureStage, String failureReason) {
            return failed(runtimeGeneration, database, failureStage, failureReason, 0, SportsDataCounts.empty());
        }

        private static SportsRefreshResult failed(
                long runtimeGeneration, Database database, String failureStage,
                String failureReason, long durationMillis, SportsDataCounts counts) {
            return new SportsRefreshResult(false, false, 0, AedNoMatchRetryService.RetryResult.empty(),
                    runtimeGeneration, database == null ? 0 : System.identityHashCode(database), durationMillis,
                    counts.sports(), counts.leagues(), counts.teams(), counts.events(),
                    failureStage, failureReason);
        }

        /**
         * Same shape as a failed result. Only the default labels differ: stage "eligibility" and
         * reason "not-ready".
         */
        public static SportsRefreshResult notReady(long runtimeGeneration, Database database) {
            return notReady(runtimeGeneration, database, "eligibility", "not-ready");
        }

        public static SportsRefreshResult notReady(
                long runtimeGeneration, Database database, String failureStage, String failureReason) {
            return notReady(runtimeGeneration, database, failureStage, failureReason, 0, SportsDataCounts.empty());
        }

        private static SportsRefreshResult notReady(
                long runtimeGeneration, Database database, String failureStage,
                String failureReason, long durationMillis, SportsDataCounts counts) {
            return new SportsRefreshResult(false, false, 0, AedNoMatchRetryService.RetryResult.empty(),
                    runtimeGeneration, database == null ? 0 : System.identityHashCode(database), durationMillis,
                    counts.sports(), counts.leagues(), counts.teams(), counts.events(),
                    failureStage, failureReason);
        }
    }

    /**
     * Internal outcome of loadEventData. The stage and reason are null on success, and the counts
     * and duration travel on into the refresh result.
     */
    private record SportsLoadResult(boolean success, String failureStage, String failureReason,
                                    SportsDataCounts counts, long durationMillis) {
        private static SportsLoadResult success(SportsDataCounts counts, long durationMillis) {
            return new SportsLoadResult(true, null, null, counts, durationMillis);
        }

        private static SportsLoadResult failure(
                String failureStage, String failureReason, SportsDataCounts counts, long durationMillis) {
            return new SportsLoadResult(false, failureStage, failureReason, counts, durationMillis);
        }
    }

    private record SportsDataCounts(int sports, int leagues, int teams, int events) {
        private static SportsDataCounts empty() {
            return new SportsDataCounts(0, 0, 0, 0);
        }

        /**
         * Null sports and null league lists are skipped for the nested counts, but the sports
         * count is the list size including nulls. For example, a sport with leagues [L1 having 2
         * teams and 3 events, null] followed by a null sport gives sports 2, leagues 2, teams 2
         * and events 3.
         */
        private static SportsDataCounts from(List<BossSport> sports) {
            int leagueCount = 0;
            int teamCount = 0;
            int eventCount = 0;
            for (var sport : sports) {
                if (sport == null || sport.leagues() == null) {
                    continue;
                }
                leagueCount += sport.leagues().size();
                for (var league : sport.leagues()) {
                    if (league == null) {
                        continue;
                    }
                    if (league.teams() != null) {
                        teamCount += league.teams().size();
                    }
                    if (league.events() != null) {
                        eventCount += league.events().size();
                    }
                }
            }
            return new SportsDataCounts(sports.size(), leagueCount, teamCount, eventCount);
        }
    }

    /**
     * Builds an id used to match log lines, for example "attempt-7-g3-db1a2b3c". An attempt id of
     * Long.MIN_VALUE prints as "pending".
     */
    private String sportsRefreshCorrelation(
            String reason, long attemptId, long runtimeGeneration, Database database) {
        return reason + "-"
                + (attemptId == Long.MIN_VALUE ? "pending" : attemptId)
                + "-g" + runtimeGeneration
                + "-db" + Integer.toHexString(databaseIdentity(database));
    }

    private static int databaseIdentity(Database database) {
        return database == null ? 0 : System.identityHashCode(database);
    }

    /**
     * Joins the non-null reasons with commas, or returns "none" when every reason is null.
     */
    private static String joinReasons(String... reasons) {
        return Arrays.stream(reasons)
                .filter(Objects::nonNull)
                .reduce((left, right) -> left + "," + right)
                .orElse("none");
    }

    /**
     * Uses the monotonic nano clock, so changes to the wall clock do not affect durations. The
     * result is truncated to whole milliseconds.
     */
    private static long elapsedMillis(long startedNanos) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedNanos);
    }

    /**
     * Unwraps CompletionException and ExecutionException wrappers down to their cause, stopping at
     * a wrapper that has none. The text is the root's simple class name plus its message, with any
     * http or https URL replaced by <redacted-url> and line breaks collapsed to spaces so the log
     * stays on one line. A blank message gives just the class name.
     */
    private static String safeThrowableDescription(Throwable throwable) {
        var root = throwable;
        while (root != null && root.getCause() != null
                && (root instanceof CompletionException
                || root instanceof ExecutionException)) {
            root = root.getCause();
        }
        if (root == null) {
            return "unknown";
        }
        var message = root.getMessage();
        if (message == null || message.isBlank()) {
            return root.getClass().getSimpleName();
        }
        var sanitized = message
                .replaceAll("https?://\\S+", "<redacted-url>")
                .replaceAll("[\\r\\n]+", " ");
        return root.getClass().getSimpleName() + " message=" + sanitized;
    }

    /**
     * Blank or null values become "none", and line breaks become underscores so one field cannot
     * split a log line.
     */
    private static String valueOrNone(String value) {
        return value == null || value.isBlank() ? "none" : value.replaceAll("[\\r\\n]+", "_");
    }

    /**
     * Does nothing if a source named DUMMY already exists; the name is matched ignoring case. The
     * source uses the config's dummy color for both colors, the title and description components,
     * and empty lists. Its channels are loaded right after it is added.
     */
    public void addDummySource() {
        if (getSourceByName("DUMMY") != null) return;
        var title = new ArrayList<EpgComponent>();
        title.add(EpgComponent.TITLE);
        var desc = new ArrayList<EpgComponent>();
        desc.add(EpgComponent.DESCRIPTION);
        EpgSource dummy = new EpgSourceBoss(
                EpgSourceIds.DUMMY,
                "DUMMY",
                "DUMMY",
                title,
                desc,
                new ArrayList<>(),
                0,
                "",
                0,
                IPTVBoss.getConfig().getDummyEpgColor(),
                IPTVBoss.getConfig().getDummyEpgColor(),
                -1,
                new ArrayList<>(),
                "",
                false,
                "",
                0,
                false);
        epgSources.add(dummy);
        dummy.loadChannels();
    }

    /**
     * Returns the dummy source's own channel list, or a new empty list when no dummy source
     * exists.
     */
    public ArrayList<EpgChannel> getDummyChannels() {
        if (getSourceByName("DUMMY") == null) return new ArrayList<>();
        return getSourceByName("DUMMY").getEpgChannels();
    }

    /**
     * Keeps only the advanced dummy channels of the dummy source, in source order.
     */
    public ArrayList<EpgAdvancedDummyChannel> getAdvancedDummyChannels() {
        ArrayList<EpgAdvancedDummyChannel> channels = new ArrayList<>();
        if (getSourceByName("DUMMY") == null) return channels;
        for (var channel : getSourceByName("DUMMY").getEpgChannels()) {
            if (!(channel instanceof EpgAdvancedDummyChannel epgAdvancedDummyChannel)) continue;
            channels.add(epgAdvancedDummyChannel);
        }
        return channels;
    }

    /**
     * Takes the group's channels in category selection and resolves each to a source channel. It
     * then looks up the advanced dummy channel by tvgid, skipping unresolved channels and
     * duplicates as judged by equals.
     */
    public ArrayList<EpgAdvancedDummyChannel> getAdvancedDummyChannels(LayoutGroup layoutGroup) {
        var channels = layoutGroup.getLayout().getChannels(SelectionType.CATEGORY, layoutGroup);
        var epgAdvancedDummyChannels = new ArrayList<EpgAdvancedDummyChannel>();
        for (var lChannel : channels) {
            var channel = IPTVBoss.getSourceManager().getChannel(lChannel);
            if (channel == null) continue;
            var epgChan = getAdvancedDummyChannel(channel.getTvgid());
            if (epgChan != null && !epgAdvancedDummyChannels.contains(epgChan)) {
                epgAdvancedDummyChannels.add(epgChan);
            }
        }
        return epgAdvancedDummyChannels;
    }

    /**
     * A non-custom source whose name matches a provided source with a different number first gets
     * that number. When the app is loaded, the GUI is ready and no progress wait is running,
     * loading happens inside a ProgressWait and the list view is refreshed on the FX thread.
     * Otherwise it loads on the calling thread.
     */
    public void addEpgSource(final EpgSource source, boolean autoMap) {
        if (!(source instanceof EpgSourceCustom)) {
            final BossEPGSource providedSource = this.providedSources.get(source.getDisplayName());
            if (providedSource != null && source.getSourceid() != providedSource.number()) {
                this.updateEpgSource(source);
            }
        }
        if (IPTVBoss.loaded() && IPTVBoss.isGuiReady() && !IPTVBoss.getProgressWaitHandler().inProgress()) {
            Runnable runnable = () -> {
                this.completeLoad(source, autoMap);
                if (IPTVBoss.getSourceGUIPane() != null) {
                    Runnable r2 = () -> {
                        IPTVBoss.getSourceGUIPane().updateEpgListView(source);
                        IPTVBoss.getSourceGUIPane().update();
                    };
                    Platform.runLater(r2);
                }
            };
            new ProgressWait(null, runnable, new TextFormatter().setVariable("epg", source.getDisplayName() + " EPG").format("epg.loading"), new TextFormatter().setVariable("epg", source.getDisplayName() + " EPG").format("errors.loadingError"));
        } else {
            this.completeLoad(source, autoMap);
        }
    }

    /**
     * The old id is read before setSourceid, because the database update finds the row by that old
     * id.
     */
    private void updateEpgSource(final EpgSource source) {
        int oldId = source.getSourceid();
        source.setSourceid(this.providedSources.get(source.getDisplayName()).number());
        IPTVBoss.getDatabase().updateEpgSource(oldId, source);
    }

    /**
     * A missing or unparsable last-sync timestamp marks a first sync. The first sync and
     * auto-mapping run only after the app has loaded. The source is appended after its channels
     * load, and its logo template is loaded only if enabled.
     */
    private void completeLoad(final EpgSource source, boolean autoMap) {
        final var firstSync = MetadataTimeUtil.parseTimestamp(source.getLastSync()).isEmpty();
        source.loadChannels();
        if (IPTVBoss.loaded()) {
            if (firstSync) {
                source.sync();
            }
            if (firstSync && autoMap) {
                this.assignEpgs(source);
            }
        }
        this.epgSources.add(source);
        if (source.isUseLogoTemplate()) {
            source.loadEpgLogoTemplate();
        }
    }

    /**
     * Downloads the catalog to a temp file, processes it, then deletes it. A failed download is
     * only logged, and an IOException goes to the error handler, so providedSources can stay
     * empty.
     */
    private void addProvidedSources() {
        try {
            if (RequestManager.download("https://download.vendor.example/sources_and_mapping_texts/epgsources38.txt", IPTVBoss.getTempDirectory() + "temp.txt", true, true)) {
                IPTVBoss.getMainLogger().write("Downloaded Boss Epg Info", LogLevel.INFO);
                File file = new File(IPTVBoss.getTempDirectory() + "temp.txt");
                if (!file.exists()) {
                    return;
                }
                this.processEpgSources(file);
                file.delete();
            } else {
                IPTVBoss.getMainLogger().write("Failed to download Boss Epg Info", LogLevel.INFO);
            }
        } catch (IOException e) {
            IPTVBoss.getErrorHandler().handleError("IOException", "An IOException Occurred", e);
        }
    }

    /**
     * Each line is split on "::" and needs at least three fields: the name, which is also the key,
     * the second field and the number. Lines with fewer fields are skipped. Integer.parseInt
     * throws NumberFormatException for a non-numeric third field.
     */
    private void processEpgSources(File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        try (FileInputStream fis = new FileInputStream(file); Scanner sc = new Scanner(fis)) {
            while (sc.hasNextLine()) {
                String[] parts = sc.nextLine().split("::");
                if (parts.length > 2) {
                    this.providedSources.put(parts[0], new BossEPGSource(parts[0], parts[1], Integer.parseInt(parts[2])));
                }
            }
            Utils.deleteFile(file);
        } catch (IOException e) {
            throw new IOException("Failed to process EPG Sources", e);
        }
    }

    /**
     * First gives untyped channels a type from their URL: "/movie/" means VOD, "/series/" means
     * SERIES, anything else LIVE, and the type is saved. Then each live channel whose current EPG
     * source does not exist, with a non-empty tvgid that is a known EPG id key, is given this
     * source and saved. Only the LIVE categories of each play source are walked.
     */
    public void assignEpgs(final EpgSource source) {
        for (Source playSource : IPTVBoss.getSourceManager().getSources()) {
            for (Category group : playSource.getCategoriesHashMap().get(Category.Type.LIVE)) {
                for (Channel channel : group.getChannels(playSource)) {
                    if (channel.getType() == null) {
                        String url = channel.getChannelUrl(false, null);
                        Category.Type type = Category.Type.LIVE;
                        if (url.contains("/movie/")) {
                            type = Category.Type.VOD;
                        } else if (url.contains("/series/")) {
                            type = Category.Type.SERIES;
                        }
                        channel.setType(type);
                        playSource.updateChannel(channel);
                    }
                    if (channel.getType().equals(Category.Type.LIVE) && !IPTVBoss.getDatabase().doesEpgSourceExist(channel.getEpgSourceId()) && !channel.getTvgid().isEmpty() && IPTVBoss.getDatabase().hasEpgidKey(channel.getTvgid())) {
                        channel.setEpgSourceId(source.getSourceid());
                        playSource.updateChannel(channel);
                    }
                }
            }
        }
    }

    public ArrayList<EpgSource> getEpgSources() {
        return this.epgSources;
    }

    public ArrayList<EpgSource> getCustomEpgSources() {
        ArrayList<EpgSource> customEpgSources = new ArrayList<>();
        for (EpgSource source : this.epgSources) {
            if (source instanceof EpgSourceCustom) {
                customEpgSources.add(source);
            }
        }
        return customEpgSources;
    }

    public LinkedHashMap<String, BossEPGSource> getProvidedSources() {
        return this.providedSources;
    }

    /**
     * Linear scan that returns the first source with this id, or null when none has it.
     */
    public EpgSource getSourceById(final int id) {
        for (EpgSource source : this.epgSources) {
            if (source.getSourceid() == id) {
                return source;
            }
        }
        return null;
    }

    /**
     * Compares display names ignoring case and returns the first match, or null.
     */
    public EpgSource getSourceByName(final String name) {
        for (EpgSource source : this.epgSources) {
            if (source.getDisplayName().equalsIgnoreCase(name)) {
                return source;
            }
        }
        return null;
    }

    /**
     * Removes the database row and the cache file named after the source's DB name with ".mv.db",
     * logging if deletion fails. The list entry is removed later on the FX thread, so the list
     * still holds the source right after this returns.
     */
    public void removeEpgSource(final EpgSource source) {
        if (source != null) {
            IPTVBoss.getDatabase().removeEpgSource(source);
            File file = new File(IPTVBoss.getCacheDirectory() + source.getDBName() + ".mv.db");
            if (file.exists() && !file.delete()) {
                IPTVBoss.getMainLogger().write("Failed to delete file: " + file.getName(), LogLevel.INFO);
            }
            Platform.runLater(() -> this.epgSources.remove(source));
        }
    }

    public ArrayList<EpgChannel> getCloseChannels(final String name, final String tvgid) {
        return this.getCloseChannels(name, null, tvgid);
    }

    /**
     * Delegates matching to the matcher service, using the layouts editor pane's sensitivity. The
     * channels come back in the order the service rated them.
     */
    public ArrayList<EpgChannel> getCloseChannels(final String name, String originalChannelName, final String tvgid) {
        ArrayList<EpgChannel> chans = new ArrayList<>();
        var rateChannels = IPTVBoss.getMatcherService().getRatedChannels(name, tvgid, originalChannelName, IPTVBoss.getLayoutsEditorPane().getSensitivity());
        for (RatedChannel chan : rateChannels) {
            chans.add(chan.getChannel());
        }
        return chans;
    }

    /**
     * Each source's order becomes its list index, and every source is written back to the
     * database. indexOf returns the first occurrence, so a source listed twice gets the lower
     * index.
     */
    public void saveEpgOrder() {
        for (EpgSource source : this.epgSources) {
            source.setOrder(this.epgSources.indexOf(source));
            IPTVBoss.getDatabase().updateEpgSource(source);
        }
    }

    public String getStringEpgComponents(final ArrayList<EpgComponent> components) {
        return Utils.getStringEpgComponents(components);
    }

    public ArrayList<EpgComponent> stringToEpgComponents(final String string) {
        return Utils.stringToEpgComponents(string);
    }

    /**
     * Uses EpgSource's natural ordering and sorts the list in place.
     */
    public void sort() {
        Collections.sort(this.epgSources);
    }

    public void removeDummyEPG() {
        var dummy = this.getSourceByName("DUMMY");
        this.removeEpgSource(dummy);
        Platform.runLater(() -> IPTVBoss.getSourceGUIPane().updateEpgListView(null));
    }

    /**
     * Builds an unsaved custom source with placeholder id -999 and the derived EPG link, then
     * opens the editor on the FX thread. The source is not added to the list here.
     */
    public void addEpgSourceFromSource(Source Source1) {
        var epglink = this.getEpgLinkFromSource(Source1);
        var name = Source1.getName();
        var source = new EpgSourceCustom(-999, name, epglink, "", null, null, null, -1, "", 0, "#0000FF", "#00FFFF", -1, new ArrayList<>(), "", false, "", false, 3, 8, 0, 24, true);
        Platform.runLater(() -> new EditEpg(source, false));
    }

    /**
     * By default appends xmltv.php with the source's username and password to its URL. An M3U
     * source instead takes the credentials from its query string and replaces get.php with
     * xmltv.php. For example, ".../get.php?username=a&password=b&type=m3u" gives
     * ".../xmltv.php?username=a&password=b". An M3U URL without a query gives an empty link.
     */
    public String getEpgLinkFromSource(Source source) {
        String epglink = source.getUrl() + "xmltv.php?username=" + source.getUsername() + "&password=" + source.getPassword();
        if (source instanceof M3USource) {
            epglink = "";
            final String[] parts = source.getUrl().split("\\?");
            if (parts.length > 1) {
                final String url = parts[0].replace("get.php", "xmltv.php") + "?";
                final String[] parts2 = parts[1].split("&");
                final String password = this.getPart(parts2, "password");
                final String username = this.getPart(parts2, "username");
                epglink = url + "username=" + username + "&password=" + password;
            }
        }
        return epglink;
    }

    /**
     * Matches the parameter name ignoring case and returns the text after the first '=' up to the
     * next one. For example, "a=b=c" returns "b". A missing parameter, or one without a value,
     * returns "".
     */
    private String getPart(final String[] sections, final String sectionName) {
        for (final String section : sections) {
            final String[] part = section.split("=");
            if (part[0].equalsIgnoreCase(sectionName)) {
                return part.length > 1 ? part[1] : "";
            }
        }
        return "";
    }

    public ArrayList<NewTag> getNewTags() {
        return this.newTags;
    }

    public void addNewTag(final NewTag newTag) {
        this.newTags.add(newTag);
    }

    public void removeNewTag(final NewTag newTag) {
        this.newTags.remove(newTag);
    }

    /**
     * Returns the id of the first custom source whose URL equals the given one exactly. Otherwise
     * it returns -1000.
     */
    public int hasEpgSource(final String url) {
        for (final EpgSource source : this.epgSources) {
            if (source instanceof EpgSourceCustom epgSourceCustom && epgSourceCustom.getUrl().equals(url)) {
                return source.getSourceid();
            }
        }
        return -1000;
    }

    /**
     * Looks up a provided source by its number; the first match wins, or null when none matches.
     */
    private BossEPGSource getBossEPGSource(int sourceId) {
        for (BossEPGSource bossEPGSource : this.providedSources.values()) {
            if (bossEPGSource.number() == sourceId) return bossEPGSource;
        }
        return null;
    }

    /**
     * Exact match of the tvgid against each advanced dummy channel's original id. The dummy
     * channels are rebuilt on every call.
     */
    public EpgAdvancedDummyChannel getAdvancedDummyChannel(String tvgid) {
        for (EpgAdvancedDummyChannel channel : getAdvancedDummyChannels()) {
            if (channel.getOriginalId().equals(tvgid)) return channel;
        }
        return null;
    }

    public BossSport getBossSportFromUid(String uid) {
        return IPTVBoss.getDatabase().getBossSport(uid);
    }

    public BossLeague getBossLeagueFromUid(String leagueUid) {
        return IPTVBoss.getDatabase().getBossLeague(leagueUid);
    }

    public List<BossLeague> getBossLeaguesForSport(String sportUid) {
        return IPTVBoss.getDatabase().getBossLeaguesForSport(sportUid);
    }

    public List<BossLeague> getBossLeaguesByIds(List<String> leagueUids) {
        return IPTVBoss.getDatabase().getBossLeaguesByIds(leagueUids);
    }

    public List<BossEvent> getBossEventsForLeaguesWithinWindow(List<String> leagueUids, long windowStartEpochMillis, long windowEndEpochMillis) {
        return IPTVBoss.getDatabase().getBossEventsForLeaguesWithinWindow(leagueUids, windowStartEpochMillis, windowEndEpochMillis);
    }

    public List<BossEvent> getBossEventsForLeagues(List<String> leagueUids) {
        return IPTVBoss.getDatabase().getBossEventsForLeagues(leagueUids);
    }

    public List<BossEvent> getSportsEventsForLeaguesFirstSeenAfter(List<String> leagueUids, long firstSeenAfter) {
        return IPTVBoss.getDatabase().getSportsEventsFirstSeenAfter(leagueUids, firstSeenAfter);
    }

    public List<BossEvent> getBossEventsForTeam(List<String> leagueUids, String teamUid) {
        return IPTVBoss.getDatabase().getBossEventsForTeam(leagueUids, teamUid);
    }

    public BossEvent getBossEventByUid(String eventUid) {
        return IPTVBoss.getDatabase().getBossEventByUid(eventUid);
    }

    public BossEvent getBossEventByExternalId(String sportUid, String leagueUid, String eventId) {
        return IPTVBoss.getDatabase().getBossEventByExternalId(sportUid, leagueUid, eventId);
    }

    /**
     * Null or empty league or team uids return null. With a sport uid given, the league must exist
     * and its sport uid must match ignoring case, otherwise null. Without a sport uid, the team is
     * returned without checking its league.
     */
    public BossTeam getBossTeamFromUid(String sportUid, String leagueUid, String teamUid) {
        if (leagueUid == null || leagueUid.isEmpty() || teamUid == null || teamUid.isEmpty()) {
            return null;
        }
        BossTeam team = IPTVBoss.getDatabase().getBossTeam(leagueUid, teamUid);
        if (team == null) {
            return null;
        }
        if (sportUid == null || sportUid.isEmpty()) {
            return team;
        }
        BossLeague league = getBossLeagueFromUid(leagueUid);
        if (league == null) {
            return null;
        }
        return sportUid.equalsIgnoreCase(league.sportUid()) ? team : null;
    }

    /**
     * Resolves each layout channel once, skipping null and unresolvable ones, and builds the AED
     * resolution context from the resolved channels before sorting.
     */
    public ArrayList<LayoutChannel> getSportsChannelList(ArrayList<LayoutChannel> channels, LayoutGroup group) {
        var resolvedChannels = new HashMap<LayoutChannel, Channel>();
        for (var layoutChannel : channels) {
            if (layoutChannel == null) {
                continue;
            }
            var channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
            if (channel != null) {
                resolvedChannels.put(layoutChannel, channel);
            }
        }
        return getSportsChannelList(channels, group, resolvedChannels,
                AedResolutionContext.load(resolvedChannels.values()));
    }

    public ArrayList<LayoutChannel> getSportsChannelList(ArrayList<LayoutChannel> channels, LayoutGroup group,
                                                          Map<LayoutChannel, Channel> resolvedChannels) {
        return getSportsChannelList(channels, group, resolvedChannels,
                AedResolutionContext.load(resolvedChannels.values()));
    }

    /**
     * Sorts enabled channels into seven buckets by their AED state and the group's favorites and
     * options, then joins the buckets in the group's sort-option order. Disabled channels,
     * excluded channels, unresolved channels and those without a tvgid are dropped from the
     * result. An empty input list is returned as the same object.
     */
    public ArrayList<LayoutChannel> getSportsChannelList(ArrayList<LayoutChannel> channels, LayoutGroup group,
                                                          Map<LayoutChannel, Channel> resolvedChannels,
                                                          AedResolutionContext resolutionContext) {
        if (channels.isEmpty()) return channels;

        ArrayList<LayoutChannel> favoriteEventChannels = new ArrayList<>();
        ArrayList<LayoutChannel> sportsEventChannels = new ArrayList<>();
        ArrayList<LayoutChannel> favoriteTeamBasedChannels = new ArrayList<>();
        ArrayList<LayoutChannel> favoriteTeamBasedAltTeamChannels = new ArrayList<>();
        ArrayList<LayoutChannel> sportsTeamChannels = new ArrayList<>();
        ArrayList<LayoutChannel> nonAedChannels = new ArrayList<>();
        ArrayList<LayoutChannel> noEventsChannels = new ArrayList<>();
        // Identity maps key bucket and state by the exact LayoutChannel instance. The final pass
        // uses them to place channels from disabled buckets.
        IdentityHashMap<LayoutChannel, LayoutGroup.SportsSortBucket> channelBuckets = new IdentityHashMap<>();
        IdentityHashMap<LayoutChannel, AedStateResolver.ResolvedAedState> resolvedStates = new IdentityHashMap<>();

        for (var layoutChannel : channels) {
            if (!layoutChannel.isEnabled()) continue;
            var chan = resolvedChannels.get(layoutChannel);
            if (group.excludesSportsChannel(chan)) {
                continue;
            }

            if (chan == null || chan.getTvgid() == null) continue;

            // When the context is available the AED comes from it; otherwise it comes from the
            // dummy source's channels.
            var epgChannel = resolutionContext != null && resolutionContext.isAvailable()
                    ? resolutionContext.aed(chan.getTvgid())
                    : getAdvancedDummyChannel(chan.getTvgid());
            var resolvedState = epgChannel == null
                    ? null
                    : AedStateResolver.resolve(resolutionContext, chan, epgChannel, group);
            if (resolvedState != null) {
                resolvedStates.put(layoutChannel, resolvedState);
            }
            // Fresh means the resolved assignment still fits the channel and AED settings. Without
            // a resolved state, the channel is never fresh.
            var settingsFresh = resolvedState != null
                    && AEDStateValidity.isResolvedAedSettingsFresh(chan, epgChannel, resolvedState.assignment());
            var hasDurableAssignment = resolvedState != null && resolvedState.assignment() != null;
            // A channel counts as regex-resolved when its AED is regex based, or when it has a
            // regex-origin event with regex fallback enabled. Without a durable assignment, a
            // regex fallback found through the channel's assignment or last event also counts.
            var regexResolved = epgChannel != null && (epgChannel.isRegexBased()
                    || (resolvedState != null && resolvedState.event() != null
                    && resolvedState.event().origin() == AedEvent.Origin.REGEX
                    && epgChannel.isRegexFallback())
                    || (!hasDurableAssignment
                    && isFallbackRegexBased(chan, epgChannel, resolutionContext)));
            // Regex channels go to NON_AED when simple. Fresh, active ones with non-blank parsed
            // titles go to SPORTS_EVENT. The rest go to NO_EVENT unless the group removes inactive
            // channels, in which case they are dropped.
            if (regexResolved) {
                var effectiveRegex = resolvedState != null && resolvedState.effectiveAed() != null
                        ? resolvedState.effectiveAed() : epgChannel;
                if ((effectiveRegex.isRegexBased() && effectiveRegex.isSimpleRegexDummy())
                        || (!hasDurableAssignment
                        && isSimpleRegexDummyOrFallback(chan, epgChannel, resolutionContext))) {
                    nonAedChannels.add(layoutChannel);
                    channelBuckets.put(layoutChannel, SportsSortBucket.NON_AED);
                } else if (settingsFresh && resolvedState.active()
                        && resolvedState.assignment() != null
                        && resolvedState.assignment().parsedTitles() != null
                        && !resolvedState.assignment().parsedTitles().isBlank()) {
                    sportsEventChannels.add(layoutChannel);
                    channelBuckets.put(layoutChannel, SportsSortBucket.SPORTS_EVENT);
                } else if (!group.isRemoveInactiveChannels()) {
                    noEventsChannels.add(layoutChannel);
                    channelBuckets.put(layoutChannel, SportsSortBucket.NO_EVENT);
                }
                continue;
            }

            // An AED without league ids, or no AED at all, puts the channel in NON_AED.
            if (epgChannel == null || epgChannel.getLeagueIds() == null || epgChannel.getLeagueIds().isEmpty()) {
                nonAedChannels.add(layoutChannel);
                channelBuckets.put(layoutChannel, SportsSortBucket.NON_AED);
                continue;
            }

            // Stale or inactive channels go to NO_EVENT, or are dropped when the group removes
            // inactive channels.
            if (!settingsFresh || !resolvedState.active()) {
                if (!group.isRemoveInactiveChannels()) {
                    noEventsChannels.add(layoutChannel);
                    channelBuckets.put(layoutChannel, SportsSortBucket.NO_EVENT);
                }
                continue;
            }

            BossEvent event = resolvedState.event() == null ? null : resolvedState.event().toBossEvent();
            // An active state without an event is handled the same way as an inactive one.
            if (!resolvedState.active() || event == null) {
                if (!group.isRemoveInactiveChannels()) {
                    noEventsChannels.add(layoutChannel);
                    channelBuckets.put(layoutChannel, SportsSortBucket.NO_EVENT);
                }
                continue;
            }

            String leagueId = event.leagueUid();
            // The league is looked up through the context when it is available, otherwise through
            // the database. An unknown league sends the channel to NO_EVENT or drops it.
            BossLeague bossLeague = resolutionContext != null && resolutionContext.isAvailable()
                    ? resolutionContext.getLeague(leagueId) : getBossLeagueFromUid(leagueId);

            if (bossLeague == null) {
                if (!group.isRemoveInactiveChannels()) {
                    noEventsChannels.add(layoutChannel);
                    channelBuckets.put(layoutChannel, SportsSortBucket.NO_EVENT);
                }
                continue;
            }

            // Team based means the assignment's outcome is TEAM and the league uid is not the one
            // hard-coded here.
            boolean teamBased = resolvedState.assignment() != null
                    && resolvedState.assignment().outcome() == AedChannelAssignment.Outcome.TEAM
                    && !bossLeague.uid().equals("s:espn_plus~l:espn_plus");
            // The group option can make team channels sort as event channels.
            boolean effectiveTeamBased = teamBased && !group.isTreatTeamChannelsAsEvents();
            if (!settingsFresh || !resolvedState.active()) {
                if (!group.isRemoveInactiveChannels()) {
                    noEventsChannels.add(layoutChannel);
                    channelBuckets.put(layoutChannel, SportsSortBucket.NO_EVENT);
                }
                continue;
            }

            // A favorite counts when the group's favorite teams contain the home or the away team
            // of the event.
            boolean containsHomeTeam = group.getFavoriteTeams().contains(event.homeTeam());
            boolean containsAwayTeam = group.getFavoriteTeams().contains(event.awayTeam());
            // Without a favorite in the event, a channel goes to SPORTS_TEAM when team based,
            // otherwise to SPORTS_EVENT.
            if (!containsHomeTeam && !containsAwayTeam) {
                if (effectiveTeamBased) {
                    sportsTeamChannels.add(layoutChannel);
                    channelBuckets.put(layoutChannel, SportsSortBucket.SPORTS_TEAM);
                } else {
                    sportsEventChannels.add(layoutChannel);
                    channelBuckets.put(layoutChannel, SportsSortBucket.SPORTS_EVENT);
                }
                continue;
            }

            EpgAdvancedDummyChannel resolvedAedChannel = resolvedState.effectiveAed() == null
                    ? epgChannel : resolvedState.effectiveAed();
            // With the 24-hour option on, the event must fall within the keep period measured from
            // the context's capture time, using the effective AED's hours back and duration. With
            // the option off, every event passes.
            boolean withinRange = !group.isOnlyEventsWithin24()
                    || AEDChannelUpdater.eventWithinKeepPeriod(resolvedState.startTime(), resolutionContext.capturedAt(),
                    resolvedAedChannel.getHoursBack(), 24, resolvedAedChannel.getDuration(), false, false);

            // Favorite events outside the window are demoted to the non-favorite team or event
            // bucket.
            if (!withinRange) {
                if (effectiveTeamBased) {
                    sportsTeamChannels.add(layoutChannel);
                    channelBuckets.put(layoutChannel, SportsSortBucket.SPORTS_TEAM);
                } else {
                    sportsEventChannels.add(layoutChannel);
                    channelBuckets.put(layoutChannel, SportsSortBucket.SPORTS_EVENT);
                }
                continue;
            }

            // Event channels become FAVORITE_EVENT. A team channel whose own assigned team is a
            // favorite becomes FAVORITE_TEAM. Otherwise it becomes FAVORITE_ALT_TEAM if away-team
            // channels are included, else SPORTS_TEAM.
            if (!effectiveTeamBased) {
                favoriteEventChannels.add(layoutChannel);
                channelBuckets.put(layoutChannel, LayoutGroup.SportsSortBucket.FAVORITE_EVENT);
            } else {
                if (resolvedState.assignment() != null && group.getFavoriteTeams().contains(resolvedState.assignment().teamUid())) {
                    favoriteTeamBasedChannels.add(layoutChannel);
                    channelBuckets.put(layoutChannel, SportsSortBucket.FAVORITE_TEAM);
                } else if (group.isIncludeAwayTeamChannels()) {
                    favoriteTeamBasedAltTeamChannels.add(layoutChannel);
                    channelBuckets.put(layoutChannel, SportsSortBucket.FAVORITE_ALT_TEAM);
                } else {
                    sportsTeamChannels.add(layoutChannel);
                    channelBuckets.put(layoutChannel, SportsSortBucket.SPORTS_TEAM);
                }
            }
        }

        // Without start-time sorting every bucket uses layout order. With it, the five event and
        // team buckets sort by AED time while NON_AED and NO_EVENT keep layout order.
        boolean sortByEventDate = group.isSortByStartTime();
        if (!sortByEventDate) {
            favoriteEventChannels.sort(LayoutGroup.LayoutChannelOrderComparator);
            favoriteTeamBasedChannels.sort(LayoutGroup.LayoutChannelOrderComparator);
            favoriteTeamBasedAltTeamChannels.sort(LayoutGroup.LayoutChannelOrderComparator);
            sportsEventChannels.sort(LayoutGroup.LayoutChannelOrderComparator);
            sportsTeamChannels.sort(LayoutGroup.LayoutChannelOrderComparator);
            nonAedChannels.sort(LayoutGroup.LayoutChannelOrderComparator);
            noEventsChannels.sort(LayoutGroup.LayoutChannelOrderComparator);
        } else {
            var sportsAEDComparator = getSportsAEDComparator(group.isEndedEventsLast(),
                    resolvedStates,
                    resolutionContext.capturedAt());
            favoriteEventChannels.sort(sportsAEDComparator);
            favoriteTeamBasedChannels.sort(sportsAEDComparator);
            favoriteTeamBasedAltTeamChannels.sort(sportsAEDComparator);
            sportsEventChannels.sort(sportsAEDComparator);
            sportsTeamChannels.sort(sportsAEDComparator);
            nonAedChannels.sort(LayoutGroup.LayoutChannelOrderComparator);
            noEventsChannels.sort(LayoutGroup.LayoutChannelOrderComparator);
        }

        EnumMap<SportsSortBucket, List<LayoutChannel>> bucketMap = new EnumMap<>(SportsSortBucket.class);
        bucketMap.put(SportsSortBucket.FAVORITE_TEAM, favoriteTeamBasedChannels);
        bucketMap.put(SportsSortBucket.FAVORITE_ALT_TEAM, favoriteTeamBasedAltTeamChannels);
        bucketMap.put(SportsSortBucket.FAVORITE_EVENT, favoriteEventChannels);
        bucketMap.put(SportsSortBucket.SPORTS_TEAM, sportsTeamChannels);
        bucketMap.put(SportsSortBucket.SPORTS_EVENT, sportsEventChannels);
        bucketMap.put(SportsSortBucket.NON_AED, nonAedChannels);
        bucketMap.put(SportsSortBucket.NO_EVENT, noEventsChannels);

        ArrayList<LayoutChannel> finalChannels = new ArrayList<>();
        HashSet<SportsSortBucket> disabledBuckets = new HashSet<>();

        // Enabled options append their buckets in the group's option order. Disabled buckets are
        // only remembered here.
        for (SportsSortOption option : group.getSportsSortOptions()) {
            if (option.isEnabled()) {
                List<LayoutChannel> bucketChannels = bucketMap.get(option.getBucket());

                if (bucketChannels != null) {
                    finalChannels.addAll(bucketChannels);
                }
            } else {
                disabledBuckets.add(option.getBucket());
            }
        }

        // Channels in disabled buckets are appended after all enabled buckets, in layout order,
        // not in bucket order. Channels dropped earlier have no bucket and never reappear.
        ArrayList<LayoutChannel> originalOrderChannels = new ArrayList<>(channels);
        originalOrderChannels.sort(LayoutGroup.LayoutChannelOrderComparator);

        for (LayoutChannel channel : originalOrderChannels) {
            SportsSortBucket bucket = channelBuckets.get(channel);

            if (bucket != null && disabledBuckets.contains(bucket)) {
                finalChannels.add(channel);
            }
        }

        return finalChannels;
    }

    /**
     * A matched EPG channel with its rating and source. The natural ordering puts higher ratings
     * first.
     */
    public static class RatedChannel implements Comparable<RatedChannel> {

        private final double rating;
        private final EpgChannel chan;
        private final EpgSource source;

        public RatedChannel(double rating, EpgChannel chan, EpgSource source) {
            this.rating = rating;
            this.chan = chan;
            this.source = source;
        }

        public double getRating() {
            return this.rating;
        }

        public EpgChannel getChannel() {
            return this.chan;
        }

        public EpgSource getSource() {
            return this.source;
        }

        @Override
        public int compareTo(RatedChannel o) {
            // The arguments are swapped to sort in descending order: a rating of 0.9 sorts before
            // 0.4.
            return Double.compare(o.getRating(), this.getRating());
        }
    }

    /**
     * Sort details are computed once per channel with a fixed "now", so the comparison stays
     * consistent during one sort. Channels without a state get invalid details.
     */
    static Comparator<LayoutChannel> getSportsAEDComparator(
            boolean endedEventsLast, Map<LayoutChannel, AedStateResolver.ResolvedAedState> states, Instant now) {
        IdentityHashMap<LayoutChannel, AEDSortDetails> details = new IdentityHashMap<>();
        if (states != null) {
            states.forEach((channel, resolvedState) -> details.put(channel, toSortDetails(resolvedState, now)));
        }
        return (channel1, channel2) -> compareSportsAEDChannels(
                channel1, channel2, endedEventsLast,
                details.getOrDefault(channel1, AEDSortDetails.invalid()),
                details.getOrDefault(channel2, AEDSortDetails.invalid()));
    }

    /**
     * Enabled channels come first, then those with an AED start time, and channels without a time
     * keep layout order. With ended-last on, ended events follow live ones, and among ended events
     * the most recent end comes first. Otherwise earlier starts come first. Ties are broken by
     * event key with nulls last, then by layout order.
     */
    private static int compareSportsAEDChannels(LayoutChannel channel1, LayoutChannel channel2, boolean endedEventsLast
            , AEDSortDetails details1, AEDSortDetails details2) {
        if (channel1.isEnabled() != channel2.isEnabled()) {
            return Boolean.compare(channel2.isEnabled(), channel1.isEnabled());
        }
        if (details1.hasAEDTime() != details2.hasAEDTime()) return details1.hasAEDTime() ? -1 : 1;
        if (!details1.hasAEDTime()) {
            return Integer.compare(channel1.getOrder(), channel2.getOrder());
        }
        if (endedEventsLast && details1.ended() != details2.ended()) {
            return details1.ended() ? 1 : -1;
        }
        int timeCompare = endedEventsLast && details1.ended() && details2.ended()
                ? details2.endTime().compareTo(details1.endTime())
                : details1.startTime().compareTo(details2.startTime());
        if (timeCompare != 0) return timeCompare;
        int eventCompare = Comparator.nullsLast(String::compareTo).compare(details1.eventId(), details2.eventId());
        return eventCompare != 0 ? eventCompare
                : Integer.compare(channel1.getOrder(), channel2.getOrder());
    }

    /**
     * Inactive states and states without a start time give invalid details, which sort after timed
     * ones.
     */
    private static AEDSortDetails toSortDetails(AedStateResolver.ResolvedAedState state, Instant now) {
        if (state == null || !state.active() || state.startTime() == null) return AEDSortDetails.invalid();
        Instant endTime = resolveEventEndTime(state);
        return new AEDSortDetails(state.startTime(), endTime, isEventEnded(state.startTime(), endTime, now),
                state.event() == null ? null : state.event().eventKey());
    }

    /**
     * When the effective AED has a duration, the end is the start plus that duration in minutes,
     * as returned by EpgWriter.getDuration. Otherwise the state's own end time is used, which may
     * be null.
     */
    private static Instant resolveEventEndTime(AedStateResolver.ResolvedAedState state) {
        if (state == null || state.startTime() == null) {
            return null;
        }
        if (state.effectiveAed() != null && state.effectiveAed().getDuration() != null) {
            return state.startTime().plusSeconds(EpgWriter.getDuration(state.effectiveAed().getDuration()) * 60L);
        }
        return state.endTime();
    }

    /**
     * Ended means the end is strictly after the start and not after "now". For example, a
     * 18:00–20:00 event counts as ended at 20:00 exactly.
     */
    static boolean isEventEnded(Instant startTime, Instant endTime, Instant now) {
        return startTime != null && endTime != null && endTime.isAfter(startTime) && now != null && !endTime.isAfter(now);
    }

    /**
     * Looks up the channel's assignment through the context when it is available, otherwise
     * through the database. If that assignment has an event key, the answer is whether the event's
     * origin is REGEX and the AED allows regex fallback. Otherwise it falls back to the channel's
     * last AED event text.
     */
    private boolean isFallbackRegexBased(
            Channel chan, EpgAdvancedDummyChannel epgChannel, AedResolutionContext resolutionContext) {
        if (resolutionContext != null && resolutionContext.isAvailable()) {
            var assignment = resolutionContext.assignment(chan);
            if (assignment != null && assignment.eventKey() != null) {
                var event = resolutionContext.event(assignment.eventKey());
                return event != null && event.origin() == AedEvent.Origin.REGEX
                        && epgChannel.isRegexFallback();
            }
        } else if (IPTVBoss.getDatabase() != null) {
            AedChannelAssignment assignment = IPTVBoss.getDatabase().getAedAssignment(chan);
            if (assignment != null && assignment.eventKey() != null) {
                var event = IPTVBoss.getDatabase().getAedEventByKey(assignment.eventKey());
                return event != null && event.origin() == AedEvent.Origin.REGEX
                        && epgChannel.isRegexFallback();
            }
        }
        return chan.getLastAEDEvent() != null && chan.getLastAEDEvent().equals("Regex_Event")
                && epgChannel.isRegexFallback();
    }

    /**
     * Follows the fallback chain until it finds a simple regex dummy, or until a link is not a
     * regex fallback or has no fallback id. The visited set ends cycles: with A falling back to B
     * and B back to A, the second visit to A stops the walk with false.
     */
    private boolean isSimpleRegexDummyOrFallback(
            Channel chan, EpgAdvancedDummyChannel epgChannel, AedResolutionContext resolutionContext) {
        Set<String> visitedFallbackIds = new HashSet<>();
        EpgAdvancedDummyChannel current = epgChannel;
        while (current != null) {
            if (current.isRegexBased() && current.isSimpleRegexDummy()) {
                return true;
            }
            if (!isFallbackRegexBased(chan, current, resolutionContext)
                    || current.getFallBackId() == null
                    || !visitedFallbackIds.add(current.getFallBackId())) {
                return false;
            }
            current = getAdvancedDummyChannel(current.getFallBackId());
        }
        return false;
    }

    /**
     * A stored assignment decides by whether its parsed titles are non-blank. Without one, it
     * checks whether the AED's title regex yields any title parts for the channel.
     */
    private boolean hasCurrentRegexTitle(Channel channel, EpgAdvancedDummyChannel epgChannel) {
        if (IPTVBoss.getDatabase() != null) {
            var assignment = IPTVBoss.getDatabase().getAedAssignment(channel);
            if (assignment != null) {
                return assignment.parsedTitles() != null && !assignment.parsedTitles().isBlank();
            }
        }
        return epgChannel != null && epgChannel.getTitleRegex() != null
                && !epgChannel.getTitleRegex().isBlank()
                && !RegexAEDService.getAEDTitleParts(
                channel, epgChannel, epgChannel.getTitleRegex(), false).isEmpty();
    }

    /**
     * Precomputed sort key: start and end time, whether the event has ended, and the event key. A
     * null start marks the details as invalid.
     */
    private record AEDSortDetails(
            java.time.Instant startTime, java.time.Instant endTime, boolean ended, String eventId) {
        private static AEDSortDetails invalid() {
            return new AEDSortDetails(null, null, false, null);
        }

        private boolean hasAEDTime() {
            return startTime != null;
        }
    }

    /**
     * Pairs an EPG source id with an EPG id. Being a non-static inner class, each instance is tied
     * to an EpgManager.
     */
    public class EpgMapping {
        private int sourceId;
        private String epgid;

        public EpgMapping(final int sourceId, final String epgid) {
            this.sourceId = sourceId;
            this.epgid = epgid;
        }

        public int getSourceId() {
            return this.sourceId;
        }

        public String getEpgid() {
            return this.epgid;
        }
    }
}
