package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.services.AEDChannelUpdater;
import io.github.mivivia.iptvboss.services.AedChannelNameResolver;
import io.github.mivivia.iptvboss.services.AedChannelNameService;
import io.github.mivivia.iptvboss.services.AedDefaultsService;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.services.SportsMatchCachePolicy;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.BossSportUtils;
import io.github.mivivia.iptvboss.utils.MatchingResult;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class EditAdvancedDummyEpg {

    private EpgAdvancedDummyChannel chan;
    private ComboBox<TesterChannelOption> channelComboBox;
    private Label extractedTime;
    private Label extractedDate;
    private Label extractedTitle;
    private Label localTimeLabel;
    private Label localDateLabel;
    private Label localDateTimeLabel;
    private Label localOutputDateTimeLabel;
    private Label extractedChannelName;
    private Label nextEventFormatLabel;
    private Label nextEventDescriptionFormatLabel;
    private Label outputTitleFormatLabel;
    private Label outputDescriptionFormatLabel;
    private Label afterEventFormatLabel;
    private ImageView outputSampleLogoView;
    private TextField epgLogo;

    record TesterPreviewSelection(EpgAdvancedDummyChannel previewChannel, String fallbackSourceName,
            String lookupSourceName) {}

    record TesterChannelOption(LayoutChannel channel, String label) {}

    private List<String> getTesterPreviewTeamDelimiters(EpgAdvancedDummyChannel previewChannel) {
        String teamDelimiterText = previewChannel.getTeamDelimiter();
        return teamDelimiterText != null && !teamDelimiterText.isEmpty() ? Arrays.asList(teamDelimiterText.split(";"))
                : List.of();
    }

    private void updatePreviewLogo(BossEvent event, EpgAdvancedDummyChannel previewChannel) {
        if (outputSampleLogoView == null) {
            return;
        }

        String logoUrl = null;
        if (event != null) {
            logoUrl = previewChannel != null && previewChannel.isUseAmericanLogo() ? event.americanLogo()
                    : event.vsLogo();
            if (IPTVBoss.getConfig().isUsePortraitIcons() && logoUrl != null && !logoUrl.isEmpty()) {
                logoUrl = logoUrl.replace(".png", "_PORTRAIT.png");
            }
        }

        if (logoUrl == null || logoUrl.isBlank()) {
            logoUrl = previewChannel == null ? epgLogo.getText() : previewChannel.getLogo();
        }

        if (logoUrl != null && !logoUrl.isBlank()) {
            try {
                Image previewImage = new Image(logoUrl.trim(), true);
                outputSampleLogoView.setImage(previewImage);
                outputSampleLogoView.setVisible(true);
            } catch (IllegalArgumentException ex) {
                outputSampleLogoView.setImage(null);
                outputSampleLogoView.setVisible(false);
            }
        } else {
            outputSampleLogoView.setImage(null);
            outputSampleLogoView.setVisible(false);
        }
    }

    private void updateTestOutput() {
        updateTestOutput(SportsMatchCachePolicy.RECOVER_REJECTED);
    }

    private void updateTestOutput(SportsMatchCachePolicy cachePolicy) {
        Logger logger = LoggerManager.getInstance().getLogger("AdvEPGDummy");
        logger.write("Updating Test Output", LogLevel.INFO);

        TesterPreviewSelection previewSelection = getActiveTesterPreviewSelection(cachePolicy);
        EpgAdvancedDummyChannel previewChannel = previewSelection.previewChannel();
        updateFallbackTesterSourceLabel(previewSelection.fallbackSourceName());
        updateTesterLookupSourceNameField(previewSelection.lookupSourceName());

        String[] dateFormatsArray = (previewChannel.getDateFormat() == null ? "" : previewChannel.getDateFormat())
                .split(";");
        ArrayList<String> dateFormats = new ArrayList<>(Arrays.asList(dateFormatsArray));
        String[] timeFormatsArray = (previewChannel.getTimeFormat() == null ? "" : previewChannel.getTimeFormat())
                .split(";");
        ArrayList<String> timeFormats = new ArrayList<>(Arrays.asList(timeFormatsArray));
        if (channelComboBox.getSelectionModel().getSelectedItem() != null) {
            Channel chan = IPTVBoss.getSourceManager()
                    .getChannel(channelComboBox.getSelectionModel().getSelectedItem().channel());
            AEDChannelUpdater.applyCustomSportsLookupName(chan);
            try {

                updateChannelName(previewChannel);

                List<BossLeague> previewLeagues = getTesterPreviewLeagues(previewChannel);
                if (!previewLeagues.isEmpty() && !previewChannel.getSportsIdsList().isEmpty()) {

                    boolean foundMatchingEvent = true;
                    updateSportsPreviewDateTime(chan, dateFormats, timeFormats, previewChannel);

                    List<BossEvent> events = IPTVBoss.getMatcherService().getChannelNameMatches(chan, previewChannel,
                            previewLeagues, getTesterPreviewMatchOptions(previewChannel),
                            getTesterPreviewTeamDelimiters(previewChannel), null, Instant.now(), null, cachePolicy);
                    boolean isESPNPlus = previewLeagues.getFirst().uid().equalsIgnoreCase("s:espn_plus~l:espn_plus");
                    BossEvent matchedEvent = events.isEmpty() ? null : events.getFirst();
                    if (matchedEvent != null && Utils.eventWithinDays(matchedEvent.startTime(), 14)) {
                        BossEvent event = matchedEvent;
                        BossLeague league = BossSportUtils.getLeagueFromEvent(previewLeagues, event);
                        // ESPN+ events are swapped for their ESPN counterpart and league when one exists
                        if (isESPNPlus) {
                            if (event.id() == null || event.id().isEmpty() || event.series() == null
                                    || event.series().equalsIgnoreCase("s:200")) {
                                foundMatchingEvent = false;
                            } else {
                                BossEvent espnEvent = BossSportUtils.getESPNEventFromESPNPlusEvent(event);

                                if (espnEvent != null) {
                                    league = BossSportUtils.getLeagueFromESPNPlusEvent(event);
                                    event = espnEvent;
                                } else {
                                    foundMatchingEvent = false;
                                }
                            }
                        }

                        if (foundMatchingEvent) {
                            updatePreviewLogo(event, previewChannel);
                            String title = BossSportUtils.getEventTitle(league, event,
                                    previewChannel.isUseAmericanLogo());
                            List<String> titles = getEventPreviewTitles(title, getTitles(chan, false, previewChannel));
                            updateChannelName(previewChannel, league, event,
                                    getTesterChannelNameTeam(chan, previewChannel, previewLeagues, isESPNPlus));
                            if (previewChannel.getTitleRegex() == null || previewChannel.getTitleRegex().isBlank()) {
                                extractedTitle.setText(title != null && !title.isBlank() ? title
                                        : "Using matched event title");
                            }
                            ZonedDateTime zonedDateTime = ZonedDateTime.parse(event.startTime());
                            LocalDateTime localDateTime = zonedDateTime.toLocalDateTime();
                            String[] teams = new String[] {};

                            updateLabel(afterEventFormatLabel, titles, localDateTime.toLocalDate(),
                                    localDateTime.toLocalTime(), teams, previewChannel.getAfterEventFormat(),
                                    "Signing Off", league, event, previewChannel);
                            updateLabel(nextEventFormatLabel, titles, localDateTime.toLocalDate(),
                                    localDateTime.toLocalTime(), teams, previewChannel.getNextEventFormat(),
                                    AedDefaultsService.resolveNextEventTitleFormat(previewChannel,
                                            getCurrentAedDefaults(), !previewChannel.isRegexBased()),
                                    league, event, previewChannel);
                            updateLabel(nextEventDescriptionFormatLabel, titles, localDateTime.toLocalDate(),
                                    localDateTime.toLocalTime(), teams,
                                    previewChannel.getNextEventDescriptionFormat(),
                                    AedDefaultsService.resolveNextEventDescriptionFormat(previewChannel,
                                            getCurrentAedDefaults(), !previewChannel.isRegexBased(), league, event),
                                    league, event, previewChannel);
                            updateLabel(outputTitleFormatLabel, titles, localDateTime.toLocalDate(),
                                    localDateTime.toLocalTime(), teams, previewChannel.getOutputTitleFormat(),
                                    AedDefaultsService.resolveTitleOutputFormat(previewChannel, getCurrentAedDefaults(),
                                            !previewChannel.isRegexBased()),
                                    league, event, previewChannel);
                            updateLabel(outputDescriptionFormatLabel, titles, localDateTime.toLocalDate(),
                                    localDateTime.toLocalTime(), teams,
                                    previewChannel.getOutputDescriptionFormat(),
                                    AedDefaultsService.resolveDescriptionOutputFormat(previewChannel,
                                            getCurrentAedDefaults(), !previewChannel.isRegexBased()),
                                    league, event, previewChannel);
                        } else {
                            updatePreviewLogo(event, previewChannel);
                            updateChannelName(previewChannel, null, event);
                            String title = event.name();
                            ZonedDateTime zonedDateTime = ZonedDateTime.parse(event.startTime());
                            LocalDate localDate = zonedDateTime.toLocalDate();
                            LocalTime localTime = zonedDateTime.toLocalTime();
                            String[] teams = new String[] {};
                            List<String> titles = getEventPreviewTitles(title, getTitles(chan, false, previewChannel));
                            updateLabel(afterEventFormatLabel, titles, localDate, localTime, teams,
                                    previewChannel.getAfterEventFormat(), "Signing Off", null, event, previewChannel);
                            updateLabel(nextEventFormatLabel, titles, localDate, localTime, teams,
                                    previewChannel.getNextEventFormat(),
                                    AedDefaultsService.resolveNextEventTitleFormat(previewChannel,
                                            getCurrentAedDefaults(), !previewChannel.isRegexBased()),
                                    null, event, previewChannel);
                            updateLabel(nextEventDescriptionFormatLabel, titles, localDate, localTime, teams,
                                    previewChannel.getNextEventDescriptionFormat(),
                                    AedDefaultsService.resolveNextEventDescriptionFormat(previewChannel,
                                            getCurrentAedDefaults(), !previewChannel.isRegexBased(), null, event),
                                    null, event, previewChannel);
                            updateLabel(outputTitleFormatLabel, titles, localDate, localTime, teams,
                                    previewChannel.getOutputTitleFormat(),
                                    AedDefaultsService.resolveTitleOutputFormat(previewChannel, getCurrentAedDefaults(),
                                            !previewChannel.isRegexBased()),
                                    null, event, previewChannel);
                            updateLabel(outputDescriptionFormatLabel, titles, localDate, localTime, teams,
                                    previewChannel.getOutputDescriptionFormat(),
                                    AedDefaultsService.resolveDescriptionOutputFormat(previewChannel,
                                            getCurrentAedDefaults(), !previewChannel.isRegexBased()),
                                    null, event, previewChannel);
                        }

                    } else if (previewChannel.isRegexFallback()) {
                        updatePreviewLogo(null, previewChannel);
                        doRegexUpdates(dateFormats, timeFormats, chan, previewChannel);
                    } else {
                        resetComputedPreviewLabels();

                    }
                } else {
                    updatePreviewLogo(null, previewChannel);
                    doRegexUpdates(dateFormats, timeFormats, chan, previewChannel);
                }
            } finally {
                chan.clearAedLookupChannelName();
            }
        } else {
            resetPreviewLabels();
        }

    }

    private void doRegexUpdates(ArrayList<String> dateFormats, ArrayList<String> timeFormats, Channel chan,
            EpgAdvancedDummyChannel previewChannel) {
        List<String> titles = getTitles(chan, true, previewChannel);
        LocalDate localDate = getDateRegex(chan, dateFormats, previewChannel);
        LocalTime localTime = null;
        if (!previewChannel.isSimpleRegexDummy()) {
            localTime = getTimeRegex(chan, timeFormats, localDate, previewChannel);
        }
        String[] teams = Utils.getTeams(titles, previewChannel.getTeamDelimiter());
        updateLabel(afterEventFormatLabel, titles, localDate, localTime, teams, previewChannel.getAfterEventFormat(),
                "Signing Off", null, null, previewChannel);
        updateLabel(nextEventFormatLabel, titles, localDate, localTime, teams, previewChannel.getNextEventFormat(),
                AedDefaultsService.resolveNextEventTitleFormat(previewChannel, getCurrentAedDefaults(),
                        !previewChannel.isRegexBased()),
                null, null, previewChannel);
        updateLabel(nextEventDescriptionFormatLabel, titles, localDate, localTime, teams,
                previewChannel.getNextEventDescriptionFormat(),
                AedDefaultsService.resolveNextEventDescriptionFormat(previewChannel, getCurrentAedDefaults(),
                        !previewChannel.isRegexBased(), null, null),
                null, null, previewChannel);
        updateLabel(outputTitleFormatLabel, titles, localDate, localTime, teams,
                previewChannel.getOutputTitleFormat(), AedDefaultsService.resolveTitleOutputFormat(previewChannel,
                        getCurrentAedDefaults(), !previewChannel.isRegexBased()),
                null, null, previewChannel);
        updateLabel(outputDescriptionFormatLabel, titles, localDate, localTime, teams,
                previewChannel.getOutputDescriptionFormat(),
                AedDefaultsService.resolveDescriptionOutputFormat(previewChannel, getCurrentAedDefaults(),
                        !previewChannel.isRegexBased()),
                null, null, previewChannel);
    }

    private void updateSportsPreviewDateTime(Channel chan, ArrayList<String> dateFormats, ArrayList<String> timeFormats,
            EpgAdvancedDummyChannel previewChannel) {
        getTitles(chan, true, previewChannel);

        if (previewChannel.getTimeRegex() != null && !previewChannel.getTimeRegex().isEmpty()) {
            LocalDate localDate = getDateRegex(chan, dateFormats, previewChannel);
            getTimeRegex(chan, timeFormats, localDate, previewChannel);
        } else {
            extractedTime.setText("");
            extractedDate.setText("");
            localTimeLabel.setText("");
            localDateLabel.setText("");
            localDateTimeLabel.setText("");
            localOutputDateTimeLabel.setText("");
        }
    }

    private void updateChannelName() {
        TesterPreviewSelection previewSelection = getActiveTesterPreviewSelection();
        updateFallbackTesterSourceLabel(previewSelection.fallbackSourceName());
        updateTesterLookupSourceNameField(previewSelection.lookupSourceName());
        updateChannelName(previewSelection.previewChannel());
    }

    static String resolveWinningLookupSourceName(Channel channel, EpgAdvancedDummyChannel previewChannel,
            Predicate<String> candidatePreviewSuccessResolver) {
        if (channel == null) {
            return "";
        }

        String originalChannelName = channel.getOrginalChannelName();
        if (originalChannelName == null || originalChannelName.isBlank()) {
            originalChannelName = channel.getChannelname();
        }
        if (originalChannelName == null) {
            originalChannelName = "";
        } else {
            originalChannelName = originalChannelName.trim();
        }

        if (previewChannel == null) {
            return originalChannelName;
        }

        for (String candidateName : AedChannelNameResolver.getOrderedLookupNames(channel, previewChannel)) {
            if (candidatePreviewSuccessResolver.test(candidateName)) {
                return candidateName;
            }
        }

        return originalChannelName;
    }

    private String resolveTesterLookupSourceName(Channel channel, EpgAdvancedDummyChannel previewChannel) {
        return resolveTesterLookupSourceName(channel, previewChannel, SportsMatchCachePolicy.RECOVER_REJECTED);
    }

    private String resolveTesterLookupSourceName(Channel channel, EpgAdvancedDummyChannel previewChannel,
            SportsMatchCachePolicy cachePolicy) {
        return resolveWinningLookupSourceName(channel, previewChannel,
                candidateName -> candidateProducesSuccessfulTesterPreview(channel, previewChannel, candidateName,
                        cachePolicy));
    }

    private void updateChannelName(EpgAdvancedDummyChannel previewChannel) {
        updateChannelName(previewChannel, null, null);
    }

    private void updateChannelName(EpgAdvancedDummyChannel previewChannel, BossLeague league, BossEvent event) {
        updateChannelName(previewChannel, league, event, null);
    }

    private void updateChannelName(EpgAdvancedDummyChannel previewChannel, BossLeague league, BossEvent event,
            BossTeam competitor) {
        TesterChannelOption selectedOption = channelComboBox.getSelectionModel().getSelectedItem();
        Channel chan = selectedOption == null ? null : IPTVBoss.getSourceManager().getChannel(selectedOption.channel());

        if (chan == null) {
            extractedChannelName.setText("");
            return;
        }
        extractedChannelName.setText(AedChannelNameService.resolve(previewChannel, chan, league, event, competitor));
    }

    private BossTeam getTesterChannelNameTeam(Channel channel, EpgAdvancedDummyChannel aed, List<BossLeague> leagues,
            boolean isESPNPlus) {
        if (isESPNPlus || !aed.isTeamBased(channel)) {
            return null;
        }

        MatchingResult result = IPTVBoss.getMatcherService().getTeamFromChannelName(channel, aed, leagues);
        return result.isMatched() ? result.getBossTeam() : null;
    }

    public static ArrayList<BossEvent> getMatchEvents(Channel chan, List<BossLeague> leagues,
            EpgAdvancedDummyChannel epgChannel) {
        return getMatchEvents(chan, leagues, epgChannel, Instant.now());
    }

    public static ArrayList<BossEvent> getMatchEvents(Channel chan, List<BossLeague> leagues,
            EpgAdvancedDummyChannel epgChannel, Instant operationAnchor) {
        return getMatchEvents(chan, leagues, epgChannel, operationAnchor, SportsMatchCachePolicy.RECOVER_REJECTED);
    }

    public static ArrayList<BossEvent> getMatchEvents(Channel chan, List<BossLeague> leagues,
            EpgAdvancedDummyChannel epgChannel, Instant operationAnchor, SportsMatchCachePolicy cachePolicy) {
        return getMatchEvents(chan, leagues, epgChannel, operationAnchor, cachePolicy, null);
    }

    public static ArrayList<BossEvent> getMatchEvents(Channel chan, List<BossLeague> leagues,
            EpgAdvancedDummyChannel epgChannel, Instant operationAnchor, SportsMatchCachePolicy cachePolicy,
            AedResolutionContext resolutionContext) {
        if (leagues == null || leagues.isEmpty()) {
            return new ArrayList<>();
        }
        AEDChannelUpdater.applyCustomSportsLookupName(chan);
        try {
            Map<String, Boolean> matchOptions = Map.of("matchByDisplayName", epgChannel.isMatchByDisplayName(),
                    "matchByName", epgChannel.isMatchByName(), "matchByLocation", epgChannel.isMatchByLocation(),
                    "matchByAbbreviation", epgChannel.isMatchByAbbreviation(), "useFuzzyMatching",
                    epgChannel.isUseFuzzyMatching());
            List<String> teamDelimiters = epgChannel.getTeamDelimiter() != null
                    && !epgChannel.getTeamDelimiter().isEmpty() ? Arrays.asList(epgChannel.getTeamDelimiter().split(";"))
                            : List.of();
            if (resolutionContext == null) {
                return IPTVBoss.getMatcherService().getChannelNameMatches(chan, epgChannel, leagues, matchOptions,
                        teamDelimiters, null, operationAnchor, null, cachePolicy);
            }
            return IPTVBoss.getMatcherService().getChannelNameMatches(chan, epgChannel, leagues, matchOptions,
                    teamDelimiters, null, operationAnchor, null, cachePolicy, resolutionContext);
        } finally {
            chan.clearAedLookupChannelName();
        }
    }
}
