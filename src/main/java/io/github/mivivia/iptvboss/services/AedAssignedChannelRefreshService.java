/*
 * Refreshes the channels assigned to one advanced dummy EPG entry (AED) and rolls back any channel
 * whose refresh throws. Matches are gathered from every source's full channel list when a channel
 * carries the AED EPG source id and its tvg id or stored effective assignment names this AED; they
 * are then sorted into a fixed order. Each match whose stored assignment is neither flagged for
 * refresh nor behind its matching fingerprint is skipped. The rest are snapshotted and passed to
 * the updater; on a throw they are restored, flagged, saved and recorded. Counts and per-channel
 * failures come back in a RefreshResult.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

public final class AedAssignedChannelRefreshService {

    /**
     * Marker EPG source id for channels that take their guide from an AED; only channels carrying
     * it are ever matched.
     */
    private static final int AED_EPG_SOURCE_ID = -100;
    private static final Comparator<String> SAFE_STRING_COMPARATOR =
            Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);
    /**
     * Sorts matches by source id, then type name, original name and channel key, case-insensitive
     * with nulls last, so refresh and failure order repeat from run to run; a null type compares
     * as the empty string and sorts before any named type.
     */
    private static final Comparator<AssignedChannelTarget> ASSIGNED_CHANNEL_ORDER = Comparator
            .comparing((AssignedChannelTarget target) -> target.channel().getSourceId())
            .thenComparing(target -> target.channel().getType() == null
                    ? "" : target.channel().getType().name(), SAFE_STRING_COMPARATOR)
            .thenComparing(target -> target.channel().getOrginalChannelName(),
                    SAFE_STRING_COMPARATOR)
            .thenComparing(target -> target.channel().getChannelKey(),
                    SAFE_STRING_COMPARATOR);

    private AedAssignedChannelRefreshService() { }

    /**
     * Same matching and order as the refresh path, returning only the channels; empty when sources
     * is null or the id is null or blank.
     */
    public static List<Channel> findAssignedChannels(Collection<Source> sources,
            String aedOriginalId) {
        return findAssignedChannelTargets(sources, aedOriginalId).stream()
                .map(AssignedChannelTarget::channel)
                .toList();
    }

    /**
     * Uses the live source manager's sources and the forced-refresh updater, and throws when there
     * is no source manager instead of reporting zero channels.
     */
    public static RefreshResult refreshAssignedChannels(EpgAdvancedDummyChannel epgChannel) {
        if (IPTVBoss.getSourceManager() == null) {
            throw new IllegalStateException("Source manager is not available");
        }
        return refreshAssignedChannels(IPTVBoss.getSourceManager().getSources(), epgChannel,
                AEDChannelUpdater::updateChannelForForcedRefresh);
    }

    /**
     * The updater is a parameter, so any BiConsumer can take the place of the forced-refresh call.
     */
    static RefreshResult refreshAssignedChannels(Collection<Source> sources,
            EpgAdvancedDummyChannel epgChannel,
            BiConsumer<EpgAdvancedDummyChannel, Channel> channelUpdater) {
        Objects.requireNonNull(epgChannel, "epgChannel");
        Objects.requireNonNull(channelUpdater, "channelUpdater");
        String aedOriginalId = getAedOriginalId(epgChannel);
        List<AssignedChannelTarget> assignedChannels =
                findAssignedChannelTargets(sources, aedOriginalId);
        List<RefreshFailure> failures = new ArrayList<>();
        int refreshedChannels = 0;

        for (AssignedChannelTarget target : assignedChannels) {
            Channel channel = target.channel();
            // With no database the assignment is null, the skip test fails, and every matched
            // channel is refreshed.
            AedChannelAssignment assignment = IPTVBoss.getDatabase() == null
                    ? null : IPTVBoss.getDatabase().getAedAssignment(channel);
            // Skip channels whose stored matching configuration is still current
            if (assignment != null && !assignment.refreshRequested()
                    && Objects.equals(assignment.matchingConfigFingerprint(),
                    currentMatchingFingerprint(channel, assignment, epgChannel))) {
                continue;
            }
            // Taken before the updater runs, so a throw partway through an update can be undone
            // field by field.
            AedChannelSnapshot snapshot = AedChannelSnapshot.capture(channel);
            try {
                channelUpdater.accept(epgChannel, channel);
                // Skipped channels count as neither refreshed nor failed, so the total can exceed
                // both together: 5 assigned, 2 skipped, 2 refreshed and 1 failed yields 5, 2 and
                // one failure.
                refreshedChannels++;
            } catch (Exception ex) {
                // Queue a retry and roll the channel back to its pre-refresh state
                AedAssignmentService.markRefreshPending(epgChannel, channel,
                        "MANUAL_REFRESH_FAILED");
                // Any exception raised during rollback is attached as suppressed to the refresh
                // exception, which is what gets recorded.
                Exception failure = restoreFailedChannel(target, snapshot, ex);
                failures.add(new RefreshFailure(
                        AEDChannelUpdater.getSanitizedChannelRef(channel), failure));
                logRefreshFailure(aedOriginalId, channel, failure);
            }
        }
        // The failure list is copied into an unmodifiable list before it is handed out.
        return new RefreshResult(aedOriginalId, assignedChannels.size(), refreshedChannels,
                List.copyOf(failures));
    }

    /**
     * Every non-null source is scanned with TOTAL selection and no filters. A channel needs a
     * non-null tvg id even for the effective-assignment path, and the database is consulted only
     * when the tvg id does not already match, because the OR short-circuits.
     */
    private static List<AssignedChannelTarget> findAssignedChannelTargets(
            Collection<Source> sources, String aedOriginalId) {
        if (sources == null || aedOriginalId == null || aedOriginalId.isBlank()) {
            return List.of();
        }
        List<AssignedChannelTarget> matches = new ArrayList<>();
        for (Source source : sources) {
            if (source == null) {
                continue;
            }
            for (Channel channel : source.getChannels(SelectionType.TOTAL, null, null)) {
                if (channel != null && channel.getEpgSourceId() == AED_EPG_SOURCE_ID
                        && channel.getTvgid() != null
                        && (channel.getTvgid().equalsIgnoreCase(aedOriginalId)
                        || isEffectiveAssignment(channel, aedOriginalId))) {
                    matches.add(new AssignedChannelTarget(source, channel));
                }
            }
        }
        matches.sort(ASSIGNED_CHANNEL_ORDER);
        return matches;
    }

    /**
     * Falls back to the output id when the original id is null or blank.
     */
    private static String getAedOriginalId(EpgAdvancedDummyChannel epgChannel) {
        if (epgChannel.getOriginalId() != null && !epgChannel.getOriginalId().isBlank()) {
            return epgChannel.getOriginalId();
        }
        return epgChannel.getOutputId();
    }

    /**
     * False when there is no database, so only direct tvg id matches count then.
     */
    private static boolean isEffectiveAssignment(Channel channel, String aedId) {
        if (IPTVBoss.getDatabase() == null) {
            return false;
        }
        AedChannelAssignment assignment = IPTVBoss.getDatabase().getAedAssignment(channel);
        return assignment != null && assignment.effectiveAedId() != null
                && assignment.effectiveAedId().equalsIgnoreCase(aedId);
    }

    /**
     * Builds the fingerprint from the AED named by the channel's tvg id and the AED the assignment
     * resolved to, each falling back to the edited AED when its id or the EPG manager is missing;
     * a null lookup result is passed on as is. The caller compares this value with the stored
     * fingerprint.
     */
    private static String currentMatchingFingerprint(Channel channel,
            AedChannelAssignment assignment, EpgAdvancedDummyChannel editedAed) {
        EpgAdvancedDummyChannel requested = channel.getTvgid() == null
                || IPTVBoss.getEpgManger() == null ? editedAed
                : IPTVBoss.getEpgManger().getAdvancedDummyChannel(channel.getTvgid());
        EpgAdvancedDummyChannel effective = assignment.effectiveAedId() == null
                || IPTVBoss.getEpgManger() == null ? editedAed
                : IPTVBoss.getEpgManger().getAdvancedDummyChannel(
                assignment.effectiveAedId());
        return AedAssignmentService.matchingConfigFingerprint(requested, effective);
    }

    /**
     * Restores the snapshot, then forces the needs-refresh flag on over the restored value and
     * saves through the owning source so the rollback is persisted; the refresh exception is
     * returned either way.
     */
    private static Exception restoreFailedChannel(AssignedChannelTarget target,
            AedChannelSnapshot snapshot, Exception refreshException) {
        try {
            snapshot.restore(target.channel());
            target.channel().setAedNeedsRefresh(true);
            target.source().updateChannel(target.channel());
            return refreshException;
        } catch (Exception persistException) {
            // Keep the original refresh failure as the primary cause
            refreshException.addSuppressed(persistException);
            return refreshException;
        }
    }

    private static void logRefreshFailure(String aedOriginalId, Channel channel,
            Exception exception) {
        // Written at INFO level, and dropped when no main logger exists.
        Logger logger = IPTVBoss.getMainLogger();
        if (logger != null) {
            logger.write("Failed to refresh assigned AED channel "
                    + AEDChannelUpdater.getSanitizedChannelRef(channel) + " for aed="
                    + aedOriginalId + ": " + exception.getMessage(), LogLevel.INFO);
        }
    }

    /**
     * isSuccess is also true when nothing was assigned or every channel was skipped.
     */
    public record RefreshResult(String aedOriginalId, int totalAssignedChannels,
            int refreshedChannels, List<RefreshFailure> failures) {
        public boolean isSuccess() {
            return failures.isEmpty();
        }

        /**
         * Requires at least one channel refreshed and at least one failed.
         */
        public boolean isPartialFailure() {
            return refreshedChannels > 0 && !failures.isEmpty();
        }

        public boolean isCompleteFailure() {
            return totalAssignedChannels > 0 && refreshedChannels == 0 && !failures.isEmpty();
        }

        /**
         * The first failure becomes the cause and the rest are suppressed, so 3 failures give one
         * cause and 2 suppressed; with no failures the exception has no cause.
         */
        public RuntimeException toException() {
            if (failures.isEmpty()) {
                return new IllegalStateException(
                        "Failed to refresh assigned channels for AED " + aedOriginalId);
            }
            Exception firstCause = failures.getFirst().cause();
            RuntimeException exception = new IllegalStateException(
                    "Failed to refresh assigned channels for AED " + aedOriginalId + " ("
                    + failures.size() + " channel(s))", firstCause);
            for (int i = 1; i < failures.size(); i++) {
                exception.addSuppressed(failures.get(i).cause());
            }
            return exception;
        }
    }

    private record AssignedChannelTarget(Source source, Channel channel) { }

    /**
     * Holds the twelve AED-related channel fields that restore writes back in the same order.
     */
    private record AedChannelSnapshot(int aedNumber, long lastAdvDumOutput,
            boolean aedNeedsRefresh, String lastAEDUpdateChannelName, String lastAEDUpdateLogo,
            String lastAEDEvent, String lastAEDLeague, String teamBasedAEDTeam,
            long lastAEDStartTime, boolean lastAEDRegexExplicitDate, String aedLookupChannelName,
            boolean useAedLookupChannelName) {

        private static AedChannelSnapshot capture(Channel channel) {
            return new AedChannelSnapshot(channel.getAEDNumber(), channel.getLastAdvDumOutput(),
                    channel.isAedNeedsRefresh(), channel.getLastAEDUpdateChannelName(),
                    channel.getLastAEDUpdateLogo(), channel.getLastAEDEvent(),
                    channel.getLastAEDLeague(), channel.getTeamBasedAEDTeam(),
                    channel.getLastAEDStartTime(), channel.isLastAEDRegexExplicitDate(),
                    channel.getAedLookupChannelName(), channel.isUseAedLookupChannelName());
        }

        private void restore(Channel channel) {
            channel.setAEDNumber(aedNumber);
            channel.setLastAdvDumOutput(lastAdvDumOutput);
            channel.setAedNeedsRefresh(aedNeedsRefresh);
            channel.setLastAEDUpdateChannelName(lastAEDUpdateChannelName);
            channel.setLastAEDUpdateLogo(lastAEDUpdateLogo);
            channel.setLastAEDEvent(lastAEDEvent);
            channel.setLastAEDLeague(lastAEDLeague);
            channel.setTeamBasedAEDTeam(teamBasedAEDTeam);
            channel.setLastAEDStartTime(lastAEDStartTime);
            channel.setLastAEDRegexExplicitDate(lastAEDRegexExplicitDate);
            channel.setAedLookupChannelName(aedLookupChannelName);
            channel.setUseAedLookupChannelName(useAedLookupChannelName);
            channel.clearAedLookupChannelName();
        }
    }

    public record RefreshFailure(String channelReference, Exception cause) { }
}
