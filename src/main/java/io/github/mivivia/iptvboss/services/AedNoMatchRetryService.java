/*
 * Retries stored NO_MATCH assignments for sports-based dummy channels when the event dataset has
 * loaded successfully since the last scan, or when the source name changed. For each eligible
 * channel it snapshots the AED fields on the channel, runs a committed sports retry, and checks
 * that a newer assignment was persisted. On any runtime failure it restores the snapshot, keeps
 * the channel marked for refresh, saves it, and records a retry failure on the old assignment. The
 * counters are returned as a RetryResult and logged; the package-private predicates state the same
 * eligibility rules as standalone checks.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

public final class AedNoMatchRetryService {
    private AedNoMatchRetryService() {
    }

    public static RetryResult retryEligibleChannels() {
        Database database = IPTVBoss.getDatabase();
        // With no database the timestamp is 0, but the main overload then returns an empty result
        // because the database is null.
        return retryEligibleChannels(database, IPTVBoss.getSourceManager(), IPTVBoss.getEpgManger(),
                database == null ? 0L : database.getAedDatasetLastSuccessAt());
    }

    public static RetryResult retryEligibleChannels(Database database, SourceManager sourceManager,
                                                    EpgManager epgManager, long datasetLastSuccessAt) {
        // The matcher service is also required because the explicit no-event check below calls it.
        if (database == null || sourceManager == null || epgManager == null || IPTVBoss.getMatcherService() == null) {
            return RetryResult.empty();
        }

        int candidates = 0;
        int staleCandidates = 0;
        int fullWindowCandidates = 0;
        int incrementalCandidates = 0;
        int matched = 0;
        int stillUnmatched = 0;
        int explicitNoEventSkips = 0;
        int regexSkips = 0;
        int failures = 0;

        for (Source source : sourceManager.getSources()) {
            for (Channel channel : source.getChannels(SelectionType.TOTAL, null, null)) {
                if (channel == null || channel.getEpgSourceId() != EpgSourceIds.DUMMY || channel.getTvgid() == null) {
                    continue;
                }
                // Only channels whose stored assignment is NO_MATCH go further; candidates counts
                // exactly these.
                AedChannelAssignment assignment = database.getAedAssignment(channel);
                if (assignment == null || assignment.outcome() != AedChannelAssignment.Outcome.NO_MATCH) {
                    continue;
                }

                candidates++;
                EpgAdvancedDummyChannel requested = epgManager.getAdvancedDummyChannel(channel.getTvgid());
                // The effective config is the one recorded in the assignment, or the requested
                // config when none is recorded; if either cannot be found the channel is skipped
                // without adding to any counter.
                EpgAdvancedDummyChannel effective = assignment.effectiveAedId() == null
                        ? requested
                        : epgManager.getAdvancedDummyChannel(assignment.effectiveAedId());
                if (requested == null || effective == null) {
                    continue;
                }
                // Regex-based configs are not retried here, and each skip is counted separately
                // from failures.
                if (requested.isRegexBased() || effective.isRegexBased()) {
                    regexSkips++;
                    continue;
                }
                if (IPTVBoss.getMatcherService().isExplicitNoEventChannel(channel, requested)) {
                    explicitNoEventSkips++;
                    continue;
                }
                // Computed before the eligibility test because it both makes a channel eligible
                // and picks the retry mode.
                boolean sourceNameChanged = isSourceNameChanged(assignment);
                // With a dataset success at 2000, a scan at 1500 is eligible and a scan at 2500 is
                // not unless the source name changed; a dataset timestamp of 0 never qualifies.
                if (!isEligibleForRetry(assignment, datasetLastSuccessAt)) {
                    continue;
                }
                staleCandidates++;
                if (sourceNameChanged) {
                    fullWindowCandidates++;
                } else {
                    incrementalCandidates++;
                }

                // Captured before any mutation so a failed retry can put the channel's AED fields
                // back exactly.
                ChannelSnapshot snapshot = ChannelSnapshot.capture(channel);
                try {
                    channel.setAedNeedsRefresh(true);
                    // A source-name change rescans the full configured window from 0; otherwise
                    // only new events since the previous scan time are checked.
                    AEDChannelUpdater.updateChannelForCommittedSportsRetry(
                            requested,
                            channel,
                            sourceNameChanged
                                    ? AEDChannelUpdater.SportsRetryMode.FULL_CONFIGURED_WINDOW
                                    : AEDChannelUpdater.SportsRetryMode.NEW_EVENTS,
                            sourceNameChanged ? 0L : assignment.scannedAt()
                    );
                    AedChannelAssignment refreshedAssignment = database.getAedAssignment(channel);
                    // A retry that does not leave a strictly newer scan is turned into an
                    // exception, so it takes the same rollback and failure path as a thrown error.
                    if (refreshedAssignment == null || refreshedAssignment.scannedAt() <= assignment.scannedAt()) {
                        throw new IllegalStateException("AED retry did not persist a new assignment scan");
                    }
                    // EVENT and TEAM count as matched; any other outcome, including a fresh
                    // NO_MATCH, counts as still unmatched.
                    if (refreshedAssignment.outcome() == AedChannelAssignment.Outcome.EVENT
                            || refreshedAssignment.outcome() == AedChannelAssignment.Outcome.TEAM) {
                        matched++;
                    } else {
                        stillUnmatched++;
                    }
                } catch (RuntimeException exception) {
                    snapshot.restore(channel);
                    // Set again after restoring, so a failed channel stays marked for refresh
                    // whatever value was captured.
                    channel.setAedNeedsRefresh(true);
                    try {
                        database.updateChannel(channel);
                    } catch (RuntimeException persistException) {
                        // A save error is attached to the original exception as suppressed and
                        // does not stop the loop.
                        exception.addSuppressed(persistException);
                    }
                    failures++;
                    // The failure is recorded on the pre-retry assignment with the current time;
                    // if saving returns false, only an INFO log line is written, when a logger
                    // exists.
                    if (!database.saveAedAssignment(assignment.withRetryFailure(System.currentTimeMillis())) && IPTVBoss.getMainLogger() != null) {
                        IPTVBoss.getMainLogger().write("Failed to persist AED NO_MATCH retry failure for "
                                + AEDChannelUpdater.getSanitizedChannelRef(channel), LogLevel.INFO);
                    }
                }
            }
        }

        // The nine-argument constructor marks the result COMPLETED.
        RetryResult result = new RetryResult(candidates, staleCandidates, fullWindowCandidates,
                incrementalCandidates, matched, stillUnmatched, explicitNoEventSkips, regexSkips, failures);
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write("AED NO_MATCH retry candidates=" + candidates
                    + " stale=" + staleCandidates
                    + " matched=" + matched
                    + " stillUnmatched=" + stillUnmatched
                    + " fullWindow=" + fullWindowCandidates
                    + " incremental=" + incrementalCandidates
                    + " explicitNoEventSkips=" + explicitNoEventSkips
                    + " regexSkips=" + regexSkips
                    + " failures=" + failures
                    + " datasetLastSuccessAt=" + datasetLastSuccessAt, LogLevel.INFO);
        }
        return result;
    }

    /**
     * Combines the loop's per-channel filters into one test: a NO_MATCH outcome, both configs
     * present and not regex-based, and no explicit no-event flag.
     */
    static boolean isRetryableNoMatch(AedChannelAssignment assignment,
                                      EpgAdvancedDummyChannel requested,
                                      EpgAdvancedDummyChannel effective,
                                      boolean explicitNoEvent) {
        return assignment != null
                && assignment.outcome() == AedChannelAssignment.Outcome.NO_MATCH
                && requested != null
                && effective != null
                && !requested.isRegexBased()
                && !effective.isRegexBased()
                && !explicitNoEvent;
    }

    /**
     * Stricter than isEligibleForRetry: it needs a scan older than the dataset success and ignores
     * source-name changes.
     */
    static boolean isEligibleForDataset(AedChannelAssignment assignment, long datasetLastSuccessAt) {
        return assignment != null
                && assignment.outcome() == AedChannelAssignment.Outcome.NO_MATCH
                && datasetLastSuccessAt > 0L
                && assignment.scannedAt() < datasetLastSuccessAt;
    }

    static boolean isSourceNameChanged(AedChannelAssignment assignment) {
        // Exact, case-sensitive comparison written to be null-safe on outcomeReason.
        return assignment != null && "SOURCE_NAME_CHANGED".equals(assignment.outcomeReason());
    }

    /**
     * A positive dataset timestamp is required even for a source-name change, so nothing is
     * retried before the first successful dataset load.
     */
    static boolean isEligibleForRetry(AedChannelAssignment assignment, long datasetLastSuccessAt) {
        return assignment != null
                && assignment.outcome() == AedChannelAssignment.Outcome.NO_MATCH
                && datasetLastSuccessAt > 0L
                && (isSourceNameChanged(assignment) || assignment.scannedAt() < datasetLastSuccessAt);
    }

    /**
     * status is COMPLETED from both factories shown; successful reports exactly that.
     */
    public record RetryResult(int candidates, int staleCandidates, int fullWindowCandidates,
                              int incrementalCandidates, int matched, int stillUnmatched,
                              int explicitNoEventSkips, int regexSkips, int failures,
                              AedRefreshSession.Status status) {
        public RetryResult(int candidates, int staleCandidates, int fullWindowCandidates,
                           int incrementalCandidates, int matched, int stillUnmatched,
                           int explicitNoEventSkips, int regexSkips, int failures) {
            this(candidates, staleCandidates, fullWindowCandidates, incrementalCandidates, matched,
                    stillUnmatched, explicitNoEventSkips, regexSkips, failures,
                    AedRefreshSession.Status.COMPLETED);
        }

        public static RetryResult empty() {
            return new RetryResult(0, 0, 0, 0, 0, 0, 0, 0, 0, AedRefreshSession.Status.COMPLETED);
        }

        /**
         * eligible, refreshed and skipped are aliases: stale candidates, matched channels, and the
         * sum of the two skip counters.
         */
        public int eligible() {
            return staleCandidates;
        }

        public int refreshed() {
            return matched;
        }

        public int skipped() {
            return explicitNoEventSkips + regexSkips;
        }

        /**
         * Only new matches count as changes; a rescan that stays unmatched does not.
         */
        public boolean hasChanges() {
            return matched > 0;
        }

        public boolean successful() {
            return status == AedRefreshSession.Status.COMPLETED;
        }
    }

    /**
     * Holds every AED-related channel field the retry can change, captured before the update and
     * written back by restore.
     */
    private record ChannelSnapshot(int aedNumber, long lastAdvDumOutput, boolean aedNeedsRefresh,
                                   String lastAedUpdateChannelName, String lastAedUpdateLogo,
                                   String lastAedEvent, String lastAedLeague,
                                   String teamBasedAedTeam, long lastAedStartTime,
                                   boolean lastAedRegexExplicitDate, String aedLookupChannelName,
                                   boolean useAedLookupChannelName) {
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

        private void restore(Channel channel) {
            channel.setAEDNumber(aedNumber);
            channel.setLastAdvDumOutput(lastAdvDumOutput);
            channel.setAedNeedsRefresh(aedNeedsRefresh);
            channel.setLastAEDUpdateChannelName(lastAedUpdateChannelName);
            channel.setLastAEDUpdateLogo(lastAedUpdateLogo);
            channel.setLastAEDEvent(lastAedEvent);
            channel.setLastAEDLeague(lastAedLeague);
            channel.setTeamBasedAEDTeam(teamBasedAedTeam);
            channel.setLastAEDStartTime(lastAedStartTime);
            channel.setLastAEDRegexExplicitDate(lastAedRegexExplicitDate);
            channel.setAedLookupChannelName(aedLookupChannelName);
            channel.setUseAedLookupChannelName(useAedLookupChannelName);
            channel.clearAedLookupChannelName();
        }
    }
}
