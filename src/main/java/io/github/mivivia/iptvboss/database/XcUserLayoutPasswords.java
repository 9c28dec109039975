/*
 * Keeps one password for each pairing of a user with an XC-enabled layout and answers login
 * lookups from an immutable in-memory Snapshot. reconcile, inside its own transaction, fills in
 * missing pairings and deletes rows of users or layouts that no longer exist; refresh runs it and
 * then swaps in a new Snapshot from load. ready loads the Snapshot on the first lookup, and close
 * drops it so that a later lookup reloads it. set writes one password inside database.xcMutation
 * after checking that the same user has no other layout with it, and reconcile keeps that same
 * rule when it fills in passwords.
 */
package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Per-user, per-layout XC passwords (table XC_USER_LAYOUT_PASSWORDS) with an in-memory login cache.
 * Every XC-enabled layout a user is assigned to gets its own password; a login (username + password)
 * resolves to exactly one user and layout. A missing password defaults to the user's XC password
 * followed by the layout id, else a generated one.
 */
public class XcUserLayoutPasswords {

    public record Login(int userNumber, int layoutId) {
    }

    /**
     * logins maps user name to password to Login for resolve; passwords maps Login to password for
     * password and generateForUser. Both are unmodifiable copies built by load.
     */
    private record Snapshot(Map<String, Map<String, Login>> logins, Map<Login, String> passwords) {
    }

    private static final String TABLE = "XC_USER_LAYOUT_PASSWORDS";
    /**
     * Accepted passwords are 1 to 128 characters long, made of letters, digits and . _ ~ @ ! $ * :
     * -.
     */
    private static final Pattern VALID = Pattern.compile("[A-Za-z0-9._~@!$*:-]{1,128}");
    private static final String ALPHABET = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int GENERATED_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Database database;
    /**
     * volatile: readers see either a complete Snapshot or null, never a partly built one. Writers
     * replace it while holding the object's lock.
     */
    private volatile Snapshot snapshot;

    public XcUserLayoutPasswords(Database database) {
        this.database = database;
    }

    /** True once the login cache is loaded; loads it on first use while the database is open. */
    public boolean ready() {
        // A load is tried only when no Snapshot exists and the database is open. A failed load
        // reports not ready, and the next call tries again.
        if (snapshot == null && database.isOpen()) {
            try {
                refresh();
            } catch (RuntimeException ignored) {
                return false;
            }
        }
        return snapshot != null;
    }

    /** Completes missing passwords and reloads the login cache from the database. */
    public synchronized void refresh() {
        try (Connection connection = database.getConnection()) {
            reconcileInTransaction(connection);
            // reconcile runs first, so the loaded Snapshot already includes passwords for new
            // assignments.
            snapshot = load(connection);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load XC layout passwords", e);
        }
    }

    /** Gives every user/XC-layout assignment a password and drops rows of deleted users and layouts. */
    public synchronized void reconcile() throws SQLException {
        try (Connection connection = database.getConnection()) {
            reconcileInTransaction(connection);
            // Inside an XC mutation the cache is refreshed after the commit.
            if (!database.isXcMutationActive() && snapshot != null) snapshot = load(connection);
        }
    }

    private void reconcileInTransaction(Connection connection) throws SQLException {
        // With auto-commit off, the cleanup and the inserts form one unit. Any SQL or runtime
        // error rolls all of them back and is then rethrown.
        connection.setAutoCommit(false);
        try {
            reconcile(connection);
            connection.commit();
        } catch (SQLException | RuntimeException e) {
            connection.rollback();
            throw e;
        }
    }

    public void close() {
        snapshot = null;
    }

    /** The user and layout that this username and password were issued for, or null. */
    public Login resolve(String username, String password) {
        // Null input or an unloaded cache gives null, the same answer as a wrong password.
        if (username == null || password == null || !ready()) return null;
        Map<String, Login> logins = snapshot.logins().get(username);
        return logins == null ? null : logins.get(password);
    }

