package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.MultiSelectComboBox;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.services.RegexAEDService;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.utils.BossSportUtils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class EditAdvancedDummyEpg {
    private EpgSource epgSource;
    private EpgAdvancedDummyChannel chan;
    private EpgAdvancedDummyChannel originalChannel;
    private Label alreadyInUse;
    private boolean edit;
    private ComboBox<Layout> layoutComboBox;
    private ComboBox<LayoutGroup> groupComboBox;
    private MultiSelectComboBox<BossLeague> leaguesComboBox;
    private ComboBox<TesterChannelOption> channelComboBox;
    private TextField timeFormat; // output time format

    // results
    private Label extractedTime; //time from parsed
    private Label extractedDate; // date from parsed
    private Label extractedTitle; // title parts from parsed
    private Label localTimeLabel; // time after time format
    private Label localDateLabel; // today or date from parsed
    private Label localDateTimeLabel; // combined date and time in UTC
    private Label localOutputDateTimeLabel; // combined date and time in output time zone
    private boolean suppressSelectionUpdates = false;
    private boolean suppressPreviewUpdates = false;
    private final AtomicLong testerChannelLabelGeneration = new AtomicLong();
    private volatile boolean testerChannelSelectorClosed;

    record TesterChannelOption(LayoutChannel channel, String label) {}

    private record AssignedPreviewTarget(Layout layout, LayoutGroup group, LayoutChannel channel) {}

    public static boolean probablyDundeeUnited(Channel chan) {
        return chan.getChannelname().toLowerCase().contains("dundee u");
    }
    
    private DateTimeFormatter getOutputTimeFormatter(EpgAdvancedDummyChannel chan){
        DateTimeFormatter dtf;
        try {
            String timeFormat = chan.getOutputTimeFormat();
            if(timeFormat==null || timeFormat.isEmpty()) timeFormat = "hh:mma 'on' MMM d";
            dtf = DateTimeFormatter.ofPattern(timeFormat);
        } catch (IllegalArgumentException e) {
            IPTVBoss.getErrorHandler().handleError("Date Time Formatter Error", "The date format (" + chan.getOutputTimeFormat() + ") you have set for output time is invalid!", e);
            dtf = DateTimeFormatter.ofPattern("HH:mm");
        }
        return dtf;
    }

    private void updateLabel(Label label, List<String> titles, LocalDate localDate, LocalTime localTime, String[] teams, String formatText, String defaultFormat, BossLeague league, BossEvent event, EpgAdvancedDummyChannel chan){
        DateTimeFormatter dtf = getOutputTimeFormatter(chan);
        if(league == null && event == null && (chan.isSimpleRegexDummy())){
            if(titles.isEmpty()){
                label.setText("FAILED");
                return;
            } else {
                label.setText(BossSportUtils.getSectionText(formatText, defaultFormat, titles, localDate, teams, dtf, chan.isNormalizeOutput()));
                return;
            }
        }
        
        if(titles.isEmpty() || localDate == null || localTime == null){
            label.setText("FAILED");
            return;
        }
        
        // add time to localdate to get local date time
        LocalDateTime startTime = LocalDateTime.of(localDate, localTime);
        // event times are in UTC, otherwise use the channel's time zone
        ZoneId zone = event != null ? ZoneOffset.UTC : resolveZoneId(chan.getTimeZone(), ZoneOffset.UTC);
        ZonedDateTime zonedDateTime = startTime.atZone(zone);

        ZoneId outputZone = resolveZoneId(chan.getOutputTimeZone(), ZoneId.of("America/New_York"));
        ZonedDateTime titleTime = zonedDateTime.withZoneSameInstant(outputZone);
        label.setText(BossSportUtils.getSectionText(formatText, defaultFormat, titles, LocalDateTime.now(titleTime.getZone()),
                titleTime.toLocalDateTime(), titleTime, teams, dtf, league, event, chan.isNormalizeOutput()));
    }

    private LocalDate getDateRegex(Channel chan, ArrayList<String> dateFormats, EpgAdvancedDummyChannel advchan){
        LocalDate localDate = LocalDate.now();
        if(advchan.getDateRegex() != null && !advchan.getDateRegex().isEmpty()){
            RegexAEDService.RegexCaptureResult dateResult = RegexAEDService.getDateResult(advchan.getDateRegex(), chan, advchan);
            String date = dateResult.value();
            if( date == null){
                extractedDate.setText(dateResult.invalidRegex() ? "INVALID REGEX" : "NO MATCH");
                localDate = null;
            } else {
                extractedDate.setText(date);
                localDate = RegexAEDService.getLocalDate(date, dateFormats);
                localDateLabel.setText(String.valueOf(localDate));
            }
        } else {
            extractedDate.setText("Blank Regex - Using Today's Date");
            localDateLabel.setText(localDate.toString());
        }
        return localDate;
    }
    
    private LocalTime getTimeRegex(Channel chan, ArrayList<String> timeformats, LocalDate localDate, EpgAdvancedDummyChannel advchan) {
        if(advchan.getTimeRegex() != null && !advchan.getTimeRegex().isEmpty()){
            RegexAEDService.RegexCaptureResult timeResult = RegexAEDService.getTimeResult(advchan.getTimeRegex(), chan, advchan);
            String time = timeResult.value();
            LocalTime localTime = null;
            if(time == null){
                extractedTime.setText(timeResult.invalidRegex() ? "INVALID REGEX" : "NO MATCH");
                localTimeLabel.setText("");
                localDateTimeLabel.setText("");
                localOutputDateTimeLabel.setText("");
            } else {
                extractedTime.setText(time);
                localTime = RegexAEDService.getLocalTime(time, timeformats);
                if(localTime == null){
                    localTimeLabel.setText(time + " not captured by format");
                    localDateTimeLabel.setText("");
                    localOutputDateTimeLabel.setText("");
                } else {
                    localTimeLabel.setText(String.valueOf(localTime));
                    updateComputedDateTimeLabels(localTime, localDate, advchan);
                }
            }
            return localTime;
        } else {
            extractedTime.setText("BLANK REGEX");
        }
        return null;
    }

    private void updateComputedDateTimeLabels(LocalTime localTime, LocalDate localDate, EpgAdvancedDummyChannel advchan) {
        if(localDate == null || localTime == null) {
            localDateTimeLabel.setText("");
            localOutputDateTimeLabel.setText("");
            return;
        }

        LocalDateTime startTime = LocalDateTime.of(localDate, localTime);
        ZoneId sourceZone = resolveZoneId(advchan.getTimeZone(), ZoneOffset.UTC);
        ZonedDateTime zonedDateTime = startTime.atZone(sourceZone);
        localDateTimeLabel.setText(String.valueOf(zonedDateTime.withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime()));

        ZoneId outputZone = resolveZoneId(advchan.getOutputTimeZone(), ZoneId.systemDefault());
        ZonedDateTime outputDateTime = zonedDateTime.withZoneSameInstant(outputZone);
        localOutputDateTimeLabel.setText(outputDateTime.format(getOutputTimeFormatter(advchan)));
    }

    private List<String> getTitles(Channel chan, boolean withError, EpgAdvancedDummyChannel advchan){
        String titleRegex = advchan.getTitleRegex();
        if(titleRegex == null || titleRegex.isBlank()){
            extractedTitle.setText(getTitleRegexPreviewText(titleRegex, advchan.isRegexBased()));
            return List.of();
        }

        List<String> parts = RegexAEDService.getAEDTitleParts(chan, advchan, advchan.getTitleRegex(), withError);
        if(parts.isEmpty()){
            extractedTitle.setText("NO MATCH");
        } else if(parts.getFirst().startsWith("ERROR -")){
            IPTVBoss.getErrorHandler().handleError("Failed to Parse Title", "There is an issue if you're Title Regex", parts.getFirst());
            extractedTitle.setText("INVALID REGEX");
            return List.of();
        } else {
            extractedTitle.setText(getTextFromParts(parts));
        }
        return parts;
    }

    static String getTitleRegexPreviewText(String titleRegex, boolean regexBased) {
        if(titleRegex != null && !titleRegex.isBlank()){
            return null;
        }
        return regexBased ? "BLANK REGEX" : "Using matched event title";
    }

    static List<String> getEventPreviewTitles(String eventTitle, List<String> regexTitles) {
        ArrayList<String> titles = new ArrayList<>();
        if(eventTitle != null && !eventTitle.isBlank()){
            titles.add(eventTitle);
        }
        if(regexTitles != null){
            titles.addAll(regexTitles.stream()
                    .filter(title -> title != null && !title.isBlank())
                    .toList());
        }
        return List.copyOf(titles);
    }

    private String getTextFromParts(List<String> parts){
        StringBuilder sb = new StringBuilder();
        for(String part : parts){
            if(!sb.isEmpty()) sb.append(", ");
            sb.append("{").append(part).append("}");
        }
        return sb.toString();
    }

    private String getChannelNamePriorityLabel(AedChannelNamePriority priority){
        if(priority == AedChannelNamePriority.ORIGINAL_CHANNEL_NAME){
            return "Original Name";
        }
        return "Edited Name";
    }

    private boolean isValid(String newEpgId, EpgChannel channel, TextField sourceName, boolean epgid) {
        boolean nameExists = false;
        if(epgid){
            if(!edit){
                if(epgSource.getEpgChannel(newEpgId) != null) {
                    nameExists = true;
                }
            } else {
                EpgChannel chan = epgSource.getEpgChannel(newEpgId);
                if(chan != null && !chan.equals(channel))  {
                    nameExists = true;
                }
            }
        }
        if(nameExists) {
            invalidName(sourceName, alreadyInUse, true);
            return false;
        } else if(!newEpgId.matches("[a-zA-Z0-9]*") && epgid){
            invalidName(sourceName, alreadyInUse, false);
            return false;
        } else if(newEpgId.isEmpty()) {
            invalidName(sourceName, alreadyInUse, false);
            return false;
        } else {
            validName(sourceName, alreadyInUse);
            return true;
        }
    }

    private void invalidName(TextField SourceName, Label alreadyInUse, boolean sameName){
        if(sameName){
            alreadyInUse.setText(new TextFormatter().format("dialogs.alreadyInUse"));
        } else {
            alreadyInUse.setText(new TextFormatter().format("dialogs.alphaNumericOnly"));
        }

        ObservableList<String> styleClass = SourceName.getStyleClass();
        if (!styleClass.contains("error"))
        {
            styleClass.add("error");
        }
        alreadyInUse.setVisible(true);
    }

    private void validName(TextField SourceName, Label alreadyInUse){
        ObservableList<String> styleClass = SourceName.getStyleClass();
        styleClass.removeAll(Collections.singleton("error"));
        alreadyInUse.setVisible(false);
    }
    
    private boolean isValid(TextField epgId, TextField epgTitle){
        if(!isValid(epgId.getText(), originalChannel, epgId, true)){
            return false;
        } else if(getSelectedSports().isEmpty() || leaguesComboBox.getSelectedItems() == null || leaguesComboBox.getSelectedItems().isEmpty()){ //based on title
            return isValid(epgTitle.getText(), null, epgTitle, false);
        }
        return true;
    }

    private void updateGroupList() {
        if (layoutComboBox.getSelectionModel().getSelectedItem() != null) {
            ArrayList<LayoutGroup> Groups = layoutComboBox.getSelectionModel().getSelectedItem().getLayoutGroups(Category.Type.LIVE);
            Collections.sort(Groups);
            Groups.sort(LayoutGroup.LayoutGroupOrderComparator);
            groupComboBox.setItems(FXCollections.observableList(Groups));
        }
    }
    
    void updateChannelList(){
        long generation = testerChannelLabelGeneration.incrementAndGet();
        if (layoutComboBox.getSelectionModel().getSelectedItem() != null && groupComboBox.getSelectionModel().getSelectedItem() != null) {
            LayoutGroup group = groupComboBox.getSelectionModel().getSelectedItem();
            ArrayList<LayoutChannel> channels = null;
            if (group instanceof LinkedLayoutGroup ){
                LinkedLayoutGroup g = (LinkedLayoutGroup) group;
                Layout layout = IPTVBoss.getLayoutManager().getLayout(g.getLinkedLayoutId());
                channels = layout.getChannels(SelectionType.CATEGORY, layout.getLayoutGroup(g.getLinkedGroupId()));
            } else {
                channels = group.getLayout().getChannels(SelectionType.CATEGORY, group);
            }
            ArrayList<LayoutChannel> channelToRemove = removeDisabledChannels(channels);
            channelToRemove.sort(LayoutGroup.LayoutChannelOrderComparator);
    
            List<TesterChannelOption> options = channelToRemove.stream()
                    .map(channel -> new TesterChannelOption(channel, getTesterChannelDisplayName(channel)))
                    .toList();
            channelComboBox.setItems(FXCollections.observableArrayList(options));
            loadTesterChannelLabels(generation, options);
        } else {
            channelComboBox.setItems(FXCollections.observableArrayList());
        }
    }

    private void loadTesterChannelLabels(long generation, List<TesterChannelOption> options) {
        List<TesterChannelOption> requestedOptions = List.copyOf(options);
        Thread thread = new Thread(() -> {
            List<TesterChannelOption> labelledOptions = requestedOptions.stream()
                    .map(option -> new TesterChannelOption(option.channel(), getResolvedTesterChannelDisplayName(option.channel())))
                    .toList();
            Platform.runLater(() -> {
                if(testerChannelSelectorClosed || generation != testerChannelLabelGeneration.get()){
                    return;
                }
                TesterChannelOption selected = channelComboBox.getSelectionModel().getSelectedItem();
                LayoutChannel selectedChannel = selected == null ? null : selected.channel();
                channelComboBox.setItems(FXCollections.observableArrayList(labelledOptions));
                if(selectedChannel != null){
                    selectTesterChannel(selectedChannel);
                }
            });
        }, "aed-editor-channel-label-loader");
        thread.setDaemon(true);
        thread.setUncaughtExceptionHandler((ignored, error) -> {
            if(IPTVBoss.getMainLogger() != null){
                IPTVBoss.getMainLogger().write("AED channel label load failed: " + error, LogLevel.INFO);
            }
        });
        thread.start();
    }

    private ArrayList<LayoutChannel> removeDisabledChannels(ArrayList<LayoutChannel> channels) {
        ArrayList<LayoutChannel> toReturn = new ArrayList<>();
        for (LayoutChannel channel : channels) {
            if (channel.isEnabled()) {
                toReturn.add(channel);
            }
        }
        return toReturn;
    }

    private Optional<AssignedPreviewTarget> findAssignedPreviewTarget(String epgId){
        if(epgId == null || epgId.isBlank()){
            return Optional.empty();
        }

        Comparator<String> safeStringComparator = Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);
        List<Layout> layouts = new ArrayList<>(IPTVBoss.getLayoutManager().getLayouts());
        layouts.sort(Comparator.comparing(Layout::getName, safeStringComparator));
        for(Layout layout : layouts){
            ArrayList<LayoutGroup> groups = layout.getLayoutGroups(Category.Type.LIVE);
            if(groups == null || groups.isEmpty()){
                continue;
            }
            ArrayList<LayoutGroup> sortedGroups = new ArrayList<>(groups);
            Collections.sort(sortedGroups);
            sortedGroups.sort(LayoutGroup.LayoutGroupOrderComparator);
            for(LayoutGroup group : sortedGroups){
                ArrayList<LayoutChannel> channels;
                if(group instanceof LinkedLayoutGroup linkedGroup){
                    Layout linkedLayout = IPTVBoss.getLayoutManager().getLayout(linkedGroup.getLinkedLayoutId());
                    LayoutGroup linkedLayoutGroup = linkedLayout == null ? null : linkedLayout.getLayoutGroup(linkedGroup.getLinkedGroupId());
                    if(linkedLayout == null || linkedLayoutGroup == null){
                        continue;
                    }
                    channels = linkedLayout.getChannels(SelectionType.CATEGORY, linkedLayoutGroup);
                } else {
                    channels = group.getLayout().getChannels(SelectionType.CATEGORY, group);
                }
                for(LayoutChannel layoutChannel : removeDisabledChannels(channels)){
                    Channel rawChannel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                    if(rawChannel != null && rawChannel.getTvgid() != null && rawChannel.getTvgid().equalsIgnoreCase(epgId)){
                        return Optional.of(new AssignedPreviewTarget(layout, group, layoutChannel));
                    }
                }
            }
        }
        return Optional.empty();
    }

    private void selectPreviewTarget(AssignedPreviewTarget target){
        suppressSelectionUpdates = true;
        suppressPreviewUpdates = true;
        try{
            layoutComboBox.getSelectionModel().select(target.layout());
            updateGroupList();
            groupComboBox.getSelectionModel().select(target.group());
            updateChannelList();
            selectTesterChannel(target.channel());
            Channel rawChannel = IPTVBoss.getSourceManager().getChannel(target.channel());
            if(rawChannel != null){
                updateChannelName();
            }
        } finally {
            suppressSelectionUpdates = false;
            suppressPreviewUpdates = false;
        }
    }
    
}
