package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.MultiSelectComboBox;
import io.github.mivivia.iptvboss.components.SearchableComboBox;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import io.github.mivivia.iptvboss.epg.enums.EpgDuration;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.services.AedDefaultsService;
import io.github.mivivia.iptvboss.services.regexai.RegexAiChannelNameResolver;
import io.github.mivivia.iptvboss.services.regexai.RegexAiField;
import io.github.mivivia.iptvboss.services.regexai.RegexAiTimezoneMapper;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;

import java.io.File;
import java.io.IOException;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;

public class EditAdvancedDummyEpg {

    private AedDefaultsService.Defaults editorDefaults;

    private ComboBox<Layout> layoutComboBox;
    private ComboBox<LayoutGroup> groupComboBox;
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

    private boolean suppressPreviewUpdates = false;

    private ComboBox<String> epgDuration;

    private CheckBox matchByDisplayName;
    private CheckBox matchByName;
    private CheckBox matchByLocation;
    private CheckBox matchByAbbreviation;
    private CheckBox allowFuzzyMatch;
    private CheckBox useAmericanLogo;
    private CheckBox regexFallback;
    private CheckBox normalize;

    private SearchableComboBox<EpgChannel> fallbackEpgid;

    private final AtomicLong testerChannelLabelGeneration = new AtomicLong();
    private volatile boolean testerChannelSelectorClosed;
    private boolean updateLinkedChannelsOnSave;

    public CheckBox getUseAmericanLogo() {
        return useAmericanLogo;
    }

    public void setUseAmericanLogo(CheckBox useAmericanLogo) {
        this.useAmericanLogo = useAmericanLogo;
    }

    record TesterChannelOption(LayoutChannel channel, String label) {
    }


    private void openRegexAiDialog(Dialog<?> aedDialog) {
        List<Channel> currentGroupChannels = getCurrentTesterGroupChannels();
        if (groupComboBox == null || groupComboBox.getSelectionModel().getSelectedItem() == null || currentGroupChannels.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            if (aedDialog != null && aedDialog.getDialogPane().getScene() != null) {
                alert.initOwner(aedDialog.getDialogPane().getScene().getWindow());
            }
            themeDialog(alert);
            alert.setTitle("No Tester Group Selected");
            alert.setHeaderText(null);
            alert.setContentText("Select a tester group with available channels first.");
            alert.showAndWait();
            return;
        }

        RegexAiSuggestionDialog regexAiDialog = new RegexAiSuggestionDialog(
                aedDialog != null && aedDialog.getDialogPane().getScene() != null
                        ? aedDialog.getDialogPane().getScene().getWindow()
                        : null,
                layoutComboBox != null && layoutComboBox.getSelectionModel().getSelectedItem() != null
                        ? layoutComboBox.getSelectionModel().getSelectedItem().getName()
                        : "",
                groupComboBox.getSelectionModel().getSelectedItem().toString(),
                currentGroupChannels,
                channelComboBox != null && channelComboBox.getSelectionModel().getSelectedItem() != null
                        ? IPTVBoss.getSourceManager().getChannel(channelComboBox.getSelectionModel().getSelectedItem().channel())
                        : null,
                layoutComboBox == null ? null : layoutComboBox.getSelectionModel().getSelectedItem(),
                groupComboBox == null ? null : groupComboBox.getSelectionModel().getSelectedItem()
        );

        regexAiDialog.showAndWait().ifPresent(selection -> {
            applyRegexAiSelection(selection);
            updateTestOutput();
        });
    }

    private List<Channel> getCurrentTesterGroupChannels() {
        LinkedHashMap<String, Channel> uniqueChannels = new LinkedHashMap<>();
        if (channelComboBox == null || channelComboBox.getItems() == null) {
            return new ArrayList<>();
        }

        for (TesterChannelOption channelOption : channelComboBox.getItems()) {
            if (channelOption == null || channelOption.channel() == null) {
                continue;
            }
            Channel channel = IPTVBoss.getSourceManager().getChannel(channelOption.channel());
            if (channel == null) {
                continue;
            }
            String channelName = RegexAiChannelNameResolver.getRequestChannelName(channel);
            if (!channelName.isEmpty()) {
                uniqueChannels.putIfAbsent(channelName, channel);
            }
        }
        return new ArrayList<>(uniqueChannels.values());
    }

