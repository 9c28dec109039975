/*
 * Checks how stored provider names map back to DatabaseSyncProvider constants: case and
 * surrounding spaces are ignored, and null, empty or unknown text gives NONE.
 */
package io.github.mivivia.iptvboss.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DatabaseSyncProviderTest {

    @Test
    void parseReadsStoredNamesAndFallsBackToNone() {
        assertEquals(DatabaseSyncProvider.XC_SERVER, DatabaseSyncProvider.parse("XC_SERVER"));
        assertEquals(DatabaseSyncProvider.GOOGLE_DRIVE, DatabaseSyncProvider.parse(" google_drive "));
        assertEquals(DatabaseSyncProvider.DROPBOX, DatabaseSyncProvider.parse("Dropbox"));
        assertEquals(DatabaseSyncProvider.NONE, DatabaseSyncProvider.parse(null));
        assertEquals(DatabaseSyncProvider.NONE, DatabaseSyncProvider.parse(""));
        // A display-style name with a space does not match the constant name GOOGLE_DRIVE, so it
        // falls back to NONE.
        assertEquals(DatabaseSyncProvider.NONE, DatabaseSyncProvider.parse("Google Drive"));
    }
}
