/*
 * Checks the text lookup behind the GUI. Every text key named in the main sources must exist in
 * the bundled English defaults, and format must fill variables and fall back to the key itself
 * when no text is found.
 */
package io.github.mivivia.iptvboss.utils.text;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TextFormatterTest {

    /** A key missing from english.yaml shows as the raw key in the GUI: every key the sources name must be there. */
    @Test
    void everyTextKeyTheSourcesUseIsInEnglishYaml() throws IOException {
        LanguageHandler english = TextFormatter.loadDefaults();
        // keys passed to format(...) and keys handed on to helpers ("section.key" literals of a known section)
        Pattern keys = Pattern.compile("\\.format\\(\\s*\"([A-Za-z0-9_]+\\.[A-Za-z0-9_]+)\"\\s*\\)|\"((?:"
                + String.join("|", english.getTextValues().keySet()) + ")\\.[A-Za-z0-9_]+)\"");
        Set<String> used = new TreeSet<>();
        // The relative path resolves against the working directory, so the test must run from the
        // project root.
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                Matcher matcher = keys.matcher(Files.readString(file));
                while (matcher.find()) {
                    used.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
                }
            }
        }
        // Without this guard, a broken pattern or path would find nothing and the next assertion
        // would pass on an empty set.
        assertTrue(used.size() > 500, "the scan found the keys");
        // An empty getText result marks a missing key, and a failure lists all the missing keys at
        // once.
        assertEquals(Set.of(), used.stream().filter(key -> english.getText(key).isEmpty()).collect(Collectors.toSet()));
    }

    @Test
    void formatFillsPlaceholdersAndShowsAnUnknownKeyAsItself() {
        TextFormatter.setLanguageHandler(TextFormatter.loadDefaults());
        // The provider variable fills the placeholder in the cloudProvider.auth text.
        assertEquals("Authorize Dropbox", new TextFormatter().setVariable("provider", "Dropbox").format("cloudProvider.auth"));
        // An unknown key inside a known section and a key with no section both come back as the
        // key unchanged.
        assertEquals("menus.noSuchKey", new TextFormatter().format("menus.noSuchKey"));
        assertEquals("noSection", new TextFormatter().format("noSection"));
    }
}
