/*
 * Finds the sports events that an IPTV channel's name refers to, for advanced dummy EPG channels,
 * and decides whether a channel name is a placeholder or names a single team.
 * getChannelNameMatches first builds a candidate list and tags it with its source. The list comes
 * from a reusable persisted match, from league events inside a time window centred on a time (and
 * optional date) captured by regex from the channel name and clipped to the keep period, or from
 * the keep period alone. The candidates are filtered against the resolved keep period and handed
 * to EventMatcher along the ordered lookup names, using the team path or the event path. When a
 * persisted match is rejected under RECOVER_REJECTED, the lookup runs once more with the cache
 * bypassed.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.EpgWriter;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.panels.dialogs.epg.EditAdvancedDummyEpg;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.MatchingResult;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatcherService {
	/**
	 * The three matchers are built once in the constructor and reused across calls; the logger
	 * writes every diagnostic line in this class under the "AdvEPGDummy" name.
	 */
	private final EventMatcher eventMatcher;
	private final TeamMatcher teamMatcher;
	private final EpgChannelMatcher epgChannelMatcher;
	private final Logger aedLogger;

	/**
	 * Match separators tested against the lowercased channel name with a space on each side, so
	 * the entries must stay lowercase; "vs." matches "A vs. B" but not "A vs.B".
	 */
	private final String[] separators = {"@", "at", "vs", "vs.", "v.", "v"};
	/**
	 * Two-digit 24-hour HH:MM from 00:00 to 23:59; the lookahead rejects a time followed by
	 * seconds, so "19:30" in "Lakers 19:30" matches while "19:30:00" yields no match, and "9:30"
	 * is never matched.
	 */
	private static final Pattern TIME_24H =
			Pattern.compile("\\b([01]\\d|2[0-3]):[0-5]\\d(?!:\\d{2})\\b");
	/**
	 * "NO EVENT" in any case with any whitespace between the words, used only on the original
	 * channel name.
	 */
	private static final Pattern ORIGINAL_NO_EVENT_MARKER =
			Pattern.compile("\\bNO\\s+EVENT\\b", Pattern.CASE_INSENSITIVE);
	/**
	 * Absolute window bounds in epoch milliseconds, built symmetrically around the parsed event
	 * time.
	 */
	private record BossEventWindow(long startEpochMillis, long endEpochMillis) {
	}

	/**
	 * Candidate list plus the label of where it came from; the label drives metrics, logging and
	 * the rejected-cache retry, and the window bounds are 0 when no window was applied.
	 */
	private record CandidateEvents(List<BossEvent> events, String source,
			long windowStartEpochMillis, long windowEndEpochMillis) {
	}

	/**
	 * Every constructor call in getBossEventWindow sets exactly one of the two: a window on
	 * success or a short failure reason for the fallback log.
	 */
	private record WindowResolution(BossEventWindow window, String failureReason) {
	}

	/**
	 * The same TeamMatcher instance is passed into EventMatcher, so both work from one instance
	 * and clearTeamCache acts on that shared object.
	 */
	public MatcherService() {
		this.teamMatcher = new TeamMatcher();
		this.epgChannelMatcher = new EpgChannelMatcher();
		EspnPlusMatcher espnPlusMatcher = new EspnPlusMatcher();
		this.eventMatcher = new EventMatcher(teamMatcher, espnPlusMatcher);
		this.aedLogger = LoggerManager.getInstance().getLogger("AdvEPGDummy");
	}

	public void clearTeamCache() {
		teamMatcher.clearCache();
	}

	public ArrayList<EpgManager.RatedChannel> getRatedChannels(String channelName, String original_tvg_id, double matchingPrecision) {
		return getRatedChannels(channelName, original_tvg_id, null, matchingPrecision);
	}

	public ArrayList<EpgManager.RatedChannel> getRatedChannels(String channelName, String original_tvg_id,
			String originalChannelName, double matchingPrecision) {
		return epgChannelMatcher.getRatedChannels(channelName, original_tvg_id, originalChannelName, matchingPrecision);
	}

	public EpgChannelMatcher.MatchSession newEpgMatchSession(BooleanSupplier continueRunning,
			Consumer<EpgChannelMatcher.MatchProgress> progressConsumer) {
		return epgChannelMatcher.newSession(continueRunning, progressConsumer);
	}

	/**
	 * The overload chain below fills defaults step by step: no supplied candidates (look them up),
	 * anchor now, no layout group, RECOVER_REJECTED, and no resolution context.
	 */
	public ArrayList<BossEvent> getChannelNameMatches(Channel channel, EpgAdvancedDummyChannel advancedDummyChannel, List<BossLeague> leagues, Map<String, Boolean> bestMatches, List<String> desc_match_timestamps) {
		return getChannelNameMatches(channel, advancedDummyChannel, leagues, bestMatches, desc_match_timestamps, null);
	}

	public ArrayList<BossEvent> getChannelNameMatches(Channel channel, EpgAdvancedDummyChannel advancedDummyChannel, List<BossLeague> leagues, Map<String, Boolean> bestMatches, List<String> desc_match_timestamps, List<BossEvent> candidateEvents) {
		return getChannelNameMatches(channel, advancedDummyChannel, leagues, bestMatches, desc_match_timestamps,
				candidateEvents, Instant.now());
	}

	public ArrayList<BossEvent> getChannelNameMatches(Channel channel, EpgAdvancedDummyChannel advancedDummyChannel, List<BossLeague> leagues, Map<String, Boolean> bestMatches, List<String> desc_match_timestamps, List<BossEvent> candidateEvents, Instant operationAnchor) {
		return getChannelNameMatches(channel, advancedDummyChannel, leagues, bestMatches, desc_match_timestamps,
				candidateEvents, operationAnchor, (LayoutGroup) null);
	}

	public ArrayList<BossEvent> getChannelNameMatches(Channel channel, EpgAdvancedDummyChannel advancedDummyChannel,
			List<BossLeague> leagues, Map<String, Boolean> bestMatches, List<String> desc_match_timestamps,
			List<BossEvent> candidateEvents, Instant operationAnchor, LayoutGroup layoutGroup) {
		return getChannelNameMatches(channel, advancedDummyChannel, leagues, bestMatches, desc_match_timestamps,
				candidateEvents, operationAnchor, layoutGroup, SportsMatchCachePolicy.RECOVER_REJECTED);
	}

	public ArrayList<BossEvent> getChannelNameMatches(Channel channel, EpgAdvancedDummyChannel advancedDummyChannel, List<BossLeague> leagues, Map<String, Boolean> bestMatches, List<String> desc_match_timestamps, List<BossEvent> candidateEvents, Instant operationAnchor, LayoutGroup layoutGroup, SportsMatchCachePolicy cachePolicy) {
		return getChannelNameMatches(channel, advancedDummyChannel, leagues, bestMatches, desc_match_timestamps,
				candidateEvents, operationAnchor, layoutGroup, cachePolicy, null);
	}

	/**
	 * Returns the matched events, or an empty list when the channel is a placeholder, no leagues
	 * are given, or nothing matches; the team path can return several events, the event path at
	 * most one.
	 */
	public ArrayList<BossEvent> getChannelNameMatches(Channel channel, EpgAdvancedDummyChannel advancedDummyChannel,
			List<BossLeague> leagues, Map<String, Boolean> bestMatches, List<String> desc_match_timestamps,
			List<BossEvent> candidateEvents, Instant operationAnchor, LayoutGroup layoutGroup,
			SportsMatchCachePolicy cachePolicy, AedResolutionContext aedResolutionContext) {
		// One anchor is fixed for the whole call so the keep period, the window date and the
		// recovery lookup all measure from the same instant.
		operationAnchor = operationAnchor == null ? Instant.now() : operationAnchor;
		cachePolicy = cachePolicy == null ? SportsMatchCachePolicy.RECOVER_REJECTED : cachePolicy;
		if (isExplicitNoEventChannel(channel, advancedDummyChannel) && !channel.isUseAedLookupChannelName()) {
			return new ArrayList<>();
		}
		if (leagues == null || leagues.isEmpty()) {
			return new ArrayList<>();
		}

		ArrayList<BossEvent> matchedEvents;

		long candidateLookupStarted = System.nanoTime();
		// Supplied candidates are only narrowed by window and keep period; otherwise candidates
		// are looked up, possibly from the persisted match cache.
		CandidateEvents candidateResult = candidateEvents == null
				? getCandidateEvents(channel, advancedDummyChannel, leagues, operationAnchor, layoutGroup,
						cachePolicy, aedResolutionContext)
				: getSuppliedCandidateEvents(channel, advancedDummyChannel, leagues, candidateEvents,
						operationAnchor, layoutGroup, aedResolutionContext);
		long candidateLookupElapsed = System.nanoTime() - candidateLookupStarted;
		// Filtered again here because candidate lookup only bounds by start time; eligibility uses
		// the keep-period rule with the resolved defaults.
		List<BossEvent> eventsToMatch = filterEligibleCandidates(candidateResult.events(), advancedDummyChannel,
				operationAnchor, layoutGroup, aedResolutionContext);
		recordCandidateLookup(candidateResult, eventsToMatch.size(), candidateLookupElapsed);
		matchedEvents = matchCandidateEvents(channel, advancedDummyChannel, bestMatches, desc_match_timestamps,
				eventsToMatch);
		// Retry only when this method looked up the candidates itself, they came from the
		// persisted cache and the policy allows recovery; the retry uses BYPASS so it cannot
		// return the same cached event again.
		if (matchedEvents.isEmpty() && candidateEvents == null
				&& "persisted-match-cache".equals(candidateResult.source())
				&& cachePolicy == SportsMatchCachePolicy.RECOVER_REJECTED) {
			// Taken from the unfiltered cache result only to name the rejected event in the log.
			BossEvent rejectedEvent = candidateResult.events().isEmpty() ? null : candidateResult.events().getFirst();
			logRejectedPersistedEvent(channel, rejectedEvent);
			long recoveryLookupStarted = System.nanoTime();
			CandidateEvents freshCandidateResult = getCandidateEvents(channel, advancedDummyChannel, leagues,
					operationAnchor, layoutGroup, SportsMatchCachePolicy.BYPASS, aedResolutionContext);
			List<BossEvent> freshEvents = filterEligibleCandidates(freshCandidateResult.events(), advancedDummyChannel,
					operationAnchor, layoutGroup, aedResolutionContext);
			recordCandidateLookup(freshCandidateResult, freshEvents.size(), System.nanoTime() - recoveryLookupStarted);
			matchedEvents = matchCandidateEvents(channel, advancedDummyChannel, bestMatches, desc_match_timestamps,
					freshEvents);
			// Logs with the fresh source label so the chosen event is attributed to the window
			// lookup, not the cache.
			logSelectedEvent(channel, freshCandidateResult.source(), matchedEvents);
		} else if (!matchedEvents.isEmpty()) {
			logSelectedEvent(channel, candidateResult.source(), matchedEvents);
		}

		return matchedEvents;
	}

	/**
	 * Tries the ordered lookup names one at a time and stops at the first that yields events; the
	 * matcher time is recorded in the finally block even if matching throws.
	 */
	private ArrayList<BossEvent> matchCandidateEvents(Channel channel, EpgAdvancedDummyChannel advancedDummyChannel,
			Map<String, Boolean> bestMatches, List<String> desc_match_timestamps, List<BossEvent> eventsToMatch) {
		long matcherStarted = System.nanoTime();
		try {
			// A null advanced dummy channel does not block team matching; a non-null one must
			// allow it.
			boolean isTeamBased = isChannelNameTeamBased(channel, advancedDummyChannel, desc_match_timestamps)
					&& (advancedDummyChannel == null || advancedDummyChannel.allowsTeamBasedMatching());
			// The original channel name is preferred for logging, falling back to the current name
			// when it is blank.
			String logName = channel.getOrginalChannelName();
			if (logName == null || logName.isBlank()) {
				logName = channel.getChannelname();
			}

			List<String> channelNamesToCheck = AedChannelNameResolver.getOrderedLookupNames(channel,
					advancedDummyChannel);

			// Lookup-name channels always take the event path even when the name looks team-based.
			if (isTeamBased && !channel.isUseAedLookupChannelName()) {
				ArrayList<BossEvent> bossEvents = new ArrayList<>();
				for (EventMatcher.LookupMatchResult result : eventMatcher
						.getTeamEventResults(channelNamesToCheck, logName, eventsToMatch, bestMatches)) {
					// Reassigned on every result, so if no name yields events the list from the
					// last result (empty) is returned.
					bossEvents = new ArrayList<>(result.events());
					if (!bossEvents.isEmpty() && !this.noNextEvent(bossEvents)) {
						break;
					}
				}
				return bossEvents;
			}

			BossEvent selectedEvent = null;
			for (EventMatcher.LookupMatchResult result : eventMatcher
					.getMatchedEventResults(channelNamesToCheck, logName, eventsToMatch, bestMatches)) {
				// Only the first event of a result is kept on this path, so at most one event is
				// returned.
				selectedEvent = result.events().isEmpty() ? null : result.events().getFirst();
				if (selectedEvent != null && !this.noNextEvent(new ArrayList<>(Collections.singletonList(selectedEvent)))) {
					break;
				}
			}
			if (selectedEvent == null) {
				return new ArrayList<>();
			}
			return new ArrayList<>(Collections.singletonList(selectedEvent));
		} finally {
			AEDChannelUpdater.recordMatcherDuration(eventsToMatch.size(), System.nanoTime() - matcherStarted);
		}
	}

	private void recordCandidateLookup(CandidateEvents candidateCacheResult, int candidateCount, long elapsedNanos) {
		AEDChannelUpdater.recordCandidateLookup(candidateCacheResult.source(), candidateCount, elapsedNanos,
				candidateCacheResult.windowStartEpochMillis(), candidateCacheResult.windowEndEpochMillis());
	}

	private void logRejectedPersistedEvent(Channel channel, BossEvent rejectedEvent) {
		aedLogger.write("AED persisted match cache rejected channel=" + getDiagnosticChannelName(channel)
				+ " event=" + describeEvent(rejectedEvent) + "; retrying current candidate window", LogLevel.VERBOSE);
	}

	private void logSelectedEvent(Channel channel, String candidateSource, List<BossEvent> matchedEvents) {
		if (matchedEvents == null || matchedEvents.isEmpty()) {
			return;
		}
		aedLogger.write("AED match selected channel=" + getDiagnosticChannelName(channel)
				+ " candidateSource=" + candidateSource + " event="
				+ describeEvent(matchedEvents.getFirst()), LogLevel.VERBOSE);
	}

	private String describeEvent(BossEvent event) {
		if (event == null) {
			return "<none>";
		}
		return event.uid() + " homeTeam=" + event.homeTeam() + " awayTeam=" + event.awayTeam();
	}

	private boolean noNextEvent(ArrayList<BossEvent> bossEvents) {
		return bossEvents == null || bossEvents.isEmpty();
	}

	public boolean isExplicitNoEventChannel(Channel channel) {
		return isExplicitNoEventChannel(channel, null);
	}

	/**
	 * Lookup-name channels are never placeholders; the original name gets the strict test, and a
	 * current name that only passes the looser test counts just when the channel is flagged with a
	 * stale event name.
	 */
	public boolean isExplicitNoEventChannel(Channel channel, EpgAdvancedDummyChannel advancedDummyChannel) {
		if (channel == null || channel.isUseAedLookupChannelName()) {
			return false;
		}

		if (isExplicitNoEventChannelName(channel.getOrginalChannelName(), true)) {
			return true;
		}

		if (!isExplicitNoEventChannelName(channel.getChannelname(), false)) {
			return false;
		}

		if (channel.isStaleEventName()) {
			return true;
		}

		return isExplicitNoEventChannelName(channel.getOrginalChannelName(), true);
	}

	/**
	 * Strict (original name) mode also flags a "NO EVENT" marker and names with fewer than 7
	 * letters or digits; both modes flag a trailing ":", "-" or "|", or a trailing space plus 1–3
	 * digits when there is no colon. Example: "PPV 101" → true in both modes, "NBA 05" → true,
	 * "Sky Sports" → false.
	 */
	private boolean isExplicitNoEventChannelName(String channelName, boolean originalChannelName) {
		if (channelName == null) {
			return false;
		}
		String name = channelName.trim();
		if (originalChannelName) {
			return ORIGINAL_NO_EVENT_MARKER.matcher(name).find()
					|| name.endsWith(":")
					|| name.endsWith("-")
					|| name.endsWith("|")
					|| countAlphaNumericCharacters(name) < 7
					|| (name.matches(".*\\s\\d{1,3}$") && !name.contains(":"));
		}
		return name.endsWith(":")
				|| name.endsWith("-")
				|| name.endsWith("|")
				|| (name.matches(".*\\s\\d{1,3}$") && !name.contains(":"));
	}

	/**
	 * Counts code points, so a letter outside the Basic Multilingual Plane counts once; "A-B 1"
	 * gives 3.
	 */
	private int countAlphaNumericCharacters(String value) {
		return (int) value.codePoints()
				.filter(Character::isLetterOrDigit)
				.count();
	}

	public boolean isChannelNameTeamBased(Channel channel, List<String> desc_match_timestamps) {
		if (channel == null) {
			return false;
		}
		return isChannelNameTeamBased(channel, null, desc_match_timestamps);
	}

	/**
	 * An empty lookup-name list means not team-based; lookup-name channels test only their first
	 * name, all others need every lookup name to pass.
	 */
	public boolean isChannelNameTeamBased(Channel channel, EpgAdvancedDummyChannel advancedDummyChannel,
			List<String> desc_match_timestamps) {
		if (channel == null) {
			return false;
		}
		List<String> channelNames = AedChannelNameResolver.getOrderedLookupNames(channel, advancedDummyChannel);
		if (channelNames.isEmpty()) {
			return false;
		}
		if (channel.isUseAedLookupChannelName()) {
			return isChannelNameTeamBased(channelNames.getFirst(), desc_match_timestamps);
		}
		for (String channelName : channelNames) {
			if (!isChannelNameTeamBased(channelName, desc_match_timestamps)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A name is team-based when it has no separator and no time between two words, e.g. "Los
	 * Angeles Lakers" → true and "Lakers vs Celtics" → false. desc_match_timestamps must be
	 * non-null because it is copied into a new list.
	 */
	private boolean isChannelNameTeamBased(String channelname, List<String> desc_match_timestamps) {
		if (channelname == null || channelname.isEmpty()) {
			return false;
		}
		// add match separators to timestamps
		ArrayList<String> separators = new ArrayList<>(desc_match_timestamps);
		separators.addAll(Arrays.asList(this.separators));
		boolean vs_handling = false;
		// look for any separators, delimited before and after by a space
		for (String str : separators) {
			if (channelname.toLowerCase().contains(" " + str + " ")) {
				vs_handling = true;
				break;
			}
		}
		// a time between two names, or a time together with a separator - it is NOT team based
		if (hasTimestampBetweenNames(channelname)
				|| (TIME_24H.matcher(channelname).find() && vs_handling)) {
			return false;
		}

		// USA Soccer channels are never treated as team based
		if (channelname.toLowerCase().contains("usa soccer")) return false;

		// Reaching here with a separator found means a matchup name, which is not a single-team
		// name.
		return !vs_handling;
	}

	/**
	 * True when any HH:MM occurrence has a letter or digit as the nearest non-space character on
	 * both sides; "Lakers @ 19:30" → false because the character before is '@'.
	 */
	private boolean hasTimestampBetweenNames(String channelname) {
		Matcher timeMatcher = TIME_24H.matcher(channelname);
		while (timeMatcher.find()) {
			Character before = lastNonWhitespaceCharacter(channelname, timeMatcher.start());
			Character after = firstNonWhitespaceCharacter(channelname, timeMatcher.end());
			if (before != null && after != null
					&& Character.isLetterOrDigit(before)
					&& Character.isLetterOrDigit(after)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when only whitespace precedes the index, which makes the caller treat that side
	 * as empty.
	 */
	private Character lastNonWhitespaceCharacter(String value, int endExclusive) {
		for (int index = endExclusive - 1; index >= 0; index--) {
			if (!Character.isWhitespace(value.charAt(index))) {
				return value.charAt(index);
			}
		}
		return null;
	}

	/**
	 * Returns null when only whitespace follows the index.
	 */
	private Character firstNonWhitespaceCharacter(String value, int startInclusive) {
		for (int index = startInclusive; index < value.length(); index++) {
			if (!Character.isWhitespace(value.charAt(index))) {
				return value.charAt(index);
			}
		}
		return null;
	}

	/**
	 * Tries every team of every non-null league against the lookup names in order and returns the
	 * best match after Utils.sortMatchedResults, or an empty MatchingResult; advancedDummyChannel
	 * is dereferenced once a team is reached, so it must be non-null then.
	 */
	public MatchingResult getTeamFromChannelName(Channel channel, EpgAdvancedDummyChannel advancedDummyChannel, List<BossLeague> leagues) {
		if (isExplicitNoEventChannel(channel)) {
			return new MatchingResult();
		}
		ArrayList<MatchingResult> results = new ArrayList<>();

		for (BossLeague league : leagues) {
			if (league == null) {
				continue;
			}
			for (BossTeam team : league.teams()) {
				if (team == null) {
					continue;
				}
				MatchingResult result = new MatchingResult();
				// The first lookup name that matches this team wins; otherwise the result of the
				// last name is kept and, being unmatched, is discarded.
				for (String channelNameToCheck : AedChannelNameResolver.getOrderedLookupNames(channel,
						advancedDummyChannel)) {
					result = teamMatcher.getTeamMatchesResult(
							channelNameToCheck,
							team,
							advancedDummyChannel.isMatchByDisplayName(),
							advancedDummyChannel.isMatchByLocation(),
							advancedDummyChannel.isMatchByAbbreviation(),
							advancedDummyChannel.isMatchByName(),
							advancedDummyChannel.isUseFuzzyMatching(),
							null);
					if (result.isMatched()) {
						break;
					}
				}
				if (result.isMatched()) {
					boolean isMatched = true;
					// The team with uid "s:600~t:261" is dropped when
					// EditAdvancedDummyEpg.probablyDundeeUnited returns true for the channel.
					boolean dundeeNumericCheck = team.uid().equals("s:600~t:261");
					if (dundeeNumericCheck) {
						if (EditAdvancedDummyEpg.probablyDundeeUnited(channel)) {
							isMatched = false;
						}
					}
					if (isMatched) {
						results.add(result);
					}
				}
			}
		}
		if (results.isEmpty()) {
			return new MatchingResult();
		}
		Utils.sortMatchedResults(results);
		return results.getFirst();
	}

	/**
	 * Single-team check using the match flags of the given advanced dummy channel, which must be
	 * non-null.
	 */
	public MatchingResult getTeamFromChannelName(String channelName, BossTeam team, EpgAdvancedDummyChannel advancedDummyChannel) {
		return teamMatcher.getTeamMatchesResult(
				channelName,
				team,
				advancedDummyChannel.isMatchByDisplayName(),
				advancedDummyChannel.isMatchByLocation(),
				advancedDummyChannel.isMatchByAbbreviation(),
				advancedDummyChannel.isMatchByName(),
				advancedDummyChannel.isUseFuzzyMatching(),
				null);
	}

	/**
	 * Source order: persisted match cache, then the regex window clipped to the keep period, then
	 * all league events when no resolved channel exists, else the keep period alone.
	 */
	private CandidateEvents getCandidateEvents(Channel channel, EpgAdvancedDummyChannel advancedDummyChannel,
			List<BossLeague> leagues, Instant operationAnchor, LayoutGroup layoutGroup,
			SportsMatchCachePolicy cachePolicy, AedResolutionContext aedResolutionContext) {
		ArrayList<String> leagueUids = new ArrayList<>();
		for (BossLeague league : leagues) {
			if (league != null && league.uid() != null && !league.uid().isEmpty()) {
				leagueUids.add(league.uid());
			}
		}
		// Leagues with null or empty uids are skipped; if none remain there is nothing to query.
		if (leagueUids.isEmpty()) {
			return new CandidateEvents(new ArrayList<>(), "no-leagues", 0L, 0L);
		}

		// The configured channel (looked up by original id) supplies the regex and time settings
		// for the window, while the resolved channel with defaults applied drives the cache and
		// keep period.
		EpgAdvancedDummyChannel configuredAdvancedDummyChannel = getConfiguredEpgChannel(advancedDummyChannel);
		EpgAdvancedDummyChannel resolvedAdvancedDummyChannel =
				resolveEpgChannel(advancedDummyChannel, aedResolutionContext);
		// Lookup-name channels and the BYPASS policy never read the persisted cache.
		if (!channel.isUseAedLookupChannelName() && cachePolicy != SportsMatchCachePolicy.BYPASS) {
			Optional<BossEvent> cachedEvent = AedAssignmentService.findReusableSportsEvent(
					channel, resolvedAdvancedDummyChannel, leagues, operationAnchor);
			if (cachedEvent.isPresent()) {
				// A cached event still has to lie within the keep period; if it does not, the
				// lookup falls through to the window search.
				List<BossEvent> cachedCandidates = filterEligibleCandidates(List.of(cachedEvent.get()),
						resolvedAdvancedDummyChannel, operationAnchor, layoutGroup, aedResolutionContext);
				if (!cachedCandidates.isEmpty()) {
					aedLogger.write("AED persisted match cache candidate channel=" + getDiagnosticChannelName(channel)
							+ " event=" + describeEvent(cachedEvent.get()), LogLevel.VERBOSE);
					return new CandidateEvents(cachedCandidates, "persisted-match-cache", 0L, 0L);
				}
			}
		}

		WindowResolution bossEventWindow = getBossEventWindow(channel, configuredAdvancedDummyChannel, operationAnchor);
		long keepStartEpochMillis = getKeepPeriodStartEpochMillis(resolvedAdvancedDummyChannel, operationAnchor,
				layoutGroup);
		long keepEndEpochMillis = getKeepPeriodEndEpochMillis(resolvedAdvancedDummyChannel, operationAnchor,
				layoutGroup);
		if (bossEventWindow.window() != null) {
			BossEventWindow window = bossEventWindow.window();
			// Intersection of window and keep period: keep 10:00–22:00 with window 18:30–21:30
			// gives 18:30–21:30, while a window of 23:00–02:00 gives start 23:00 ≥ end 22:00 and
			// so no candidates.
			long candidateStartEpochMillis = Math.max(keepStartEpochMillis, window.startEpochMillis());
			long candidateEndEpochMillis = Math.min(keepEndEpochMillis, window.endEpochMillis());
			if (candidateStartEpochMillis >= candidateEndEpochMillis) {
				return new CandidateEvents(List.of(), "bounded-window-outside-keep-period",
						candidateStartEpochMillis, candidateEndEpochMillis);
			}
			return new CandidateEvents(IPTVBoss.getEpgManger().getBossEventsForLeaguesWithinWindow(leagueUids,
					candidateStartEpochMillis, candidateEndEpochMillis), "bounded-window",
					candidateStartEpochMillis, candidateEndEpochMillis);
		}

		// Without a resolved channel there is no keep period, so every event of the leagues is
		// returned and the window is reported as 0,0.
		if (resolvedAdvancedDummyChannel == null) {
			return new CandidateEvents(IPTVBoss.getEpgManger().getBossEventsForLeagues(leagueUids),
					"unbounded-all-league-events", 0L, 0L);
		}

		// The window could not be built but a keep period exists; the failure reason is logged and
		// the keep period alone bounds the query.
		long fallbackStartEpochMillis = keepStartEpochMillis;
		long fallbackEndEpochMillis = keepEndEpochMillis;
		logWindowFallback(channel, resolvedAdvancedDummyChannel, bossEventWindow.failureReason(),
				fallbackStartEpochMillis, fallbackEndEpochMillis);
		return new CandidateEvents(IPTVBoss.getEpgManger().getBossEventsForLeaguesWithinWindow(leagueUids,
				fallbackStartEpochMillis, fallbackEndEpochMillis), "bounded-window-keep-period",
				fallbackStartEpochMillis, fallbackEndEpochMillis);
	}

	/**
	 * Same window and keep-period logic as getCandidateEvents, but it narrows the caller's list
	 * instead of querying the EPG manager and never consults the persisted cache.
	 */
	private CandidateEvents getSuppliedCandidateEvents(Channel channel, EpgAdvancedDummyChannel advancedDummyChannel,
			List<BossLeague> leagues, List<BossEvent> candidateEvents, Instant operationAnchor,
			LayoutGroup layoutGroup, AedResolutionContext aedResolutionContext) {
		if (candidateEvents == null || candidateEvents.isEmpty()) {
			return new CandidateEvents(List.of(), "supplied-candidates", 0L, 0L);
		}

		EpgAdvancedDummyChannel configuredAdvancedDummyChannel = getConfiguredEpgChannel(advancedDummyChannel);
		EpgAdvancedDummyChannel resolvedAdvancedDummyChannel =
				resolveEpgChannel(advancedDummyChannel, aedResolutionContext);
		WindowResolution bossEventWindow = getBossEventWindow(channel, configuredAdvancedDummyChannel, operationAnchor);
		long keepStartEpochMillis = getKeepPeriodStartEpochMillis(resolvedAdvancedDummyChannel, operationAnchor,
				layoutGroup);
		long keepEndEpochMillis = getKeepPeriodEndEpochMillis(resolvedAdvancedDummyChannel, operationAnchor,
				layoutGroup);
		if (bossEventWindow.window() != null) {
			BossEventWindow window = bossEventWindow.window();
			long candidateStartEpochMillis = Math.max(keepStartEpochMillis, window.startEpochMillis());
			long candidateEndEpochMillis = Math.min(keepEndEpochMillis, window.endEpochMillis());
			return new CandidateEvents(
					filterEventsByStart(candidateEvents, candidateStartEpochMillis, candidateEndEpochMillis),
					"supplied-bounded-window", candidateStartEpochMillis, candidateEndEpochMillis);
		}

		if (resolvedAdvancedDummyChannel == null) {
			return new CandidateEvents(candidateEvents, "supplied-unbounded-candidates", 0L, 0L);
		}

		return new CandidateEvents(filterEventsByStart(candidateEvents, keepStartEpochMillis, keepEndEpochMillis),
				"supplied-bounded-window-keep-period", keepStartEpochMillis, keepEndEpochMillis);
	}

	/**
	 * Keeps events whose ISO zoned start time lies within [start, end], both ends inclusive; an
	 * empty or inverted range, a null event, a missing start time or an unparseable one excludes
	 * the event.
	 */
	private List<BossEvent> filterEventsByStart(List<BossEvent> candidateEvents, long startEpochMillis,
			long endEpochMillis) {
		if (startEpochMillis >= endEpochMillis) {
			return List.of();
		}
		return candidateEvents.stream()
				.filter(event -> {
					if (event == null || event.startTime() == null) {
						return false;
					}
					try {
						long eventStartEpochMillis = ZonedDateTime.parse(event.startTime()).toInstant()
								.toEpochMilli();
						return eventStartEpochMillis >= startEpochMillis && eventStartEpochMillis <= endEpochMillis;
					} catch (RuntimeException ignored) {
						return false;
					}
				})
				.toList();
	}

	private List<BossEvent> filterEligibleCandidates(List<BossEvent> candidateEvents,
			EpgAdvancedDummyChannel advancedDummyChannel, Instant operationAnchor) {
		return filterEligibleCandidates(candidateEvents, advancedDummyChannel, operationAnchor, null);
	}

	private List<BossEvent> filterEligibleCandidates(List<BossEvent> candidateEvents,
			EpgAdvancedDummyChannel advancedDummyChannel, Instant operationAnchor, LayoutGroup layoutGroup) {
		return filterEligibleCandidates(candidateEvents, advancedDummyChannel, operationAnchor, layoutGroup, null);
	}

	/**
	 * Resolves defaults through the context when it is available, otherwise through
	 * AedDefaultsService; if no channel results, nothing is eligible.
	 */
	private List<BossEvent> filterEligibleCandidates(List<BossEvent> candidateEvents,
			EpgAdvancedDummyChannel advancedDummyChannel, Instant operationAnchor, LayoutGroup layoutGroup,
			AedResolutionContext aedResolutionContext) {
		if (candidateEvents == null || candidateEvents.isEmpty()) {
			return List.of();
		}

		EpgAdvancedDummyChannel effectiveAedChannel = aedResolutionContext != null
				&& aedResolutionContext.isAvailable()
				? aedResolutionContext.resolveAedDefaults(advancedDummyChannel)
				: AedDefaultsService.resolve(advancedDummyChannel);
		if (effectiveAedChannel == null) {
			return List.of();
		}

		return candidateEvents.stream()
				.filter(event -> AEDChannelUpdater.isEventWithinResolvedKeepPeriod(event, effectiveAedChannel,
						operationAnchor, layoutGroup, aedResolutionContext))
				.toList();
	}

	private long getKeepPeriodStartEpochMillis(EpgAdvancedDummyChannel advancedDummyChannel, Instant operationAnchor) {
		return getKeepPeriodStartEpochMillis(advancedDummyChannel, operationAnchor, null);
	}

	/**
	 * Start = anchor − (hoursBack + event duration in minutes), each clamped at zero, so hoursBack
	 * 6 and duration 180 give anchor − 9h and an event that began earlier but is still running
	 * stays eligible. A null channel or anchor gives 0.
	 */
	private long getKeepPeriodStartEpochMillis(EpgAdvancedDummyChannel advancedDummyChannel, Instant operationAnchor,
			LayoutGroup layoutGroup) {
		if (advancedDummyChannel == null || operationAnchor == null) {
			return 0L;
		}
		long hoursBack = Math.max(0L, AEDChannelUpdater.getHoursBack(advancedDummyChannel, layoutGroup,
				operationAnchor));
		long durationMinutes = Math.max(0L, EpgWriter.getDuration(advancedDummyChannel.getDuration()));
		return operationAnchor.minus(Duration.ofHours(hoursBack).plus(Duration.ofMinutes(durationMinutes)))
				.toEpochMilli();
	}

	private long getKeepPeriodEndEpochMillis(EpgAdvancedDummyChannel advancedDummyChannel, Instant operationAnchor) {
		return getKeepPeriodEndEpochMillis(advancedDummyChannel, operationAnchor, null);
	}

	/**
	 * End = anchor + hoursAhead, with negative hours clamped to zero. With a null channel both
	 * bounds are 0, so any intersection with a real window comes out empty.
	 */
	private long getKeepPeriodEndEpochMillis(EpgAdvancedDummyChannel advancedDummyChannel, Instant operationAnchor,
			LayoutGroup layoutGroup) {
		if (advancedDummyChannel == null || operationAnchor == null) {
			return 0L;
		}
		long hoursAhead = Math.max(0L, AEDChannelUpdater.getHoursAhead(advancedDummyChannel, layoutGroup,
				operationAnchor));
		return operationAnchor.plus(Duration.ofHours(hoursAhead)).toEpochMilli();
	}

	/**
	 * Returns the stored channel for the original id, or the given object when there is no EPG
	 * manager, no original id or no stored entry.
	 */
	private EpgAdvancedDummyChannel getConfiguredEpgChannel(EpgAdvancedDummyChannel advancedDummyChannel) {
		if (advancedDummyChannel == null || IPTVBoss.getEpgManger() == null
				|| advancedDummyChannel.getOriginalId() == null || advancedDummyChannel.getOriginalId().isBlank()) {
			return advancedDummyChannel;
		}
		EpgAdvancedDummyChannel configured = IPTVBoss.getEpgManger()
				.getAdvancedDummyChannel(advancedDummyChannel.getOriginalId());
		return configured == null ? advancedDummyChannel : configured;
	}

	/**
	 * Same resolution choice as filterEligibleCandidates, so the cache, keep period and
	 * eligibility all use the same defaults.
	 */
	private EpgAdvancedDummyChannel resolveEpgChannel(EpgAdvancedDummyChannel advancedDummyChannel,
			AedResolutionContext aedResolutionContext) {
		return aedResolutionContext != null
				&& aedResolutionContext.isAvailable()
				? aedResolutionContext.resolveAedDefaults(advancedDummyChannel)
				: AedDefaultsService.resolve(advancedDummyChannel);
	}

	static boolean hasConfiguredTimeRegex(EpgAdvancedDummyChannel advancedDummyChannel) {
		return advancedDummyChannel != null
				&& advancedDummyChannel.getTimeRegex() != null
				&& !advancedDummyChannel.getTimeRegex().isBlank();
	}

	/**
	 * Each prerequisite is checked in order and the first failure is returned as its reason;
	 * success yields a window of ± the configured minutes around the captured time.
	 */
	private WindowResolution getBossEventWindow(Channel channel, EpgAdvancedDummyChannel advancedDummyChannel,
			Instant operationAnchor) {
		if (channel == null) {
			return new WindowResolution(null, "missing-channel");
		}
		if (advancedDummyChannel == null) {
			return new WindowResolution(null, "missing-aed-configuration");
		}
		if (!hasConfiguredTimeRegex(advancedDummyChannel)) {
			return new WindowResolution(null, "missing-time-regex");
		}

		// A blank or missing format string yields an empty list, and allMatch on an empty list is
		// true, so the window fails with "missing-time-format".
		ArrayList<String> timeFormats = splitFormats(advancedDummyChannel.getTimeFormat());
		ArrayList<String> dateFormats = splitFormats(advancedDummyChannel.getDateFormat());
		if (timeFormats.stream().allMatch(format -> format == null || format.isBlank())) {
			return new WindowResolution(null, "missing-time-format");
		}

		RegexAEDService.RegexCaptureResult timeCapture = RegexAEDService.getTimeResult(
				advancedDummyChannel.getTimeRegex(), channel, advancedDummyChannel);
		if (timeCapture.invalidRegex()) {
			return new WindowResolution(null, "invalid-time-regex");
		}
		if (!timeCapture.hasMatch()) {
			return new WindowResolution(null, "time-regex-no-match");
		}
		LocalTime localTime = RegexAEDService.getLocalTime(timeCapture.value(), timeFormats);
		if (localTime == null) {
			return new WindowResolution(null, "time-parse-failed");
		}

		RegexAEDService.RegexCaptureResult dateCapture = RegexAEDService.getDateResult(
				advancedDummyChannel.getDateRegex(), channel, advancedDummyChannel);
		if (dateCapture.invalidRegex()) {
			return new WindowResolution(null, "invalid-date-regex");
		}
		// The anchor's date in the system zone is the default; it is replaced only when the date
		// regex matched and parsed.
		LocalDate localDate = operationAnchor == null
				? LocalDate.now()
				: operationAnchor.atZone(ZoneId.systemDefault()).toLocalDate();
		if (dateCapture.hasMatch()) {
			if (dateFormats.stream().allMatch(format -> format == null || format.isBlank())) {
				return new WindowResolution(null, "missing-date-format");
			}
			RegexAEDService.LocalDateParseResult dateParseResult =
					RegexAEDService.getLocalDateResult(dateCapture.value(), dateFormats);
			if (!dateParseResult.parsed()) {
				return new WindowResolution(null, "date-parse-failed");
			}
			localDate = dateParseResult.value();
		}

		// Blank zones count as valid here; an unparseable one stops the window instead of reaching
		// the conversion.
		if (!isValidZone(advancedDummyChannel.getTimeZone()) || !isValidZone(advancedDummyChannel.getOutputTimeZone())) {
			return new WindowResolution(null, "invalid-timezone");
		}
		try {
			LocalDateTime aedTimeDate = RegexAEDService.getAEDLocalDateTime(localDate, localTime,
					advancedDummyChannel.getTimeZone(), advancedDummyChannel.getOutputTimeZone());
			if (aedTimeDate == null) {
				return new WindowResolution(null, "timezone-conversion-failed");
			}
			// The converted local time is read in the output zone to get the window centre as an
			// instant.
			ZoneId outputZoneId = getOutputZone(advancedDummyChannel.getOutputTimeZone());
			Instant center = aedTimeDate.atZone(outputZoneId).toInstant();
			long centerEpochMillis = center.toEpochMilli();
			// The setting is the half-width: a centre of 20:00 with 90 minutes gives 18:30–21:30.
			long windowMillis = Duration.ofMinutes(advancedDummyChannel.getBossEventWindowMinutes()).toMillis();
			return new WindowResolution(new BossEventWindow(centerEpochMillis - windowMillis,
					centerEpochMillis + windowMillis), null);
		} catch (RuntimeException ignored) {
			return new WindowResolution(null, "timezone-conversion-failed");
		}
	}

	/**
	 * Null or blank is accepted because getOutputZone and the conversion supply their own
	 * defaults.
	 */
	private boolean isValidZone(String zoneId) {
		if (zoneId == null || zoneId.isBlank()) {
			return true;
		}
		try {
			ZoneId.of(zoneId);
			return true;
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * Logged at INFO, unlike the VERBOSE match lines, and includes the keep-period bounds in epoch
	 * milliseconds.
	 */
	private void logWindowFallback(Channel channel, EpgAdvancedDummyChannel advancedDummyChannel, String reason,
			long fallbackStartEpochMillis, long fallbackEndEpochMillis) {
		aedLogger.write("AED candidate window fallback channel=" + getDiagnosticChannelName(channel)
				+ " sourceId=" + channel.getSourceId()
				+ " channelKey=" + channel.getChannelKey()
				+ " aed=" + advancedDummyChannel.getOriginalId()
				+ " reason=" + (reason == null ? "unknown" : reason)
				+ " keepPeriod=[" + fallbackStartEpochMillis + "," + fallbackEndEpochMillis + "]", LogLevel.INFO);
	}

	/**
	 * Same original-then-current name fallback as the log name in matchCandidateEvents, with
	 * "<unknown>" when both are blank or the channel is null.
	 */
	private String getDiagnosticChannelName(Channel channel) {
		if (channel == null) {
			return "<unknown>";
		}
		String name = channel.getOrginalChannelName();
		if (name == null || name.isBlank()) {
			name = channel.getChannelname();
		}
		return name == null || name.isBlank() ? "<unknown>" : name;
	}

	/**
	 * Formats are ";"-separated; String.split drops trailing empty parts, so "HH:mm;h:mma" gives
	 * two entries and "HH:mm;" gives one.
	 */
	private ArrayList<String> splitFormats(String format) {
		if (format == null || format.isEmpty()) {
			return new ArrayList<>();
		}
		return new ArrayList<>(Arrays.asList(format.split(";")));
	}

	/**
	 * A blank or unparseable output zone falls back to America/New_York.
	 */
	private ZoneId getOutputZone(String outputTimeZone) {
		if (outputTimeZone == null || outputTimeZone.isEmpty()) {
			return ZoneId.of("America/New_York");
		}
		try {
			return ZoneId.of(outputTimeZone);
		} catch (Exception ignored) {
			return ZoneId.of("America/New_York");
		}
	}

}
