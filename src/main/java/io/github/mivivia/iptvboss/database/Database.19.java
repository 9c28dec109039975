package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Database {

    private final ObjectMapper mapper = new ObjectMapper();

    public void updateLayoutGroup(LayoutGroup group) {
        markGuiBackupDirty("layout group updated");
        String queryBuilder = "UPDATE LAYOUTGROUPS" + group.getLayoutId() +
                " SET name = ?, grouporder = ?, enabled = ?, categories = ?, autoepg = ?, autoadvancedepg = ?, epgid = ?, sportsgroup = ?, teams = ?, removeInactive =  ?, teamsFirst = ?, sportssortpreset = ?, sportssortorder = ?, includeAway = ?, sortbytime = ?, onlytoday = ?, onlytodayevents = ?, endedeventslast = ?, teamchannelsasevents = ?, sportsnameprefix = ?, sportspadding = ?, sportslogoset = ?, sportslogotemplate = ?, overrideaedname = ?, overrideaedlogo = ?, excludelinearchannels = ?, ignoreemptygrouphealth = ?, sportsexclusionsenabled = ?, sportsexclusions = ? " +
                "WHERE groupid = ?;";
        try (Connection connection = this.getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, group.getName());
            preparedStatement.setInt(2, group.getOrder());
            preparedStatement.setBoolean(3, group.isEnabled());
            preparedStatement.setString(4, mapper.writer().writeValueAsString(group.getNewChannelCategories()));
            preparedStatement.setBoolean(5, group.isAutoChannelEPG());
            preparedStatement.setBoolean(6, group.isAutoAdvanceEpg());
            preparedStatement.setString(7, group.getEpgid());
            preparedStatement.setBoolean(8, group.isCustomSportsGroup());
            preparedStatement.setString(9, mapper.writer().writeValueAsString(group.getFavoriteTeams()));
            preparedStatement.setBoolean(10, group.isRemoveInactiveChannels());
            preparedStatement.setBoolean(11, group.isTeamChannelsFirst());
            preparedStatement.setString(12, group.getSportsSortPreset().name());
            preparedStatement.setString(13, group.getSportsSortOrderString());
            preparedStatement.setBoolean(14, group.isIncludeAwayTeamChannels());
            preparedStatement.setBoolean(15, group.isSortByStartTime());
            preparedStatement.setBoolean(16, group.isOnlyEventsWithin24());
            preparedStatement.setBoolean(17, group.isOnlyTodaysEvents());
            preparedStatement.setBoolean(18, group.isEndedEventsLast());
            preparedStatement.setBoolean(19, group.isTreatTeamChannelsAsEvents());
            preparedStatement.setString(20, group.getSportsNamePrefix());
            preparedStatement.setInt(21, group.getSportsNamePadding());
            preparedStatement.setString(22, group.getSportsLogoSet());
            preparedStatement.setString(23, group.getSportsLogoTemplate());
            preparedStatement.setBoolean(24, group.isOverrideAedName());
            preparedStatement.setBoolean(25, group.isOverrideAedLogo());
            preparedStatement.setBoolean(26, group.isExcludeLinearChannels());
            preparedStatement.setBoolean(27, group.isIgnoreEmptyGroupHealth());
            preparedStatement.setBoolean(28, group.isSportsExclusionsEnabled());
            preparedStatement.setString(29, group.getSportsExclusionsString());
            preparedStatement.setInt(30, group.getGroupId());
            preparedStatement.executeUpdate();
            this.invalidateLayoutSourceIds();
        } catch (SQLException | JsonProcessingException exception) {
            this.errorHandler(exception);
        }
    }

    public void removeLayoutGroup(LayoutGroup group) {
        markGuiBackupDirty("layout group removed");
        String queryBuilder = "DELETE FROM LAYOUTGROUPS" + group.getLayoutId() + " WHERE groupid = ?";
        try (Connection connection = this.getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, group.getGroupId());
            preparedStatement.executeUpdate();
            this.invalidateLayoutSourceIds();
        } catch (SQLException exception) {
            this.errorHandler(exception);
        }
    }

    // Reads the sports exclusion columns only if the result set contains them.
    private static void readSportsExclusions(ResultSet rs, LayoutGroup group) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); ++i) {
            String column = meta.getColumnLabel(i);
            if ("sportsexclusionsenabled".equalsIgnoreCase(column)) {
                group.setSportsExclusionsEnabled(rs.getBoolean(i));
            } else if ("sportsexclusions".equalsIgnoreCase(column)) {
                group.setSportsExclusionsString(rs.getString(i));
            }
        }
    }

    public HashMap<Category.Type, ArrayList<LayoutGroup>> getLayoutGroups(Layout layout) {
        HashMap<Category.Type, ArrayList<LayoutGroup>> groups = new HashMap<>();
        String queryBuilder = "SELECT * FROM LAYOUTGROUPS" + layout.getLayoutId();
        try (Connection connection = this.getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder); ResultSet resultSet = preparedStatement.executeQuery()) {
            for (LayoutGroup group : this.getLayoutGroups(resultSet, layout)) {
                groups.computeIfAbsent(group.getType(), k -> new ArrayList<>());
                groups.get(group.getType()).add(group);
                layout.getLayoutGroupIds().add(group.getGroupId());
            }
        } catch (SQLException | JsonProcessingException exception) {
            this.errorHandler(exception);
        }
        return groups;
    }

    private ArrayList<LayoutGroup> getLayoutGroups(ResultSet resultset, Layout layout) throws SQLException, JsonProcessingException {
        ArrayList<LayoutGroup> groups = new ArrayList<>();
        int groupIdCol = resultset.findColumn("groupid");
        int nameCol = resultset.findColumn("name");
        int orderCol = resultset.findColumn("grouporder");
        int enabledCol = resultset.findColumn("enabled");
        int categoriesCol = resultset.findColumn("categories");
        int categoryTypeCol = resultset.findColumn("categorytype");
        int autoEpgCol = resultset.findColumn("autoepg");
        int autoAdvEpgCol = resultset.findColumn("autoadvancedepg");
        int epgidCol = resultset.findColumn("epgid");
        int linkedLayoutIdCol = resultset.findColumn("linkedlayoutid");
        int linkedGroupIdCol = resultset.findColumn("linkedgroupid");
        int sportsGroupCol = resultset.findColumn("sportsgroup");
        int teamsCol = resultset.findColumn("teams");
        int removeInactiveCol = resultset.findColumn("removeInactive");
        int teamsFirstCol = resultset.findColumn("teamsFirst");
        int sportsSortPresetCol = resultset.findColumn("sportssortpreset");
        int sportsSortOrderCol = resultset.findColumn("sportssortorder");
        int includeAwayCol = resultset.findColumn("includeAway");
        int onlyTodayCol = resultset.findColumn("onlytoday");
        int sortByTimeCol = resultset.findColumn("sortbytime");
        int onlyTodayEventsCol = resultset.findColumn("onlytodayevents");
        int endedEventsLastCol = resultset.findColumn("endedeventslast");
        int teamChannelsAsEventsCol = resultset.findColumn("teamchannelsasevents");
        int ignoreEmptyGroupHealthCol = resultset.findColumn("ignoreemptygrouphealth");
        while (resultset.next()) {
            int groupId = resultset.getInt(groupIdCol);
            String name = resultset.getString(nameCol);
            int layoutId = layout.getLayoutId();
            int order = resultset.getInt(orderCol);
            boolean enabled = resultset.getBoolean(enabledCol);
            boolean autoEpg = resultset.getBoolean(autoEpgCol);
            boolean autoAdvEpg = resultset.getBoolean(autoAdvEpgCol);
            String epgid = resultset.getString(epgidCol);
            String categoriesString = resultset.getString(categoriesCol);
            ArrayList<Category> categories = mapper.readValue(categoriesString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Category.class));
            Category.Type type = Category.Type.valueOf(resultset.getString(categoryTypeCol));
            int linkedLayoutId = resultset.getInt(linkedLayoutIdCol);
            int linkedGroupId = resultset.getInt(linkedGroupIdCol);
            boolean sportsGroup = resultset.getBoolean(sportsGroupCol);
            List<String> teams = resultset.getString(teamsCol) != null && !resultset.getString(teamsCol).isEmpty() ? mapper.readValue(resultset.getString(teamsCol), mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class)) : List.of();
            boolean removeInactive = resultset.getBoolean(removeInactiveCol);
            boolean teamsFirst = resultset.getBoolean(teamsFirstCol);
            LayoutGroup.SportsChannelSortPreset sportsSortPreset = LayoutGroup.SportsChannelSortPreset.fromStorage(resultset.getString(sportsSortPresetCol), teamsFirst);
            String sportsSortOrder = resultset.getString(sportsSortOrderCol);
            boolean includeAway = resultset.getBoolean(includeAwayCol);
            boolean sortByTime = resultset.getBoolean(sortByTimeCol);
            boolean onlytoday = resultset.getBoolean(onlyTodayCol);
            boolean onlyTodayEvents = resultset.getBoolean(onlyTodayEventsCol);
            boolean endedEventsLast = resultset.getBoolean(endedEventsLastCol);
            boolean teamChannelsAsEvents = resultset.getBoolean(teamChannelsAsEventsCol);
            String sportsNamePrefix = resultset.getString("sportsnameprefix");
            int sportsPadding = resultset.getInt("sportspadding");
            String sportsLogoSet = resultset.getString("sportslogoset");
            String sportsLogoTemplate = resultset.getString("sportslogotemplate");
            boolean overrideAedName = resultset.getBoolean("overrideaedname");
            boolean overrideAedLogo = resultset.getBoolean("overrideaedlogo");
            boolean excludeLinearChannels = resultset.getBoolean("excludelinearchannels");
            boolean ignoreEmptyGroupHealth = resultset.getBoolean(ignoreEmptyGroupHealthCol);
            if (linkedLayoutId == -1) {
                LayoutGroup group = new LayoutGroup(groupId, name, layoutId, order, enabled, categories, type, autoEpg, autoAdvEpg, epgid, sportsGroup, teams, removeInactive, teamsFirst, sportsSortPreset, includeAway, sortByTime, onlytoday, onlyTodayEvents, endedEventsLast, teamChannelsAsEvents);
                group.setSportsSortOrder(sportsSortOrder);
                group.setSportsNamePrefix(sportsNamePrefix);
                group.setSportsNamePadding(sportsPadding);
                group.setSportsLogoSet(sportsLogoSet);
                group.setSportsLogoTemplate(sportsLogoTemplate);
                group.setOverrideAedName(overrideAedName);
                group.setOverrideAedLogo(overrideAedLogo);
                group.setExcludeLinearChannels(excludeLinearChannels);
                readSportsExclusions(resultset, group);
                group.setIgnoreEmptyGroupHealth(ignoreEmptyGroupHealth);
                groups.add(group);
                continue;
            }
            LinkedLayoutGroup group = new LinkedLayoutGroup(groupId, name, layoutId, order, enabled, categories, type, autoEpg, autoAdvEpg, epgid, linkedLayoutId, linkedGroupId);
            group.setIgnoreEmptyGroupHealth(ignoreEmptyGroupHealth);
            groups.add(group);
        }
        return groups;
    }

    public LayoutGroup getLayoutGroup(int layoutId, int groupid) {
        String queryBuilder = "SELECT * FROM LAYOUTGROUPS" + layoutId + " WHERE groupid = ?";
        try (Connection connection = this.getConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, groupid);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    int groupIdCol = resultSet.findColumn("groupid");
                    int nameCol = resultSet.findColumn("name");
                    int orderCol = resultSet.findColumn("grouporder");
                    int enabledCol = resultSet.findColumn("enabled");
                    int categoriesCol = resultSet.findColumn("categories");
                    int categoryTypeCol = resultSet.findColumn("categorytype");
                    int linkedLayoutIdCol = resultSet.findColumn("linkedlayoutid");
                    int linkedGroupIdCol = resultSet.findColumn("linkedgroupid");
                    int autoEpgCol = resultSet.findColumn("autoepg");
                    int autoAdvEpgCol = resultSet.findColumn("autoadvancedepg");
                    int epgidCol = resultSet.findColumn("epgid");
                    int sportsGroupCol = resultSet.findColumn("sportsgroup");
                    int teamsCol = resultSet.findColumn("teams");
                    int removeInactiveCol = resultSet.findColumn("removeInactive");
                    int teamsFirstCol = resultSet.findColumn("teamsFirst");
                    int sportsSortPresetCol = resultSet.findColumn("sportssortpreset");
                    int sportsSortOrderCol = resultSet.findColumn("sportssortorder");
                    int includeAwayCol = resultSet.findColumn("includeAway");
                    int sortByTimeCol = resultSet.findColumn("sortbytime");
                    int onlyTodayCol = resultSet.findColumn("onlytoday");
                    int onlyTodayEventsCol = resultSet.findColumn("onlytodayevents");
                    int endedEventsLastCol = resultSet.findColumn("endedeventslast");
                    int teamChannelsAsEventsCol = resultSet.findColumn("teamchannelsasevents");
                    int ignoreEmptyGroupHealthCol = resultSet.findColumn("ignoreemptygrouphealth");
                    if (resultSet.next()) {
                        int groupId = resultSet.getInt(groupIdCol);
                        String name = resultSet.getString(nameCol);
                        int order = resultSet.getInt(orderCol);
                        boolean enabled = resultSet.getBoolean(enabledCol);
                        String categoriesString = resultSet.getString(categoriesCol);
                        ArrayList<Category> categories = mapper.readValue(categoriesString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Category.class));
                        Category.Type type = Category.Type.valueOf(resultSet.getString(categoryTypeCol));
                        int linkedLayoutId = resultSet.getInt(linkedLayoutIdCol);
                        int linkedGroupId = resultSet.getInt(linkedGroupIdCol);
                        boolean autoEpg = resultSet.getBoolean(autoEpgCol);
                        boolean autoAdvEpg = resultSet.getBoolean(autoAdvEpgCol);
                        String epgid = resultSet.getString(epgidCol);
                        boolean sportsGroup = resultSet.getBoolean(sportsGroupCol);
                        List<String> teams = resultSet.getString(teamsCol) != null && !resultSet.getString(teamsCol).isEmpty() ? mapper.readValue(resultSet.getString(teamsCol), mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class)) : List.of();
                        boolean removeInactive = resultSet.getBoolean(removeInactiveCol);
                        boolean teamsFirst = resultSet.getBoolean(teamsFirstCol);
                        LayoutGroup.SportsChannelSortPreset sportsSortPreset = LayoutGroup.SportsChannelSortPreset.fromStorage(resultSet.getString(sportsSortPresetCol), teamsFirst);
                        String sportsSortOrder = resultSet.getString(sportsSortOrderCol);
                        boolean includeAway = resultSet.getBoolean(includeAwayCol);
                        boolean sortByTime = resultSet.getBoolean(sortByTimeCol);
                        boolean onlyToday = resultSet.getBoolean(onlyTodayCol);
                        boolean onlyTodaysEvents = resultSet.getBoolean(onlyTodayEventsCol);
                        boolean endedEventsLast = resultSet.getBoolean(endedEventsLastCol);
                        boolean teamChannelsAsEvents = resultSet.getBoolean(teamChannelsAsEventsCol);
                        String sportsNamePrefix = resultSet.getString("sportsnameprefix");
                        int sportsPadding = resultSet.getInt("sportspadding");
                        String sportsLogoSet = resultSet.getString("sportslogoset");
                        String sportsLogoTemplate = resultSet.getString("sportslogotemplate");
                        boolean overrideAedName = resultSet.getBoolean("overrideaedname");
                        boolean overrideAedLogo = resultSet.getBoolean("overrideaedlogo");
                        boolean excludeLinearChannels = resultSet.getBoolean("excludelinearchannels");
                        boolean ignoreEmptyGroupHealth = resultSet.getBoolean(ignoreEmptyGroupHealthCol);
                        if (linkedLayoutId == -1) {
                            LayoutGroup group = new LayoutGroup(groupId, name, layoutId, order, enabled, categories, type, autoEpg, autoAdvEpg, epgid, sportsGroup, teams, removeInactive, teamsFirst, sportsSortPreset, includeAway, sortByTime, onlyToday, onlyTodaysEvents, endedEventsLast, teamChannelsAsEvents);
                            group.setSportsSortOrder(sportsSortOrder);
                            group.setSportsNamePrefix(sportsNamePrefix);
                            group.setSportsNamePadding(sportsPadding);
                            group.setSportsLogoSet(sportsLogoSet);
                            group.setSportsLogoTemplate(sportsLogoTemplate);
                            group.setOverrideAedName(overrideAedName);
                            group.setOverrideAedLogo(overrideAedLogo);
                            group.setExcludeLinearChannels(excludeLinearChannels);
                            readSportsExclusions(resultSet, group);
                            group.setIgnoreEmptyGroupHealth(ignoreEmptyGroupHealth);
                            return group;
                        }
                        LinkedLayoutGroup group = new LinkedLayoutGroup(groupId, name, layoutId, order, enabled, categories, type, autoEpg, autoAdvEpg, epgid, linkedLayoutId, linkedGroupId);
                        group.setIgnoreEmptyGroupHealth(ignoreEmptyGroupHealth);
                        return group;
                    }
                }
            }
        } catch (SQLException | JsonProcessingException exception) {
            this.handleStrictReadFailure(exception);
        }
        return null;
    }

}