    /** The XC password of this user for this layout, or "" when none is set. */
    public String password(int userNumber, int layoutId) {
        if (!ready()) return "";
        // Login is a record, so a newly built Login(userNumber, layoutId) is equal to the stored
        // key and finds its entry.
        String password = snapshot.passwords().get(new Login(userNumber, layoutId));
        return password == null ? "" : password;
    }

    /** A new password that none of this user's layouts uses. */
    public String generateForUser(int userNumber) {
        Set<String> used = new HashSet<>();
        if (ready()) {
            snapshot.passwords().forEach((login, password) -> {
                if (login.userNumber() == userNumber) used.add(password);
            });
        }
        String password;
        // Generation repeats until the result differs from every password this user already has.
        // Without a Snapshot the set is empty, so the first result is used.
        do {
            password = generate();
        } while (used.contains(password));
        return password;
    }

    /** Sets the password of one user's layout; it must be valid and unused by the user's other layouts. */
    public void set(int userNumber, int layoutId, String password) {
        // Validation runs before the mutation starts, so an unacceptable password never reaches
        // the database.
        validate(password);
        database.xcMutation(() -> {
            try (Connection connection = database.getConnection()) {
                ensureTable(connection);
                // layout_id <> ? excludes the row being replaced, so setting a layout's current
                // password again passes the check.
                try (PreparedStatement check = connection.prepareStatement("SELECT COUNT(*) FROM " + TABLE
                        + " WHERE user_number = ? AND layout_id <> ? AND password = ?")) {
                    check.setInt(1, userNumber);
                    check.setInt(2, layoutId);
                    check.setString(3, password);
                    try (ResultSet rows = check.executeQuery()) {
                        if (rows.next() && rows.getInt(1) > 0)
                            throw new IllegalArgumentException("Password is already used by another layout for this user.");
                    }
                }
                // MERGE with KEY (user_number, layout_id) inserts a new row or overwrites the
                // existing password.
                try (PreparedStatement merge = connection.prepareStatement("MERGE INTO " + TABLE
                        + " (user_number, layout_id, password) KEY (user_number, layout_id) VALUES (?, ?, ?)")) {
                    merge.setInt(1, userNumber);
                    merge.setInt(2, layoutId);
                    merge.setString(3, password);
                    merge.executeUpdate();
                }
            } catch (SQLException e) {
                throw new IllegalStateException("Failed to save the XC layout password", e);
            }
            return null;
        });
    }

    /** Throws IllegalArgumentException when the password cannot be used in XC URLs. */
    public static void validate(String password) {
        if (password == null || password.isBlank())
            throw new IllegalArgumentException("A password is required.");
        if (!VALID.matcher(password).matches())
            throw new IllegalArgumentException("Passwords may use up to 128 letters, digits and . _ ~ @ ! $ * : - characters.");
    }

    /**
     * Each of the 12 characters is drawn independently from ALPHABET with SecureRandom, which
     * gives 56^12 possible passwords.
     */
    public static String generate() {
        StringBuilder password = new StringBuilder(GENERATED_LENGTH);
        for (int i = 0; i < GENERATED_LENGTH; i++) password.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        return password.toString();
    }

