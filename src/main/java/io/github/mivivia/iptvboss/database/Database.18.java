package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameMode;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Source;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Database {

    private volatile boolean closed;

    private final LayoutSourceIds layoutSourceIds = new LayoutSourceIds(this::readLayoutSourceIds);

    private final ThreadLocal<Boolean> layoutSourceMutation = new ThreadLocal<>();

    private final ObjectMapper mapper = new ObjectMapper();

    public static final class LayoutChannelIdConflictException extends RuntimeException {
        private final int layoutId;
        private final int channelId;

        public LayoutChannelIdConflictException(int layoutId, int channelId, SQLException cause) {
            super("Layout-channel ID " + channelId + " already exists in layout " + layoutId, cause);
            this.layoutId = layoutId;
            this.channelId = channelId;
        }

        public int layoutId() {
            return layoutId;
        }

        public int channelId() {
            return channelId;
        }
    }

    public static final class StrictReadException extends RuntimeException {
        public StrictReadException(Throwable cause) {
            super("Strict database read failed", cause);
        }
    }

    public void addNewLayoutChannel(LayoutChannel channel) {
        markGuiBackupDirty("layout channel added");
        String queryBuilder = "INSERT INTO LAYOUTCHANNELS" + channel.getLayoutId() + " (channelid , channelkey, sourceid, groupid, channelorder, enabled, customchannelnumber, categorytype, categoryid, namemode, customname, ignorecustompresentation) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, channel.getId());
            preparedStatement.setString(2, channel.getChannelKey());
            preparedStatement.setInt(3, channel.getSourceId());
            preparedStatement.setInt(4, channel.getGroupId());
            preparedStatement.setInt(5, channel.getOrder());
            preparedStatement.setBoolean(6, channel.isEnabled());
            preparedStatement.setInt(7, channel.getCustomChannelNumber());
            preparedStatement.setString(8, channel.getType().toString());
            preparedStatement.setString(9, channel.getCategoryId());
            preparedStatement.setString(10, channel.getNameMode().name());
            preparedStatement.setString(11, channel.getCustomName());
            preparedStatement.setBoolean(12, channel.isIgnoreCustomPresentation());
            preparedStatement.executeUpdate();
            invalidateLayoutSourceIds();
        } catch (SQLException exception) {
            if ("23505".equals(exception.getSQLState())) {
                throw new LayoutChannelIdConflictException(channel.getLayoutId(), channel.getId(), exception);
            }
            errorHandler(exception);
        }
    }

    public int findNextLayoutChannelId(int layoutId) {
        String queryBuilder = "SELECT MAX(channelid) FROM LAYOUTCHANNELS" + layoutId;
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            long maximum = 0L;
            if (resultSet.next()) {
                maximum = resultSet.getLong(1);
            }
            if (maximum >= Integer.MAX_VALUE) {
                throw new IllegalStateException("No available layout-channel ID remains for layout " + layoutId);
            }
            return (int) maximum + 1;
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not find a free layout-channel ID for layout " + layoutId, exception);
        }
    }

    public void updateLayoutChannel(LayoutChannel chan) {
        markGuiBackupDirty("layout channel updated");
        String queryBuilder = "UPDATE LAYOUTCHANNELS" + chan.getLayoutId() + " SET groupid = ?, channelorder = ?, enabled = ?, customchannelnumber = ?, categoryid = ?, namemode = ?, customname = ?, ignorecustompresentation = ? WHERE channelid = ?;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, chan.getGroupId());
            preparedStatement.setInt(2, chan.getOrder());
            preparedStatement.setBoolean(3, chan.isEnabled());
            preparedStatement.setInt(4, chan.getCustomChannelNumber());
            preparedStatement.setString(5, chan.getCategoryId());
            preparedStatement.setString(6, chan.getNameMode().name());
            preparedStatement.setString(7, chan.getCustomName());
            preparedStatement.setBoolean(8, chan.isIgnoreCustomPresentation());
            preparedStatement.setInt(9, chan.getId());
            preparedStatement.executeUpdate();
            invalidateLayoutSourceIds();
        } catch (SQLException exception) {
            errorHandler(exception);
        }
    }

    public void removeLayoutChannel(LayoutChannel channel) {
        markGuiBackupDirty("layout channel removed");
        String queryBuilder = "DELETE FROM LAYOUTCHANNELS" + channel.getLayoutId() + " WHERE channelid = ?";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, channel.getId());
            preparedStatement.executeUpdate();
            invalidateLayoutSourceIds();
        } catch (SQLException exception) {
            errorHandler(exception);
        }
    }

    private void invalidateLayoutSourceIds() {
        // While an XC mutation is active, only record on this thread that layout sources changed
        if (isXcMutationActive()) {
            layoutSourceMutation.set(true);
        } else {
            layoutSourceIds.invalidate();
        }
    }

    public Set<Integer> getLayoutSourceIds(int layoutId) {
        if (closed) {
            throw new StrictReadException(new SQLException("Database connection pool is closed", "08003"));
        }
        return isXcMutationActive() ? readLayoutSourceIds(layoutId) : layoutSourceIds.get(layoutId);
    }

    Set<Integer> readLayoutSourceIds(int layoutId) {
        return readStrict(() -> {
            Map<Integer, Set<Integer>> groupsByLayout = new HashMap<>();
            for (Category.Type type : new Category.Type[]{Category.Type.LIVE, Category.Type.VOD, Category.Type.SERIES}) {
                for (LayoutGroup group : getLayoutGroups(layoutId, type)) {
                    if (!group.isEnabled()) {
                        continue;
                    }
                    LayoutGroup effective = group instanceof LinkedLayoutGroup linked
                            ? getLayoutGroup(linked.getLinkedLayoutId(), linked.getLinkedGroupId())
                            : group;
                    if (effective != null) {
                        groupsByLayout.computeIfAbsent(effective.getLayoutId(), ignored -> new HashSet<>())
                                .add(effective.getGroupId());
                    }
                }
            }

            Set<Integer> sources = new HashSet<>();
            for (Map.Entry<Integer, Set<Integer>> entry : groupsByLayout.entrySet()) {
                String placeholders = String.join(",", Collections.nCopies(entry.getValue().size(), "?"));
                String sql = "SELECT DISTINCT sourceid FROM LAYOUTCHANNELS" + entry.getKey()
                        + " WHERE enabled = TRUE AND groupid IN (" + placeholders + ")";
                try (Connection connection = getConnection();
                     PreparedStatement statement = connection.prepareStatement(sql)) {
                    int parameter = 1;
                    for (int groupId : entry.getValue()) {
                        statement.setInt(parameter++, groupId);
                    }
                    try (ResultSet rows = statement.executeQuery()) {
                        while (rows.next()) {
                            sources.add(rows.getInt(1));
                        }
                    }
                } catch (SQLException exception) {
                    throw new StrictReadException(exception);
                }
            }
            return Set.copyOf(sources);
        });
    }

    public ArrayList<Source> getLayoutSources(Layout layout) {
        ArrayList<Source> sources = new ArrayList<>();
        String queryBuilder = "SELECT DISTINCT Sourceid FROM LAYOUTCHANNELS" + layout.getLayoutId();
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            while (resultSet.next()) {
                Source source = IPTVBoss.getSourceManager().getSource(resultSet.getInt(1));
                sources.add(source);
            }
        } catch (SQLException exception) {
            errorHandler(exception);
        }
        return sources;
    }

    public ArrayList<LayoutChannel> getLayoutChannels(Layout layout) {
        ArrayList<LayoutChannel> channels = new ArrayList<>();
        String queryBuilder = "SELECT * FROM LAYOUTCHANNELS" + layout.getLayoutId();
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            while (resultSet.next()) {
                channels.add(readLayoutChannel(resultSet, layout.getLayoutId()));
            }
        } catch (SQLException exception) {
            handleStrictReadFailure(exception);
        }
        return channels;
    }

    public ArrayList<LayoutChannel> getLayoutChannels(Layout layout, int gId) {
        ArrayList<LayoutChannel> channels = new ArrayList<>();
        String queryBuilder = "SELECT * FROM LAYOUTCHANNELS" + layout.getLayoutId() + " WHERE groupid = ?";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, gId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    channels.add(readLayoutChannel(resultSet, layout.getLayoutId()));
                }
            }
        } catch (SQLException exception) {
            errorHandler(exception);
        }
        return channels;
    }

    public ArrayList<LayoutChannel> getLayoutChannels(int layoutId, int gId) {
        ArrayList<LayoutChannel> channels = new ArrayList<>();
        String queryBuilder = "SELECT * FROM LAYOUTCHANNELS" + layoutId + " WHERE groupid = ?";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, gId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    channels.add(readLayoutChannel(resultSet, layoutId));
                }
            }
        } catch (SQLException exception) {
            handleStrictReadFailure(exception);
        }
        return channels;
    }

    public LayoutChannel getLayoutChannel(String layoutid, int channelId) {
        String queryBuilder = "SELECT * FROM LAYOUTCHANNELS" + layoutid + " WHERE channelid = ?";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, channelId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return readLayoutChannel(resultSet, Integer.parseInt(layoutid));
                }
            }
        } catch (SQLException exception) {
            return null;
        }
        return null;
    }

    private LayoutChannel readLayoutChannel(ResultSet resultSet, int layoutId) throws SQLException {
        int channelId = resultSet.getInt("channelid");
        String channelKey = resultSet.getString("channelkey");
        int sourceId = resultSet.getInt("sourceid");
        int groupId = resultSet.getInt("groupid");
        int channelOrder = resultSet.getInt("channelorder");
        boolean enabled = resultSet.getBoolean("enabled");
        int customChannelNumber = resultSet.getInt("customchannelnumber");
        String categoryId = resultSet.getString("categoryid");
        Category.Type type = Category.Type.valueOf(resultSet.getString("categorytype"));
        LayoutChannelNameMode nameMode = LayoutChannelNameMode.fromString(resultSet.getString("namemode"));
        String customName = resultSet.getString("customname");
        LayoutChannel channel = new LayoutChannel(channelId, layoutId, channelKey, sourceId, groupId, channelOrder, enabled, customChannelNumber, type, categoryId, nameMode, customName);
        channel.setIgnoreCustomPresentation(resultSet.getBoolean("ignorecustompresentation"));
        return channel;
    }

    public void createLayoutGroupsTable(Layout layout) {
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS LAYOUTGROUPS" + layout.getLayoutId() + "(" +
                    "groupid INT NOT NULL UNIQUE," +
                    "name VARCHAR, " +
                    "grouporder INT," +
                    "enabled BOOLEAN," +
                    "categories VARCHAR," +
                    "categorytype VARCHAR," +
                    "autoepg BOOLEAN," +
                    "autoadvancedepg BOOLEAN," +
                    "epgid VARCHAR," +
                    "linkedlayoutid VARCHAR," +
                    "linkedgroupid VARCHAR," +
                    "sportsgroup BOOLEAN," +
                    "teams VARCHAR," +
                    "removeInactive BOOLEAN," +
                    "teamsFirst BOOLEAN," +
                    "sportssortpreset VARCHAR," +
                    "sportssortorder VARCHAR," +
                    "includeAway BOOLEAN," +
                    "onlytoday BOOLEAN," +
                    "sortbytime BOOLEAN," +
                    "onlytodayevents BOOLEAN," +
                    "endedeventslast BOOLEAN," +
                    "teamchannelsasevents BOOLEAN," +
                    "sportsnameprefix VARCHAR," +
                    "sportspadding INT," +
                    "sportslogoset VARCHAR," +
                    "sportslogotemplate VARCHAR," +
                    "overrideaedname BOOLEAN," +
                    "overrideaedlogo BOOLEAN," +
                    "sportsexclusionsenabled BOOLEAN DEFAULT false," +
                    "sportsexclusions VARCHAR DEFAULT ''," +
                    "excludelinearchannels BOOLEAN DEFAULT false," +
                    "ignoreemptygrouphealth BOOLEAN DEFAULT false," +
                    "PRIMARY KEY (groupid))";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
            invalidateLayoutSourceIds();
        } catch (SQLException exception) {
            errorHandler(exception);
        }
    }

    public void addNewLayoutGroup(LayoutGroup group) {
        markGuiBackupDirty("layout group added");
        String queryBuilder = "INSERT INTO LAYOUTGROUPS" + group.getLayoutId() + " (groupid, name, grouporder, enabled, categories, categorytype, autoepg, autoadvancedepg, epgid, linkedlayoutid, linkedgroupid, sportsgroup, teams, removeInactive, teamsFirst, sportssortpreset, sportssortorder, includeAway, sortbytime, onlytoday, onlytodayevents, endedeventslast, teamchannelsasevents, sportsnameprefix, sportspadding, sportslogoset, sportslogotemplate, overrideaedname, overrideaedlogo, excludelinearchannels, ignoreemptygrouphealth, sportsexclusionsenabled, sportsexclusions) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, group.getGroupId());
            preparedStatement.setString(2, group.getName());
            preparedStatement.setInt(3, group.getOrder());
            preparedStatement.setBoolean(4, group.isEnabled());
            preparedStatement.setString(5, mapper.writer().writeValueAsString(group.getNewChannelCategories()));
            preparedStatement.setString(6, group.getType().toString());
            preparedStatement.setBoolean(7, group.isAutoChannelEPG());
            preparedStatement.setBoolean(8, group.isAutoAdvanceEpg());
            preparedStatement.setString(9, group.getEpgid());
            if (group instanceof LinkedLayoutGroup) {
                preparedStatement.setInt(10, ((LinkedLayoutGroup) group).getLinkedLayoutId());
                preparedStatement.setInt(11, ((LinkedLayoutGroup) group).getLinkedGroupId());
                preparedStatement.setBoolean(12, false);
                preparedStatement.setString(13, "");
                preparedStatement.setBoolean(14, false);
                preparedStatement.setBoolean(15, false);
                preparedStatement.setString(16, "");
                preparedStatement.setString(17, "");
                preparedStatement.setBoolean(18, false);
                preparedStatement.setBoolean(19, false);
                preparedStatement.setBoolean(20, false);
                preparedStatement.setBoolean(21, false);
                preparedStatement.setBoolean(22, true);
                preparedStatement.setBoolean(23, false);
                preparedStatement.setString(24, "");
                preparedStatement.setInt(25, 2);
                preparedStatement.setString(26, "");
                preparedStatement.setString(27, "");
                preparedStatement.setBoolean(28, false);
                preparedStatement.setBoolean(29, false);
                preparedStatement.setBoolean(30, false);
            } else {
                preparedStatement.setInt(10, -1);
                preparedStatement.setInt(11, -1);
                preparedStatement.setBoolean(12, group.isCustomSportsGroup());
                preparedStatement.setString(13, mapper.writer().writeValueAsString(group.getFavoriteTeams()));
                preparedStatement.setBoolean(14, group.isRemoveInactiveChannels());
                preparedStatement.setBoolean(15, group.isTeamChannelsFirst());
                preparedStatement.setString(16, group.getSportsSortPreset().name());
                preparedStatement.setString(17, group.getSportsSortOrderString());
                preparedStatement.setBoolean(18, group.isIncludeAwayTeamChannels());
                preparedStatement.setBoolean(19, group.isSortByStartTime());
                preparedStatement.setBoolean(20, group.isOnlyEventsWithin24());
                preparedStatement.setBoolean(21, group.isOnlyTodaysEvents());
                preparedStatement.setBoolean(22, group.isEndedEventsLast());
                preparedStatement.setBoolean(23, group.isTreatTeamChannelsAsEvents());
                preparedStatement.setString(24, group.getSportsNamePrefix());
                preparedStatement.setInt(25, group.getSportsNamePadding());
                preparedStatement.setString(26, group.getSportsLogoSet());
                preparedStatement.setString(27, group.getSportsLogoTemplate());
                preparedStatement.setBoolean(28, group.isOverrideAedName());
                preparedStatement.setBoolean(29, group.isOverrideAedLogo());
                preparedStatement.setBoolean(30, group.isExcludeLinearChannels());
            }
            preparedStatement.setBoolean(31, group.isIgnoreEmptyGroupHealth());
            preparedStatement.setBoolean(32, group.isSportsExclusionsEnabled());
            preparedStatement.setString(33, group.getSportsExclusionsString());
            preparedStatement.executeUpdate();
            invalidateLayoutSourceIds();
        } catch (SQLException | JsonProcessingException exception) {
            errorHandler(exception);
        }
    }
}
