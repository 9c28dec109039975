/*
 * Migrates stored AED assignments to CURRENT_VERSION after a fresh sports load. Each dummy-EPG
 * channel whose tvg id names an existing AED either has its stored row's lookup fingerprint
 * rewritten when it differs or, with no row, has a new scan outcome persisted. isCurrentContext is
 * checked before starting and before each channel, so the run stops when the database, managers,
 * runtime generation or thread state change. The version is recorded only after a run with no
 * failures and no interruption, so any other run repeats on the next load.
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

public final class AedAssignmentMigrationService {

    /**
     * Compared with less-than against the stored version, so raising this makes the migration run
     * again.
     */
    public static final int CURRENT_VERSION = 2;

    private AedAssignmentMigrationService() { }

    public static void migrateAfterFreshSportsLoad(Database database, SourceManager sourceManager,
            EpgManager epgManager, long runtimeGeneration) {
        if (!isCurrentContext(database, sourceManager, epgManager, runtimeGeneration)) {
            return;
        }
        boolean migrationPending = database.getAedAssignmentMigrationVersion() < CURRENT_VERSION;
        if (!migrationPending) {
            return;
        }
        // Checked again after the version read, since the context can change between the two
        // checks.
        if (!isCurrentContext(database, sourceManager, epgManager, runtimeGeneration)) {
            return;
        }
        int migrated = 0;
        int failures = 0;
        boolean interrupted = false;
        for (Source source : sourceManager.getSources()) {
            for (Channel channel : source.getChannels(SelectionType.TOTAL, null, null)) {
                // On losing context the inner loop breaks and the interrupted flag then stops the
                // outer loop.
                if (!isCurrentContext(database, sourceManager, epgManager, runtimeGeneration)) {
                    interrupted = true;
                    break;
                }
                if (channel == null || channel.getEpgSourceId() != EpgSourceIds.DUMMY
                        || channel.getTvgid() == null) {
                    continue;
                }
                EpgAdvancedDummyChannel assignedAed = epgManager.getAdvancedDummyChannel(
                        channel.getTvgid());
                // A tvg id that names no AED leaves the channel untouched and does not count as a
                // failure.
                if (assignedAed == null) {
                    continue;
                }
                AedChannelAssignment legacyAssignment = database.getAedAssignment(channel);
                if (legacyAssignment != null) {
                    String expectedLookupFingerprint = AedAssignmentService.lookupFingerprint(
                            channel, assignedAed);
                    if (!expectedLookupFingerprint.equals(
                            legacyAssignment.lookupFingerprint())) {
                        // Existing rows only get their lookup fingerprint updated
                        if (database.saveAedAssignment(legacyAssignment.withLookupFingerprint(
                                expectedLookupFingerprint))) {
                            migrated++;
                        } else {
                            failures++;
                        }
                    }
                    // A row whose fingerprint already matches counts as neither migrated nor
                    // failed.
                    continue;
                }
                try {
                    // With no stored row, persistScanOutcome returning true counts as migrated and
                    // false as a failure.
                    if (AedAssignmentService.persistScanOutcome(assignedAed, channel)) {
                        migrated++;
                    } else {
                        failures++;
                    }
                } catch (RuntimeException e) {
                    failures++;
                    if (!isCurrentContext(database, sourceManager, epgManager,
                            runtimeGeneration)) {
                        interrupted = true;
                        break;
                    }
                }
            }
            if (interrupted) {
                break;
            }
        }
        // Any failure, an interruption or a lost context leaves the version unchanged, so the
        // whole pass runs again next time.
        if (migrationPending && failures == 0 && !interrupted
                && isCurrentContext(database, sourceManager, epgManager, runtimeGeneration)) {
            database.setAedAssignmentMigrationVersion(CURRENT_VERSION);
        }
        // Only uninterrupted runs are logged, so the logged interrupted value is always false.
        if (!interrupted && IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(
                    "AED assignment migration migrated=" + migrated + " failures=" + failures
                    + " interrupted=" + interrupted, LogLevel.INFO);
        }
    }

    /**
     * Besides non-null checks, the database must be open, the thread not interrupted, no database
     * transition running and the generation current; the three objects must be the very instances
     * IPTVBoss holds now, compared by identity.
     */
    private static boolean isCurrentContext(Database database, SourceManager sourceManager,
            EpgManager epgManager, long runtimeGeneration) {
        return database != null
                && database.isOpen()
                && sourceManager != null
                && epgManager != null
                && !Thread.currentThread().isInterrupted()
                && !IPTVBoss.isDatabaseTransitionInProgress()
                && IPTVBoss.isCurrentRuntimeGeneration(runtimeGeneration)
                && IPTVBoss.getDatabase() == database
                && IPTVBoss.getSourceManager() == sourceManager
                && IPTVBoss.getEpgManger() == epgManager;
    }
}