    private void applyRegexAiSelection(RegexAiSuggestionDialog.RegexAiSelection selection) {
        if (selection == null || selection.suggestion() == null || selection.selectedFields() == null || selection.selectedFields().isEmpty()) {
            return;
        }

        boolean hasChanged = false;
        for (RegexAiField field : selection.selectedFields()) {
            String value = selection.suggestion().getValue(field);
            switch (field) {
                case EVENT_NAME_REGEX -> hasChanged |= applyRegexAiTextFieldValue(epgTitleRegex, value);
                case EVENT_DATE_REGEX -> hasChanged |= applyRegexAiTextFieldValue(epgDateRegex, value);
                case EVENT_TIME_REGEX -> hasChanged |= applyRegexAiTextFieldValue(epgTimeRegex, value);
                case EVENT_DATE_FORMATS -> hasChanged |= applyRegexAiTextFieldValue(dateFormatRegex, value);
                case EVENT_TIME_FORMATS -> hasChanged |= applyRegexAiTextFieldValue(timeFormat, value);
                case EVENT_TIMEZONE -> {
                    if (value != null && !value.isBlank()) {
                        applyRegexAiTimezone(value);
                        hasChanged = true;
                    }
                }
            }
        }

        if (hasChanged && !suppressPreviewUpdates) {
            updateTestOutput();
        }
    }

    private void applyRegexAiTimezone(String timezoneValue) {
        if (timezoneOffset == null || timezoneOffset.getItems() == null || timezoneValue == null || timezoneValue.isBlank()) {
            return;
        }

        String mappedValue = RegexAiTimezoneMapper.mapToZoneId(timezoneValue);
        if (mappedValue == null || mappedValue.isBlank()) {
            return;
        }

        for (String option : timezoneOffset.getItems()) {
            if (option.equalsIgnoreCase(mappedValue)) {
                timezoneOffset.getSelectionModel().select(option);
                return;
            }
        }
    }

    private int getDuration(EpgDuration timeSelection) {

        return switch (timeSelection) {
            case MIN30 -> 30;
            case MIN60 -> 60;
            case MIN120 -> 120;
            case MIN240 -> 240;
            case MIN360 -> 360;
            default -> 60;
        };
    }

    private EpgDuration getEpgDuration(final String selection) {
        if (selection == null)
            return EpgDuration.MIN60;
        return switch (selection) {
            case "30 Minutes" -> EpgDuration.MIN30;
            case "1 Hour" -> EpgDuration.MIN60;
            case "2 Hours" -> EpgDuration.MIN120;
            case "3 Hours" -> EpgDuration.MIN180;
            case "4 Hours" -> EpgDuration.MIN240;
            case "6 Hours" -> EpgDuration.MIN360;
            default -> EpgDuration.MIN60;
        };
    }

    private String getDurationLabel(EpgDuration eventDuration) {
        if (eventDuration == null)
            return "3 Hours";
        return switch (eventDuration) {
            case MIN30 -> "30 Minutes";
            case MIN60 -> "1 Hour";
            case MIN120 -> "2 Hours";
            case MIN180 -> "3 Hours";
            case MIN240 -> "4 Hours";
            case MIN360 -> "6 Hours";
        };
    }

