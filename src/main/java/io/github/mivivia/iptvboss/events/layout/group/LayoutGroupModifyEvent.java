/*
 * Applies a set of old/new edits to one existing layout group as an undoable event. fire() writes
 * each new value and undo() writes each old value back. Both resolve the live group from its
 * layout by id and save it to the database after every single change. When an edit turns a
 * disabled group on, fire() first moves it after the enabled groups of its type and remembers the
 * old order so that undo() can put it back. The editor then returns to this group and the given
 * channels.
 */
package io.github.mivivia.iptvboss.events.layout.group;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class LayoutGroupModifyEvent extends LayoutGroupEvent{
    /**
     * Each array holds the old value at index 0 and the new value at index 1, both as strings that
     * componentChange parses per component.
     */
    private final HashMap<LayoutGroupComponent, String[]> changes;
    /**
     * The order the group had before fire() moved it for enabling. It is null when no move
     * happened, and undo() clears it again.
     */
    private Integer orderBeforeEnable;

    public LayoutGroupModifyEvent(LayoutGroup layoutGroup, HashMap<LayoutGroupComponent, String[]> changes, ArrayList<LayoutChannel> returnTo){
        this.changes = changes;
        this.layoutGroup = layoutGroup;
        this.returnToChannels = returnTo;

        ArrayList<LayoutGroup> returnGroup = new ArrayList<>();
        returnGroup.add(layoutGroup);
        this.returnToGroups = returnGroup;
        this.eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
    }

    @Override
    public void fire() {
        // The enable move runs before the edits, so an ORDER entry in the same map overwrites the
        // computed order.
        LayoutGroup group = layoutGroup.getLayout().getLayoutGroup(layoutGroup.getGroupId());
        if (group != null && isBeingEnabled(group)) {
            orderBeforeEnable = group.getOrder();
            group.setOrder(nextEnabledOrder(group));
            IPTVBoss.getDatabase().updateLayoutGroup(group);
        }
        // Entries are applied in HashMap iteration order, which is not the order they were put in.
        for (LayoutGroupComponent comp: changes.keySet()) {
            componentChange(comp, changes.get(comp)[1]);
        }
        updateGUI(false);
    }

    private void componentChange(LayoutGroupComponent comp, String s) {
        // If the layout no longer holds a group with this id, the edit is skipped and nothing is
        // saved.
        LayoutGroup group = layoutGroup.getLayout().getLayoutGroup(layoutGroup.getGroupId());
        if (group != null) {
            switch(comp) {
                case NAME:
                    group.setName(s);
                    break;
                case ORDER:
                    // Integer.parseInt throws NumberFormatException on non-numeric text. The same
                    // applies to SPORTSPADDING and to the source id in CATEGORIES.
                    group.setOrder(Integer.parseInt(s));
                    break;
                case ENABLED:
                    // Boolean.parseBoolean gives true only for "true" in any case; every other
                    // string, and null, gives false.
                    group.setEnabled(Boolean.parseBoolean(s));
                    break;
                case IGNOREEMPTYGROUPHEALTH:
                    group.setIgnoreEmptyGroupHealth(Boolean.parseBoolean(s));
                    break;
                case AUTOEPG:
                    group.setAutoChannelEPG(Boolean.parseBoolean(s));
                    break;
                case AUTOADVANCEDEPG:
                    group.setAutoAdvanceEpg(Boolean.parseBoolean(s));
                    break;
                case EPGID:
                    group.setEpgid(s);
                    break;
                case CUSTOMSPORT:
                    group.setCustomSportsGroup(Boolean.parseBoolean(s));
                    break;
                case TEAMS:
                    // Teams are separated by ";", so "A;B" becomes [A, B], while an empty string
                    // becomes a list holding one empty string.
                    String[] teamStrings = s.split(";");
                    ArrayList<String> teams = new ArrayList<>(Arrays.asList(teamStrings));
                    group.setFavoriteTeams(teams);
                    break;
                case NOEVENTS:
                    group.setRemoveInactiveChannels(Boolean.parseBoolean(s));
                    break;
                case TEAMSFIRST:
                    boolean teamChannelsFirst = Boolean.parseBoolean(s);
                    group.setTeamChannelsFirst(teamChannelsFirst);
                    // Setting the flag also re-derives the sort preset from an empty stored value
                    // and the new flag.
                    group.setSportsSortPreset(LayoutGroup.SportsChannelSortPreset.fromStorage("", teamChannelsFirst));
                    break;
                case SPORTSSORTPRESET:
                    // This reads the group's current team-first flag, so the result depends on
                    // whether a TEAMSFIRST entry was applied earlier in the same loop.
                    group.setSportsSortPreset(LayoutGroup.SportsChannelSortPreset.fromStorage(s, group.isTeamChannelsFirst()));
                    break;
                case SPORTSSORTORDER:
                    group.setSportsSortOrder(s);
                    break;
                case SORTBYTIME:
                    group.setSortByStartTime(Boolean.parseBoolean(s));
                    break;
                case ONLYTODAY:
                    group.setOnlyTodaysEvents(Boolean.parseBoolean(s));
                    break;
                case ENDEDEVENTSLAST:
                    group.setEndedEventsLast(Boolean.parseBoolean(s));
                    break;
                case TEAMCHANNELSASEVENTS:
                    group.setTreatTeamChannelsAsEvents(Boolean.parseBoolean(s));
                    break;
                case SPORTSNAMEPREFIX:
                    group.setSportsNamePrefix(s);
                    break;
                case SPORTSPADDING:
                    group.setSportsNamePadding(Integer.parseInt(s));
                    break;
                case SPORTSLOGOSET:
                    group.setSportsLogoSet(s);
                    break;
                case SPORTSLOGOTEMPLATE:
                    group.setSportsLogoTemplate(s);
                    break;
                case OVERRIDESAEDNAME:
                    group.setOverrideAedName(Boolean.parseBoolean(s));
                    break;
                case OVERRIDESAEDLOGO:
                    group.setOverrideAedLogo(Boolean.parseBoolean(s));
                    break;
                case SPORTSEXCLUSIONSENABLED:
                    group.setSportsExclusionsEnabled(Boolean.parseBoolean(s));
                    break;
                case SPORTSEXCLUSIONS:
                    group.setSportsExclusionsString(s);
                    break;
                case EXCLUDELINEARCHANNELS:
                    group.setExcludeLinearChannels(Boolean.parseBoolean(s));
                    break;
                case CATEGORIES:
                    // Entries are ";"-separated and each splits on ":" into three parts, with the
                    // middle part parsed as a source id. For "X:4:Y;bad", "X:4:Y" is looked up in
                    // source 4 and "bad" is dropped. Entries with an unknown source or category
                    // are dropped too. The resulting list replaces the group's categories as a
                    // whole.
                    String[] categoryStrings = s.split(";");
                    ArrayList<Category> categories = new ArrayList<>();
                    for (String categoryString: categoryStrings) {
                        String[] categoryParts = categoryString.split(":");
                        if (categoryParts.length == 3) {
                            Source source = IPTVBoss.getSourceManager().getSource(Integer.parseInt(categoryParts[1]));
                            if (source != null) {
                                Category category = source.getCategory(categoryParts[0], Integer.parseInt(categoryParts[1]), categoryParts[2]);
                                if (category != null) {
                                    categories.add(category);
                                }
                            }
                        }
                    }
                    group.setNewChannelCategories(categories);
                    break;
            }
            // Saved once per component, so an event with several changes makes several database
            // updates.
            IPTVBoss.getDatabase().updateLayoutGroup(group);
        }
    }

    @Override
    public void undo() {
        // The old values go back first, and the enable move is reverted after them, so the saved
        // pre-enable order wins over any ORDER entry.
        for (LayoutGroupComponent comp: changes.keySet()) {
            componentChange(comp, changes.get(comp)[0]);
        }
        if (orderBeforeEnable != null) {
            LayoutGroup group = layoutGroup.getLayout().getLayoutGroup(layoutGroup.getGroupId());
            if (group != null) {
                group.setOrder(orderBeforeEnable);
                IPTVBoss.getDatabase().updateLayoutGroup(group);
            }
            orderBeforeEnable = null;
        }
        updateGUI(true);
    }

    /**
     * True only when the map holds an ENABLED entry whose new value parses as true and the group
     * is currently disabled.
     */
    private boolean isBeingEnabled(LayoutGroup group) {
        String[] enabledChange = changes.get(LayoutGroupComponent.ENABLED);
        return enabledChange != null && !group.isEnabled() && Boolean.parseBoolean(enabledChange[1]);
    }

    /**
     * Returns one past the highest order among the other enabled groups of the same type, or 0 if
     * there are none. For example, enabled orders 0, 3 and 5 give 6.
     */
    private int nextEnabledOrder(LayoutGroup group) {
        int nextOrder = 0;
        for (LayoutGroup candidate : group.getLayout().getLayoutGroups(group.getType())) {
            if (candidate.getGroupId() != group.getGroupId() && candidate.isEnabled()) {
                nextOrder = Math.max(nextOrder, candidate.getOrder() + 1);
            }
        }
        return nextOrder;
    }


}
