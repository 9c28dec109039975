package io.github.mivivia.iptvboss.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/** A name/value SETTINGS store (same table layout as the main database's SETTINGS). basePath is without ".mv.db". */
public class SettingsDatabase extends H2FileStore {

    public SettingsDatabase(String basePath) throws SQLException, ClassNotFoundException {
        super(basePath, "settings database");
        execute("CREATE TABLE IF NOT EXISTS SETTINGS (name VARCHAR, varvalue VARCHAR)");
    }

    public static SettingsDatabase openWithRecovery(String basePath, String reason, boolean allowStaleLockRecovery)
            throws SQLException, ClassNotFoundException {
        return H2StartupRecovery.openSettingsDatabase(basePath, reason, allowStaleLockRecovery);
    }

    public String getSettingsVariable(String name) {
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT varvalue FROM SETTINGS WHERE name = ?")) {
            statement.setString(1, name);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getString(1) : null;
            }
        } catch (SQLException e) {
            log("Failed to read setting " + name, e);
            return null;
        }
    }

    public HashMap<String, String> getVariables() {
        HashMap<String, String> variables = new HashMap<>();
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT name, varvalue FROM SETTINGS");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                variables.put(resultSet.getString(1), resultSet.getString(2));
            }
        } catch (SQLException e) {
            log("Failed to read settings", e);
        }
        return variables;
    }

    public void saveSetting(String name, String value) {
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("MERGE INTO SETTINGS (name, varvalue) KEY (name) VALUES (?, ?)")) {
            statement.setString(1, name);
            statement.setString(2, value);
            statement.executeUpdate();
        } catch (SQLException e) {
            log("Failed to save setting " + name, e);
        }
    }
}
