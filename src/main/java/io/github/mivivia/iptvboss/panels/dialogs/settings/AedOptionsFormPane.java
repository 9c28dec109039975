/*
 * Builds a JavaFX form that edits an AedDefaultsService.Defaults value: load copies each property
 * into its own control, and toDefaults reads the controls back into a new Defaults object. The
 * fixed Mode decides how each row is decorated. In SETTINGS mode each field gets a Reset button
 * that passes that field to the caller's handler. In BULK_UPDATE mode each field gets an apply
 * checkbox that enables or disables its control, and each section header gets Select All and Clear
 * buttons for its group; getSelectedFields reports which fields are ticked. The layout puts source
 * extraction on the left half, output timing and matching rules stacked on the right half, and
 * output text formats full width below.
 */
package io.github.mivivia.iptvboss.panels.dialogs.settings;

import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import io.github.mivivia.iptvboss.epg.enums.EpgDuration;
import io.github.mivivia.iptvboss.services.AedDefaultsService;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Package-private form whose only public-facing node is getRoot(); because it builds and mutates
 * JavaFX controls, it is meant to be created and used on the JavaFX application thread like any
 * other scene graph code.
 */
final class AedOptionsFormPane {
    /**
     * Chosen once in the constructor and never changed, so every builder method can branch on it
     * while the sections are being built.
     */
    enum Mode {
        SETTINGS,
        BULK_UPDATE
    }

    /**
     * Outermost container: topSections first, then the full-width output text section.
     */
    private final VBox root = new VBox();
    /**
     * Holds the left source section and the right column side by side, each given half of this
     * box's width.
     */
    private final HBox topSections = new HBox();
    /**
     * Right-hand column that stacks the output timing and matching rules sections.
     */
    private final VBox rightSections = new VBox();
    /**
     * May be null, in which case appendResetButton adds no Reset buttons at all.
     */
    private final Consumer<AedDefaultsService.Field> resetHandler;
    private final Mode mode;
    /**
     * Apply checkboxes keyed by field; entries exist only in BULK_UPDATE mode, so in SETTINGS mode
     * this map stays empty and getSelectedFields returns an empty set.
     */
    private final Map<AedDefaultsService.Field, CheckBox> fieldSelectors = new EnumMap<>(AedDefaultsService.Field.class);
    /**
     * Fields per group in registration order, used by the group Select All and Clear buttons;
     * every group is seeded with an empty list in the constructor, so lookups here never return
     * null.
     */
    private final Map<AedDefaultsService.Group, List<AedDefaultsService.Field>> fieldsByGroup = new EnumMap<>(AedDefaultsService.Group.class);

    private final TextField titleRegex = new TextField();
    private final TextField timeRegex = new TextField();
    private final TextField timeFormat = new TextField();
    private final ComboBox<String> sourceTimeZone = new ComboBox<>();
    private final TextField dateRegex = new TextField();
    private final TextField dateFormat = new TextField();
    private final TextField logoUrl = new TextField();
    private final TextField channelNameRegex = new TextField();
    private final ComboBox<AedChannelNamePriority> channelNamePriority = new ComboBox<>();
    private final TextField teamDelimiter = new TextField();
    private final TextField category = new TextField();
    private final TextField outputTimeFormat = new TextField();
    private final TextField regexBasedNextEventTitleFormat = new TextField();
    private final TextField sportsBasedNextEventTitleFormat = new TextField();
    private final TextField regexBasedNextEventDescriptionFormat = new TextField();
    private final TextField sportsBasedNextEventDescriptionFormat = new TextField();
    private final TextField regexBasedTitleOutputFormat = new TextField();
    private final TextField sportsBasedTitleOutputFormat = new TextField();
    private final TextField regexBasedDescriptionOutputFormat = new TextField();
    private final TextField sportsBasedDescriptionOutputFormat = new TextField();
    private final TextField noEventFormat = new TextField();
    private final TextField afterEventFormat = new TextField();
    private final ComboBox<String> outputTimeZone = new ComboBox<>();
    private final ComboBox<String> eventDuration = new ComboBox<>();
    private final ComboBox<String> otherEntryDuration = new ComboBox<>();
    private final TextField includeEndedHours = new TextField();
    private final TextField includeWithinHours = new TextField();
    private final TextField signingOffLengthHours = new TextField();
    private final TextField signingOffCutoffHour = new TextField();
    /**
     * Bounded to 1 through 720 minutes, starting at 30 until load replaces the value.
     */
    private final Spinner<Integer> eventMatchWindowMinutes = new Spinner<>(1, 720, 30);
    /**
     * The "Enabled" text on these checkboxes is replaced by the row label in addBooleanRow, in
     * both modes.
     */
    private final CheckBox useAmericanLogo = new CheckBox("Enabled");
    private final CheckBox cleanRegexOutput = new CheckBox("Enabled");
    private final CheckBox allowFuzzyMatch = new CheckBox("Enabled");
    private final CheckBox matchByDisplayName = new CheckBox("Enabled");
    private final CheckBox matchByName = new CheckBox("Enabled");
    private final CheckBox matchByLocation = new CheckBox("Enabled");
    private final CheckBox matchByAbbreviation = new CheckBox("Enabled");
    /**
     * Has no control on the form; it keeps the loaded value so toDefaults can write it back
     * unchanged, and it stays false if load is never called.
     */
    private boolean simpleRegexDummyDefault;

