/*
 * Loads a tab-separated logo catalog from the classpath once, when the class initializes, and
 * serves its entries as immutable LogoSet records sorted by region, display name and URL template.
 * Lookups go through find. It prefers an exact id match from the catalog, then maps a few fixed
 * ids either to a catalog entry found by URL template or to a built-in set made on the fly. A
 * LogoSet turns a 1-based ordinal into a URL by choosing a number and zero-padding it into the
 * {num} placeholder.
 */
package io.github.mivivia.iptvboss.services;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class CustomSportsLogoCatalog {
    private static final String CATALOG_RESOURCE = "/io/github/mivivia/iptvboss/custom-sports-logo-catalog.tsv";
    /**
     * Filled by the static initializer, so any failure in loadCatalog surfaces as
     * ExceptionInInitializerError and leaves the class unusable.
     */
    private static final List<LogoSet> LOGO_SETS = loadCatalog();

    private CustomSportsLogoCatalog() {
    }

    public static List<LogoSet> all() {
        return LOGO_SETS;
    }

    /**
     * Returns null for a null or blank id, and for any id that is neither in the catalog nor one
     * of the fixed fallback ids below. A catalog entry with the same id as a fallback always wins.
     */
    public static LogoSet find(String id) {
        if (id == null || id.isBlank()) return null;
        LogoSet exact = LOGO_SETS.stream().filter(s -> s.id().equals(id)).findFirst().orElse(null);
        if (exact != null) return exact;

        // Fallback ids: the plus variant is looked up in the catalog by template. The others are
        // built fresh on each call with no explicit numbers, so ordinal n renders number n.
        return switch (id) {
            case "usa-espn-plus" -> findTemplate("USA/ESPN%2B{num}.png");
            case "usa-mlb" -> legacy("usa-mlb", "MLB", "https://download.sportslogos.example/logos/USA/MLB{num}.png");
            case "usa-nba" -> legacy("usa-nba", "NBA", "https://download.sportslogos.example/logos/USA/NBA{num}.png");
            case "usa-nfl" -> legacy("usa-nfl", "NFL", "https://download.sportslogos.example/logos/USA/NFL{num}.png");
            case "usa-nhl" -> legacy("usa-nhl", "NHL", "https://download.sportslogos.example/logos/USA/NHL{num}.png");
            case "usa-espn" -> legacy("usa-espn", "ESPN", "https://download.sportslogos.example/logos/USA/ESPN{num}.png");
            default -> null;
        };
    }

    /**
     * First tries an entry whose id equals the template text. Then it tries one whose URL template
     * ends with a slash followed by the template, with %2B decoded to a plus on both sides. For
     * example, a catalog template ending in /USA/ESPN+{num}.png matches USA/ESPN%2B{num}.png.
     * Returns null when neither is found.
     */
    private static LogoSet findTemplate(String template) {
        return LOGO_SETS.stream()
                .filter(s -> s.id().equals(template))
                .findFirst()
                .orElseGet(() -> LOGO_SETS.stream()
                        .filter(s -> normalizeTemplate(s.urlTemplate()).endsWith("/" + normalizeTemplate(template)))
                        .findFirst()
                        .orElse(null));
    }

    private static String normalizeTemplate(String template) {
        return template == null ? "" : template.replace("%2B", "+");
    }

    /**
     * Width 0 lets the caller's requested padding decide the zero-fill. First number 1 with no
     * explicit numbers makes the rendered number equal the ordinal.
     */
    private static LogoSet legacy(String id, String family, String template) {
        return new LogoSet(id, "USA", family, template, 0, 1, 0, List.of());
    }

    /**
     * Expects UTF-8 lines of at least eight tab-separated fields: id, region, family, URL
     * template, filename width, first number, asset count and comma-separated explicit numbers,
     * plus an optional ninth label. Blank lines, lines starting with # and short lines are skipped
     * rather than failing the load.
     */
    private static List<LogoSet> loadCatalog() {
        InputStream input = CustomSportsLogoCatalog.class.getResourceAsStream(CATALOG_RESOURCE);
        if (input == null) {
            throw new ExceptionInInitializerError("Missing logo catalog resource " + CATALOG_RESOURCE);
        }

        List<LogoSet> sets = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                // The -1 limit keeps trailing empty fields, so a line ending in empty explicit
                // numbers or an empty label still counts as eight or nine fields.
                String[] fields = line.split("\\t", -1);
                if (fields.length < 8) {
                    continue;
                }
                sets.add(new LogoSet(
                        fields[0],
                        fields[1],
                        fields[2],
                        fields[3],
                        parseInt(fields[4], 0),
                        parseInt(fields[5], 1),
                        parseInt(fields[6], 0),
                        parseNumbers(fields[7]),
                        fields.length > 8 ? fields[8] : ""
                ));
            }
        } catch (IOException | RuntimeException exception) {
            throw new ExceptionInInitializerError(exception);
        }

        // A null comparator sorts by LogoSet's natural ordering from compareTo.
        sets.sort(null);
        return List.copyOf(sets);
    }

    /**
     * Unparseable numeric fields fall back instead of rejecting the line: width 0, first number 1,
     * asset count 0.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Tokens are not trimmed, so a token with spaces around its digits fails to parse and is
     * dropped, like any other non-integer token. Blank input yields an empty list.
     */
    private static List<Integer> parseNumbers(String value) {
        if (value == null || value.isBlank()) {
            return List.of();
        }
        List<Integer> numbers = new ArrayList<>();
        for (String token : value.split(",")) {
            try {
                numbers.add(Integer.parseInt(token));
            } catch (NumberFormatException ignored) {
            }
        }
        return List.copyOf(numbers);
    }

    public record LogoSet(String id, String region, String family, String urlTemplate, int filenameWidth,
                          int firstNumber, int assetCount, List<Integer> explicitNumbers,
                          String label) implements Comparable<LogoSet> {
        /**
         * Turns nulls into empty strings or an empty list and clamps a negative filename width to
         * 0. First number and asset count are kept as given.
         */
        public LogoSet {
            id = id == null ? "" : id;
            region = region == null ? "" : region;
            family = family == null ? "" : family;
            urlTemplate = urlTemplate == null ? "" : urlTemplate;
            filenameWidth = Math.max(0, filenameWidth);
            explicitNumbers = explicitNumbers == null ? List.of() : List.copyOf(explicitNumbers);
            label = label == null ? "" : label.trim();
        }

        public LogoSet(String id, String region, String family, String urlTemplate, int filenameWidth,
                       int firstNumber, int assetCount, List<Integer> explicitNumbers) {
            this(id, region, family, urlTemplate, filenameWidth, firstNumber, assetCount, explicitNumbers, "");
        }

        public LogoSet(String id, String region, String family, String urlTemplate) {
            this(id, region, family, urlTemplate, 0, 1, 0, List.of(), "");
        }

        /**
         * A non-blank label replaces the family, and with both blank the text is (numbered). For
         * region USA, family NBA and no label the result is USA / NBA.
         */
        public String displayName() {
            String displayFamily = label.isBlank() ? family : label;
            return region + " / " + (displayFamily.isBlank() ? "(numbered)" : displayFamily);
        }

        public String numberDescription() {
            return filenameWidth <= 0 ? "group digits" : filenameWidth + " digits";
        }

        public String render(int ordinal) {
            return render(ordinal, 0);
        }

        /**
         * Ordinals below 1 are treated as 1. A positive filenameWidth overrides the requested
         * padding, so only width-0 sets use it. Every {num} occurrence is replaced.
         */
        public String render(int ordinal, int requestedPadding) {
            int safeOrdinal = Math.max(1, ordinal);
            int number = numberForOrdinal(safeOrdinal);
            int width = filenameWidth > 0 ? filenameWidth : Math.max(0, requestedPadding);
            return urlTemplate.replace("{num}", formatNumber(number, width));
        }

        /**
         * Explicit numbers cover the first ordinals, then counting resumes from firstNumber. With
         * explicit [5, 7, 9] and first number 1, ordinal 2 gives 7 and ordinal 4 gives 4.
         */
        private int numberForOrdinal(int ordinal) {
            if (!explicitNumbers.isEmpty() && ordinal <= explicitNumbers.size()) {
                return explicitNumbers.get(ordinal - 1);
            }
            return firstNumber + ordinal - 1;
        }

        /**
         * Zero-fills on the left up to the width and never truncates: 7 at width 3 becomes 007,
         * while 1234 at width 3 stays 1234.
         */
        private static String formatNumber(int number, int width) {
            String value = Integer.toString(number);
            if (width <= value.length()) {
                return value;
            }
            return "0".repeat(width - value.length()) + value;
        }

        @Override
        public int compareTo(LogoSet other) {
            return Comparator
                    .comparing(LogoSet::region, String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(LogoSet::displayName, String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(LogoSet::urlTemplate)
                    .compare(this, other);
        }

        @Override
        public String toString() {
            return displayName();
        }
    }
}
