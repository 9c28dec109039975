/*
 * Lets the user pick favourite teams for a layout group from the leagues found on a list of
 * advanced dummy EPG channels. It gathers the distinct leagues, merges teams that appear in
 * several leagues into one entry per team uid, and preselects the teams already stored on the
 * group. Two checkboxes write their setting to the group and the database as soon as they are
 * toggled. The team choice is applied only on OK, by queuing a LayoutGroupModifyEvent built from
 * the old and new uid lists. If no channel yields a league, no dialog is shown.
 */
package io.github.mivivia.iptvboss.panels.dialogs.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.MultiSelectComboBox;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.events.BossFavoriteTeam;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupComponent;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupModifyEvent;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.utils.BossSportUtils;
import io.github.mivivia.iptvboss.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.layout.VBox;

public class FavouriteTeamSelector {
    /**
     * Read by the result converter when OK is pressed, to get the final selection.
     */
    private MultiSelectComboBox<BossFavoriteTeam> teamsComboBox;

    public FavouriteTeamSelector(LayoutGroup layoutGroup, List<EpgAdvancedDummyChannel> epgChans, ArrayList<LayoutChannel> channelList) {
        Dialog<LayoutGroup> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        dialog.setTitle("Favourite Teams Selector");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        // The set drops leagues that several channels share; channels with no league list and null
        // league entries are skipped.
        Set<BossLeague> bossLeagues = new HashSet<>();
        for (EpgAdvancedDummyChannel channel : epgChans) {
            List<BossLeague> channelLeagues = BossSportUtils.getLeagues(channel);
            if (channelLeagues == null) {
                continue;
            }
            for (BossLeague bossLeague : channelLeagues) {
                if (bossLeague != null) {
                    bossLeagues.add(bossLeague);
                }
            }
        }

        if (bossLeagues.isEmpty()) {
            return;
        }

        Set<BossFavoriteTeam> teams = new HashSet<>();
        for (BossLeague bossLeague : bossLeagues) {
            for (BossTeam team : bossLeague.teams()) {
               // Teams are matched by uid, not by object equality. A team found first in league
               // "A" and again in "B" ends up as one entry whose league text is "A, B".
               BossFavoriteTeam existingTeam = teams.stream().filter(t -> t.uid().equals(team.uid())).findFirst().orElse(null);
               if (existingTeam == null) {
                   teams.add(new BossFavoriteTeam(team.uid(), bossLeague.abbreviation(), team.displayName()));
               } else {
                   // The old entry is removed before the merged one is added, so the set holds one
                   // entry per uid.
                   teams.remove(existingTeam);
                   teams.add(new BossFavoriteTeam(team.uid(), existingTeam.leagueName() + ", " + bossLeague.abbreviation(), team.displayName()));
               }
            }
        }


        teamsComboBox = new MultiSelectComboBox<>(500);
        teamsComboBox.setMinWidth(400);
        // Item order follows HashSet iteration, so the list is not sorted and its order is not
        // fixed.
        teamsComboBox.setItems(FXCollections.observableList(teams.stream().toList()));

        // Preselects each item whose uid is in the group's stored favourite uid list.
        for (BossFavoriteTeam team : teamsComboBox.getItems()) {
            if (layoutGroup.getFavoriteTeams().contains(team.uid())) {
                teamsComboBox.setItemAsSelected(team);
            }
        }

        CheckBox checkBox = new CheckBox("Move ALL Team Channels where my \n Favorite Team is Playing in the Next Event");
        checkBox.setSelected(layoutGroup.isIncludeAwayTeamChannels());
        // Applied and saved at once, so toggling a box and then pressing Cancel still keeps the
        // change; the second checkbox behaves the same way.
        checkBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            layoutGroup.setIncludeAwayTeamChannels(newValue);
            IPTVBoss.getDatabase().updateLayoutGroup(layoutGroup);
        });

        CheckBox checkbox2 = new CheckBox("Only Move Favorite Events Happening within 24 Hours");
        checkbox2.setSelected(layoutGroup.isOnlyEventsWithin24());

        checkbox2.selectedProperty().addListener((observable, oldValue, newValue) -> {
            layoutGroup.setOnlyEventsWithin24(newValue);
            IPTVBoss.getDatabase().updateLayoutGroup(layoutGroup);
        });

        VBox box = new VBox(teamsComboBox, checkBox, checkbox2);
        box.setSpacing(10);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(box);


        Platform.runLater(teamsComboBox::requestFocus);

        // On OK, the old favourites and the new selection are each joined with ";" and passed to
        // Utils.getArrayValues. The resulting array is queued under LayoutGroupComponent.TEAMS;
        // the group's team list is not changed here. Cancel returns null and queues nothing.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                List<BossFavoriteTeam> selectedTeams = teamsComboBox.getSelectedItems();
                String teamUids = getBossTeamsAsString(selectedTeams);
                HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
                String[] values = Utils.getArrayValues(getTeamsAsString(layoutGroup.getFavoriteTeams()), teamUids);
                toChange.put(LayoutGroupComponent.TEAMS, values);
                IPTVBoss.getEventHandler().addEvent(new LayoutGroupModifyEvent(layoutGroup, toChange, channelList));
                return layoutGroup;
            }
            return null;
        });

        dialog.showAndWait();
    }

    /**
     * Joins the uids with ";" and drops the trailing separator, e.g. uids "12" and "40" become
     * "12;40;" and then "12;40". An empty list returns an empty string before the substring call,
     * which would otherwise get an end index of -1.
     */
    private static String getBossTeamsAsString(List<BossFavoriteTeam> teams) {
        StringBuilder teamsString = new StringBuilder();
        for (BossFavoriteTeam team : teams) {
            teamsString.append(team.uid()).append(";");
        }
        if (teamsString.isEmpty()) {
            return "";
        }
        return teamsString.substring(0, teamsString.length() - 1);
    }

    /**
     * Same joining as getBossTeamsAsString, applied to the plain uid strings stored on the group.
     */
    private static String getTeamsAsString(List<String> teams) {
        StringBuilder teamsString = new StringBuilder();
        for (String team : teams) {
            teamsString.append(team).append(";");
        }
        if (teamsString.isEmpty()) {
            return "";
        }
        return teamsString.substring(0, teamsString.length() - 1);
    }
}