    private static void ensureTable(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS " + TABLE + " (user_number INT NOT NULL, layout_id INT NOT NULL,"
                    + " password VARCHAR NOT NULL, PRIMARY KEY (user_number, layout_id))");
        }
    }

    private static void reconcile(Connection connection) throws SQLException {
        ensureTable(connection);
        // users maps each user number to its account password. assignments collects, for each
        // existing user, the XC-enabled layouts that list that user.
        Map<Integer, String> users = new HashMap<>();
        Map<Integer, Set<Integer>> assignments = new HashMap<>();
        Set<Integer> layouts = new HashSet<>();
        try (Statement statement = connection.createStatement()) {
            try (ResultSet rows = statement.executeQuery("SELECT user_number, password FROM USERS")) {
                while (rows.next()) users.put(rows.getInt(1), rows.getString(2));
            }
            try (ResultSet rows = statement.executeQuery("SELECT layoutid, xcenabled, users FROM LAYOUTS")) {
                while (rows.next()) {
                    int layoutId = rows.getInt(1);
                    layouts.add(layoutId);
                    String assigned = rows.getString(3);
                    // Layouts with XC turned off or with no assigned users get no rows.
                    if (!rows.getBoolean(2) || assigned == null || assigned.isBlank()) continue;
                    try {
                        // The users column is a JSON array of user numbers. Numbers with no USERS
                        // row are ignored, and unreadable JSON aborts the reconcile as an
                        // SQLException.
                        for (int userNumber : MAPPER.readValue(assigned, int[].class))
                            if (users.containsKey(userNumber))
                                assignments.computeIfAbsent(userNumber, key -> new HashSet<>()).add(layoutId);
                    } catch (java.io.IOException e) {
                        throw new SQLException("Unreadable users of layout " + layoutId, e);
                    }
                }
            }
            // Rows whose user or layout was deleted are removed before the existing passwords are
            // read, so those passwords no longer block reuse.
            statement.executeUpdate("DELETE FROM " + TABLE + " WHERE user_number NOT IN (SELECT user_number FROM USERS)"
                    + " OR layout_id NOT IN (SELECT layoutid FROM LAYOUTS)");
        }
        // The remaining rows decide which assignments already have a password and which passwords
        // each user already uses.
        Map<Login, String> existing = load(connection).passwords();
        Map<Integer, Set<String>> used = new HashMap<>();
        existing.forEach((login, password) -> used.computeIfAbsent(login.userNumber(), key -> new HashSet<>()).add(password));
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO " + TABLE + " (user_number, layout_id, password) VALUES (?, ?, ?)")) {
            for (Map.Entry<Integer, Set<Integer>> entry : assignments.entrySet()) {
                int userNumber = entry.getKey();
                Set<String> taken = used.computeIfAbsent(userNumber, key -> new HashSet<>());
                for (int layoutId : entry.getValue()) {
                    if (existing.containsKey(new Login(userNumber, layoutId))) continue;
                    String userPassword = users.get(userNumber);
                    // The default is the account password followed by the layout id; for example,
                    // "abc" and layout 7 give "abc7". A blank account password, a result that
                    // fails VALID, or one this user already uses is replaced by a generated
                    // password.
                    String password = userPassword == null || userPassword.isBlank() ? null : userPassword + layoutId;
                    if (password == null || !VALID.matcher(password).matches() || taken.contains(password)) {
                        do {
                            password = generate();
                        } while (taken.contains(password));
                    }
                    // Adding each chosen password to taken keeps two new layouts of the same user
                    // from getting the same value.
                    taken.add(password);
                    insert.setInt(1, userNumber);
                    insert.setInt(2, layoutId);
                    insert.setString(3, password);
                    insert.addBatch();
                }
            }
            insert.executeBatch();
        }
    }

    private static Snapshot load(Connection connection) throws SQLException {
        ensureTable(connection);
        Map<String, Map<String, Login>> logins = new HashMap<>();
        Map<Login, String> passwords = new HashMap<>();
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT p.user_number, p.layout_id, p.password, u.user_name FROM "
                     + TABLE + " p JOIN USERS u ON u.user_number = p.user_number")) {
            while (rows.next()) {
                Login login = new Login(rows.getInt(1), rows.getInt(2));
                passwords.put(login, rows.getString(3));
                String userName = rows.getString(4);
                if (userName != null) logins.computeIfAbsent(userName, key -> new HashMap<>()).put(rows.getString(3), login);
            }
        }
        return new Snapshot(Map.copyOf(logins), Map.copyOf(passwords));
    }
}
