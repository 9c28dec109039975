package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class Database {

    private final XcUserLayoutPasswords xcPasswords = new XcUserLayoutPasswords(this);
    private final ObjectMapper mapper = new ObjectMapper();

    public ArrayList<LayoutGroup> getLayoutGroups(int layoutId, Category.Type type) {
        ArrayList<LayoutGroup> groups = new ArrayList<>();
        String queryBuilder = "SELECT * FROM LAYOUTGROUPS" + layoutId + " WHERE categorytype = ?";
        try (Connection connection = this.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, type.toString());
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
                while (resultSet.next()) {
                    int groupId = resultSet.getInt(groupIdCol);
                    String name = resultSet.getString(nameCol);
                    int order = resultSet.getInt(orderCol);
                    boolean enabled = resultSet.getBoolean(enabledCol);
                    String categoriesString = resultSet.getString(categoriesCol);
                    ArrayList<Category> categories = mapper.readValue(categoriesString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Category.class));
                    Category.Type categoryType = Category.Type.valueOf(resultSet.getString(categoryTypeCol));
                    int linkedLayoutId = resultSet.getInt(linkedLayoutIdCol);
                    int linkedGroupId = resultSet.getInt(linkedGroupIdCol);
                    boolean autoEpg = resultSet.getBoolean(autoEpgCol);
                    boolean autoAdvEpg = resultSet.getBoolean(autoAdvEpgCol);
                    String epgid = resultSet.getString(epgidCol);
                    boolean sportsGroup = resultSet.getBoolean(sportsGroupCol);
                    List<String> teams = (resultSet.getString(teamsCol) != null && !resultSet.getString(teamsCol).isEmpty())
                            ? mapper.readValue(resultSet.getString(teamsCol), mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class))
                            : List.of();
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
                    // A linked layout id of -1 marks a standalone group
                    if (linkedLayoutId == -1) {
                        LayoutGroup group = new LayoutGroup(groupId, name, layoutId, order, enabled, categories, categoryType, autoEpg, autoAdvEpg, epgid, sportsGroup, teams, removeInactive, teamsFirst, sportsSortPreset, includeAway, sortByTime, onlyToday, onlyTodaysEvents, endedEventsLast, teamChannelsAsEvents);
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
                        groups.add(group);
                    } else {
                        LinkedLayoutGroup group = new LinkedLayoutGroup(groupId, name, layoutId, order, enabled, categories, categoryType, autoEpg, autoAdvEpg, epgid, linkedLayoutId, linkedGroupId);
                        group.setIgnoreEmptyGroupHealth(ignoreEmptyGroupHealth);
                        groups.add(group);
                    }
                }
            }
        } catch (SQLException | JsonProcessingException e) {
            handleStrictReadFailure(e);
        }
        return groups;
    }

    public void createUserTable() {
        try (Connection connection = this.getConnection();
             Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS USERS (user_number INT AUTO_INCREMENT,user_name VARCHAR UNIQUE,password VARCHAR,credentials VARCHAR,alturl VARCHAR,m3ulink VARCHAR,tinym3ulink VARCHAR,enabled BOOLEAN,emailaddress VARCHAR,PRIMARY KEY (user_number))";
            assert stmt != null;
            stmt.execute(table);
            stmt.execute("ALTER TABLE USERS ADD COLUMN IF NOT EXISTS external_id VARCHAR");
            stmt.execute("ALTER TABLE USERS ADD COLUMN IF NOT EXISTS last_sync_at BIGINT");
            stmt.execute("ALTER TABLE USERS ADD COLUMN IF NOT EXISTS last_played_at BIGINT");
            stmt.execute("ALTER TABLE USERS ADD COLUMN IF NOT EXISTS last_played_type VARCHAR");
            stmt.execute("ALTER TABLE USERS ADD COLUMN IF NOT EXISTS last_played_name VARCHAR");
            stmt.execute("ALTER TABLE USERS ADD COLUMN IF NOT EXISTS last_played_stream_id VARCHAR");
            connection.commit();
            // Existing rows need ids before the unique index can be created
            backfillExternalUserIds();
            stmt.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_users_external_id ON USERS(external_id)");
            connection.commit();
        } catch (SQLException e) {
            this.errorHandler(e);
        }
    }

    private boolean doesUserExist(User user) {
        int count = 0;
        String queryBuilder = "SELECT Count(user_number) FROM USERS WHERE user_number = ? LIMIT 1;";
        try (Connection connection = this.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, user.getUserNumber());
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    count = resultSet.getInt(1);
                }
            }
        } catch (SQLException e) {
            this.errorHandler(e);
        }
        return count > 0;
    }

    public User addNewUser(String name, ArrayList<User.Credential> credentials) {
        return addNewUser(name, credentials, Utils.getNewPassword(), null);
    }

    public User addNewUser(String name, ArrayList<User.Credential> credentials, String password, String externalId) {
        markGuiBackupDirty("user added");
        String queryBuilder = "INSERT INTO USERS (user_name, password, credentials, m3ulink, tinym3ulink, emailaddress, enabled, external_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = this.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             java.sql.Statement statement = connection.createStatement()) {
            preparedStatement.setString(1, name);
            preparedStatement.setString(2, password);
            preparedStatement.setString(3, mapper.writer().writeValueAsString(credentials));
            preparedStatement.setString(4, "");
            preparedStatement.setString(5, "");
            preparedStatement.setString(6, "");
            preparedStatement.setBoolean(7, true);
            preparedStatement.setString(8, externalId == null || externalId.isBlank() ? UUID.randomUUID().toString() : externalId);
            preparedStatement.executeUpdate();
            try (ResultSet rs = statement.executeQuery("SELECT LAST_INSERT_ID()")) {
                if (rs.next()) {
                    return new User(rs.getInt(1), name, password, credentials, new HashMap<>(), new HashMap<>(), true, "");
                }
            }
        } catch (SQLException | JsonProcessingException e) {
            this.errorHandler(e);
        }
        return null;
    }

    public void removeUser(User user) {
        // Re-enter through an XC mutation when none is running
        if (!isXcMutationActive()) {
            xcMutation(() -> {
                removeUser(user);
                return null;
            });
            return;
        }
        if (this.doesUserExist(user)) {
            markGuiBackupDirty("user removed");
            String queryBuilder = "DELETE FROM USERS WHERE user_number = ?";
            try (Connection connection = this.getConnection();
                 PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, user.getUserNumber());
                preparedStatement.executeUpdate();
                xcPasswords.reconcile();
            } catch (SQLException e) {
                this.errorHandler(e);
            }
        }
    }

    public void updateUser(User user) {
        // Re-enter through an XC mutation when none is running
        if (!isXcMutationActive()) {
            xcMutation(() -> {
                updateUser(user);
                return null;
            });
            return;
        }
        markGuiBackupDirty("user updated");
        String queryBuilder = "UPDATE USERS SET user_name = ?, credentials = ?, m3ulink = ?, tinym3ulink = ?, emailaddress = ?, password = ?, enabled = ? WHERE user_number = ?;";
        try (Connection connection = this.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, user.getUserName());
            preparedStatement.setString(2, mapper.writer().writeValueAsString(user.getCredentials()));
            preparedStatement.setString(3, mapper.writer().writeValueAsString(user.getM3uLinks()));
            preparedStatement.setString(4, mapper.writer().writeValueAsString(user.getTinyM3uLinks()));
            preparedStatement.setString(5, user.getEmailAddress());
            preparedStatement.setString(6, user.getPassword());
            preparedStatement.setBoolean(7, user.isEnabled());
            preparedStatement.setInt(8, user.getUserNumber());
            preparedStatement.executeUpdate();
            xcPasswords.reconcile();
        } catch (SQLException | JsonProcessingException e) {
            this.errorHandler(e);
        }
    }

    public ArrayList<User> getUsers() {
        ArrayList<User> users = new ArrayList<>();
        String queryBuilder = "SELECT * FROM USERS;";
        try (Connection connection = this.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {

            int userNumberIndex = resultSet.findColumn("user_number");
            int userNameIndex = resultSet.findColumn("user_name");
            int passwordIndex = resultSet.findColumn("password");
            int credsIndex = resultSet.findColumn("credentials");
            int m3ulinkIndex = resultSet.findColumn("m3ulink");
            int tinyIndex = resultSet.findColumn("tinym3ulink");
            int enabledNum = resultSet.findColumn("enabled");
            int emailAddressIndex = resultSet.findColumn("emailaddress");

            while (resultSet.next()) {
                int userNumber = resultSet.getInt(userNumberIndex);
                String userName = resultSet.getString(userNameIndex);
                String password = resultSet.getString(passwordIndex);

                String creds = resultSet.getString(credsIndex);
                String m3uLink = resultSet.getString(m3ulinkIndex);
                HashMap<Integer, String> userLinks = mapper.readValue(m3uLink,
                        mapper.getTypeFactory().constructMapType(HashMap.class, Integer.class, String.class));
                String tinyM3uLink = resultSet.getString(tinyIndex);
                HashMap<Integer, String> tinyM3uLinks = mapper.readValue(tinyM3uLink,
                        mapper.getTypeFactory().constructMapType(HashMap.class, Integer.class, String.class));

                boolean enabled = resultSet.getBoolean(enabledNum);
                String emailAddress = resultSet.getString(emailAddressIndex);
                ArrayList<User.Credential> credentialArrayList = mapper.readValue(creds,
                        mapper.getTypeFactory().constructCollectionType(ArrayList.class, User.Credential.class));

                User user = new User(userNumber, userName, password, credentialArrayList, userLinks, tinyM3uLinks, enabled, emailAddress);
                populateUserActivity(resultSet, user);
                users.add(user);
            }
        } catch (SQLException | JsonProcessingException e) {
            this.errorHandler(e);
        }
        return users;
    }

    public User getUser(String username) {
        String queryBuilder = "SELECT * FROM USERS WHERE user_name = ?;";
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try (Connection connection = this.getConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setString(1, username);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {

                    int userNumberIndex = resultSet.findColumn("user_number");
                    int userNameIndex = resultSet.findColumn("user_name");
                    int passwordIndex = resultSet.findColumn("password");
                    int credsIndex = resultSet.findColumn("credentials");
                    int m3ulinkIndex = resultSet.findColumn("m3ulink");
                    int tinyIndex = resultSet.findColumn("tinym3ulink");
                    int enabledNum = resultSet.findColumn("enabled");
                    int emailAddressIndex = resultSet.findColumn("emailaddress");

                    if (resultSet.next()) {
                        int userNumber = resultSet.getInt(userNumberIndex);
                        String userName = resultSet.getString(userNameIndex);
                        String password = resultSet.getString(passwordIndex);

                        String creds = resultSet.getString(credsIndex);
                        String m3uLink = resultSet.getString(m3ulinkIndex);
                        HashMap<Integer, String> userLinks = mapper.readValue(m3uLink,
                                mapper.getTypeFactory().constructMapType(HashMap.class, Integer.class, String.class));
                        String tinyM3uLink = resultSet.getString(tinyIndex);
                        HashMap<Integer, String> tinyM3uLinks = mapper.readValue(tinyM3uLink,
                                mapper.getTypeFactory().constructMapType(HashMap.class, Integer.class, String.class));

                        boolean enabled = resultSet.getBoolean(enabledNum);
                        String emailAddress = resultSet.getString(emailAddressIndex);
                        ArrayList<User.Credential> credentialArrayList = mapper.readValue(creds,
                                mapper.getTypeFactory().constructCollectionType(ArrayList.class, User.Credential.class));

                        User user = new User(userNumber, userName, password, credentialArrayList, userLinks, tinyM3uLinks, enabled, emailAddress);
                        populateUserActivity(resultSet, user);
                        return user;
                    }
                }
            }
        } catch (SQLException | JsonProcessingException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
        return null;
    }

    public User getUser(int userNumber) {
        String queryBuilder = "SELECT * FROM USERS WHERE user_number = ?;";
        try (Connection connection = this.getConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, userNumber);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    int userNumberIndex = resultSet.findColumn("user_number");
                    int userNameIndex = resultSet.findColumn("user_name");
                    int passwordIndex = resultSet.findColumn("password");
                    int credsIndex = resultSet.findColumn("credentials");
                    int m3ulinkIndex = resultSet.findColumn("m3ulink");
                    int tinyIndex = resultSet.findColumn("tinym3ulink");
                    int enabledNum = resultSet.findColumn("enabled");
                    int emailAddressIndex = resultSet.findColumn("emailaddress");

                    if (resultSet.next()) {
                        int userNum = resultSet.getInt(userNumberIndex);
                        String userName = resultSet.getString(userNameIndex);
                        String password = resultSet.getString(passwordIndex);

                        String creds = resultSet.getString(credsIndex);
                        String m3uLink = resultSet.getString(m3ulinkIndex);
                        HashMap<Integer, String> userLinks = mapper.readValue(m3uLink,
                                mapper.getTypeFactory().constructMapType(HashMap.class, Integer.class, String.class));
                        String tinyM3uLink = resultSet.getString(tinyIndex);
                        HashMap<Integer, String> tinyM3uLinks = mapper.readValue(tinyM3uLink,
                                mapper.getTypeFactory().constructMapType(HashMap.class, Integer.class, String.class));

                        boolean enabled = resultSet.getBoolean(enabledNum);
                        String emailAddress = resultSet.getString(emailAddressIndex);
                        ArrayList<User.Credential> credentialArrayList = mapper.readValue(creds,
                                mapper.getTypeFactory().constructCollectionType(ArrayList.class, User.Credential.class));

                        User user = new User(userNum, userName, password, credentialArrayList, userLinks, tinyM3uLinks, enabled, emailAddress);
                        populateUserActivity(resultSet, user);
                        return user;
                    }
                }
            }
        } catch (SQLException | JsonProcessingException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
        return null;
    }

    private void populateUserActivity(ResultSet resultSet, User user) throws SQLException {
        user.setLastSyncAt(resultSet.getLong("last_sync_at"));
        user.setLastPlayedAt(resultSet.getLong("last_played_at"));
        user.setLastPlayedType(resultSet.getString("last_played_type"));
        user.setLastPlayedName(resultSet.getString("last_played_name"));
        user.setLastPlayedStreamId(resultSet.getString("last_played_stream_id"));
    }

    public boolean recordUserSyncActivity(int userNumber, long timestamp) {
        // Only moves the sync time forward
        String query = "UPDATE USERS SET last_sync_at = ? WHERE user_number = ? AND (last_sync_at IS NULL OR last_sync_at <= ?)";
        try (Connection connection = this.getConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setLong(1, timestamp);
            statement.setInt(2, userNumber);
            statement.setLong(3, timestamp);
            return statement.executeUpdate() > 0;
        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return false;
        }
    }

}
