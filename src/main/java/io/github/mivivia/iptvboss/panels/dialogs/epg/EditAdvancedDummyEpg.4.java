package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.MultiSelectComboBox;
import io.github.mivivia.iptvboss.components.SearchableComboBox;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.services.AedChannelNameResolver;
import io.github.mivivia.iptvboss.services.AedDefaultsService;
import io.github.mivivia.iptvboss.services.RegexAEDService;
import io.github.mivivia.iptvboss.services.SportsMatchCachePolicy;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.BossSportUtils;
import io.github.mivivia.iptvboss.utils.Utils;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collectors;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class EditAdvancedDummyEpg {

    private EpgSource epgSource;

    private MultiSelectComboBox<BossLeague> leaguesComboBox;
    private ComboBox<TesterChannelOption> channelComboBox;

    private ComboBox<String> outputTimezoneOffset;

    private TextField epgIdField;
    private TextField epgTitleRegex;
    private TextField epgTimeRegex;
    private TextField timeFormat;
    private ComboBox<String> timezoneOffset;
    private TextField epgDateRegex;
    private TextField dateFormatRegex;
    private TextField channelNameRegex;
    private ComboBox<AedChannelNamePriority> channelNamePriority;
    private Label fallbackTesterSourceLabel;
    private TextField titleFormat;
    private TextField descriptionFormat;

    private ComboBox<String> entryDuration;
    private TextField outputtimeFormat;
    private TextField nextEventFormat;
    private TextField nextEventDescriptionFormat;
    private TextField teamDelimiter;
    private TextField hoursBeforeField;
    private TextField hoursAfterField;
    private TextField signingOffLengthField;
    private TextField signingOffCutoffHourField;
    private TextField afterEvent;
    private TextField noEvent;
    private TextField epgLogo;
    private TextField epgCategory;
    private ComboBox<String> epgDuration;

    private CheckBox matchByDisplayName;
    private CheckBox matchByName;
    private CheckBox matchByLocation;
    private CheckBox matchByAbbreviation;
    private CheckBox allowFuzzyMatch;
    private CheckBox regexFallback;
    private CheckBox normalize;
    private CheckBox showFallbackTesterResult;


    private SearchableComboBox<EpgChannel> fallbackEpgid;
    private TextField testerLookupSourceNameField;

    record TesterPreviewSelection(EpgAdvancedDummyChannel previewChannel,
                                  String fallbackSourceName,
                                  String lookupSourceName) {
    }

    record TesterChannelOption(LayoutChannel channel, String label) {
    }

    private EpgAdvancedDummyChannel buildPreviewChannelFromForm() {
        EpgAdvancedDummyChannel previewChannel = new EpgAdvancedDummyChannel();
        previewChannel.setId(epgIdField == null ? "" : epgIdField.getText());
        previewChannel.setOriginalId(epgIdField == null ? "" : epgIdField.getText());
        previewChannel.setTitleRegex(epgTitleRegex.getText());
        previewChannel.setTimeRegex(epgTimeRegex.getText());
        previewChannel.setTimeFormat(timeFormat.getText());
        previewChannel.setTimeZone(timezoneOffset.getSelectionModel().getSelectedItem());
        previewChannel.setDateRegex(epgDateRegex.getText());
        previewChannel.setDateFormat(dateFormatRegex.getText());
        previewChannel.setLogo(epgLogo.getText());
        previewChannel.setCategory(epgCategory.getText());
        previewChannel.setNames(new ArrayList<String>());
        previewChannel.setSourceId(this.epgSource == null ? -100 : this.epgSource.getSourceid());
        previewChannel.setDuration(getEpgDuration(epgDuration.getSelectionModel().getSelectedItem()));
        previewChannel.setEntryDuration(getEpgDuration(entryDuration.getSelectionModel().getSelectedItem()));
        previewChannel.setOutputTimeFormat(outputtimeFormat.getText());
        previewChannel.setOutputTimeZone(outputTimezoneOffset.getSelectionModel().getSelectedItem());
        previewChannel.setChannelNameRegex(channelNameRegex.getText());
        previewChannel.setChannelNamePriority(channelNamePriority.getSelectionModel().getSelectedItem());
        previewChannel.setOutputTitleFormat(titleFormat.getText());
        previewChannel.setOutputDescriptionFormat(descriptionFormat.getText());
        previewChannel.setNextEventFormat(nextEventFormat.getText());
        previewChannel.setNextEventDescriptionFormat(nextEventDescriptionFormat.getText());
        previewChannel.setTeamDelimiter(teamDelimiter.getText());
        previewChannel.setAfterEventFormat(afterEvent.getText());
        previewChannel.setNoEventFormat(noEvent.getText());
        previewChannel.setRegexFallback(regexFallback.isSelected());
        previewChannel.setSportsIds(getSelectedSportIds().isEmpty() ? null : String.join(",", getSelectedSportIds()));
        previewChannel.setLeagueIds((leaguesComboBox.getSelectedItems() == null || leaguesComboBox.getSelectedItems().isEmpty())
                ? null
                : leaguesComboBox.getSelectedItems().stream().map(BossLeague::uid).collect(Collectors.joining(",")));
        previewChannel.setMatchByDisplayName(matchByDisplayName.isSelected());
        previewChannel.setMatchByName(matchByName.isSelected());
        previewChannel.setMatchByLocation(matchByLocation.isSelected());
        previewChannel.setMatchByAbbreviation(matchByAbbreviation.isSelected());
        previewChannel.setUseFuzzyMatching(allowFuzzyMatch.isSelected());
        previewChannel.setSimpleRegexDummy(isSimpleRegexDummySelected());
        previewChannel.setUseAmericanLogo(isSportsUseAmericanLogoSelected());
        previewChannel.setFallBackId(fallbackEpgid.getSelectedItem() != null
                ? fallbackEpgid.getSelectedItem().getOutputId()
                : "");
        previewChannel.setHoursAhead(Utils.getIntFromString(hoursAfterField.getText(), getHoursAfterDefault()));
        previewChannel.setHoursBack(Utils.getIntFromString(hoursBeforeField.getText(), getHoursBeforeDefault()));
        previewChannel.setAfterEvent(Utils.getIntFromString(signingOffLengthField.getText(), getSigningOffDefault()));
        previewChannel.setSigningOffCutoffHour(Utils.getIntFromString(signingOffCutoffHourField.getText(), getSigningOffCutoffHourDefault()));
        previewChannel.setBossEventWindowMinutes(getBossEventWindowMinutes());
        previewChannel.setNormalizeOutput(normalize.isSelected());
        previewChannel.setSettingsUpdated(System.currentTimeMillis());
        return AedDefaultsService.resolve(previewChannel, getCurrentAedDefaults());
    }

    private TesterPreviewSelection getActiveTesterPreviewSelection() {
        return getActiveTesterPreviewSelection(SportsMatchCachePolicy.RECOVER_REJECTED);
    }

    private TesterPreviewSelection getActiveTesterPreviewSelection(SportsMatchCachePolicy cachePolicy) {
        TesterChannelOption selectedOption = channelComboBox == null
                ? null
                : channelComboBox.getSelectionModel().getSelectedItem();
        LayoutChannel selectedLayoutChannel = selectedOption == null ? null : selectedOption.channel();
        Channel selectedChannel = selectedLayoutChannel == null
                ? null
                : IPTVBoss.getSourceManager().getChannel(selectedLayoutChannel);
        EpgAdvancedDummyChannel currentPreviewChannel = buildPreviewChannelFromForm();
        EpgAdvancedDummyChannel selectedFallbackChannel = fallbackEpgid != null
                && fallbackEpgid.getSelectedItem() instanceof EpgAdvancedDummyChannel fallbackChannel
                ? AedDefaultsService.resolve(fallbackChannel, getCurrentAedDefaults())
                : null;
        return resolveTesterPreviewSelection(currentPreviewChannel,
                showFallbackTesterResult != null && showFallbackTesterResult.isSelected(),
                selectedFallbackChannel,
                selectedChannel,
                fallbackId -> IPTVBoss.getEpgManger().getAdvancedDummyChannel(fallbackId),
                (channel, preview) -> hasTesterPreviewSuccess(channel, preview, cachePolicy),
                (channel, preview) -> resolveTesterLookupSourceName(channel, preview, cachePolicy));
    }

    private EpgAdvancedDummyChannel getActiveTesterPreviewChannel() {
        return getActiveTesterPreviewSelection().previewChannel();
    }

    static TesterPreviewSelection resolveTesterPreviewSelection(EpgAdvancedDummyChannel currentPreviewChannel,
                                                                boolean showFallbackTesterResult,
                                                                EpgAdvancedDummyChannel selectedFallbackChannel,
                                                                Channel sourceChannel,
                                                                Function<String, EpgAdvancedDummyChannel> fallbackChannelResolver,
                                                                BiPredicate<Channel, EpgAdvancedDummyChannel> previewSuccessResolver,
                                                                BiFunction<Channel, EpgAdvancedDummyChannel, String> lookupSourceResolver) {
        if (showFallbackTesterResult && selectedFallbackChannel != null) {
            return resolveFallbackTesterPreviewSelection(selectedFallbackChannel,
                    currentPreviewChannel,
                    sourceChannel,
                    new LinkedHashSet<>(),
                    fallbackChannelResolver,
                    previewSuccessResolver,
                    lookupSourceResolver);
        }

        return new TesterPreviewSelection(currentPreviewChannel, null, lookupSourceResolver.apply(sourceChannel, currentPreviewChannel));
    }

    private static TesterPreviewSelection resolveFallbackTesterPreviewSelection(EpgAdvancedDummyChannel previewChannel,
                                                                                EpgAdvancedDummyChannel defaultPreviewChannel,
                                                                                Channel sourceChannel,
                                                                                Set<String> visitedFallbacks,
                                                                                Function<String, EpgAdvancedDummyChannel> fallbackChannelResolver,
                                                                                BiPredicate<Channel, EpgAdvancedDummyChannel> previewSuccessResolver,
                                                                                BiFunction<Channel, EpgAdvancedDummyChannel, String> lookupSourceResolver) {
        if (previewChannel == null) {
            return new TesterPreviewSelection(defaultPreviewChannel, null, lookupSourceResolver.apply(sourceChannel, defaultPreviewChannel));
        }

        // Stop following the fallback chain once it loops back to an already visited channel
        String previewId = previewChannel.getOutputId();
        if (previewId != null && !previewId.isBlank() && !visitedFallbacks.add(previewId)) {
            return new TesterPreviewSelection(previewChannel, getTesterFallbackSourceText(previewChannel), lookupSourceResolver.apply(sourceChannel, previewChannel));
        }

        if (sourceChannel != null && !previewSuccessResolver.test(sourceChannel, previewChannel)) {
            if (previewChannel.isRegexFallback()) {
                EpgAdvancedDummyChannel nextFallback = fallbackChannelResolver.apply(previewChannel.getFallBackId());
                if (nextFallback != null) {
                    return resolveFallbackTesterPreviewSelection(nextFallback,
                            defaultPreviewChannel,
                            sourceChannel,
                            visitedFallbacks,
                            fallbackChannelResolver,
                            previewSuccessResolver,
                            lookupSourceResolver);
                }
            }

            return new TesterPreviewSelection(previewChannel, getTesterFallbackSourceText(previewChannel), lookupSourceResolver.apply(sourceChannel, previewChannel));
        }

        return new TesterPreviewSelection(previewChannel, getTesterFallbackSourceText(previewChannel), lookupSourceResolver.apply(sourceChannel, previewChannel));
    }

    private boolean hasTesterPreviewSuccess(Channel chan, EpgAdvancedDummyChannel previewChannel) {
        return hasTesterPreviewSuccess(chan, previewChannel, SportsMatchCachePolicy.RECOVER_REJECTED);
    }

    private boolean hasTesterPreviewSuccess(Channel chan,
                                            EpgAdvancedDummyChannel previewChannel,
                                            SportsMatchCachePolicy cachePolicy) {
        List<BossLeague> previewLeagues = getTesterPreviewLeagues(previewChannel);
        boolean regexPreviewSuccess = hasSuccessfulTesterRegexPreviewUsingSessionDefaults(chan, previewChannel);
        if (previewLeagues.isEmpty() || previewChannel.getSportsIdsList().isEmpty()) {
            return regexPreviewSuccess;
        }

        List<BossEvent> events = getMatchEvents(chan, previewLeagues, previewChannel, Instant.now(), cachePolicy);
        Optional<BossEvent> optEvent = events.stream().findFirst();

        if (optEvent.isEmpty() || !Utils.eventWithinDays(optEvent.get().startTime(), 14)) {
            return previewChannel.isRegexFallback() && regexPreviewSuccess;
        }

        boolean isESPNPlus = previewLeagues.getFirst().uid().equalsIgnoreCase("s:espn_plus~l:espn_plus");
        if (!isESPNPlus) {
            return regexPreviewSuccess;
        }

        BossEvent event = optEvent.get();
        if (event.id() == null || event.id().isEmpty() || event.series() == null || event.series().equalsIgnoreCase("s:200")) {
            return previewChannel.isRegexFallback() && regexPreviewSuccess;
        }

        return BossSportUtils.getESPNEventFromESPNPlusEvent(event) != null && regexPreviewSuccess;
    }

    static boolean hasSuccessfulTesterRegexPreview(Channel chan, EpgAdvancedDummyChannel previewChannel) {
        if (chan == null || previewChannel == null) {
            return false;
        }

        for (String candidateName : AedChannelNameResolver.getOrderedLookupNames(chan, previewChannel)) {
            if (hasSuccessfulTesterRegexPreview(candidateName, previewChannel)) {
                return true;
            }
        }

        return false;
    }

    static boolean hasSuccessfulTesterRegexPreview(String candidateName, EpgAdvancedDummyChannel previewChannel) {
        return hasSuccessfulTesterRegexPreview(candidateName, previewChannel, AedDefaultsService.loadDefaults());
    }

    static boolean hasSuccessfulTesterRegexPreview(String candidateName,
                                                   EpgAdvancedDummyChannel previewChannel,
                                                   AedDefaultsService.Defaults defaults) {
        if (candidateName == null || candidateName.isBlank() || previewChannel == null) {
            return false;
        }

        previewChannel = AedDefaultsService.resolve(previewChannel, defaults);
        List<String> titles = RegexAEDService.getAEDTitleParts(candidateName, previewChannel.getTitleRegex(), false);
        if (titles.isEmpty()) {
            return false;
        }

        if (previewChannel.getDateRegex() != null && !previewChannel.getDateRegex().isBlank()) {
            RegexAEDService.RegexCaptureResult dateResult = RegexAEDService.getDateResult(previewChannel.getDateRegex(), candidateName);
            if (!dateResult.hasMatch() || dateResult.invalidRegex()) {
                return false;
            }
        }

        if (previewChannel.isSimpleRegexDummy()) {
            return true;
        }

        if (previewChannel.getTimeRegex() == null || previewChannel.getTimeRegex().isBlank()) {
            return false;
        }

        RegexAEDService.RegexCaptureResult timeResult = RegexAEDService.getTimeResult(previewChannel.getTimeRegex(), candidateName);
        if (!timeResult.hasMatch() || timeResult.invalidRegex()) {
            return false;
        }

        String[] timeFormatsArray = (previewChannel.getTimeFormat() == null ? "" : previewChannel.getTimeFormat()).split(";");
        ArrayList<String> timeFormats = new ArrayList<>(Arrays.asList(timeFormatsArray));
        return RegexAEDService.getLocalTime(timeResult.value(), timeFormats) != null;
    }

    private boolean hasSuccessfulTesterRegexPreviewUsingSessionDefaults(Channel channel, EpgAdvancedDummyChannel previewChannel) {
        if (channel == null || previewChannel == null) {
            return false;
        }

        AedDefaultsService.Defaults defaults = getCurrentAedDefaults();
        for (String candidateName : AedChannelNameResolver.getOrderedLookupNames(channel, previewChannel)) {
            if (hasSuccessfulTesterRegexPreview(candidateName, previewChannel, defaults)) {
                return true;
            }
        }
        return false;
    }

    private boolean candidateProducesSuccessfulTesterPreview(Channel sourceChannel,
                                                             EpgAdvancedDummyChannel previewChannel,
                                                             String candidateName) {
        return candidateProducesSuccessfulTesterPreview(sourceChannel, previewChannel, candidateName, SportsMatchCachePolicy.RECOVER_REJECTED);
    }

    private boolean candidateProducesSuccessfulTesterPreview(Channel sourceChannel,
                                                             EpgAdvancedDummyChannel previewChannel,
                                                             String candidateName,
                                                             SportsMatchCachePolicy cachePolicy) {
        if (!hasSuccessfulTesterRegexPreview(candidateName, previewChannel, getCurrentAedDefaults())) {
            return false;
        }

        List<BossLeague> previewLeagues = getTesterPreviewLeagues(previewChannel);
        if (previewLeagues.isEmpty() || previewChannel.getSportsIdsList().isEmpty()) {
            return true;
        }

        Channel candidateChannel = createSingleCandidatePreviewChannel(sourceChannel, candidateName);
        List<BossEvent> events = IPTVBoss.getMatcherService().getChannelNameMatches(
                candidateChannel,
                previewChannel,
                previewLeagues,
                getTesterPreviewMatchOptions(previewChannel),
                getTesterPreviewTeamDelimiters(previewChannel),
                null,
                Instant.now(),
                null,
                cachePolicy
        );

        BossEvent event = events.isEmpty() ? null : events.getFirst();
        if (event != null && Utils.eventWithinDays(event.startTime(), 14)) {
            return true;
        }
        return previewChannel.isRegexFallback();
    }

    private Channel createSingleCandidatePreviewChannel(Channel sourceChannel, String candidateName) {
        Channel candidateChannel = new Channel();
        if (sourceChannel != null) {
            candidateChannel.setSourceId(sourceChannel.getSourceId());
            candidateChannel.setStaleEventName(sourceChannel.isStaleEventName());
        }
        candidateChannel.setChannelName(candidateName);
        candidateChannel.setOrginalChannelName(candidateName);
        return candidateChannel;
    }

    private void updateTesterLookupSourceNameField(String lookupSourceName) {
        if (testerLookupSourceNameField != null) {
            testerLookupSourceNameField.setText(lookupSourceName == null ? "" : lookupSourceName);
        }
    }

    private static String getTesterFallbackSourceText(EpgAdvancedDummyChannel previewChannel) {
        if (previewChannel == null || previewChannel.getOutputId() == null || previewChannel.getOutputId().isBlank()) {
            return "";
        }
        return "Fallback: " + previewChannel.getOutputId();
    }

    private void updateFallbackTesterSourceLabel(String labelText) {
        if (fallbackTesterSourceLabel != null) {
            fallbackTesterSourceLabel.setText(labelText == null ? "" : labelText);
        }
    }

    private List<BossLeague> getTesterPreviewLeagues(EpgAdvancedDummyChannel previewChannel) {
        if (previewChannel == null || previewChannel.getLeagueIds() == null || previewChannel.getLeagueIds().isBlank()) {
            return List.of();
        }

        List<BossLeague> leagues = IPTVBoss.getEpgManger().getBossLeaguesByIds(BossSportUtils.getLeaguesAsList(previewChannel.getLeagueIds()));
        if (previewChannel.getSportsIdsList().isEmpty()) {
            return leagues.stream().filter(Objects::nonNull).toList();
        }

        return leagues.stream()
                .filter(league -> league != null && previewChannel.getSportsIdsList().stream().anyMatch(sportId -> sportId.equalsIgnoreCase(league.sportUid())))
                .toList();
    }

    private Map<String, Boolean> getTesterPreviewMatchOptions(EpgAdvancedDummyChannel previewChannel) {
        return Map.of(
                "matchByDisplayName", previewChannel.isMatchByDisplayName(),
                "matchByName", previewChannel.isMatchByName(),
                "matchByLocation", previewChannel.isMatchByLocation(),
                "matchByAbbreviation", previewChannel.isMatchByAbbreviation(),
                "useFuzzyMatching", previewChannel.isUseFuzzyMatching()
        );
    }
}
