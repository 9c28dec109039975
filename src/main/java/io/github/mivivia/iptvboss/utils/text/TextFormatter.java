/*
 * Turns a text key into display text: the shared LanguageHandler supplies the template, and each
 * TextFormatter fills its {name} placeholders with values given through chained setVariable calls.
 * Unless setLanguageHandler stored a handler first, one is built lazily from the bundled
 * english.yaml.
 */
package io.github.mivivia.iptvboss.utils.text;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import io.github.mivivia.iptvboss.IPTVBoss;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Looks user-facing text up by key ("section.name") in the loaded language and fills its {variable} placeholders.
 * Until a language is set (IPTVBoss.loadLanguage), the bundled english.yaml is used.
 */
public class TextFormatter {

    private static volatile LanguageHandler languageHandler;

    private final Map<String, String> variables = new LinkedHashMap<>();

    public static void setLanguageHandler(LanguageHandler handler) {
        languageHandler = handler;
    }

    public static LanguageHandler getLanguageHandler() {
        LanguageHandler handler = languageHandler;
        if (handler == null) {
            synchronized (TextFormatter.class) {
                // The second check under the lock lets concurrent first callers share a single
                // loaded default.
                if (languageHandler == null) {
                    languageHandler = loadDefaults();
                }
                handler = languageHandler;
            }
        }
        return handler;
    }

    public static LanguageHandler loadDefaults() {
        try (InputStream src = IPTVBoss.class.getResourceAsStream("english.yaml")) {
            if (src != null) {
                return new ObjectMapper(new YAMLFactory()).readValue(src, LanguageHandler.class);
            }
        } catch (IOException e) {
            System.err.println("Could not read english.yaml: " + e.getMessage());
        }
        // A missing or unreadable english.yaml yields a new LanguageHandler rather than an
        // exception.
        return new LanguageHandler();
    }

    public TextFormatter setVariable(String name, String value) {
        // A null value becomes an empty string, so replace never receives null.
        variables.put(name, value == null ? "" : value);
        return this;
    }

    public String format(String key) {
        String text = getLanguageHandler().getText(key);
        if (text.isEmpty()) {
            // A key with no text comes back as the key itself, so a missing entry still shows
            // something.
            return key;
        }
        for (Map.Entry<String, String> variable : variables.entrySet()) {
            text = text.replace("{" + variable.getKey() + "}", variable.getValue());
        }
        return text;
    }
}
