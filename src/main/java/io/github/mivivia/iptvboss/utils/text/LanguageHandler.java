/*
 * Holds UI text as sections of key-to-text maps and looks entries up by two-part keys.
 * copyDefaults fills any missing entries from the bundled english.yaml. It then writes the merged
 * result to a per-language YAML file under the main folder. Jackson reads and writes the text
 * through the textValues getter and setter.
 */
package io.github.mivivia.iptvboss.utils.text;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Objects;

public class LanguageHandler implements Serializable {

    /**
     * The outer key is the section, and the inner key is the entry within it.
     */
    private HashMap<String, HashMap<String, String>> textValues = new HashMap<>();

    public LanguageHandler() {
    }

    public void setTextValues(HashMap<String, HashMap<String, String>> textValues) {
        this.textValues = textValues;
    }

    public HashMap<String, HashMap<String, String>> getTextValues() {
        return textValues;
    }

    public String getText(String keyString) {
        // The key must split into exactly two parts: menu.open reads section menu, entry open. A
        // key like a.b.c, a key with no dot, or a key ending in a dot returns the empty string, as
        // does a missing section or entry.
        String[] keyParts = keyString.split("\\.");
        if (keyParts.length != 2) {
            return "";
        }
        HashMap<String, String> keys = textValues.get(keyParts[0]);
        if (keys == null) {
            return "";
        }
        String text = keys.get(keyParts[1]);
        if (text == null) {
            return "";
        }
        return text;
    }

    public void copyDefaults(String lang) {
        InputStream src = IPTVBoss.class.getResourceAsStream("english.yaml");
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        try {
            LanguageHandler defaults = mapper.readValue(src, LanguageHandler.class);
            for (String key : defaults.getTextValues().keySet()) {
                // Existing sections and entries are kept, and only absent or null entries take the
                // English text, so a partial translation is completed rather than overwritten.
                textValues.computeIfAbsent(key, k -> new HashMap<>());
                for (String entryKey : defaults.getTextValues().get(key).keySet()) {
                    if (textValues.get(key).get(entryKey) == null) {
                        textValues.get(key).put(entryKey, defaults.getTextValues().get(key).get(entryKey));
                    }
                }
            }
            Objects.requireNonNull(src).close();
            String path = IPTVBoss.getMainFolder() + "langs/";
            File folder = new File(path);
            Utils.makeDirectories(folder);
            // Saves to langs/<lang>.yaml. Failures here and while reading the defaults are only
            // logged at INFO, and textValues keeps whatever merge was already done.
            mapper.writeValue(new File(path + lang + ".yaml"), this);
        } catch (IOException | NullPointerException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
    }
}
