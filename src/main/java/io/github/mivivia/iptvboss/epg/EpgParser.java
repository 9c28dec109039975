/*
 * Gets XMLTV guide data for each EPG source and loads it into per-source EPG databases and channel
 * lists, and builds single Programme records from parsed elements. The constructor loads a
 * station-name mapping table into zap, which the sync parser and addCommonNames use to add
 * alternative channel names. getEpgProgrammes(source) reuses or fetches the cached XML file, then
 * rebuilds that source's programme, channel and language tables from it by SAX parsing.
 * syncEpgSource always fetches a fresh copy: custom sources are parsed as XML with
 * EpgChannelParser, and other sources are restored from a gzipped SQL dump, after which their
 * channels are merged into the source. Cache and temp files share the name pattern display name
 * plus an extension, which ties the steps together.
 */
package io.github.mivivia.iptvboss.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.EPGDatabase;
import io.github.mivivia.iptvboss.epg.SAXHandlers.AmpersandEscapingReader;
import io.github.mivivia.iptvboss.epg.SAXHandlers.EpgChannelParser;
import io.github.mivivia.iptvboss.epg.SAXHandlers.EpgElementParser;
import io.github.mivivia.iptvboss.epg.SAXHandlers.EpgElementParserCustom;
import io.github.mivivia.iptvboss.epg.SAXHandlers.SaxErrorHandler;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.requests.DropboxUrlNormalizer;
import io.github.mivivia.iptvboss.utils.requests.RequestManager;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPInputStream;

