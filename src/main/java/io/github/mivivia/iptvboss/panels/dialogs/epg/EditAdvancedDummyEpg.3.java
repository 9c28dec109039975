package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.MultiSelectComboBox;
import io.github.mivivia.iptvboss.components.SearchableComboBox;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossSport;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.Utils;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Spinner;
import javafx.scene.image.ImageView;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class EditAdvancedDummyEpg {

    private MultiSelectComboBox<BossSport> sportsComboBox;
    private MultiSelectComboBox<BossLeague> leaguesComboBox;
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
    private Label fallbackTesterSourceLabel;
    private ImageView outputSampleLogoView;

    private Spinner<Integer> bossEventWindowMinutes;
    private CheckBox matchByDisplayName;
    private CheckBox matchByName;
    private CheckBox matchByLocation;
    private CheckBox matchByAbbreviation;
    private CheckBox allowFuzzyMatch;
    private CheckBox simpleRegexDummy;
    private CheckBox useAmericanLogo;
    private SearchableComboBox<EpgChannel> fallbackEpgid;

    private HBox matchBox;

    record TesterChannelOption(LayoutChannel channel, String label) {}

    private EpgChannel getSelectedItem(final String fallBackId) {
        if (fallBackId == null || fallBackId.isEmpty()) {
            return null;
        }
        for (final EpgChannel epgChannel : fallbackEpgid.getItems()) {
            if (epgChannel != null && epgChannel.getOutputId() != null
                    && epgChannel.getOutputId().equalsIgnoreCase(fallBackId)) {
                return epgChannel;
            }
        }
        return null;
    }

    private static String firstStoredName(final EpgChannel channel) {
        return channel != null && channel.getNames() != null && !channel.getNames().isEmpty()
                ? channel.getNames().getFirst()
                : "";
    }

    private void updateLeagueList(boolean setDefaults) {
        List<BossSport> selectedSports = getSelectedSports();
        LinkedHashSet<String> retainedLeagueIds = new LinkedHashSet<String>();
        if (leaguesComboBox.getSelectedItems() != null) {
            for (BossLeague selectedLeague : leaguesComboBox.getSelectedItems()) {
                retainedLeagueIds.add(selectedLeague.uid());
            }
        }

        if (!selectedSports.isEmpty()) {
            LinkedHashMap<String, BossLeague> availableLeagues = new LinkedHashMap<String, BossLeague>();
            Comparator<String> safeStringComparator = Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);
            selectedSports.stream()
                    .sorted(Comparator.comparing(BossSport::name, safeStringComparator))
                    .forEach(sport -> IPTVBoss.getEpgManger().getBossLeaguesForSport(sport.uid()).stream()
                            .sorted(Comparator.comparing(BossLeague::displayNameOrName, safeStringComparator))
                            .forEach(league -> availableLeagues.putIfAbsent(league.uid(), league)));

            // Previously selected leagues first, then alphabetical
            List<BossLeague> sortedLeagues = new ArrayList<BossLeague>(availableLeagues.values());
            sortedLeagues.sort(Comparator
                    .comparing((BossLeague league) -> !retainedLeagueIds.contains(league.uid()))
                    .thenComparing(BossLeague::displayNameOrName, safeStringComparator));

            leaguesComboBox.setItems(FXCollections.observableList(sortedLeagues));

            for (String leagueId : retainedLeagueIds) {
                BossLeague selectedLeague = getLeagueComboItemByUid(leagueId);
                if (selectedLeague != null) {
                    leaguesComboBox.setItemAsSelected(selectedLeague);
                }
            }
            updateCheckBoxes(true);

            final boolean espnPlusOnly = selectedSports.size() == 1
                    && selectedSports.getFirst().uid().equalsIgnoreCase("s:espn_plus");

            if (espnPlusOnly) {
                matchByLocation.setDisable(true);
                matchByAbbreviation.setDisable(true);
            } else {
                matchByLocation.setDisable(false);
                matchByAbbreviation.setDisable(false);
            }

            if (setDefaults) {
                if (espnPlusOnly) {
                    matchByDisplayName.setSelected(true);
                    matchByName.setSelected(true);
                    matchByLocation.setSelected(false);
                    matchByAbbreviation.setSelected(false);
                    allowFuzzyMatch.setSelected(true);
                    setSportsUseAmericanLogoSelection(true);
                } else if (selectedSports.size() > 1) {
                    matchByDisplayName.setSelected(true);
                    matchByName.setSelected(true);
                    matchByLocation.setSelected(true);
                    matchByAbbreviation.setSelected(false);
                    allowFuzzyMatch.setSelected(true);
                    setSportsUseAmericanLogoSelection(selectedSports.stream()
                            .allMatch(sport -> !IPTVBoss.getVsSports().contains(sport.uid().toLowerCase())));
                } else {
                    BossSport sportsType = selectedSports.getFirst();
                    matchByDisplayName.setSelected(true);
                    matchByName.setSelected(true);
                    matchByLocation.setSelected(true);
                    matchByAbbreviation.setSelected(false);
                    allowFuzzyMatch.setSelected(true);
                    setSportsUseAmericanLogoSelection(!IPTVBoss.getVsSports().contains(sportsType.uid().toLowerCase()));
                }
            }
            refreshInheritedFieldPrompts();
        } else {
            leaguesComboBox.setItems(FXCollections.observableList(new ArrayList<BossLeague>()));
            leaguesComboBox.clearSelection();
            updateCheckBoxes(false);
            refreshInheritedFieldPrompts();
        }
    }

    private void updateCheckBoxes(boolean toggle) {
        matchBox.setVisible(toggle);
        allowFuzzyMatch.setVisible(toggle);
        if (simpleRegexDummy != null) {
            simpleRegexDummy.setVisible(!toggle);
        }
        if (useAmericanLogo != null) {
            useAmericanLogo.setVisible(toggle);
        }
        refreshInheritedFieldPrompts();
    }

    private void setModeDependentCheckboxSelections(boolean simpleRegexDummy, boolean sportsUseAmericanLogo) {
        if (this.simpleRegexDummy != null) {
            this.simpleRegexDummy.setSelected(simpleRegexDummy);
        }
        if (useAmericanLogo != null) {
            useAmericanLogo.setSelected(sportsUseAmericanLogo);
        }
    }

    private void setSportsUseAmericanLogoSelection(boolean selected) {
        if (useAmericanLogo != null) {
            useAmericanLogo.setSelected(selected);
        }
    }

    private boolean hasActiveSportsMatching() {
        return leaguesComboBox != null
                && leaguesComboBox.getSelectedItems() != null
                && !leaguesComboBox.getSelectedItems().isEmpty()
                && !getSelectedSports().isEmpty();
    }

    private boolean isSimpleRegexDummySelected() {
        return simpleRegexDummy != null && simpleRegexDummy.isSelected();
    }

    private boolean isSportsUseAmericanLogoSelected() {
        return useAmericanLogo != null && useAmericanLogo.isSelected();
    }

    private BossSport getSportComboItemByUid(String sportUid) {
        if (sportUid == null || sportUid.isEmpty() || sportsComboBox == null || sportsComboBox.getItems() == null) {
            return null;
        }
        for (BossSport sport : sportsComboBox.getItems()) {
            if (sport != null && sport.uid().equalsIgnoreCase(sportUid)) {
                return sport;
            }
        }
        return null;
    }

    private List<BossSport> getSelectedSports() {
        if (sportsComboBox == null || sportsComboBox.getSelectedItems() == null) {
            return List.of();
        }
        return new ArrayList<BossSport>(sportsComboBox.getSelectedItems());
    }

    private List<String> getSelectedSportIds() {
        return getSelectedSports().stream()
                .map(BossSport::uid)
                .toList();
    }

    private String getLeagueDisplayName(BossLeague league) {
        if (league == null) {
            return "";
        }
        BossSport sport = getSportComboItemByUid(league.sportUid());
        if (sport == null) {
            return league.displayNameOrName();
        }
        return sport.name() + " - " + league.displayNameOrName();
    }

    private BossLeague getLeagueComboItemByUid(String leagueUid) {
        if (leagueUid == null || leagueUid.isEmpty() || leaguesComboBox == null || leaguesComboBox.getItems() == null) {
            return null;
        }
        for (BossLeague league : leaguesComboBox.getItems()) {
            if (league != null && league.uid().equalsIgnoreCase(leagueUid)) {
                return league;
            }
        }
        return null;
    }

    private VBox createSection(String title, Node... children) {
        VBox section = new VBox();
        section.setSpacing(8.0);
        section.setStyle("-fx-border-color: black; -fx-border-width: 2px; -fx-padding: 12px; -fx-border-radius: 15px; -fx-background-radius: 15px;");
        section.getChildren().addAll((Node[])children);
        return section;
    }

    private HBox createCompactMatchingGroup(String title, Node... children) {
        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-weight: bold;");

        HBox content = new HBox((Node[])children);
        content.setSpacing(10.0);
        content.setAlignment(Pos.CENTER_LEFT);
        content.setPadding(new Insets(4.0, 6.0, 4.0, 6.0));
        content.setStyle("-fx-border-color: -fx-box-border; -fx-border-width: 1px; -fx-border-radius: 4px; -fx-background-radius: 4px;");

        HBox group = new HBox(titleLabel, content);
        group.setSpacing(6.0);
        group.setAlignment(Pos.CENTER_LEFT);
        return group;
    }

    private void detachFromParent(Node node) {
        if (node != null && node.getParent() instanceof Pane parent) {
            parent.getChildren().remove(node);
        }
    }

    private VBox createTitledSection(String title, Node... children) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("titulo");

        VBox section = createSection((String)null, children);
        section.getChildren().add(0, titleLabel);
        return section;
    }

    private VBox createTitledSectionWithRightNode(String title, Node rightNode, Node... children) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("titulo");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox header = new HBox(titleLabel, spacer, rightNode);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setSpacing(12.0);

        VBox section = createSection((String)null, children);
        section.getChildren().add(0, header);
        return section;
    }

    private Label createTesterValueLabel() {
        Label valueLabel = new Label();
        valueLabel.setWrapText(true);
        valueLabel.setTextOverrun(OverrunStyle.CLIP);
        valueLabel.setMinWidth(0.0);
        valueLabel.setMaxWidth(Double.MAX_VALUE);
        return valueLabel;
    }

    private HBox createTesterRow(String labelText, Label valueLabel) {
        return createTesterRow(labelText, valueLabel, 210.0);
    }

    private HBox createTesterRow(String labelText, Label valueLabel, double labelWidth) {
        return createTesterRow(labelText, valueLabel, labelWidth, 10.0);
    }

    private HBox createTesterRow(String labelText, Label valueLabel, double labelWidth, double spacing) {
        Label rowLabel = new Label(labelText + ":");
        rowLabel.setMinWidth(labelWidth);
        rowLabel.setPrefWidth(labelWidth);
        rowLabel.setAlignment(Pos.TOP_LEFT);

        valueLabel.setWrapText(true);
        valueLabel.setTextOverrun(OverrunStyle.CLIP);
        valueLabel.setMinWidth(0.0);
        valueLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(valueLabel, Priority.ALWAYS);

        HBox row = new HBox(rowLabel, valueLabel);
        row.setSpacing(spacing);
        row.setAlignment(Pos.TOP_LEFT);
        row.setFillHeight(true);
        row.setMinWidth(0.0);
        row.setMaxWidth(Double.MAX_VALUE);
        return row;
    }

    private void themeDialog(Dialog<?> themedDialog) {
        IPTVBoss.initDialogOwner(themedDialog);
        themedDialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        themedDialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> _lambda$themeDialog$105(evt));
    }

    private ListCell<TesterChannelOption> createTesterChannelCell() {
        return new ListCell<TesterChannelOption>() {
            @Override
            protected void updateItem(TesterChannelOption item, boolean empty) {
                super.updateItem(item, empty);
                setGraphic(null);
                setText(empty || item == null ? "" : item.label());
            }
        };
    }

    private void selectTesterChannel(LayoutChannel channel) {
        if (channel == null || channelComboBox == null) {
            return;
        }
        for (TesterChannelOption option : channelComboBox.getItems()) {
            if (option != null && option.channel() == channel) {
                channelComboBox.getSelectionModel().select(option);
                return;
            }
        }
        channelComboBox.getSelectionModel().clearSelection();
    }

    private String getTesterChannelDisplayName(LayoutChannel layoutChannel) {
        if (layoutChannel == null) {
            return "";
        }

        String channelName = layoutChannel.getChannelKey();
        if (channelName == null || channelName.isBlank()) {
            channelName = "Channel " + layoutChannel.getId();
        }

        return addTesterChannelNumber(layoutChannel, channelName);
    }

    private String getResolvedTesterChannelDisplayName(LayoutChannel layoutChannel) {
        Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
        if (channel == null) {
            return getTesterChannelDisplayName(layoutChannel);
        }

        String channelName = channel.getChannelname();
        if (channelName == null || channelName.isBlank()) {
            channelName = getTesterChannelDisplayName(layoutChannel);
        }

        Source source = IPTVBoss.getSourceManager().getSource(channel.getSourceId());
        if (source != null && source.getPrefix() != null && !source.getPrefix().isBlank()) {
            channelName = source.isUseAsPrefix() ? source.getPrefix() + channelName : channelName + source.getPrefix();
        }

        return addTesterChannelNumber(layoutChannel, channelName);
    }

    private String addTesterChannelNumber(LayoutChannel layoutChannel, String channelName) {
        if (IPTVBoss.getConfig().isUseChannelNumbers() && layoutChannel.isEnabled()) {
            String channelNumber = layoutChannel.getCustomChannelNumber() != -1
                    ? Integer.toString(layoutChannel.getCustomChannelNumber())
                    : layoutChannel.getChannelNumber();
            return channelNumber + ": " + channelName;
        }
        return channelName;
    }

    private int getBossEventWindowMinutes() {
        int eventWindowMinutes = Utils.getIntFromString(bossEventWindowMinutes.getEditor().getText(), getEventWindowDefault());
        return Math.max(1, eventWindowMinutes);
    }

    private void resetPreviewLabels() {
        extractedChannelName.setText("");
        extractedTime.setText("");
        extractedDate.setText("");
        extractedTitle.setText("");
        updateTesterLookupSourceNameField("");
        if (fallbackTesterSourceLabel != null) {
            fallbackTesterSourceLabel.setText("");
        }
        resetComputedPreviewLabels();
    }

    private void resetComputedPreviewLabels() {
        localTimeLabel.setText("");
        localDateLabel.setText("");
        localDateTimeLabel.setText("");
        localOutputDateTimeLabel.setText("");
        nextEventFormatLabel.setText("");
        nextEventDescriptionFormatLabel.setText("");
        outputTitleFormatLabel.setText("");
        outputDescriptionFormatLabel.setText("");
        afterEventFormatLabel.setText("");
        if (outputSampleLogoView != null) {
            outputSampleLogoView.setImage(null);
            outputSampleLogoView.setVisible(false);
        }
    }

}
