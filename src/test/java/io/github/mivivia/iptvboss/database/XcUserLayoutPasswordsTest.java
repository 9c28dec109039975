/*
 * Checks the per-user, per-layout XC passwords. The first test shows validate accepting only
 * passwords that can sit in an XC URL. The second runs a headless app and shows that each user
 * gets a separate login for every XC layout they may use. That login is tied to the user's current
 * name, survives a settings and database reload, and is dropped with the user. The second test's
 * steps depend on order: a layout is enabled and saved before its password is read.
 */
package io.github.mivivia.iptvboss.database;

import io.github.mivivia.iptvboss.HeadlessRuntime;
import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.User;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class XcUserLayoutPasswordsTest {

    @Test
    void onlyPasswordsThatFitInXcUrlsAreAccepted() {
        // The rejected cases are null, blank, a space inside, the path separator '/', the query
        // separator '&', and 129 characters, which is one more than the 128 accepted below.
        for (String bad : new String[] {null, " ", "two words", "a/b", "a&b", "x".repeat(129)}) {
            assertThrows(IllegalArgumentException.class, () -> XcUserLayoutPasswords.validate(bad), String.valueOf(bad));
        }
        // Letters, digits and this punctuation pass, and a password from generate must pass
        // validate too.
        assertDoesNotThrow(() -> XcUserLayoutPasswords.validate("Ab9._~@!$*:-"));
        assertDoesNotThrow(() -> XcUserLayoutPasswords.validate("x".repeat(128)));
        assertDoesNotThrow(() -> XcUserLayoutPasswords.validate(XcUserLayoutPasswords.generate()));
    }

    @Test
    void eachXcLayoutOfAUserGetsItsOwnLoginThatFollowsTheUserAndSurvivesAReload() throws Exception {
        HeadlessRuntime.start();
        Layout first = newLayout("First");
        Layout second = newLayout("Second");
        User user = IPTVBoss.getSourceManager().addNewUser();
        XcUserLayoutPasswords passwords = IPTVBoss.getDatabase().getXcPasswords();
        // The logins are keyed by user number, which is why renaming the user later keeps them.
        int number = user.getUserNumber();

        // As the user manager does: give the user access to an XC layout.
        first.setXCEnabled(true);
        first.addEnabledUser(number);
        IPTVBoss.getDatabase().updateLayout(first);
        String firstPassword = passwords.password(number, first.getLayoutId());
        // The first login's password is the user's own password with the layout id appended:
        // password "p" and layout 3 give "p3".
        assertEquals(user.getPassword() + first.getLayoutId(), firstPassword);
        // resolve turns a user name and password into a user number and layout id. "USER1" is the
        // name the new user holds at this point.
        assertEquals(new XcUserLayoutPasswords.Login(number, first.getLayoutId()), passwords.resolve("USER1", firstPassword));
        // The user's plain password is not a login for any layout.
        assertNull(passwords.resolve("USER1", user.getPassword()));
        // An empty string, not null, is returned for a layout the user is not enabled on.
        assertEquals("", passwords.password(number, second.getLayoutId()), "no login for a layout the user can't use");

        second.setXCEnabled(true);
        second.addEnabledUser(number);
        IPTVBoss.getDatabase().updateLayout(second);
        // Each layout of the same user gets its own password, so set refuses to reuse the first
        // layout's password on the second.
        assertNotEquals(firstPassword, passwords.password(number, second.getLayoutId()));
        assertThrows(IllegalArgumentException.class, () -> passwords.set(number, second.getLayoutId(), firstPassword));
        passwords.set(number, second.getLayoutId(), "Second-2");
        assertEquals(new XcUserLayoutPasswords.Login(number, second.getLayoutId()), passwords.resolve("USER1", "Second-2"));

        user.setUserName("alice");
        IPTVBoss.getDatabase().updateUser(user);
        // Once updateUser saves the new name, the old name no longer resolves and the logins
        // follow the new one.
        assertNull(passwords.resolve("USER1", "Second-2"));
        assertEquals(new XcUserLayoutPasswords.Login(number, second.getLayoutId()), passwords.resolve("alice", "Second-2"));

        // A copy of an XC layout keeps its users, who get a login for it at once.
        IPTVBoss.getLayoutManager().copyLayout("First copy", first);
        // The copy is looked up by its name to get the id it was given.
        int copyId = IPTVBoss.getLayoutManager().getLayouts().stream()
                .filter(layout -> layout.getName().equals("First copy")).findFirst().orElseThrow().getLayoutId();
        assertEquals(new XcUserLayoutPasswords.Login(number, copyId), passwords.resolve("alice", passwords.password(number, copyId)));

        // The reload builds a new password store from the database, so the login below must come
        // from stored data.
        IPTVBoss.reloadSettingsAndDatabase(false);
        XcUserLayoutPasswords reloaded = IPTVBoss.getDatabase().getXcPasswords();
        assertEquals(new XcUserLayoutPasswords.Login(number, first.getLayoutId()), reloaded.resolve("alice", firstPassword));

        // Removing the user also drops its logins from the reloaded store.
        IPTVBoss.getDatabase().removeUser(IPTVBoss.getSourceManager().getUser(number));
        assertNull(reloaded.resolve("alice", firstPassword));
    }

    /**
     * Registers a layout the way a new one is made, with its own M3U and XML file names and an
     * empty new-source-category list.
     */
    private static Layout newLayout(String name) {
        Layout layout = new Layout(IPTVBoss.getLayoutManager().getNextLayoutId(), name);
        layout.setM3uFileName(name + ".m3u");
        layout.setEpgFileName(name + ".xml");
        layout.setNewSourceCategories(new ArrayList<>());
        IPTVBoss.getLayoutManager().addNewLayout(layout);
        return layout;
    }
}
