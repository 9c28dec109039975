/*
 * Works out, for one channel, whether its advanced dummy (AED) assignment currently has a live
 * event, and what name, logo and time span the channel should show. The database-backed resolve
 * reads the channel's assignment, picks the effective AED, then loads the event by key (EVENT
 * outcome) or takes the earliest in-window team event (TEAM outcome). The snapshot path does the
 * same through AedResolutionContext lookups, judged at the context's captured instant instead of
 * the clock. Both hand the chosen event to a resolveEvent variant, which rechecks the keep window
 * and builds the presentation. Fallbacks are defaultFor (no assignment) or inactive (assignment
 * but nothing live), both keeping the channel's own name and logo.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgWriter;
import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.epg.events.AedEvent;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.BossSportUtils;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.List;

/**
 * Stateless resolution of the AED state for one channel. It does not mutate the channel;
 * callers consume the returned state.
 */
public final class AedStateResolver {
    private AedStateResolver() {
    }

    /**
     * Passes a null prefix, which reaches AedChannelNameService and AEDChannelUpdater unchanged.
     */
    public static ResolvedAedState resolve(Channel channel, EpgAdvancedDummyChannel requestedAed, LayoutGroup group) {
        return resolve(channel, requestedAed, group, null);
    }

    public static ResolvedAedState resolve(Channel channel, EpgAdvancedDummyChannel requestedAed, LayoutGroup group, String channelNamePrefix) {
        // A null channel is allowed here; defaultFor then yields null name and logo instead of
        // throwing.
        if (channel == null || requestedAed == null || IPTVBoss.getDatabase() == null) return ResolvedAedState.defaultFor(channel);
        AedChannelAssignment assignment = IPTVBoss.getDatabase().getAedAssignment(channel);
        // No assignment means the channel is not under AED control, so the state carries no
        // assignment and no effective AED.
        if (assignment == null) return ResolvedAedState.defaultFor(channel);

        // The assignment's own AED id wins over the requested one when it can be found; defaults
        // are applied either way.
        EpgAdvancedDummyChannel effectiveAed = resolveEffectiveAed(assignment, requestedAed);
        // The event may not be found by key; resolveEvent then turns the null into an inactive
        // state. teamBased is false, so the event's own presentation is used.
        if (assignment.outcome() == AedChannelAssignment.Outcome.EVENT && assignment.eventKey() != null) {
            AedEvent event = IPTVBoss.getDatabase().getAedEventByKey(assignment.eventKey());
            return resolveEvent(channel, effectiveAed, group, assignment, event, false, channelNamePrefix);
        }
        if (assignment.outcome() == AedChannelAssignment.Outcome.TEAM && assignment.teamUid() != null) {
            // League uids come from the effective AED, so a team event in a league that AED does
            // not list is not considered.
            List<String> leagueUids = BossSportUtils.getLeagues(effectiveAed).stream()
                    .map(io.github.mivivia.iptvboss.epg.events.BossLeague::uid)
                    .toList();
            // Keeps team events inside the keep window at the current instant and takes the
            // earliest start; with in-window starts of 18:00 and 20:00 the 18:00 event wins.
            // startTime is parsed as a zoned date-time string, so a malformed value throws.
            BossEvent event = IPTVBoss.getEpgManger().getBossEventsForTeam(leagueUids, assignment.teamUid()).stream()
                    .filter(candidate -> withinWindow(candidate, effectiveAed, group, true))
                    .min(Comparator.comparing(candidate -> ZonedDateTime.parse(candidate.startTime()).toInstant()))
                    .orElse(null);
            if (event == null) return ResolvedAedState.inactive(assignment, channel, effectiveAed);
            // The chosen BossEvent is reloaded as an AedEvent by uid; a null result ends inactive
            // inside resolveEvent.
            AedEvent live = IPTVBoss.getDatabase().getSportsAedEventByUid(event.uid());
            return resolveEvent(channel, effectiveAed, group, assignment, live, true, channelNamePrefix);
        }
        // Reached for any other outcome, or EVENT/TEAM without a key or team uid; assignment and
        // effective AED are kept.
        return ResolvedAedState.inactive(assignment, channel, effectiveAed);
    }

    /** Context-based overload; falls back to the direct lookup when the context is null. */
    public static ResolvedAedState resolve(AedResolutionContext context, Channel channel,
                                           EpgAdvancedDummyChannel requestedAed, LayoutGroup group) {
        return resolve(context, channel, requestedAed, group, null);
    }

    public static ResolvedAedState resolve(AedResolutionContext context, Channel channel,
                                           EpgAdvancedDummyChannel requestedAed, LayoutGroup group,
                                           String channelNamePrefix) {
        // A null context routes to the database-backed path above; otherwise the context resolves
        // with its own cached data.
        return context == null ? resolve(channel, requestedAed, group, channelNamePrefix)
                : context.resolve(channel, requestedAed, group, channelNamePrefix);
    }