    AedOptionsFormPane(Consumer<AedDefaultsService.Field> resetHandler) {
        this(resetHandler, Mode.SETTINGS);
    }

    AedOptionsFormPane(Consumer<AedDefaultsService.Field> resetHandler, Mode mode) {
        this.resetHandler = resetHandler;
        // A null mode is treated as SETTINGS.
        this.mode = mode == null ? Mode.SETTINGS : mode;

        // Must run before the section builders below, because they register apply checkboxes into
        // these lists.
        for (AedDefaultsService.Group group : AedDefaultsService.Group.values()) {
            fieldsByGroup.put(group, new ArrayList<>());
        }

        root.setSpacing(5.0);
        root.setPadding(new Insets(3.0));

        topSections.setSpacing(5.0);
        rightSections.setSpacing(5.0);

        // The available zone IDs arrive as an unordered set, so they are copied and sorted
        // alphabetically; both zone combos share the same ordering.
        List<String> zoneIds = new ArrayList<>(ZoneId.getAvailableZoneIds());
        zoneIds.sort(String::compareTo);
        sourceTimeZone.setItems(FXCollections.observableArrayList(zoneIds));
        outputTimeZone.setItems(FXCollections.observableArrayList(zoneIds));
        channelNamePriority.setItems(FXCollections.observableArrayList(AedChannelNamePriority.values()));
        // The button cell draws the closed combo box and the cell factory draws the popup list;
        // both are needed so the readable label, not the enum constant name, appears in each
        // place.
        channelNamePriority.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(AedChannelNamePriority item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : getPriorityLabel(item));
            }
        });
        channelNamePriority.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(AedChannelNamePriority item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : getPriorityLabel(item));
            }
        });

        // These exact strings are also produced by getDurationLabel and matched by parseDuration;
        // changing one of them means changing all three places, or saved durations will fall back
        // to defaults.
        List<String> durationLabels = Arrays.asList(
                "30 Minutes",
                "1 Hour",
                "2 Hours",
                "3 Hours",
                "4 Hours",
                "6 Hours"
        );
        eventDuration.setItems(FXCollections.observableArrayList(durationLabels));
        otherEntryDuration.setItems(FXCollections.observableArrayList(durationLabels));
        // Editable so a number can be typed; toDefaults reads the editor text directly.
        eventMatchWindowMinutes.setEditable(true);

        // The sections are built only after the combos have their items, and the build order is
        // also the order in which fields are added to their group lists.
        VBox sourceSection = createSourceExtractionSection();
        VBox outputTextSection = createOutputTextSection();
        VBox outputTimingSection = createOutputTimingSection();
        VBox matchingRulesSection = createMatchingRulesSection();

        // Each side is wrapped and its preferred width bound to half of topSections, so the two
        // columns split the row 50/50 and resize together.
        StackPane sourceSectionHolder = new StackPane(sourceSection);
        StackPane rightSectionsHolder = new StackPane(rightSections);
        HBox.setHgrow(sourceSectionHolder, Priority.ALWAYS);
        HBox.setHgrow(rightSectionsHolder, Priority.ALWAYS);
        sourceSectionHolder.setMaxWidth(Double.MAX_VALUE);
        rightSectionsHolder.setMaxWidth(Double.MAX_VALUE);
        sourceSectionHolder.prefWidthProperty().bind(topSections.widthProperty().multiply(0.5));
        rightSectionsHolder.prefWidthProperty().bind(topSections.widthProperty().multiply(0.5));

        // A minimum width of zero lets the sections shrink below their content's preferred width
        // instead of forcing the window wider.
        sourceSection.setMinWidth(0.0);
        rightSections.setMinWidth(0.0);
        sourceSection.setMaxWidth(Double.MAX_VALUE);
        rightSections.setMaxWidth(Double.MAX_VALUE);
        outputTimingSection.setMinWidth(0.0);
        matchingRulesSection.setMinWidth(0.0);
        outputTimingSection.setMaxWidth(Double.MAX_VALUE);
        matchingRulesSection.setMaxWidth(Double.MAX_VALUE);

        topSections.getChildren().addAll(sourceSectionHolder, rightSectionsHolder);
        rightSections.getChildren().addAll(outputTimingSection, matchingRulesSection);
        root.getChildren().addAll(topSections, outputTextSection);
    }

    Node getRoot() {
        return root;
    }

    /**
     * Copies each value into its control; defaults must be non-null because it is dereferenced at
     * once. A null duration shows as "3 Hours", and the integer fields are rendered as decimal
     * text.
     */
    void load(AedDefaultsService.Defaults defaults) {
        titleRegex.setText(defaults.getTitleRegex());
        timeRegex.setText(defaults.getTimeRegex());
        timeFormat.setText(defaults.getTimeFormat());
        sourceTimeZone.getSelectionModel().select(defaults.getSourceTimeZone());
        dateRegex.setText(defaults.getDateRegex());
        dateFormat.setText(defaults.getDateFormat());
        logoUrl.setText(defaults.getLogoUrl());
        channelNameRegex.setText(defaults.getChannelNameRegex());
        channelNamePriority.getSelectionModel().select(defaults.getChannelNamePriority());
        teamDelimiter.setText(defaults.getTeamDelimiter());
        category.setText(defaults.getCategory());
        outputTimeFormat.setText(defaults.getOutputTimeFormat());
        regexBasedNextEventTitleFormat.setText(defaults.getRegexBasedNextEventTitleFormat());
        sportsBasedNextEventTitleFormat.setText(defaults.getSportsBasedNextEventTitleFormat());
        regexBasedNextEventDescriptionFormat.setText(defaults.getRegexBasedNextEventDescriptionFormat());
        sportsBasedNextEventDescriptionFormat.setText(defaults.getSportsBasedNextEventDescriptionFormat());
        regexBasedTitleOutputFormat.setText(defaults.getRegexBasedTitleOutputFormat());
        sportsBasedTitleOutputFormat.setText(defaults.getSportsBasedTitleOutputFormat());
        regexBasedDescriptionOutputFormat.setText(defaults.getRegexBasedDescriptionOutputFormat());
        sportsBasedDescriptionOutputFormat.setText(defaults.getSportsBasedDescriptionOutputFormat());
        noEventFormat.setText(defaults.getNoEventFormat());
        afterEventFormat.setText(defaults.getAfterEventFormat());
        outputTimeZone.getSelectionModel().select(defaults.getOutputTimeZone());
        eventDuration.getSelectionModel().select(getDurationLabel(defaults.getEventDuration()));
        otherEntryDuration.getSelectionModel().select(getDurationLabel(defaults.getOtherEntryDuration()));
        includeEndedHours.setText(Integer.toString(defaults.getIncludeEndedHours()));
        includeWithinHours.setText(Integer.toString(defaults.getIncludeWithinHours()));
        signingOffLengthHours.setText(Integer.toString(defaults.getSigningOffLengthHours()));
        signingOffCutoffHour.setText(Integer.toString(defaults.getSigningOffCutoffHour()));
        eventMatchWindowMinutes.getValueFactory().setValue(defaults.getEventMatchWindowMinutes());
        // Stored rather than shown, so a later toDefaults returns the same flag.
        simpleRegexDummyDefault = defaults.isSimpleRegexDummy();
        useAmericanLogo.setSelected(defaults.isUseAmericanLogo());
        cleanRegexOutput.setSelected(defaults.isCleanRegexOutput());
        allowFuzzyMatch.setSelected(defaults.isAllowFuzzyMatch());
        matchByDisplayName.setSelected(defaults.isMatchByDisplayName());
        matchByName.setSelected(defaults.isMatchByName());
        matchByLocation.setSelected(defaults.isMatchByLocation());
        matchByAbbreviation.setSelected(defaults.isMatchByAbbreviation());

        // In bulk mode every apply checkbox is unticked after loading, so every bound control
        // starts disabled and nothing is selected until the user opts in.
        if (mode == Mode.BULK_UPDATE) {
            clearSelectedFields();
        }
    }

    /**
     * Always builds a fresh Defaults from every control, whatever the mode or apply selection;
     * which fields were ticked is reported separately by getSelectedFields.
     */
    AedDefaultsService.Defaults toDefaults() {
        AedDefaultsService.Defaults defaults = new AedDefaultsService.Defaults();
        defaults.setTitleRegex(titleRegex.getText());
        defaults.setTimeRegex(timeRegex.getText());
        defaults.setTimeFormat(timeFormat.getText());
        // A combo with nothing selected yields null here, which is passed on as is.
        defaults.setSourceTimeZone(sourceTimeZone.getSelectionModel().getSelectedItem());
        defaults.setDateRegex(dateRegex.getText());
        defaults.setDateFormat(dateFormat.getText());
        defaults.setLogoUrl(logoUrl.getText());
        defaults.setChannelNameRegex(channelNameRegex.getText());
        defaults.setChannelNamePriority(channelNamePriority.getSelectionModel().getSelectedItem());
        defaults.setTeamDelimiter(teamDelimiter.getText());
        defaults.setCategory(category.getText());
        defaults.setOutputTimeFormat(outputTimeFormat.getText());
        defaults.setRegexBasedNextEventTitleFormat(regexBasedNextEventTitleFormat.getText());
        defaults.setSportsBasedNextEventTitleFormat(sportsBasedNextEventTitleFormat.getText());
        defaults.setRegexBasedNextEventDescriptionFormat(regexBasedNextEventDescriptionFormat.getText());
        defaults.setSportsBasedNextEventDescriptionFormat(sportsBasedNextEventDescriptionFormat.getText());
        defaults.setRegexBasedTitleOutputFormat(regexBasedTitleOutputFormat.getText());
        defaults.setSportsBasedTitleOutputFormat(sportsBasedTitleOutputFormat.getText());
        defaults.setRegexBasedDescriptionOutputFormat(regexBasedDescriptionOutputFormat.getText());
        defaults.setSportsBasedDescriptionOutputFormat(sportsBasedDescriptionOutputFormat.getText());
        defaults.setNoEventFormat(noEventFormat.getText());
        defaults.setAfterEventFormat(afterEventFormat.getText());
        defaults.setOutputTimeZone(outputTimeZone.getSelectionModel().getSelectedItem());
        // When no duration is selected, parseDuration falls back to MIN180 for events and MIN120
        // for other entries, matching the "3 Hours" and "2 Hours" labels.
        defaults.setEventDuration(parseDuration(eventDuration.getSelectionModel().getSelectedItem(), EpgDuration.MIN180));
        defaults.setOtherEntryDuration(parseDuration(otherEntryDuration.getSelectionModel().getSelectedItem(), EpgDuration.MIN120));
        // Text that does not parse falls back to a constant; for example an empty field gives 18
        // here and 720 on the next line. No range is applied, so "-3" is kept as -3.
        defaults.setIncludeEndedHours(parseInt(includeEndedHours.getText(), 18));
        defaults.setIncludeWithinHours(parseInt(includeWithinHours.getText(), 720));
        defaults.setSigningOffLengthHours(parseInt(signingOffLengthHours.getText(), 16));
        // The cutoff is labelled 0-23, but the parsed number is passed through as typed; only
        // unparsable text uses the shared default constant.
        defaults.setSigningOffCutoffHour(parseInt(signingOffCutoffHour.getText(), EpgAdvancedDummyChannel.DEFAULT_SIGNING_OFF_CUTOFF_HOUR));
        // Read from the editor text, not the spinner value, so a number typed but not yet
        // committed is still picked up; unparsable text falls back to the shared constant.
        defaults.setEventMatchWindowMinutes(parseInt(eventMatchWindowMinutes.getEditor().getText(), EpgAdvancedDummyChannel.DEFAULT_BOSS_EVENT_WINDOW_MINUTES));
        // Written back from the loaded value, since the form has no control for it.
        defaults.setSimpleRegexDummy(simpleRegexDummyDefault);
        defaults.setUseAmericanLogo(useAmericanLogo.isSelected());
        defaults.setCleanRegexOutput(cleanRegexOutput.isSelected());
        defaults.setAllowFuzzyMatch(allowFuzzyMatch.isSelected());
        defaults.setMatchByDisplayName(matchByDisplayName.isSelected());
        defaults.setMatchByName(matchByName.isSelected());
        defaults.setMatchByLocation(matchByLocation.isSelected());
        defaults.setMatchByAbbreviation(matchByAbbreviation.isSelected());
        return defaults;
    }

    /**
     * Walks the apply checkboxes and collects the ticked fields into an EnumSet, so the result is
     * in enum order; it is empty in SETTINGS mode or when nothing is ticked.
     */
    EnumSet<AedDefaultsService.Field> getSelectedFields() {
        EnumSet<AedDefaultsService.Field> selected = EnumSet.noneOf(AedDefaultsService.Field.class);
        for (Map.Entry<AedDefaultsService.Field, CheckBox> entry : fieldSelectors.entrySet()) {
            if (entry.getValue().isSelected()) {
                selected.add(entry.getKey());
            }
        }
        return selected;
    }

    /**
     * Unticks every apply checkbox, which through the bindings disables every bound control.
     */
    private void clearSelectedFields() {
        for (CheckBox selector : fieldSelectors.values()) {
            selector.setSelected(false);
        }
    }

    /**
     * Each row is added with a post-incremented index; the last row uses the current value, so
     * rows run 0 to 9 with no gap.
     */
    private VBox createSourceExtractionSection() {
        GridPane grid = createGrid();
        int row = 0;
        // Full-width rows span both grid columns; in bulk mode the field's apply checkbox is
        // registered here under the group that field reports.
        addFullWidthRow(grid, row++, "Title Regex", titleRegex, AedDefaultsService.Field.TITLE_REGEX);
        addFullWidthRow(grid, row++, "Time Regex", timeRegex, AedDefaultsService.Field.TIME_REGEX);
        addFullWidthRow(grid, row++, "Time Format", timeFormat, AedDefaultsService.Field.TIME_FORMAT);
        addFullWidthRow(grid, row++, "Timezone of Source", sourceTimeZone, AedDefaultsService.Field.SOURCE_TIMEZONE);
        addFullWidthRow(grid, row++, "Date Regex", dateRegex, AedDefaultsService.Field.DATE_REGEX);
        addFullWidthRow(grid, row++, "Date Format", dateFormat, AedDefaultsService.Field.DATE_FORMAT);
        addFullWidthRow(grid, row++, "Logo URL", logoUrl, AedDefaultsService.Field.LOGO_URL);
        addFullWidthRow(grid, row++, "Channel Name Regex", channelNameRegex, AedDefaultsService.Field.CHANNEL_NAME_REGEX);
        addFullWidthRow(grid, row++, "Name Priority", channelNamePriority, AedDefaultsService.Field.CHANNEL_NAME_PRIORITY);
        addFullWidthRow(grid, row, "Team Delimiter", teamDelimiter, AedDefaultsService.Field.TEAM_DELIMITER);
        return createSection("Source Extraction", AedDefaultsService.Group.SOURCE_EXTRACTION, grid);
    }

    /**
     * Category and output time format take full rows; the remaining rows pair a regex-based format
     * on the left with its sports-based counterpart on the right.
     */
    private VBox createOutputTextSection() {
        GridPane grid = createGrid();
        int row = 0;
        addFullWidthRow(grid, row++, "Category", category, AedDefaultsService.Field.CATEGORY);
        addFullWidthRow(grid, row++, "Output Time Format", outputTimeFormat, AedDefaultsService.Field.OUTPUT_TIME_FORMAT);
        addPairedRow(grid, row++, "Regex Based Next Event Title Format", regexBasedNextEventTitleFormat, AedDefaultsService.Field.REGEX_BASED_NEXT_EVENT_TITLE_FORMAT,
                "Sports Based Next Event Title Format", sportsBasedNextEventTitleFormat, AedDefaultsService.Field.SPORTS_BASED_NEXT_EVENT_TITLE_FORMAT);
        addPairedRow(grid, row++, "Regex Based Next Event Description Format", regexBasedNextEventDescriptionFormat, AedDefaultsService.Field.REGEX_BASED_NEXT_EVENT_DESCRIPTION_FORMAT,
                "Sports Based Next Event Description Format", sportsBasedNextEventDescriptionFormat, AedDefaultsService.Field.SPORTS_BASED_NEXT_EVENT_DESCRIPTION_FORMAT);
        addPairedRow(grid, row++, "Regex Based Title Output Format", regexBasedTitleOutputFormat, AedDefaultsService.Field.REGEX_BASED_TITLE_OUTPUT_FORMAT,
                "Sports Based Title Output Format", sportsBasedTitleOutputFormat, AedDefaultsService.Field.SPORTS_BASED_TITLE_OUTPUT_FORMAT);
        addPairedRow(grid, row++, "Regex Based Description Output Format", regexBasedDescriptionOutputFormat, AedDefaultsService.Field.REGEX_BASED_DESCRIPTION_OUTPUT_FORMAT,
                "Sports Based Description Output Format", sportsBasedDescriptionOutputFormat, AedDefaultsService.Field.SPORTS_BASED_DESCRIPTION_OUTPUT_FORMAT);
        // The last paired row puts the no-event format on the left and the after-event format on
        // the right.
        addPairedRow(grid, row, "No Event Format", noEventFormat, AedDefaultsService.Field.NO_EVENT_FORMAT,
                "After Event Format", afterEventFormat, AedDefaultsService.Field.AFTER_EVENT_FORMAT);
        return createSection("Output Text Formats", AedDefaultsService.Group.OUTPUT_TEXT_FORMATS, grid);
    }

    /**
     * All seven timing controls are full-width rows in the right-hand column.
     */
    private VBox createOutputTimingSection() {
        GridPane grid = createGrid();
        int row = 0;
        addFullWidthRow(grid, row++, "Output Timezone", outputTimeZone, AedDefaultsService.Field.OUTPUT_TIMEZONE);
        addFullWidthRow(grid, row++, "Event Duration", eventDuration, AedDefaultsService.Field.EVENT_DURATION);
        addFullWidthRow(grid, row++, "Other Entry Duration", otherEntryDuration, AedDefaultsService.Field.OTHER_ENTRY_DURATION);
        addFullWidthRow(grid, row++, "Include Events that ended (hrs)", includeEndedHours, AedDefaultsService.Field.INCLUDE_ENDED_HOURS);
        addFullWidthRow(grid, row++, "Include Events happening within (hrs)", includeWithinHours, AedDefaultsService.Field.INCLUDE_WITHIN_HOURS);
        addFullWidthRow(grid, row++, "Signing Off Length (hrs)", signingOffLengthHours, AedDefaultsService.Field.SIGNING_OFF_LENGTH_HOURS);
        addFullWidthRow(grid, row, "Signing Off Overnight Cutoff Hour (0-23)", signingOffCutoffHour, AedDefaultsService.Field.SIGNING_OFF_CUTOFF_HOUR);
        return createSection("Output Timing", AedDefaultsService.Group.OUTPUT_TIMING, grid);
    }

    /**
     * The spinner takes a full-width row; each of the seven boolean options is laid out by
     * addBooleanRow, whose layout depends on mode.
     */
    private VBox createMatchingRulesSection() {
        GridPane grid = createGrid();
        int row = 0;
        addFullWidthRow(grid, row++, "Event Match Window (+/- mins)", eventMatchWindowMinutes, AedDefaultsService.Field.EVENT_MATCH_WINDOW_MINUTES);
        addBooleanRow(grid, row++, "Use American VS Logo (Home Team on Right)", useAmericanLogo, AedDefaultsService.Field.USE_AMERICAN_LOGO);
        addBooleanRow(grid, row++, "Clean Regex Output", cleanRegexOutput, AedDefaultsService.Field.CLEAN_REGEX_OUTPUT);
        addBooleanRow(grid, row++, "Allow Fuzzy Match", allowFuzzyMatch, AedDefaultsService.Field.ALLOW_FUZZY_MATCH);
        addBooleanRow(grid, row++, "Match By Display Name", matchByDisplayName, AedDefaultsService.Field.MATCH_BY_DISPLAY_NAME);
        addBooleanRow(grid, row++, "Match By Name", matchByName, AedDefaultsService.Field.MATCH_BY_NAME);
        addBooleanRow(grid, row++, "Match By Location", matchByLocation, AedDefaultsService.Field.MATCH_BY_LOCATION);
        addBooleanRow(grid, row, "Match By Abbreviation", matchByAbbreviation, AedDefaultsService.Field.MATCH_BY_ABBREVIATION);
        return createSection("Matching Rules", AedDefaultsService.Group.MATCHING_RULES, grid);
    }

    /**
     * Two columns at 50% each, so half rows line up exactly and full rows span both.
     */
    private GridPane createGrid() {
        GridPane grid = new GridPane();
        grid.setHgap(10.0);
        grid.setVgap(8.0);

        ColumnConstraints firstColumn = new ColumnConstraints();
        firstColumn.setHgrow(Priority.ALWAYS);
        firstColumn.setFillWidth(true);
        firstColumn.setPercentWidth(50.0);

        ColumnConstraints secondColumn = new ColumnConstraints();
        secondColumn.setHgrow(Priority.ALWAYS);
        secondColumn.setFillWidth(true);
        secondColumn.setPercentWidth(50.0);

        grid.getColumnConstraints().addAll(firstColumn, secondColumn);
        return grid;
    }

    /**
     * Wraps a grid in a bordered box with a title header; the Select All and Clear buttons appear
     * only in BULK_UPDATE mode and only when a group is given.
     */
    private VBox createSection(String title, AedDefaultsService.Group group, Node content) {
        Label titleLabel = new Label(title);
        // "titulo" is a style class name resolved by whatever stylesheet the scene loads.
        titleLabel.getStyleClass().add("titulo");
        HBox header = new HBox(titleLabel);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setSpacing(10.0);
        header.setMaxWidth(Double.MAX_VALUE);
        if (mode == Mode.BULK_UPDATE && group != null) {
            // The growing spacer pushes the two buttons to the right edge of the header.
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            Button selectAllButton = new Button("Select All");
            // The group is captured by the lambdas, so each section's buttons touch only its own
            // fields.
            selectAllButton.setOnAction(event -> setGroupSelection(group, true));
            Button clearButton = new Button("Clear");
            clearButton.setOnAction(event -> setGroupSelection(group, false));
            header.getChildren().addAll(spacer, selectAllButton, clearButton);
        }

        VBox section = new VBox(header, content);
        section.setSpacing(10.0);
        section.setPadding(new Insets(12.0));
        section.setMinWidth(0.0);
        section.setMaxWidth(Double.MAX_VALUE);
        section.setStyle("-fx-border-color: black; -fx-border-width: 2px; -fx-padding: 12px; -fx-border-radius: 15px; -fx-background-radius: 15px;");
        return section;
    }

    /**
     * Label above the control, spanning columns 0 and 1 of the given row.
     */
    private void addFullWidthRow(GridPane grid, int rowIndex, String label, Node control, AedDefaultsService.Field field) {
        Label rowLabel = new Label(label);
        rowLabel.setWrapText(true);
        configureControl(control);
        VBox fieldBox = createFieldBox(rowLabel, control, field);
        grid.add(fieldBox, 0, rowIndex, 2, 1);
    }

    /**
     * In SETTINGS mode the checkbox itself carries the label and a Reset button sits beside it. In
     * BULK_UPDATE mode a separate apply checkbox labelled "Enabled" sits above the value checkbox,
     * which stays disabled while the apply checkbox is unticked.
     */
    private void addBooleanRow(GridPane grid, int rowIndex, String label, CheckBox checkBox, AedDefaultsService.Field field) {
        if (mode == Mode.SETTINGS) {
            checkBox.setText(label);
            configureControl(checkBox);
            HBox box = new HBox(checkBox);
            box.setAlignment(Pos.CENTER_LEFT);
            box.setSpacing(8.0);
            box.setMaxWidth(Double.MAX_VALUE);
            appendResetButton(box, field);
            grid.add(box, 0, rowIndex, 2, 1);
            return;
        }

        checkBox.setText(label);
        // Registering here also records the field in its group, so the section's Select All and
        // Clear reach boolean rows too.
        CheckBox applyCheckBox = registerFieldSelector(field);
        applyCheckBox.setText("Enabled");
        HBox applyRow = new HBox(applyCheckBox);
        applyRow.setAlignment(Pos.CENTER_LEFT);
        applyRow.setSpacing(8.0);
        applyRow.setMaxWidth(Double.MAX_VALUE);

        // Binding the value checkbox's disable state to the apply checkbox keeps it greyed out
        // until the field is chosen for update.
        bindEditableState(checkBox, applyCheckBox.selectedProperty());
        HBox valueRow = new HBox(checkBox);
        valueRow.setAlignment(Pos.CENTER_LEFT);
        valueRow.setSpacing(8.0);
        valueRow.setMaxWidth(Double.MAX_VALUE);

        VBox fieldBox = new VBox(applyRow, valueRow);
        fieldBox.setSpacing(4.0);
        fieldBox.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(fieldBox, Priority.ALWAYS);
        grid.add(fieldBox, 0, rowIndex, 2, 1);
    }

    /**
     * Fills one grid row with two half-width cells: the left field in column 0 and the right field
     * in column 1.
     */
    private void addPairedRow(GridPane grid, int rowIndex, String leftLabel, Node leftControl, AedDefaultsService.Field leftField,
                              String rightLabel, Node rightControl, AedDefaultsService.Field rightField) {
        addHalfRow(grid, rowIndex, 0, leftLabel, leftControl, leftField);
        addHalfRow(grid, rowIndex, 1, rightLabel, rightControl, rightField);
    }

    private void addHalfRow(GridPane grid, int rowIndex, int columnOffset, String label, Node control, AedDefaultsService.Field field) {
        Label rowLabel = new Label(label);
        rowLabel.setWrapText(true);
        configureControl(control);
        VBox fieldBox = createFieldBox(rowLabel, control, field);

        grid.add(fieldBox, columnOffset, rowIndex);
    }

    /**
     * Text fields, combos and spinners are Regions, so they stretch to their column width; the
     * HBox grow hint only takes effect when the control sits directly inside an HBox.
     */
    private void configureControl(Node control) {
        if (control instanceof Region region) {
            region.setMaxWidth(Double.MAX_VALUE);
        }
        if (control instanceof HBox box) {
            HBox.setHgrow(box, Priority.ALWAYS);
        }
    }

    /**
     * In bulk mode the selector is registered while the header is built, so the map lookup on the
     * next line always finds it.
     */
    private VBox createFieldBox(Label rowLabel, Node control, AedDefaultsService.Field field) {
        HBox headerRow = createHeaderRow(rowLabel, field, mode == Mode.BULK_UPDATE ? registerFieldSelector(field) : null);
        if (mode == Mode.BULK_UPDATE) {
            bindEditableState(control, fieldSelectors.get(field).selectedProperty());
        }

        VBox fieldBox = new VBox(headerRow, control);
        fieldBox.setSpacing(4.0);
        fieldBox.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(fieldBox, Priority.ALWAYS);
        return fieldBox;
    }

    /**
     * Header order is apply checkbox (bulk mode only), label, then a spacer and Reset button
     * (settings mode only).
     */
    private HBox createHeaderRow(Label rowLabel, AedDefaultsService.Field field, CheckBox applyCheckBox) {
        HBox headerRow = new HBox();
        headerRow.setAlignment(Pos.CENTER_LEFT);
        headerRow.setSpacing(8.0);
        headerRow.setMaxWidth(Double.MAX_VALUE);

        if (applyCheckBox != null) {
            headerRow.getChildren().add(applyCheckBox);
        }

        headerRow.getChildren().add(rowLabel);
        if (mode == Mode.SETTINGS) {
            appendResetButton(headerRow, field);
        }
        return headerRow;
    }

    /**
     * The button only passes its field to the handler; this pane does not reload its own controls,
     * so any refresh has to come through a later load call.
     */
    private void appendResetButton(HBox row, AedDefaultsService.Field field) {
        if (resetHandler == null) {
            return;
        }

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        Button resetButton = new Button("Reset");
        resetButton.setOnAction(event -> resetHandler.accept(field));
        row.getChildren().addAll(spacer, resetButton);
    }

    /**
     * Returns the existing checkbox for a field already registered, so a field is never added to
     * its group list twice.
     */
    private CheckBox registerFieldSelector(AedDefaultsService.Field field) {
        CheckBox selector = fieldSelectors.get(field);
        if (selector != null) {
            return selector;
        }

        selector = new CheckBox();
        // Kept out of focus traversal so tabbing moves between value controls only.
        selector.setFocusTraversable(false);
        fieldSelectors.put(field, selector);
        // field.getGroup() must return one of the seeded groups; the constructor seeds all of
        // them, so this get is never null.
        fieldsByGroup.get(field.getGroup()).add(field);
        return selector;
    }

    /**
     * Binds the disable state to the negation of the apply checkbox; once bound, calling
     * setDisable on the control throws, so later code must not set it directly.
     */
    private void bindEditableState(Node control, BooleanProperty selectedProperty) {
        // A spinner's editor is bound as well, so its text field is greyed out together with the
        // arrows.
        if (control instanceof Spinner<?> spinner) {
            spinner.disableProperty().bind(selectedProperty.not());
            spinner.getEditor().disableProperty().bind(selectedProperty.not());
            return;
        }
        control.disableProperty().bind(selectedProperty.not());
    }

    /**
     * Ticks or unticks every registered field of the group; in SETTINGS mode the lists are empty
     * and this does nothing.
     */
    private void setGroupSelection(AedDefaultsService.Group group, boolean selected) {
        Collection<AedDefaultsService.Field> groupFields = fieldsByGroup.get(group);
        if (groupFields == null) {
            return;
        }

        for (AedDefaultsService.Field field : groupFields) {
            CheckBox selector = fieldSelectors.get(field);
            if (selector != null) {
                selector.setSelected(selected);
            }
        }
    }

    /**
     * The switch has no default, so each new AedChannelNamePriority constant needs its own label
     * here or the class no longer compiles.
     */
    private String getPriorityLabel(AedChannelNamePriority priority) {
        return switch (priority) {
            case CHANNEL_NAME -> "Channel Name";
            case ORIGINAL_CHANNEL_NAME -> "Original Channel Name";
        };
    }

    /**
     * Turns a duration into the exact label used in the combo items; null maps to "3 Hours", the
     * same value parseDuration uses as its event fallback.
     */
    private String getDurationLabel(EpgDuration duration) {
        if (duration == null) {
            return "3 Hours";
        }

        return switch (duration) {
            case MIN30 -> "30 Minutes";
            case MIN60 -> "1 Hour";
            case MIN120 -> "2 Hours";
            case MIN180 -> "3 Hours";
            case MIN240 -> "4 Hours";
            case MIN360 -> "6 Hours";
        };
    }

    /**
     * Reverses getDurationLabel: for example "4 Hours" gives MIN240, while null or an unknown
     * string gives the fallback passed in.
     */
    private EpgDuration parseDuration(String label, EpgDuration fallback) {
        if (label == null) {
            return fallback;
        }

        return switch (label) {
            case "30 Minutes" -> EpgDuration.MIN30;
            case "1 Hour" -> EpgDuration.MIN60;
            case "2 Hours" -> EpgDuration.MIN120;
            case "3 Hours" -> EpgDuration.MIN180;
            case "4 Hours" -> EpgDuration.MIN240;
            case "6 Hours" -> EpgDuration.MIN360;
            default -> fallback;
        };
    }

    /**
     * Any failure falls back, including null, empty text, surrounding spaces, decimals or values
     * beyond int range; for example "3000000000" gives the fallback.
     */
    private int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return fallback;
        }
    }
}