    private EpgAdvancedDummyChannel buildAEDTemplateChannelFromForm() {
        EpgAdvancedDummyChannel aedTemplate = new EpgAdvancedDummyChannel();
        String outputId = (epgIdField.getText() == null || epgIdField.getText().isBlank())
                ? "aed-template"
                : epgIdField.getText();
        aedTemplate.setId(outputId);
        aedTemplate.setOriginalId(outputId);
        aedTemplate.setNames(new ArrayList<>());
        aedTemplate.setSourceId(-100);

        aedTemplate.setTitleRegex(epgTitleRegex.getText());
        aedTemplate.setTimeRegex(epgTimeRegex.getText());
        aedTemplate.setTimeFormat(timeFormat.getText());
        aedTemplate.setTimeZone(sanitizeTemplateZoneId(timezoneOffset.getSelectionModel().getSelectedItem()));
        aedTemplate.setDateRegex(epgDateRegex.getText());
        aedTemplate.setDateFormat(dateFormatRegex.getText());
        aedTemplate.setChannelNameRegex(channelNameRegex.getText());
        aedTemplate.setChannelNamePriority(channelNamePriority.getSelectionModel().getSelectedItem());
        aedTemplate.setTeamDelimiter(teamDelimiter.getText());

        aedTemplate.setLogo(epgLogo.getText());
        aedTemplate.setCategory(epgCategory.getText());
        aedTemplate.setOutputTimeFormat(outputtimeFormat.getText());
        aedTemplate.setNextEventFormat(nextEventFormat.getText());
        aedTemplate.setNextEventDescriptionFormat(nextEventDescriptionFormat.getText());
        aedTemplate.setOutputTitleFormat(titleFormat.getText());
        aedTemplate.setOutputDescriptionFormat(descriptionFormat.getText());
        aedTemplate.setOutputTimeZone(sanitizeTemplateZoneId(outputTimezoneOffset.getSelectionModel().getSelectedItem()));
        aedTemplate.setDuration(getEpgDuration(epgDuration.getSelectionModel().getSelectedItem()));
        aedTemplate.setEntryDuration(getEpgDuration(entryDuration.getSelectionModel().getSelectedItem()));
        aedTemplate.setBossEventWindowMinutes(getBossEventWindowMinutes());

        aedTemplate.setHoursBack(Utils.getIntFromString(hoursBeforeField.getText(), getHoursBeforeDefault()));
        aedTemplate.setHoursAhead(Utils.getIntFromString(hoursAfterField.getText(), getHoursAfterDefault()));

        aedTemplate.setAfterEvent(Utils.getIntFromString(signingOffLengthField.getText(), getSigningOffDefault()));
        aedTemplate.setSigningOffCutoffHour(Utils.getIntFromString(signingOffCutoffHourField.getText(), getSigningOffCutoffHourDefault()));
        aedTemplate.setAfterEventFormat(afterEvent.getText());
        aedTemplate.setNoEventFormat(noEvent.getText());

        aedTemplate.setRegexFallback(regexFallback.isSelected());
        aedTemplate.setFallBackId(fallbackEpgid.getSelectedItem() != null ? fallbackEpgid.getSelectedItem().getOutputId() : "");
        aedTemplate.setNormalizeOutput(normalize.isSelected());

        aedTemplate.setUseAmericanLogo(isSportsUseAmericanLogoSelected());
        aedTemplate.setSimpleRegexDummy(isSimpleRegexDummySelected());

        aedTemplate.setSportsIds(getSelectedSportIds().isEmpty() ? null : String.join(",", getSelectedSportIds()));
        String selectedLeagueIds = leaguesComboBox.getSelectedItems() != null && !leaguesComboBox.getSelectedItems().isEmpty()
                ? leaguesComboBox.getSelectedItems().stream().map(BossLeague::uid).collect(Collectors.joining(","))
                : null;
        aedTemplate.setLeagueIds(selectedLeagueIds);

        aedTemplate.setMatchByDisplayName(matchByDisplayName.isSelected());
        aedTemplate.setMatchByName(matchByName.isSelected());
        aedTemplate.setMatchByLocation(matchByLocation.isSelected());
        aedTemplate.setMatchByAbbreviation(matchByAbbreviation.isSelected());
        aedTemplate.setUseFuzzyMatching(allowFuzzyMatch.isSelected());

        AedDefaultsService.normalizeNewChannel(aedTemplate);
        aedTemplate.setSettingsUpdated(0L);
        return aedTemplate;
    }

    private void handleAedTemplateFileError(String operation, File file, IOException exception) {
        Logger logger = getAedDialogLogger();
        String path = file == null ? "(unknown file)" : file.getAbsolutePath();
        logger.write("Failed to " + operation + " AED template: " + path, LogLevel.INFO);
        logger.write(exception, LogLevel.INFO);

        Alert alert = new Alert(Alert.AlertType.ERROR);
        themeDialog(alert);
        alert.setTitle("AED Template " + ("import".equalsIgnoreCase(operation) ? "Import Failed" : "Export Failed"));
        alert.setHeaderText(null);
        alert.setContentText("Failed to " + operation + " the AED JSON file.\n\n"
                + "File: " + path + "\n\n"
                + "The file may be invalid, unreadable, or from an unsupported older format.");
        alert.showAndWait();
    }

    private Logger getAedDialogLogger() {
        if (IPTVBoss.getXCServer() != null) {
            return IPTVBoss.getXCServer().getXcLogger();
        }
        if (IPTVBoss.getMainLogger() != null) {
            return IPTVBoss.getMainLogger();
        }
        return LoggerManager.getInstance().getLogger("IPTVBoss");
    }

    private String sanitizeTemplateZoneId(String zoneId) {
        if (zoneId == null) {
            return "";
        }
        String sanitized = zoneId.trim();
        if (sanitized.isEmpty() || sanitized.equalsIgnoreCase("null")) {
            return "";
        }
        return sanitized;
    }

    private ZoneId resolveZoneId(String configuredZoneId, ZoneId fallback) {
        String sanitized = sanitizeTemplateZoneId(configuredZoneId);
        if (sanitized.isEmpty()) {
            return fallback;
        }

        try {
            return ZoneId.of(sanitized);
        } catch (DateTimeException exception) {
            getAedDialogLogger().write("Invalid AED timezone: " + sanitized + ". Using fallback zone " + fallback + ".", LogLevel.INFO);
            getAedDialogLogger().write(exception, LogLevel.INFO);
            return fallback;
        }
    }

}