    static ResolvedAedState resolveSnapshot(AedResolutionContext context, Channel channel,
                                            EpgAdvancedDummyChannel effectiveAed, LayoutGroup group,
                                            AedChannelAssignment assignment) {
        return resolveSnapshot(context, channel, effectiveAed, group, assignment, null);
    }

    static ResolvedAedState resolveSnapshot(AedResolutionContext context, Channel channel,
                                            EpgAdvancedDummyChannel effectiveAed, LayoutGroup group,
                                            AedChannelAssignment assignment, String channelNamePrefix) {
        // effectiveAed is taken as already resolved here, with no resolveEffectiveAed step and no
        // database check. The EVENT and TEAM branches dereference context, so it must be non-null
        // for them.
        if (channel == null || effectiveAed == null) return ResolvedAedState.defaultFor(channel);
        if (assignment == null) return ResolvedAedState.defaultFor(channel);
        if (assignment.outcome() == AedChannelAssignment.Outcome.EVENT && assignment.eventKey() != null) {
            return resolveEvent(context, channel, effectiveAed, group, assignment,
                    context.event(assignment.eventKey()), false, channelNamePrefix);
        }
        if (assignment.outcome() == AedChannelAssignment.Outcome.TEAM && assignment.teamUid() != null) {
            boolean teamWindow = group == null || !group.isTreatTeamChannelsAsEvents();
            // Candidates are limited to the assignment's own team league, unlike resolve, which
            // spans every league of the AED. The earliest startTimeEpoch among in-window events
            // wins.
            AedEvent event = context.eventsForTeam(assignment.teamLeagueUid(), assignment.teamUid()).stream()
                    .filter(candidate -> withinWindow(context, candidate.toBossEvent(), effectiveAed, group, teamWindow))
                    .min(Comparator.comparingLong(AedEvent::startTimeEpoch))
                    .orElse(null);
            // resolveEvent repeats the window check with teamBased true before building the team
            // presentation.
            return event == null ? ResolvedAedState.inactive(assignment, channel, effectiveAed)
                    : resolveEvent(context, channel, effectiveAed, group, assignment, event, true, channelNamePrefix);
        }
        return ResolvedAedState.inactive(assignment, channel, effectiveAed);
    }

    /**
     * Presentation comes from one of three branches. REGEX-origin events render the name from the
     * AED template with no league or team. Team-based events start from the channel name and the
     * event's vs logo, then apply the team rules. All others use AEDChannelUpdater's presentation,
     * falling back to the channel's name and logo when it returns blank text.
     */
    private static ResolvedAedState resolveEvent(Channel channel, EpgAdvancedDummyChannel aed,
                                                 LayoutGroup group, AedChannelAssignment assignment,
                                                 AedEvent event, boolean teamBased,
                                                 String channelNamePrefix) {
        if (event == null || !withinWindow(event.toBossEvent(), aed, group, teamBased))
            return ResolvedAedState.inactive(assignment, channel, aed);

        String name;
        String logo;
        if (event.origin() == AedEvent.Origin.REGEX) {
            name = AedChannelNameService.resolve(aed, channel, null, event.toBossEvent(), null, channelNamePrefix);
            logo = hasText(event.vsLogo()) ? event.vsLogo() : channel.getTvglogo();
        } else if (teamBased) {
            name = channel.getChannelname();
            logo = hasText(event.vsLogo()) ? event.vsLogo() : channel.getTvglogo();
            TeamPresentation teamPresentation = resolveAssignedTeamPresentation(assignment, channel, aed, event, name, logo, channelNamePrefix);
            name = teamPresentation.name();
            logo = teamPresentation.logo();
        } else {
            AEDChannelUpdater.AedPresentation presentation =
                    AEDChannelUpdater.resolvePresentation(aed, channel, event.toBossEvent(), false, channelNamePrefix);
            name = hasText(presentation.channelName()) ? presentation.channelName() : channel.getChannelname();
            logo = hasText(presentation.logo()) ? presentation.logo() : channel.getTvglogo();
        }
        Instant start = Instant.ofEpochMilli(event.startTimeEpoch());
        // The end is the start plus the minute count EpgWriter.getDuration gives for the AED's
        // duration setting; if that is 180, an event starting at 18:00 ends at 21:00.
        Instant end = start.plus(Duration.ofMinutes(EpgWriter.getDuration(aed.getDuration())));
        return new ResolvedAedState(true, assignment, event, aed, name, logo, start, end);
    }

