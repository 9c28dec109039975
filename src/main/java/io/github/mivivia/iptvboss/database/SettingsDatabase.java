package io.github.mivivia.iptvboss.database;

import java.sql.SQLException;

/** A name/value SETTINGS store (same table layout as the main database's SETTINGS). basePath is without ".mv.db". */
public class SettingsDatabase extends H2FileStore {

    public SettingsDatabase(String basePath) throws SQLException, ClassNotFoundException {
        super(basePath, "settings database");
        execute("CREATE TABLE IF NOT EXISTS SETTINGS (name VARCHAR, varvalue VARCHAR)");
    }
}
