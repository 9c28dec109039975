/*
 * Creates a source, a layout, a user and a schedule the way the dialogs do, then reloads the
 * settings and the database. It checks that each of them is read back from the new Database
 * instance with its main fields unchanged. A lookup that finds no matching row fails the test.
 */
package io.github.mivivia.iptvboss.database;

import io.github.mivivia.iptvboss.HeadlessRuntime;
import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import org.junit.jupiter.api.Test;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;

class DatabaseReloadTest {

    @Test
    void sourceLayoutUserAndScheduleAreReadBackAfterTheRuntimeReloads() throws Exception {
        HeadlessRuntime.start();
        Database db = IPTVBoss.getDatabase();
        // As the add-source dialog does: the row, its tables and categories, then the source manager.
        Source source = db.addNewSource("Living Room", "m3u", "", "", "http://127.0.0.1:18200/list.m3u", null, false,
                false, "", true, 3, "", false, 0, 0, "", "", "0x112233ff", "0x445566ff", false, false, false, "", false,
                true, true, "", "");
        // Gives every category type an empty list before the categories are saved.
        for (Category.Type type : Category.Type.values()) source.getCategoriesHashMap().computeIfAbsent(type, k -> new ArrayList<>());
        db.createCategoriesTable(source);
        db.createChannelsTable(source);
        source.saveCategories();
        IPTVBoss.getSourceManager().addSourceAndSync(source, false);
        // As the add-layout dialog does.
        Layout layout = new Layout(IPTVBoss.getLayoutManager().getNextLayoutId(), "Family");
        layout.setStartingChannelNumber(100);
        layout.setM3uFileName("Family.m3u");
        layout.setEpgFileName("Family.xml");
        layout.setOutputDirectory(IPTVBoss.getMainFolder() + "output");
        layout.setNewSourceCategories(new ArrayList<>());
        IPTVBoss.getLayoutManager().addNewLayout(layout);
        User user = IPTVBoss.getSourceManager().addNewUser();
        SyncSchedule schedule = new SyncScheduleRepository(db).save(new SyncSchedule(0, "Nightly", true,
                List.of(LocalTime.of(3, 30)), true, List.of(source.getSourceId()), false, List.of(), true, true, "nightly"));

        // The reload replaces the Database object; assertNotSame proves it, so the values below
        // come from storage and not from the objects still held in memory.
        IPTVBoss.reloadSettingsAndDatabase(false);

        assertNotSame(db, IPTVBoss.getDatabase());
        Source loaded = IPTVBoss.getSourceManager().getSource(source.getSourceId());
        // The stored type m3u brings the source back as an M3USource.
        assertInstanceOf(M3USource.class, loaded);
        assertEquals(List.of("Living Room", "http://127.0.0.1:18200/list.m3u", "0x112233ff"),
                List.of(loaded.getName(), loaded.getUrl(), loaded.getColor()));
        Layout loadedLayout = IPTVBoss.getLayoutManager().getLayout(layout.getLayoutId());
        assertEquals(List.of("Family", "Family.m3u", 100),
                List.of(loadedLayout.getName(), loadedLayout.getM3uFileName(), loadedLayout.getStartingChannelNumber()));
        User loadedUser = IPTVBoss.getSourceManager().getUser(user.getUserNumber());
        // The first user on a fresh runtime is named USER1, and the generated password survives
        // the reload.
        assertEquals(List.of("USER1", user.getPassword()), List.of(loadedUser.getUserName(), loadedUser.getPassword()));
        assertEquals(source.getSourceId(), loadedUser.getCredentials().getFirst().getSourceId());
        // A new repository on the reloaded database, so the schedule is read back from storage.
        SyncSchedule loadedSchedule = new SyncScheduleRepository(IPTVBoss.getDatabase()).getById(schedule.id()).orElseThrow();
        assertEquals(List.of("Nightly", List.of(LocalTime.of(3, 30)), List.of(source.getSourceId())),
                List.of(loadedSchedule.name(), loadedSchedule.triggerTimes(), loadedSchedule.sourceIds()));
    }
}