    /**
     * Same flow as the database variant, but league, team and presentation inputs come from the
     * context, and the window is judged at its captured instant.
     */
    private static ResolvedAedState resolveEvent(AedResolutionContext context, Channel channel,
                                                 EpgAdvancedDummyChannel aed, LayoutGroup group,
                                                 AedChannelAssignment assignment, AedEvent event,
                                                 boolean teamBased, String channelNamePrefix) {
        if (event == null || !withinWindow(context, event.toBossEvent(), aed, group, teamBased))
            return ResolvedAedState.inactive(assignment, channel, aed);
        String name;
        String logo;
        if (event.origin() == AedEvent.Origin.REGEX) {
            name = AedChannelNameService.resolve(aed, channel, null, event.toBossEvent(), null, channelNamePrefix);
            logo = hasText(event.vsLogo()) ? event.vsLogo() : channel.getTvglogo();
        } else if (teamBased) {
            // Either lookup may return null; the team presentation then falls back to the channel
            // name and the vs-or-channel logo.
            var league = context.league(event.leagueUid());
            var team = context.team(event.leagueUid(), assignment.teamUid());
            TeamPresentation p = resolveAssignedTeamPresentation(assignment, channel, aed, event,
                    channel.getChannelname(), hasText(event.vsLogo()) ? event.vsLogo() : channel.getTvglogo(),
                    league, team, channelNamePrefix);
            name = p.name();
            logo = p.logo();
        } else {
            var league = context.league(event.leagueUid());
            AEDChannelUpdater.AedPresentation presentation = AEDChannelUpdater.resolvePresentation(
                    aed, channel, event.toBossEvent(), false,
                    league == null ? List.of() : List.of(league), group, context, channelNamePrefix);
            name = hasText(presentation.channelName()) ? presentation.channelName() : channel.getChannelname();
            logo = hasText(presentation.logo()) ? presentation.logo() : channel.getTvglogo();
        }
        Instant start = Instant.ofEpochMilli(event.startTimeEpoch());
        Instant end = start.plus(Duration.ofMinutes(EpgWriter.getDuration(aed.getDuration())));
        return new ResolvedAedState(true, assignment, event, aed, name, logo, start, end);
    }

    private static boolean withinWindow(BossEvent event, EpgAdvancedDummyChannel aed, LayoutGroup group, boolean teamBased) {
        // Judges the window against the live clock, so repeated calls can differ as time passes.
        return withinWindow(event, aed, group, teamBased, Instant.now());
    }

    private static boolean withinWindow(BossEvent event, EpgAdvancedDummyChannel aed, LayoutGroup group,
                                        boolean teamBased, Instant now) {
        // The window rule itself is AEDChannelUpdater.isEventWithinKeepPeriod at the given
        // instant.
        return io.github.mivivia.iptvboss.services.AEDChannelUpdater.isEventWithinKeepPeriod(event, aed, now, group);
    }

    private static boolean withinWindow(AedResolutionContext context, BossEvent event,
                                        EpgAdvancedDummyChannel aed, LayoutGroup group,
                                        boolean teamBased) {
        // Uses context.capturedAt, so every event resolved through one context is judged at the
        // same moment.
        if (event == null || !io.github.mivivia.iptvboss.services.AEDChannelUpdater.isEventWithinResolvedKeepPeriod(
                event, aed, context.capturedAt(), group)) return false;
        // Only events in the league uid named here get a second check; all other in-window events
        // pass at once.
        if (!"s:espn_plus~l:espn_plus".equalsIgnoreCase(event.leagueUid())) return true;
        BossEvent linkedEvent = context.linkedBossEvent(event);
        // That league's event also needs its linked event in window; when the context finds no
        // linked event, the first check alone decides.
        return linkedEvent == null || io.github.mivivia.iptvboss.services.AEDChannelUpdater.isEventWithinResolvedKeepPeriod(
                linkedEvent, aed, context.capturedAt(), group);
    }

