/*
 * Ranks EPG channels as guide matches for a channel name. A MatchSession copies the channel lists
 * of the searchable EPG sources once, with every alias normalized in advance, so repeated queries
 * reuse them. For each query and source it first tries a direct lookup by tvg id, then by
 * normalized name. A hit scores 10.0 and skips that source's fuzzy scan; otherwise ChannelScorer
 * scores each candidate, keeping those at or above the sensitivity or forced. Names containing
 * radio: restrict matches to channels whose output id ends in .sxm and may rewrite the query,
 * while a continue predicate and a timed heartbeat allow stopping early and reporting progress.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.EpgSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EpgChannelMatcher {

    /**
     * Matches, case-insensitively, an original name with radio: followed by one of the listed
     * words and a three-digit number. Group 1 is the word and group 2 the number.
     */
    private static final Pattern RADIO_PLAY_BY_PLAY_CHANNEL = Pattern.compile(
            "(?i).*radio:\\s*(sports|big\\s*12|acc|big\\s*ten|sec)\\s+(\\d{3})\\b.*");
    /**
     * Splits a name at the first whitespace that is followed by a three-digit number. Group 1 is
     * the text before it and group 2 the number.
     */
    private static final Pattern TRAILING_CHANNEL_NUMBER = Pattern.compile("^(.*?)\\s+(\\d{3})\\b.*");

    public ArrayList<EpgManager.RatedChannel> getRatedChannels(String name, String tvgid, double sensitivity) {
        return getRatedChannels(name, tvgid, null, sensitivity);
    }

    /**
     * Builds a fresh session, and so a fresh snapshot of all sources, on every call; one session
     * from newSession can be reused for many queries instead.
     */
    public ArrayList<EpgManager.RatedChannel> getRatedChannels(String name, String tvgid, String originalChannelName,
                                                               double sensitivity) {
        return newSession().getRatedChannels(name, tvgid, originalChannelName, sensitivity);
    }

    /**
     * Defaults: continue while IPTVBoss.checkNoGuiState holds, discard progress, time with
     * System.nanoTime and send a heartbeat every 30 seconds.
     */
    public MatchSession newSession() {
        return new MatchSession(IPTVBoss.getEpgManger().getEpgSources(),
                IPTVBoss::checkNoGuiState,
                progress -> {},
                System::nanoTime,
                30_000L);
    }

    public MatchSession newSession(BooleanSupplier continuePredicate, Consumer<MatchProgress> progressConsumer) {
        return new MatchSession(IPTVBoss.getEpgManger().getEpgSources(),
                continuePredicate,
                progressConsumer,
                System::nanoTime,
                30_000L);
    }

    /**
     * Lets the sources, predicate, progress consumer and clock be supplied directly instead of
     * taken from the global EPG manager and the system clock.
     */
    static MatchSession newSession(List<EpgSource> epgSources,
                                   BooleanSupplier continuePredicate,
                                   Consumer<MatchProgress> progressConsumer,
                                   LongSupplier nanoClock,
                                   long heartbeatIntervalMillis) {
        return new MatchSession(epgSources, continuePredicate, progressConsumer, nanoClock, heartbeatIntervalMillis);
    }

    /**
     * candidateIndex is the 1-based position within the current source, and candidateTotal is that
     * source's candidate count. attempts and candidateComparisons are totals for the whole
     * session.
     */
    public record MatchProgress(long attempts,
                                long candidateComparisons,
                                int candidateIndex,
                                int candidateTotal,
                                long elapsedMillis) {}

    /**
     * Counters and the cancelled flag are plain fields with no synchronization.
     */
    public static final class MatchSession {
        /**
         * The predicate is polled once at the start of each query and then on every 256th
         * candidate comparison, counted across the whole session rather than per query.
         */
        private static final int CANCELLATION_CHECK_INTERVAL = 256;

        private final List<SourceSnapshot> sources;
        private final ChannelScorer scorer = new ChannelScorer();
        private final BooleanSupplier continuePredicate;
        private final Consumer<MatchProgress> progressConsumer;
        private final LongSupplier nanoClock;
        private final long heartbeatIntervalNanos;
        private final long startedAtNanos;
        private final int candidateCount;
        private long nextHeartbeatNanos;
        private long attempts;
        private long candidateComparisons;
        /**
         * Set when a query stops on the predicate and never cleared, though later queries still
         * run if the predicate allows them.
         */
        private boolean cancelled;

        private MatchSession(List<EpgSource> epgSources,
                             BooleanSupplier continuePredicate,
                             Consumer<MatchProgress> progressConsumer,
                             LongSupplier nanoClock,
                             long heartbeatIntervalMillis) {
            this.continuePredicate = Objects.requireNonNull(continuePredicate);
            this.progressConsumer = Objects.requireNonNull(progressConsumer);
            this.nanoClock = Objects.requireNonNull(nanoClock);
            // Intervals below 1 ms become 1 ms, and 30,000 ms becomes 30,000,000,000 ns. The first
            // heartbeat falls one interval after construction.
            this.heartbeatIntervalNanos = Math.max(1L, heartbeatIntervalMillis) * 1_000_000L;
            this.startedAtNanos = nanoClock.getAsLong();
            this.nextHeartbeatNanos = startedAtNanos + heartbeatIntervalNanos;
            this.sources = snapshotSources(epgSources);
            this.candidateCount = sources.stream().mapToInt(source -> source.candidates().size()).sum();
        }

        /**
         * Each call counts as an attempt, including calls that cancel. A cancelled query returns
         * an empty list and drops any matches found so far.
         */
        public ArrayList<EpgManager.RatedChannel> getRatedChannels(String name, String tvgid,
                                                                   String originalChannelName, double sensitivity) {
            attempts++;
            if (!continuePredicate.getAsBoolean()) {
                cancelled = true;
                return new ArrayList<>();
            }

            boolean sxmOnly = requiresSxmOnly(originalChannelName);
            String effectiveQuery = getEffectiveQuery(name, originalChannelName, sxmOnly);
            String normalizedQuery = ChannelNormalizer.normalize(effectiveQuery);
            ArrayList<EpgManager.RatedChannel> overMatchedChannels = new ArrayList<>();

            for (SourceSnapshot sourceSnapshot : sources) {
                EpgSource source = sourceSnapshot.source();
                // Direct lookups go to the live source, not to the snapshot.
                EpgChannel directChannel = source.getEpgChannel(tvgid);
                if (directChannel == null) {
                    directChannel = source.getEpgChannel(normalizedQuery);
                }
                // In radio mode, a direct hit that is not an .sxm channel is dropped, so the fuzzy
                // scan runs for that source.
                if (sxmOnly && !isAllowedCandidate(originalChannelName, directChannel)) {
                    directChannel = null;
                }
                if (directChannel != null) {
                    overMatchedChannels.add(new EpgManager.RatedChannel(10.0, directChannel, source));
                    continue;
                }

                int epgIndex = 0;
                int sourceCandidateCount = sourceSnapshot.candidates().size();
                for (Candidate candidate : sourceSnapshot.candidates()) {
                    epgIndex++;
                    candidateComparisons++;
                    if (candidateComparisons % CANCELLATION_CHECK_INTERVAL == 0 && !continuePredicate.getAsBoolean()) {
                        cancelled = true;
                        return new ArrayList<>();
                    }
                    // Called for every candidate, so a heartbeat can fire in the middle of a long
                    // source scan.
                    emitHeartbeatIfDue(epgIndex, sourceCandidateCount);
                    if (!isAllowedCandidate(originalChannelName, candidate.channel())) {
                        continue;
                    }

                    ChannelScorer.ScoreResult scoreResult = scorer.scoreAndForce(normalizedQuery,
                            candidate.primary(), candidate.normalizedAliases(), sourceSnapshot.localsSource(),
                            sensitivity);
                    double match = scoreResult.score();
                    boolean force = scoreResult.force();
                    // Sensitivity is the score threshold, and a forced result is kept whatever its
                    // score.
                    if (match >= sensitivity || force) {
                        // forced matches below the threshold still rank just under a direct hit
                        if (force && match < sensitivity) {
                            match = 9.01;
                        }
                        overMatchedChannels.add(new EpgManager.RatedChannel(match, candidate.channel(), source));
                    }
                }
            }

            // Order comes from RatedChannel's natural ordering.
            Collections.sort(overMatchedChannels);
            return overMatchedChannels;
        }

        public long attempts() {
            return attempts;
        }

        public long candidateComparisons() {
            return candidateComparisons;
        }

        public int candidateCount() {
            return candidateCount;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Clamped at 0 in case the supplied clock reports a time before the start.
         */
        public long elapsedMillis() {
            return Math.max(0L, (nanoClock.getAsLong() - startedAtNanos) / 1_000_000L);
        }

        /**
         * The next deadline counts from this beat rather than from the missed deadline, so a long
         * stall yields one heartbeat instead of a burst.
         */
        private void emitHeartbeatIfDue(int candidateIndex, int candidateTotal) {
            long now = nanoClock.getAsLong();
            if (now < nextHeartbeatNanos) {
                return;
            }
            nextHeartbeatNanos = now + heartbeatIntervalNanos;
            progressConsumer.accept(new MatchProgress(attempts, candidateComparisons,
                    candidateIndex, candidateTotal, Math.max(0L, (now - startedAtNanos) / 1_000_000L)));
        }

        /**
         * Skips sources whose display name is no epg in any case, and sources excluded from
         * search. A source whose name contains locals in any case is flagged for the scorer. The
         * primary key is the raw output id, while aliases are normalized once here. Candidate
         * lists are fixed at construction, so channels added to a source later are not scored in
         * this session.
         */
        private static List<SourceSnapshot> snapshotSources(List<EpgSource> epgSources) {
            ArrayList<SourceSnapshot> snapshots = new ArrayList<>();
            for (EpgSource source : epgSources) {
                if (source.getDisplayName().equalsIgnoreCase("no epg") || !source.isIncludedInSearch()) {
                    continue;
                }
                ArrayList<Candidate> candidates = new ArrayList<>();
                for (EpgChannel channel : source.getEpgChannels()) {
                    List<String> normalizedAliases = channel.getNames().stream()
                            .map(ChannelNormalizer::normalize)
                            .toList();
                    candidates.add(new Candidate(channel, channel.getOutputId(), normalizedAliases));
                }
                snapshots.add(new SourceSnapshot(source,
                        source.getDisplayName().toLowerCase().contains("locals"),
                        List.copyOf(candidates)));
            }
            return List.copyOf(snapshots);
        }
    }

    private record SourceSnapshot(EpgSource source, boolean localsSource, List<Candidate> candidates) {
    }

    private record Candidate(EpgChannel channel, String primary, List<String> normalizedAliases) {
    }

    /**
     * True when the name contains radio: in any case; null gives false.
     */
    static boolean requiresSxmOnly(String originalChannelName) {
        if (originalChannelName == null) {
            return false;
        }

        String lowerCase = originalChannelName.toLowerCase();
        return lowerCase.contains("radio:");
    }

    /**
     * A null channel is never allowed; outside radio mode every other channel is.
     */
    static boolean isAllowedCandidate(String originalChannelName, EpgChannel epgChannel) {
        if (epgChannel == null) {
            return false;
        }

        return !requiresSxmOnly(originalChannelName) || isSxmChannel(epgChannel);
    }

    /**
     * Compares the output id's ending case-insensitively, so .SXM also counts.
     */
    static boolean isSxmChannel(EpgChannel epgChannel) {
        if (epgChannel == null || epgChannel.getOutputId() == null) {
            return false;
        }

        return epgChannel.getOutputId().toLowerCase().endsWith(".sxm");
    }

    /**
     * Only radio-mode names are rewritten. originalChannelName is non-null whenever sxmOnly comes
     * from requiresSxmOnly, since a null name gives false there. One fixed original name maps to a
     * fixed query. Otherwise a play-by-play query replaces the name, unless the name already
     * mentions play-by-play.
     */
    static String getEffectiveQuery(String name, String originalChannelName, boolean sxmOnly) {
        if (name == null) {
            return null;
        }
        if (!sxmOnly) {
            return name;
        }
        if (originalChannelName.contains("Red Hot Chili Peppers")) {
            return "Whole Lotta Red Hot";
        }
        String radioPlayByPlayQuery = getRadioPlayByPlayQuery(name, originalChannelName);
        if (radioPlayByPlayQuery != null && !name.toLowerCase().contains("play-by-play")) {
            return radioPlayByPlayQuery;
        }
        return name;
    }

    /**
     * Prefers the text and number taken from the name: Big 12 101 gives Big 12 Play-by-Play 101,
     * because the lazy group cannot stop at Big when 12 has only two digits. When the name has no
     * three-digit number, it falls back to the original's word with whitespace collapsed, so
     * radio: big   ten 205 gives big ten Play-by-Play 205.
     */
    private static String getRadioPlayByPlayQuery(String name, String originalChannelName) {
        if (name == null || originalChannelName == null) {
            return null;
        }

        Matcher radioMatcher = RADIO_PLAY_BY_PLAY_CHANNEL.matcher(originalChannelName);
        if (!radioMatcher.matches()) {
            return null;
        }

        Matcher nameMatcher = TRAILING_CHANNEL_NUMBER.matcher(name.trim());
        if (nameMatcher.matches()) {
            return nameMatcher.group(1).trim() + " Play-by-Play " + nameMatcher.group(2);
        }

        String conference = radioMatcher.group(1).trim().replaceAll("\\s+", " ");
        return conference + " Play-by-Play " + radioMatcher.group(2);
    }
}
