package io.github.mivivia.iptvboss.services;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.similarity.LevenshteinDistance;

/**
 * Normalizes channel names and computes string similarity primitives used by
 * channel matching logic.
 */
public final class ChannelNormalizer {

    private static final Pattern NUMBER_PATTERN = Pattern.compile("(\\d{1,3})");
    private static final LevenshteinDistance LD = LevenshteinDistance.getDefaultInstance();

    /**
     * Normalize raw channel text into a stable, uppercase comparison form.
     *
     * @param s original channel display name
     * @return normalized channel string
     */
    public static String normalize(String s) {
        if (s == null) return "";
        s = s.toUpperCase();
        // Removes what remains of an "&amp;" entity, so "A&AMP;E" becomes "A&E".
        s = s.replaceAll("AMP;", "");
        if (s.contains("A&E CANADA")) s = s.replaceAll("CANADA", "").trim();
        if (s.contains("FX") || s.contains("FXX")) s = s.replaceAll("EAST", "").trim();
        if (s.contains("ITV 1 +1")) s = s.replaceAll("ITV 1 \\+1", "ITV1LONDON +1").trim();
        if (s.contains("ITV1 +1")) s = s.replaceAll("ITV1 \\+1", "ITV1LONDON +1").trim();
        if (s.contains("RT\u00c9 TWO")) s = s.replaceAll(" TWO", "2").trim();
        // Drops one trailing dot suffix, e.g. "WABC.US" becomes "WABC".
        s = s.replaceFirst("\\.[A-Z0-9]+$", "").trim();
        if (s.startsWith("RADIO: ")) {
            s = s.substring("RADIO: ".length()).trim();
        } else if (s.contains(": ")) {
            // Keeps only the text between the first and second ": ". For example, "US: CNN"
            // becomes "CNN", and "A: B: C" becomes "B".
            s = s.split(": ")[1].trim();
        }
        // There are no word boundaries here, so these tokens are also removed from inside words,
        // e.g. "HDTV" becomes "TV".
        s = s.replaceAll("(UHD|FHD|HD|SD|INTL|INTERNATIONAL)", "");
        s = s.replaceAll("\\bALT\\b", "");
        s = s.replaceAll("[()\\[\\]/-]", " ");
        s = s.replaceAll("\\s+", " ").trim();
        return s.trim();
    }

    /**
     * Extract the first numeric token found in a string.
     *
     * @param s source text
     * @return extracted number, or {@code -1} when none is present
     */
    public static int extractNumber(String s) {
        // Takes the first run of one to three digits, so "ESPN 2024" yields 202. s must not be
        // null.
        Matcher m = NUMBER_PATTERN.matcher(s);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /**
     * Compute normalized Levenshtein similarity between two strings.
     *
     * @param a first string
     * @param b second string
     * @return similarity in range {@code 0..1}
     */
    public static double levenshteinSimilarity(String a, String b) {
        int max = Math.max(a.length(), b.length());
        if (max == 0) return 1.0;
        // Example: "CNN" and "CNBC" have distance 2 and a max length of 4, giving 0.5.
        return (max - LD.apply(a, b)) / (double) max;
    }
}