    private static TeamPresentation resolveAssignedTeamPresentation(AedChannelAssignment assignment, Channel channel,
                                                                    EpgAdvancedDummyChannel aed, AedEvent event,
                                                                    String fallbackName, String fallbackLogo,
                                                                    String channelNamePrefix) {
        // Without a team uid or the event's league uid there is no team to render, so the caller's
        // fallbacks are returned as they are.
        if (assignment == null || assignment.teamUid() == null || event.leagueUid() == null) {
            return new TeamPresentation(fallbackName, fallbackLogo);
        }

        io.github.mivivia.iptvboss.epg.events.BossLeague league =
                IPTVBoss.getEpgManger().getBossLeagueFromUid(event.leagueUid());
        // The team is looked up under the league's sport uid and uid; an unknown league or team
        // also returns the fallbacks.
        io.github.mivivia.iptvboss.epg.events.BossTeam team = league == null ? null :
                IPTVBoss.getEpgManger().getBossTeamFromUid(league.sportUid(), league.uid(), assignment.teamUid());
        if (team == null) {
            return new TeamPresentation(fallbackName, fallbackLogo);
        }

        String name = channel.getChannelname();
        String template = aed.getChannelNameRegex();
        // The name stays the channel name unless the AED has a non-blank template and rendering it
        // gives non-blank text.
        if (template != null && !template.isBlank()) {
            String rendered = AedChannelNameService.resolve(aed, channel, league, event.toBossEvent(), team,
                    channelNamePrefix);
            if (hasText(rendered)) {
                name = rendered;
            }
        }

        String logoSetting = aed.getLogo();
        String logo = fallbackLogo;
        // Logo rules: a blank setting gives the channel's tvg logo and drops fallbackLogo; {logo}
        // or {team} gives the team's logo, else the channel logo; {event} keeps fallbackLogo (the
        // vs logo when present); any other value is used as the logo itself.
        if (logoSetting == null || logoSetting.isBlank()) {
            logo = channel.getTvglogo();
        } else if ("{logo}".equals(logoSetting) || "{team}".equals(logoSetting)) {
            logo = hasText(team.boss_logo()) ? team.boss_logo() : channel.getTvglogo();
        } else if (!"{event}".equals(logoSetting)) {
            logo = logoSetting;
        }

        return new TeamPresentation(name, logo);
    }

    private static TeamPresentation resolveAssignedTeamPresentation(AedChannelAssignment assignment, Channel channel,
            EpgAdvancedDummyChannel aed, AedEvent event, String fallbackName, String fallbackLogo,
            io.github.mivivia.iptvboss.epg.events.BossLeague league,
            io.github.mivivia.iptvboss.epg.events.BossTeam team, String channelNamePrefix) {
        // Same name and logo rules as the database variant, but league and team are supplied by
        // the caller; a null for either falls back.
        if (assignment == null || team == null || league == null) return new TeamPresentation(fallbackName, fallbackLogo);
        String name = channel.getChannelname();
        String template = aed.getChannelNameRegex();
        if (template != null && !template.isBlank()) {
            String rendered = AedChannelNameService.resolve(aed, channel, league, event.toBossEvent(), team,
                    channelNamePrefix);
            if (hasText(rendered)) name = rendered;
        }
        String logoSetting = aed.getLogo();
        String logo = fallbackLogo;
        if (logoSetting == null || logoSetting.isBlank()) logo = channel.getTvglogo();
        else if ("{logo}".equals(logoSetting) || "{team}".equals(logoSetting))
            logo = hasText(team.boss_logo()) ? team.boss_logo() : channel.getTvglogo();
        else if (!"{event}".equals(logoSetting)) logo = logoSetting;
        return new TeamPresentation(name, logo);
    }

    private record TeamPresentation(String name, String logo) {
    }

    private static EpgAdvancedDummyChannel resolveEffectiveAed(AedChannelAssignment assignment,
                                                               EpgAdvancedDummyChannel requestedAed) {
        // The EPG manager may be absent; then the requested AED is used. At the call site
        // requestedAed is already known non-null.
        if (assignment.effectiveAedId() != null && IPTVBoss.getEpgManger() != null) {
            EpgAdvancedDummyChannel effective = IPTVBoss.getEpgManger()
                    .getAdvancedDummyChannel(assignment.effectiveAedId());
            if (effective != null) return AedDefaultsService.resolve(effective);
        }
        return AedDefaultsService.resolve(requestedAed);
    }

    /**
     * Whitespace-only counts as empty, so a blank presentation value falls back as if it were
     * missing.
     */
    private static boolean hasText(String value) { return value != null && !value.isBlank(); }

    /**
     * active is true only when resolveEvent found an event inside its window; startTime and
     * endTime are set only then and are null otherwise.
     */
    public record ResolvedAedState(boolean active, AedChannelAssignment assignment, AedEvent event,
                                   EpgAdvancedDummyChannel effectiveAed, String channelName, String logo,
                                   Instant startTime, Instant endTime) {
        /**
         * Tolerates a null channel, giving null name and logo.
         */
        static ResolvedAedState defaultFor(Channel channel) {
            return new ResolvedAedState(false, null, null, null,
                    channel == null ? null : channel.getChannelname(),
                    channel == null ? null : channel.getTvglogo(), null, null);
        }

        /**
         * Calls methods on channel, so callers pass one already checked non-null.
         */
        static ResolvedAedState inactive(AedChannelAssignment assignment, Channel channel,
                                         EpgAdvancedDummyChannel effectiveAed) {
            return new ResolvedAedState(false, assignment, null, effectiveAed,
                    channel.getChannelname(), channel.getTvglogo(), null, null);
        }
    }
}
