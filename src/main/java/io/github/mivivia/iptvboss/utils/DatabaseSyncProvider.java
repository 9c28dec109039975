package io.github.mivivia.iptvboss.utils;

/** Where the database backup is synced to. */
public enum DatabaseSyncProvider {
    NONE,
    DROPBOX,
    GOOGLE_DRIVE,
    XC_SERVER;

    /** Reads a stored provider name; unknown or blank values mean NONE. */
    public static DatabaseSyncProvider parse(String value) {
        if (value != null) {
            for (DatabaseSyncProvider provider : values()) {
                if (provider.name().equalsIgnoreCase(value.trim())) {
                    return provider;
                }
            }
        }
        return NONE;
    }
}