import javafx.application.Platform;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.input.BOMInputStream;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class EpgParser {
    /**
     * Remote mapping list, downloaded again each time an EpgParser is built; the local copy keeps
     * the same file name under the cache directory.
     */
    private static final String STATION_MAPPINGS_URL = "https://downloads.mappings.example/stationmappings32.txt";
    private static final String STATION_MAPPINGS_CACHE_FILE = "stationmappings32.txt";
    /**
     * Filled only by loadStationMappings: the key is the first ";;" field of a line and the value
     * is the second. A value may join several names with "::", and addCommonNames splits them.
     */
    private final HashMap<String, String> zap;
    /**
     * Output pattern for stored programme times: year-month-day, then 24-hour
     * hours:minutes:seconds. A DateTimeFormatter is immutable, so one static instance can be
     * shared.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");

    /**
     * Construction does file and network I/O: it places the XMLTV DTD in the main folder when
     * missing, then downloads and loads the station mappings.
     */
    public EpgParser() {
        String path = IPTVBoss.getMainFolder();
        Path path1 = Paths.get(path + "/xmltv.dtd");
        // Copies only when the file is absent, so an existing DTD is never replaced.
        // REPLACE_EXISTING only matters if the file appears between the check and the copy.
        if (!Files.exists(path1)) {
            try {
                InputStream src = IPTVBoss.class.getResourceAsStream("xmltv.dtd");
                // getResourceAsStream yields null when the resource is not bundled; nothing is
                // copied then and no error is raised.
                if (src != null) {
                    Files.copy(src, path1, StandardCopyOption.REPLACE_EXISTING);
                    src.close();
                }
            } catch (IOException ex) {
                // The error dialog is posted to the JavaFX thread only off the thread named
                // "main"; on that thread the copy failure is dropped without notice.
                if (!Thread.currentThread().getName().equalsIgnoreCase("main")) {
                    Runnable runnable = () -> {
                        IPTVBoss.getErrorHandler().handleError(
                                new TextFormatter().format("errors.epgParserError"),
                                new TextFormatter().format("errors.epgParserErrorMessage"), ex
                        );
                    };
                    Platform.runLater(runnable);
                }
            }
        }

        // Must be created before loadStationMappings, which writes into it.
        zap = new HashMap<>();
        loadStationMappings();
    }

    private void loadStationMappings() {
        // Paths are joined by plain concatenation, so the directory strings must already end in a
        // separator for the file to land inside them.
        File cacheFile = new File(IPTVBoss.getCacheDirectory() + STATION_MAPPINGS_CACHE_FILE);
        File tempFile = new File(IPTVBoss.getTempDirectory() + STATION_MAPPINGS_CACHE_FILE);
        // Downloads to the temp directory first, so a failed download never touches the cached
        // copy; the cache is replaced only after the download reports success.
        boolean downloaded = RequestManager.download(STATION_MAPPINGS_URL, tempFile.getPath(), true, true);
        if (downloaded && tempFile.exists()) {
            try {
                Files.copy(tempFile.toPath(), cacheFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                IPTVBoss.getMainLogger().write("Failed to refresh cached station mappings file.", LogLevel.INFO);
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            } finally {
                // The temp copy is removed whether the copy into the cache worked or not.
                Utils.deleteFile(tempFile);
            }
        }

        // When the download fails, the older cached file is used. With neither file present, zap
        // stays empty and later name enrichment adds nothing.
        if (!cacheFile.exists()) {
            IPTVBoss.getMainLogger().write("Station mappings download failed and no cached mappings file was available.", LogLevel.INFO);
            return;
        }

        try (Scanner sc = new Scanner(new BufferedInputStream(Files.newInputStream(cacheFile.toPath())))) {
            while (sc.hasNextLine()) {
                String line = sc.nextLine();
                // A line "A;;B" maps A to B. A line with no ";;" gives one part and is skipped,
                // fields after the second are ignored, and a repeated key keeps the later line's
                // value.
                String[] parts = line.split(";;");
                if (parts.length > 1) {
                    zap.put(parts[0], parts[1]);
                }
            }
        } catch (IOException e) {
            IPTVBoss.getMainLogger().write("Failed to load station mappings file: " + cacheFile.getAbsolutePath(), LogLevel.INFO);
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
    }

    /**
     * Streams a source's cached XML through EpgElementParserCustom for "programme" elements,
     * without opening a database. It is skipped when no cached file exists, or when epgIds is
     * non-null and has no entry for this source id; a null epgIds applies no filter. Failures are
     * only logged.
     */
    public void getEpgProgrammes(EpgSource source, HashMap<Integer, ArrayList<String>> epgIds) {
        File inputFile = new File(IPTVBoss.getCacheDirectory() + source.getDisplayName() + ".xml");
        if (inputFile.exists() && (epgIds == null || epgIds.get(source.getSourceid()) != null)) {
            try (FileInputStream fis = new FileInputStream(inputFile); BufferedInputStream bis = new BufferedInputStream(fis)) {
                // The BOM wrapper drops a leading byte order mark so the parser starts at the
                // markup. The text is always decoded as UTF-8, whatever encoding the XML
                // declaration names, and AmpersandEscapingReader filters it before the parser sees
                // it.
                BOMInputStream bomIn = BOMInputStream.builder().setInputStream(bis).get();
                Reader xmlIn = new InputStreamReader(bomIn, StandardCharsets.UTF_8);
                Reader escaper = new AmpersandEscapingReader(xmlIn);
                InputSource is = new InputSource(escaper);
                SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                SAXParser parser = parserFactory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                reader.setErrorHandler(new SaxErrorHandler());
                EpgElementParserCustom handler = new EpgElementParserCustom(source, epgIds, "programme");
                reader.setContentHandler(handler);
                // Lets the parser go on after malformed markup instead of stopping at the first
                // fatal error. The next line stops it from loading the DTD named in the file.
                reader.setFeature("http://apache.org/xml/features/continue-after-fatal-error", true);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                // Do not resolve external entities from downloaded EPG files
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.parse(is);
            } catch (IOException | ParserConfigurationException | SAXException e) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            }
        }
    }

    /**
     * Custom sources run the build through ensureCustomDatabaseCreated with the build as a
     * callback; other sources build directly. The result is whatever that path returns.
     */
    public boolean getEpgProgrammes(EpgSource source) {
        if (source instanceof EpgSourceCustom epgSourceCustom) {
            return epgSourceCustom.ensureCustomDatabaseCreated(() -> buildEpgProgrammes(source));
        }

        return buildEpgProgrammes(source);
    }

    /**
     * Reuses the cached XML when present and fetches it only when absent. It then drops and
     * recreates the source's programme, channel and language tables and fills them in one SAX
     * pass.
     */
    private boolean buildEpgProgrammes(EpgSource source) {
        String path = IPTVBoss.getCacheDirectory() + source.getDisplayName() + ".xml";
        File file = new File(path);
        boolean gotFileReady;

        if (!file.exists()) {
            // Any URL containing "http", including https, is downloaded; anything else is treated
            // as a local file path.
            if (source.getUrl().contains("http")) {
                gotFileReady = source instanceof EpgSourceCustom
                        ? downloadCustomEpg(source)
                        : RequestManager.download(source.getUrl(), IPTVBoss.getTempDirectory() + source.getDisplayName() + ".xml", true, false);
            } else {
                // With isLocalFile true, copyFile reads the source URL itself as a file path.
                gotFileReady = copyFile(source, true);
            }

            if (gotFileReady) {
                // Download, custom normalization and local copy all leave the result at the temp
                // path with the ".xml" name, which is then copied into the cache.
                file = new File(IPTVBoss.getTempDirectory() + source.getDisplayName() + ".xml");
                copyFiletoCache(file, source);
            }
        } else {
            gotFileReady = true;
        }

        if (gotFileReady) {
            logNoGuiMemoryPhase("After EPG programme download/cache", source);
        }

        if (!gotFileReady) {
            IPTVBoss.getMainLogger().write("Failed to get EPG for: " + source.getDisplayName(), LogLevel.INFO);
            return false;
        }

        // Always parses the cache path, so freshly fetched and reused files go through the same
        // code.
        file = new File(IPTVBoss.getCacheDirectory() + source.getDisplayName() + ".xml");
        if (file.exists()) {
            EpgElementParser handler = null;
            // Try-with-resources closes both the stream and the database. If openEPGDatabase gives
            // null, no parsing happens and the method still returns true.
            try (BufferedInputStream bis = new BufferedInputStream(Files.newInputStream(file.toPath())); EPGDatabase database = IPTVBoss.openEPGDatabase(source.getDBName())) {
                if (database != null) {
                    // Tables are dropped and recreated before parsing, so each build replaces the
                    // earlier contents instead of appending to them.
                    database.dropProgramsTable();
                    database.createProgramsTable();
                    database.dropChannelsTable();
                    database.createEpgChannelsTable();
                    database.dropLangsTable();
                    database.createEpgLangsTable();
                    BOMInputStream bomIn = BOMInputStream.builder().setInputStream(bis).get();
                    Reader xmlIn = new InputStreamReader(bomIn, StandardCharsets.UTF_8);
                    Reader escaper = new AmpersandEscapingReader(xmlIn);
                    InputSource is = new InputSource(escaper);
                    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                    SAXParser parser = parserFactory.newSAXParser();
                    XMLReader reader = parser.getXMLReader();
                    reader.setErrorHandler(new SaxErrorHandler());
                    // Any external entity or DTD request resolves to a bare XML declaration, so a
                    // DOCTYPE reference is satisfied locally and no file or URL is read.
                    reader.setEntityResolver((publicId, systemId) -> new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes())));
                    handler = new EpgElementParser(database);
                    reader.setContentHandler(handler);
                    reader.setFeature("http://apache.org/xml/features/continue-after-fatal-error", true);
                    logNoGuiMemoryPhase("Before EPG programme parse", source);
                    reader.parse(is);
                    logNoGuiMemoryPhase("After EPG programme parse", source);
                    // Languages are read back only after the parse has filled the database; the
                    // updated source is then saved in the main database.
                    source.setLangs(database.getEpgLanguages());
                    IPTVBoss.getDatabase().updateEpgSource(source);
                    logNoGuiMemoryPhase("After EPG programme database update/save", source);
                }
            } catch (SAXException | IOException | ParserConfigurationException e) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
                return false;
            } finally {
                // handler is non-null only if construction got that far. This cleanup also runs
                // when the parse throws or the method returns from the catch block.
                if (handler != null) {
                    handler.clearTemporaryState();
                    logNoGuiMemoryPhase("After clearing EPG programme parser temp data", source);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Always fetches a fresh copy, without checking the cache. Custom sources are parsed as XML;
     * all others take the SQL-dump branch, which looks only for the ".sql.gz" file. Returns true
     * only on a completed parse or restore.
     */
    public boolean syncEpgSource(EpgSource source, String lastSync) {
        boolean gotFileReady;
        if (source.getUrl().contains("http")) {
            String filename = IPTVBoss.getTempDirectory() + source.getDisplayName() + ".xml";
            boolean bossSource = false;
            if (source instanceof EpgSourceBoss) {
                // Only EpgSourceBoss sources download to a ".sql.gz" name, and only for them is
                // the last download flag true.
                filename = IPTVBoss.getTempDirectory() + source.getDisplayName() + ".sql.gz";
                bossSource = true;
            }

            gotFileReady = source instanceof EpgSourceCustom
                    ? downloadCustomEpg(source)
                    : RequestManager.download(source.getUrl(), filename, true, bossSource);
        } else {
            gotFileReady = copyFile(source, true);
        }

        if (gotFileReady) {
            logNoGuiMemoryPhase("After EPG download", source);
        }

        if (!gotFileReady) {
            IPTVBoss.getMainLogger().write("Failed to get EPG for: " + source.getDisplayName(), LogLevel.INFO);
            return false;
        }

        File file;
        // Custom branch: parse the normalized temp XML that downloadCustomEpg or copyFile wrote.
        if (source instanceof EpgSourceCustom) {
            IPTVBoss.getMainLogger().write("Parsing Custom EPG for: " + source.getDisplayName(), LogLevel.INFO);
            file = new File(IPTVBoss.getTempDirectory() + source.getDisplayName() + ".xml");
            if (file.exists()) {
                EpgChannelParser handler = null;
                try (BufferedInputStream bis = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
                    BOMInputStream bomIn = BOMInputStream.builder().setInputStream(bis).get();
                    Reader xmlIn = new InputStreamReader(bomIn, StandardCharsets.UTF_8);
                    Reader escaper = new AmpersandEscapingReader(xmlIn);
                    InputSource is = new InputSource(escaper);
                    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                    SAXParser parser = parserFactory.newSAXParser();
                    XMLReader reader = parser.getXMLReader();
                    reader.setErrorHandler(new SaxErrorHandler());
                    reader.setEntityResolver((publicId, systemId) -> new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes())));
                    // The channel handler gets the source, the lastSync value and the station
                    // mappings loaded at construction.
                    handler = new EpgChannelParser(source, lastSync, zap);
                    reader.setContentHandler(handler);
                    reader.setFeature("http://apache.org/xml/features/continue-after-fatal-error", true);
                    logNoGuiMemoryPhase("Before EPG sync parse", source);
                    reader.parse(is);
                    logNoGuiMemoryPhase("After EPG sync parse", source);
                    logNoGuiMemoryPhase("After EPG database update/save", source);
                    // After a full parse, the file is copied to the cache so getEpgProgrammes can
                    // reuse it without downloading; the temp copy is then deleted.
                    copyFiletoCache(file, source);
                    if (!file.delete()) {
                        IPTVBoss.getMainLogger().write("Failed to delete file: " + file.getName(), LogLevel.INFO);
                    }

                    return true;
                } catch (IOException | SAXException | ParserConfigurationException e) {
                    // A "Premature end of file." message counts as success; this path skips the
                    // cache copy and leaves the temp file in place.
                    if (e.getMessage() != null && e.getMessage().contains("Premature end of file.")) {
                        return true;
                    }
                    // Any other failure shows an error naming the source and deletes the temp
                    // file, so a retry downloads again.
                    IPTVBoss.getErrorHandler().handleError(
                            new TextFormatter().setVariable("epg", source.getDisplayName()).format("errors.epgParsingError"),
                            new TextFormatter().setVariable("epg", source.getDisplayName()).format("errors.epgParsingErrorMessage"),
                            e
                    );
                    if (!file.delete()) {
                        IPTVBoss.getMainLogger().write("Failed to delete file: " + file.getName(), LogLevel.INFO);
                    }
                    return false;
                } finally {
                    // Runs after every return above, so parser temporary state is cleared on
                    // success, on the early success and on failure.
                    if (handler != null) {
                        handler.clearTemporaryState();
                        logNoGuiMemoryPhase("After clearing EPG sync parser temp data", source);
                    }
                }
            }
        } else {
            // SQL-dump branch: the gzip archive in temp is extracted beside it as a ".sql" file of
            // the same display name.
            file = new File(IPTVBoss.getTempDirectory() + source.getDisplayName() + ".sql.gz");
            File sqlFile = new File(IPTVBoss.getTempDirectory() + source.getDisplayName() + ".sql");
            if (file.exists()) {
                IPTVBoss.getMainLogger().write("Extracting SQL for: " + source.getDisplayName(), LogLevel.INFO);
                boolean extracted = extractGzFile(file, sqlFile);
                if (!extracted) {
                    IPTVBoss.getMainLogger().write("Failed to extract file: " + file.getName(), LogLevel.INFO);
                    return false;
                }
                if (sqlFile.exists()) {
                    IPTVBoss.getMainLogger().write("Closing EPG Database for: " + source.getDisplayName(), LogLevel.INFO);
                    // Viewer EPG databases are closed, blocking until done, before the old
                    // database file is deleted, so the delete isn't blocked by an open handle.
                    IPTVBoss.closeViewerEpgDatabasesBlocking("EPG database refresh for " + source.getDisplayName());

                    File oldFile = new File(IPTVBoss.getCacheDirectory() + source.getDBName() + ".mv.db");
                    if (oldFile.exists()) {
                        IPTVBoss.getMainLogger().write("Deleting old EPG Database for: " + source.getDisplayName(), LogLevel.INFO);
                        Utils.deleteFile(oldFile);
                        try {
                            // A short pause after the delete before reopening. An interrupt during
                            // it becomes a RuntimeException that leaves this method.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    EPGDatabase database = null;
                    try {
                        // Opens or creates the database under the source's name; the string labels
                        // the operation. Any exception is logged and the sync fails.
                        database = EPGDatabase.openWithRecovery(source.getDBName(), "EPG SQL restore for " + source.getDisplayName(), true);
                    } catch (Exception e) {
                        IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
                        return false;
                    }

                    IPTVBoss.getMainLogger().write("Restoring SQL for " + source.getDisplayName() + " from file: " + sqlFile.getName(), LogLevel.INFO);
                    Path path = Paths.get(sqlFile.getPath());
                    // The restore gets a new latch of count one that this method never waits on.
                    // The database is closed for file work before the result is checked, so it is
                    // closed on both outcomes.
                    boolean restored = database.restore(path.toString(), new CountDownLatch(1));
                    database.closeForFileOperation("EPG SQL restore for " + source.getDisplayName());
                    if (!restored) {
                        IPTVBoss.getMainLogger().write("Failed to restore SQL for: " + source.getDisplayName(), LogLevel.INFO);
                        return false;
                    }
                    logNoGuiMemoryPhase("After EPG database restore", source);
                    // The dump and the archive are deleted only after a successful restore; a
                    // failed restore leaves both in temp.
                    IPTVBoss.getMainLogger().write("Deleting SQL file: " + sqlFile.getName(), LogLevel.INFO);
                    Utils.deleteFile(sqlFile);
                    IPTVBoss.getMainLogger().write("Deleting GZ file: " + file.getName(), LogLevel.INFO);
                    Utils.deleteFile(file);

                    IPTVBoss.getMainLogger().write("Opening EPG Database for: " + source.getDisplayName(), LogLevel.INFO);
                    boolean newChannel = false;
                    EpgRealChannel epgRealChannel = null;
                    IPTVBoss.getMainLogger().write("     Opening EPG Database for: " + source.getDisplayName(), LogLevel.VERBOSE);

                    // Reopens the restored database to read its channels; try-with-resources
                    // closes it on every exit.
                    try (EPGDatabase loadedDatabase = IPTVBoss.openEPGDatabase(source.getDBName())) {
                        if (loadedDatabase != null) {
                            IPTVBoss.getMainLogger().write("     Parsing EPG for: " + source.getDisplayName(), LogLevel.VERBOSE);
                            ArrayList<XMLChannel> channels = loadedDatabase.getChannels();
                            if (channels == null) {
                                IPTVBoss.getMainLogger().write("Failed to read restored EPG channels for: " + source.getDisplayName(), LogLevel.INFO);
                                return false;
                            }
                            for (XMLChannel channel : channels) {
                                // Restored channels are matched by id: an existing EpgRealChannel
                                // is updated, a missing one is created, and an existing channel of
                                // another EpgChannel type is left as is because epgRealChannel
                                // stays null.
                                EpgChannel chan = source.getEpgChannel(channel.getId());
                                if (chan instanceof EpgRealChannel) {
                                    epgRealChannel = (EpgRealChannel) chan;
                                }
                                if (chan == null) {
                                    epgRealChannel = new EpgRealChannel();
                                    epgRealChannel.setOriginalId(channel.getId());
                                    int count = 1;
                                    String epgidKey = channel.getId();
                                    // Keys grow by appending: if "abc" is taken it tries "abc1"
                                    // (count becomes 2), then "abc12", then "abc123", until a free
                                    // key is found.
                                    while (IPTVBoss.getDatabase().hasEpgidKey(epgidKey)) {
                                        epgidKey = epgidKey + count;
                                        count++;
                                    }
                                    epgRealChannel.setId(epgidKey);
                                    newChannel = true;
                                }

                                if (epgRealChannel != null) {
                                    epgRealChannel.setSourceId(source.getSourceid());
                                    epgRealChannel.setLogo(channel.getLogo());
                                    epgRealChannel.setLastSync(lastSync);
                                    // The names list from the restored channel is extended in
                                    // place with the original id and then the mapped alternatives,
                                    // and set on the channel.
                                    ArrayList<String> names = channel.getNames();
                                    names.add(epgRealChannel.getOriginalId());
                                    addCommonNames(names);
                                    epgRealChannel.setNames(names);
                                    if (newChannel) {
                                        source.addEpgChannel(epgRealChannel);
                                    } else {
                                        source.updateChannel(epgRealChannel);
                                    }
                                }

                                // Reset for each channel so one channel's state can't carry into
                                // the next.
                                newChannel = false;
                                epgRealChannel = null;
                            }
                            source.setLangs(loadedDatabase.getEpgLanguages());
                        }
                    } catch (RuntimeException e) {
                        IPTVBoss.getMainLogger().write("Failed while reopening restored EPG database for " + source.getDisplayName() + ": " + e.getMessage(), LogLevel.INFO);
                        IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
                        return false;
                    }

                    // Reuses the sync cleanup log label to mark the end of the restore path.
                    logNoGuiMemoryPhase("After clearing EPG sync parser temp data", source);
                    return true;
                } else {
                    IPTVBoss.getMainLogger().write("   ERROR: Failed to extract file: " + file.getName(), LogLevel.INFO);
                    return false;
                }
            } else {
                IPTVBoss.getMainLogger().write("   ERROR: File Not Found file: " + file.getName(), LogLevel.INFO);
            }
        }

        // Reached when the custom temp XML or the ".sql.gz" archive is missing.
        return false;
    }

    /**
     * Normalizes the URL, downloads to a ".xml.gz" temp name whatever the payload really is, and
     * lets EpgPayloadNormalizer write the ".xml" file the parsers read. The download is deleted in
     * every case, including failed normalization.
     */
    private boolean downloadCustomEpg(EpgSource source) {
        File downloadedFile = new File(IPTVBoss.getTempDirectory() + source.getDisplayName() + ".xml.gz");
        File xmlFile = new File(IPTVBoss.getTempDirectory() + source.getDisplayName() + ".xml");
        String url = DropboxUrlNormalizer.normalize(source.getUrl());
        boolean downloaded = RequestManager.download(url, downloadedFile.getPath(), true, false);
        if (!downloaded) {
            return false;
        }

        try {
            EpgPayloadNormalizer.normalize(downloadedFile, xmlFile);
            return true;
        } catch (IOException e) {
            IPTVBoss.getMainLogger().write("Failed to normalize EPG payload for: " + source.getDisplayName(), LogLevel.INFO);
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return false;
        } finally {
            Utils.deleteFile(downloadedFile);
        }
    }

    private void logNoGuiMemoryPhase(String phase, EpgSource source) {
        IPTVBoss.logNoGuiMemoryUsage(phase + ": " + source.getDisplayName());
    }

    /**
     * Copies the decompressed stream in 1 KB chunks. The output file is opened first, so it is
     * created or emptied even when the archive can't be opened. A corrupt archive shows up as an
     * IOException, which is logged, and false is returned.
     */
    private boolean extractGzFile(File file, File sqlFile) {
        byte[] buffer = new byte[1024];

        try (FileOutputStream fileOutputStream = new FileOutputStream(sqlFile); BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file.toPath())))) {

            int len;
            while ((len = bis.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, len);
            }

            return true;
        } catch (IOException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return false;
        }
    }

    /**
     * Overwrites the cached copy. A failure is shown through the error handler but not returned,
     * so callers continue either way.
     */
    private void copyFiletoCache(File file, EpgSource source) {
        File target = new File(IPTVBoss.getCacheDirectory() + source.getDisplayName() + ".xml");
        try {
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            IPTVBoss.getErrorHandler().handleError(
                    new TextFormatter().format("errors.copyFailedError"),
                    new TextFormatter().format("errors.copyFailedErrorMessage"),
                    e
            );
        }
    }

    /**
     * Each name is looked up in zap as is, then with every "HD" and "DT" removed from it anywhere
     * in the string. For example, "WXYZDT" with no entry becomes "WXYZ"; if that maps to "A::B",
     * both A and B are added. Duplicates are removed only among the added names, not against the
     * existing list.
     */
    private void addCommonNames(ArrayList<String> names) {
        ArrayList<String> namesToAdd = new ArrayList<>();
        for (String name : names) {
            String altName = name.replace("HD", "");
            altName = altName.replace("DT", "");
            if (zap.get(name) != null) {
                String toAdd = zap.get(name);
                if (toAdd.contains("::")) {
                    String[] toAdds = toAdd.split("::");
                    for (String add : toAdds) {
                        if (!namesToAdd.contains(add)) {
                            namesToAdd.add(add);
                        }
                    }
                } else if (!namesToAdd.contains(toAdd)) {
                    namesToAdd.add(toAdd);
                }
            } else if (zap.get(altName) != null) {
                String toAdd = zap.get(altName);
                if (toAdd.contains("::")) {
                    String[] toAdds = toAdd.split("::");
                    for (String add : toAdds) {
                        if (!namesToAdd.contains(add)) {
                            namesToAdd.add(add);
                        }
                    }
                } else if (!namesToAdd.contains(toAdd)) {
                    namesToAdd.add(toAdd);
                }
            }
        }

        // Added after the loop, because adding to names while iterating it would throw
        // ConcurrentModificationException.
        if (!namesToAdd.isEmpty()) {
            names.addAll(namesToAdd);
        }
    }

    /**
     * Updates the writer's output for the element first, then builds a Programme with base64 title
     * and description, a title language, formatted times and epoch-second timestamps. The id is 0
     * and the EPG id is "0".
     */
    public Programme getProgramme(EpgSource source, XMLElement element) {

        IPTVBoss.getEpgWriter().updateElementOutput(element, source);
        String channelId = element.getA().get("channel");

        //Title
        String title = "";
        String lang = "";

        String description = "";
        String icon = "";

        // When several title entries exist, the loop doesn't break, so the last one whose language
        // matches the preferred language wins; with no match, the first entry is used.
        if (element.getS().containsKey("title")) {
            if (element.getS().get("title").size() > 1) {
                boolean hasPreferredLang = false;
                for (XMLElement titleElement : element.getS().get("title")) {
                    // The match ignores case. A null preferred language never matches, because
                    // equalsIgnoreCase(null) returns false.
                    if (titleElement.getA().get("lang") != null && titleElement.getA().get("lang").equalsIgnoreCase(source.getPreferredLang())) {
                        title = titleElement.getT();
                        lang = titleElement.getA().get("lang");
                        hasPreferredLang = true;
                    }
                }

                if (!hasPreferredLang) {
                    // Fallback to the first entry; its language may be null when that entry has no
                    // "lang" key.
                    title = element.getS().get("title").getFirst().getT();
                    lang = element.getS().get("title").getFirst().getA().get("lang");
                }
            } else {
                title = element.getS().get("title").getFirst().getT();
                lang = element.getS().get("title").getFirst().getA().get("lang");
            }

        }

        //Description
        if (element.getS().containsKey("desc")) {
            // Same choice as for the title: the last preferred-language match wins, else the first
            // entry. The description's language is not stored.
            if (element.getS().get("desc").size() > 1) {
                boolean hasPreferredLang = false;
                for (XMLElement descriptionElement : element.getS().get("desc")) {
                    if (descriptionElement.getA().get("lang") != null && descriptionElement.getA().get("lang").equalsIgnoreCase(source.getPreferredLang())) {
                        description = descriptionElement.getT();
                        hasPreferredLang = true;
                    }
                }

                if (!hasPreferredLang) {
                    description = element.getS().get("desc").getFirst().getT();
                }
            } else {
                description = element.getS().get("desc").getFirst().getT();
            }
        }

        // Expects a 14-digit run of year, month, day, hour, minute and second from the UTC
        // conversion.
        DateTimeFormatter f = DateTimeFormatter.ofPattern("uuuuMMddHHmmss");
        String start = Utils.getUTCTime(element.getA().get("start"));
        String end = Utils.getUTCTime(element.getA().get("stop"));

        LocalDateTime startTime;
        try {
            startTime = LocalDateTime.parse(start, f);
        } catch (DateTimeParseException e) {
            // An unparseable time becomes now minus 365 days, measured by the local clock, which
            // places the programme a year in the past.
            startTime = LocalDateTime.now().minusDays(365);
        }
        LocalDateTime endTime;
        try {
            endTime = LocalDateTime.parse(end, f);
        } catch (DateTimeParseException e) {
            endTime = LocalDateTime.now().minusDays(365);
        }

        icon = EpgIconResolver.getProgrammeIcon(element);


        // Constant ids: the record has no real key until something else assigns one. End and Stop
        // get the same formatted value.
        int epgid = 0;
        Programme programme = new Programme();
        programme.setId(0L);
        programme.setEpg_id("" + epgid);
        programme.setTitle(Utils.encodeBase64(title));
        programme.setLang(lang);
        programme.setStart(getFormattedTime(startTime));
        programme.setEnd(getFormattedTime(endTime));
        programme.setDescription(Utils.encodeBase64(description));
        programme.setChannel_id(channelId);
        // The parsed date-time is read as UTC when turned into epoch seconds.
        programme.setStart_timestamp(getTimestamp(startTime));
        programme.setStop_timestamp(getTimestamp(endTime));
        programme.setStop(getFormattedTime(endTime));
        programme.setIcon(icon);

        return programme;
    }

    private String getFormattedTime(LocalDateTime startTime) {
        return startTime.format(formatter);
    }

    /**
     * Reads the date-time as UTC: one minute past the epoch gives 60.
     */
    private Long getTimestamp(LocalDateTime time) {
        return time.toEpochSecond(ZoneOffset.UTC);
    }

    /**
     * isLocalFile true reads from the source URL as a path; false reads the temp ".xml.gz".
     * Whether the input is gunzipped depends only on the URL ending in ".gz", ignoring case. A
     * missing non-gz input copies nothing and still returns true; only an IOException returns
     * false.
     */
    public boolean copyFile(EpgSource source, boolean isLocalFile) {
        File sourceCopy = new File(source.getUrl());
        if (!isLocalFile) {
            sourceCopy = new File(IPTVBoss.getTempDirectory() + source.getDisplayName() + ".xml.gz");
        }

        try {
            if (source.getUrl().length() > 3 && source.getUrl().substring(source.getUrl().length() - 3).equalsIgnoreCase(".gz")) {
                Utils.unzipXML(sourceCopy, IPTVBoss.getTempDirectory() + source.getDisplayName() + ".xml");
            } else {
                File target = new File(IPTVBoss.getTempDirectory() + source.getDisplayName() + ".xml");
                if (sourceCopy.exists()) {
                    Files.copy(sourceCopy.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }

            }

            return true;
        } catch (IOException ex) {
            return false;
        }
    }
}
