/*
 * Stores one EPG source in its own H2 file under the cache directory: channels in CHANNELS, title
 * languages in LANGS and programmes in PROGRAMS. Channels and languages are written with MERGE,
 * and programmes in a single committed batch. Each programme is saved as the JSON of its
 * XMLElement, together with its channel attribute and a start time in UTC epoch seconds, which
 * getPrograms filters and orders by. restore rebuilds everything from an SQL script. Failures are
 * logged, not thrown; getChannels and getPrograms signal them by returning null.
 */
package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.XMLChannel;
import io.github.mivivia.iptvboss.epg.XMLElement;
import io.github.mivivia.iptvboss.utils.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The per-source EPG store in the cache folder (NAME.mv.db): the source's channels, title languages and programmes.
 * Programmes are kept as compact XMLElement JSON, keyed by channel id and UTC start time.
 */
public class EPGDatabase extends H2FileStore {

    /**
     * Pattern for the fourteen-digit year-to-second time that startTimestamp parses after the UTC
     * conversion; it has no zone part.
     */
    private static final DateTimeFormatter XMLTV_TIME = DateTimeFormatter.ofPattern("uuuuMMddHHmmss");
    // Children are read back through getS() so they keep XMLElement's tag order (no field injection).
    private static final ObjectMapper MAPPER = JsonMapper.builder().disable(MapperFeature.INFER_PROPERTY_MUTATORS)
            .serializationInclusion(JsonInclude.Include.NON_DEFAULT).build();

    public EPGDatabase(String dbName) throws SQLException, ClassNotFoundException {
        // dbName is appended directly to the cache directory string. The second argument names the
        // store in log messages and in its Hikari pool.
        super(IPTVBoss.getCacheDirectory() + dbName, "EPG database " + dbName);
    }

    public static EPGDatabase openWithRecovery(String dbName, String reason, boolean allowStaleLockRecovery)
            throws SQLException, ClassNotFoundException {
        return H2StartupRecovery.openEpgDatabase(dbName, IPTVBoss.getCacheDirectory() + dbName, reason, allowStaleLockRecovery);
    }

    public void createProgramsTable() {
        execute("CREATE TABLE IF NOT EXISTS PROGRAMS (id BIGINT AUTO_INCREMENT PRIMARY KEY, channel VARCHAR, start_ts BIGINT, element CLOB)");
        // The (channel, start_ts) index matches the WHERE and ORDER BY of getPrograms.
        execute("CREATE INDEX IF NOT EXISTS PROGRAMS_CHANNEL_START ON PROGRAMS (channel, start_ts)");
    }

    public void dropProgramsTable() {
        execute("DROP TABLE IF EXISTS PROGRAMS");
    }

    public void createEpgChannelsTable() {
        execute("CREATE TABLE IF NOT EXISTS CHANNELS (id VARCHAR PRIMARY KEY, names CLOB, logo VARCHAR)");
    }

    public void dropChannelsTable() {
        execute("DROP TABLE IF EXISTS CHANNELS");
    }

    public void createEpgLangsTable() {
        execute("CREATE TABLE IF NOT EXISTS LANGS (lang VARCHAR PRIMARY KEY)");
    }

    public void dropLangsTable() {
        execute("DROP TABLE IF EXISTS LANGS");
    }

