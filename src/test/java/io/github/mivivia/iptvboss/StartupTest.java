/*
 * Checks how the headless runtime starts: the schema on a fresh main folder, language files in the
 * main folder that override English and get filled in from it, and resources referenced in the
 * main sources. The resource check scans the Java sources under src/main/java for resource paths
 * and asks the class loader for each one. log joins every log file with a given prefix, sorted by
 * file name, and XCServerHeadlessStartTest uses it as well.
 */
package io.github.mivivia.iptvboss;

import io.github.mivivia.iptvboss.panels.Theme;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartupTest {

    @Test
    void headlessStartCreatesTheSchemaOnAFreshMainFolder() throws Exception {
        // HeadlessRuntime.start returns the main folder, where the logs and langs folders live.
        Path home = HeadlessRuntime.start();
        assertTrue(IPTVBoss.isDatabaseLoaded());
        assertTrue(IPTVBoss.getLayoutManager().getLayouts().isEmpty());
        assertTrue(log(home, "NoGUI").contains("IPTVBoss sync process ready | sources=0"));
    }

    @Test
    void aLanguageFileInTheMainFolderOverridesEnglishAndIsCompletedFromIt() throws Exception {
        Path file = HeadlessRuntime.start().resolve("langs").resolve("test.yaml");
        // The file defines just one key, so the second lookup below must fall back to English.
        Files.writeString(file, "textValues:\n  menus:\n    sources: \"Quellen\"\n");
        try {
            IPTVBoss.loadLanguage("test", false);
            assertEquals("Quellen", new TextFormatter().format("menus.sources"));
            assertEquals("Sources Manager", new TextFormatter().format("menus.sourcesManager"));
            assertTrue(Files.readString(file).contains("Sources Manager"), "missing keys are written into the file");
        } finally {
            // Switches back to English in finally so that later tests see English text.
            IPTVBoss.loadLanguage("english", false);
        }
    }

    @Test
    void everyResourceLoadedBesideIPTVBossExistsAndEachThemeHasAStylesheet() throws IOException {
        // Three alternatives: the argument of getResource or getResourceAsStream on IPTVBoss, any
        // quoted svg_icons path, and any quoted absolute path inside the package; each match fills
        // exactly one group.
        Pattern loaded = Pattern.compile("IPTVBoss\\.class\\.getResource(?:AsStream)?\\(\"([^\"]+)\"\\)"
                + "|\"(svg_icons/[^\"]+)\"|\"(/io/github/mivivia/iptvboss/[^\"]+)\"");
        List<String> names = new ArrayList<>();
        // The path is relative to the working directory, so the test has to run from the project
        // root.
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                Matcher matcher = loaded.matcher(Files.readString(file));
                while (matcher.find()) {
                    names.add(Stream.of(matcher.group(1), matcher.group(2), matcher.group(3))
                            .filter(s -> s != null).findFirst().orElseThrow());
                }
            }
        }
        // Guards against a scan that finds nothing, which would make the next assertion pass
        // without checking anything.
        assertTrue(names.size() > 40, "the scan found the loaded resources");
        // Compared with an empty list so that a failure prints each missing name once.
        assertEquals(List.of(), names.stream().filter(name -> IPTVBoss.class.getResource(name) == null).distinct().toList());
        for (Theme theme : Theme.values()) {
            IPTVBoss.setStyleSheet(theme); // throws when the theme's stylesheet is missing
        }
    }

    /**
     * Matches on the name plus a dash, so a prefix such as NoGUI does not also take logs whose
     * names merely start the same way.
     */
    static String log(Path home, String name) throws IOException {
        try (Stream<Path> logs = Files.list(home.resolve("logs"))) {
            return logs.filter(f -> f.getFileName().toString().startsWith(name + "-")).sorted().map(f -> {
                try {
                    return Files.readString(f);
                } catch (IOException e) {
                    // Rethrown unchecked because the lambda cannot throw IOException.
                    throw new IllegalStateException(e);
                }
            }).collect(Collectors.joining());
        }
    }
}
