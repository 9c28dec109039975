/*
 * String helpers for name matching. normalizeString lowercases, drops backticks and strips
 * accents, compareNormalizedStrings accepts an exact or word-boundary match, and isFuzzyContains
 * accepts a FuzzySearch partial-ratio score of 80 or more.
 */
package io.github.mivivia.iptvboss.services;

import java.text.Normalizer;

import me.xdrop.fuzzywuzzy.FuzzySearch;

public class MatcherUtils {

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the \p{M} pass
     * removes the marks; for example, "Télé`1" becomes "Télé1", then "télé1", then "tele1".
     */
    public static String normalizeString(String input) {

        if (input == null) {
            return null;
        }

        if (input.contains("`")) {
            input = input.replace("`", "").trim();
        }

        return Normalizer.normalize(input.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * Only the equality test ignores case. A match must start at a word boundary but need not end
     * at one, so "fox sports" matches "sport" through " sport".
     */
    public static boolean compareNormalizedStrings(String originalString, String matchingString) {
        if (originalString == null || matchingString == null || matchingString.isEmpty()) {
            return false;
        }

        // Case-insensitive equality check
        if (originalString.equalsIgnoreCase(matchingString)) {
            return true;
        }

        // Check if matchingString starts the string or follows a space or hyphen
        if (originalString.startsWith(matchingString + " ") ||
                originalString.contains(" " + matchingString) ||
                originalString.startsWith(matchingString + "-") ||
                originalString.contains("-" + matchingString) ||
                originalString.contains(" " + matchingString + " ")) {
            return true;
        }

        return false;
    }

    public static boolean isFuzzyContains(String normalizedChannelName, String toMatch) {

        if (normalizedChannelName == null || toMatch == null || normalizedChannelName.isEmpty() || toMatch.isEmpty()) {
            return false;
        }

        // partialRatio scores 0 to 100 using the best-matching substring, so a short toMatch found
        // almost intact inside a longer name passes the 80 cut.
        int score = FuzzySearch.partialRatio(normalizedChannelName, toMatch);
        return (score >= 80);
    }
}