    public void addNewChannel(XMLChannel channel) {
        // MERGE with KEY (id) replaces a channel already stored under the same id, so adding it
        // again updates its names and logo instead of failing.
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("MERGE INTO CHANNELS (id, names, logo) KEY (id) VALUES (?, ?, ?)")) {
            statement.setString(1, channel.getId());
            // Names are stored as a JSON array and read back as an ArrayList<String> by
            // getChannels.
            statement.setString(2, MAPPER.writeValueAsString(channel.getNames()));
            statement.setString(3, channel.getLogo());
            statement.executeUpdate();
        } catch (SQLException | JsonProcessingException e) {
            log("Failed to store EPG channel " + channel.getId(), e);
        }
    }

    public void addNewLang(String lang) {
        // Adding a language that is already present rewrites the same row, so duplicates collapse
        // into one.
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("MERGE INTO LANGS (lang) KEY (lang) VALUES (?)")) {
            statement.setString(1, lang);
            statement.executeUpdate();
        } catch (SQLException e) {
            log("Failed to store EPG language " + lang, e);
        }
    }

    public void addNewPrograms(ArrayList<XMLElement> programs) {
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("INSERT INTO PROGRAMS (channel, start_ts, element) VALUES (?, ?, ?)")) {
            // With auto-commit off, the whole batch becomes visible in a single commit at the end.
            connection.setAutoCommit(false);
            for (XMLElement program : programs) {
                // Channel and start come from the element's attributes. The full element,
                // attributes included, is also serialized into the CLOB.
                statement.setString(1, program.getA().get("channel"));
                statement.setLong(2, startTimestamp(program.getA().get("start")));
                statement.setString(3, MAPPER.writeValueAsString(program));
                statement.addBatch();
            }
            statement.executeBatch();
            connection.commit();
        } catch (SQLException | JsonProcessingException e) {
            log("Failed to store " + programs.size() + " EPG programmes", e);
        }
    }

    /**
     * Converts the start attribute with Utils.getUTCTime and reads the result as UTC epoch
     * seconds. Any runtime error, including a null or malformed start, yields 0, so the programme
     * is still stored and sorts before every real start time.
     */
    private static long startTimestamp(String start) {
        try {
            return LocalDateTime.parse(Utils.getUTCTime(start), XMLTV_TIME).toEpochSecond(ZoneOffset.UTC);
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /** The stored channels, or null when they can't be read. */
    public ArrayList<XMLChannel> getChannels() {
        ArrayList<XMLChannel> channels = new ArrayList<>();
        try (Connection connection = getConnection(); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT id, names, logo FROM CHANNELS ORDER BY id")) {
            while (resultSet.next()) {
                XMLChannel channel = new XMLChannel();
                channel.setId(resultSet.getString(1));
                String names = resultSet.getString(2);
                // A null names column gives an empty list rather than null.
                channel.setNames(names == null ? new ArrayList<>() : MAPPER.readValue(names, new TypeReference<ArrayList<String>>() { }));
                channel.setLogo(resultSet.getString(3));
                channels.add(channel);
            }
            return channels;
        } catch (SQLException | JsonProcessingException e) {
            log("Failed to read EPG channels", e);
            // Returning null, rather than an empty list, tells the caller that the read failed and
            // not that there are no channels.
            return null;
        }
    }

    public ArrayList<String> getEpgLanguages() {
        ArrayList<String> langs = new ArrayList<>();
        try (Connection connection = getConnection(); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT lang FROM LANGS ORDER BY lang")) {
            while (resultSet.next()) {
                langs.add(resultSet.getString(1));
            }
        } catch (SQLException e) {
            log("Failed to read EPG languages", e);
        }
        // On failure this returns the languages read so far, possibly none, instead of null.
        return langs;
    }

    /** The programmes of one channel starting at or after the given UTC epoch second, in start order; null on failure. */
    public ArrayList<XMLElement> getPrograms(String channelId, long start) {
        ArrayList<XMLElement> programs = new ArrayList<>();
        // Ties on start_ts are broken by id, so programmes with the same start come back in
        // insertion order.
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT element FROM PROGRAMS WHERE channel = ? AND start_ts >= ? ORDER BY start_ts, id")) {
            statement.setString(1, channelId);
            statement.setLong(2, start);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    programs.add(MAPPER.readValue(resultSet.getString(1), XMLElement.class));
                }
            }
            return programs;
        } catch (SQLException | JsonProcessingException e) {
            log("Failed to read EPG programmes for " + channelId, e);
            return null;
        }
    }

    /** Replaces the whole database with an H2 SQL script (a downloaded Boss EPG dump). */
    public boolean restore(String scriptPath, CountDownLatch latch) {
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            // DROP ALL OBJECTS empties the database first, so afterwards it holds only what the
            // script creates.
            statement.execute("DROP ALL OBJECTS");
            try (PreparedStatement runScript = connection.prepareStatement("RUNSCRIPT FROM ?")) {
                runScript.setString(1, scriptPath);
                runScript.execute();
            }
            return true;
        } catch (SQLException e) {
            log("Failed to restore EPG database from " + scriptPath, e);
            return false;
        } finally {
            // Counting down in finally releases a thread waiting on the latch both after success
            // and after an SQLException.
            latch.countDown();
        }
    }
}
