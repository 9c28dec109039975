/*
 * Compares strings in natural order. Each string is split into runs of ASCII digits and runs of
 * other characters; digit runs compare by numeric value and text runs ignoring case, so Item 2
 * sorts before Item 10. The numbersFirst flag decides which sorts first when a digit run meets a
 * text run at the same position. Also strips bracketed segments from names.
 */
package io.github.mivivia.iptvboss.utils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

public final class NameSortUtil {

    private NameSortUtil() {
    }

    public static int compareNatural(String left, String right, boolean numbersFirst) {
        // Nulls sort after every non-null string and are equal to each other.
        if (left == null && right == null) {
            return 0;
        }
        if (left == null) {
            return 1;
        }
        if (right == null) {
            return -1;
        }

        List<Part> leftParts = partsOf(left);
        List<Part> rightParts = partsOf(right);

        // Compares part by part up to the length of the shorter list. For Item 2 and Item 10 the
        // text parts tie, then 2 against 10 returns a negative value.
        int maxParts = Math.min(leftParts.size(), rightParts.size());
        for (int index = 0; index < maxParts; index++) {
            Part leftPart = leftParts.get(index);
            Part rightPart = rightParts.get(index);
            int comparison = comparePart(leftPart, rightPart, numbersFirst);
            if (comparison != 0) {
                return comparison;
            }
        }

        // With equal leading parts, the name with fewer parts sorts first.
        return Integer.compare(leftParts.size(), rightParts.size());
    }

    public static Comparator<String> naturalComparator(boolean numbersFirst) {
        return (left, right) -> compareNatural(left, right, numbersFirst);
    }

    /**
     * Builds a comparator over any type by extracting its name, with the same null and
     * numbersFirst rules.
     */
    public static <T> Comparator<T> comparing(Function<T, String> nameExtractor, boolean numbersFirst) {
        return (left, right) -> compareNatural(nameExtractor.apply(left), nameExtractor.apply(right), numbersFirst);
    }

    /**
     * Removes every braced, parenthesized and square-bracketed segment wherever it appears, then
     * trims; null gives an empty string. For example, [HD] News (US) becomes News. Each pattern is
     * non-greedy, so a nested (a(b)c) leaves c).
     */
    public static String removeBracketedPrefixSuffix(String name) {
        if (name == null) {
            return "";
        }
        String updatedName = name;
        if (updatedName.contains("{")) {
            updatedName = updatedName.replaceAll("\\{.*?}", "");
        }
        if (updatedName.contains("(")) {
            updatedName = updatedName.replaceAll("\\(.*?\\)", "");
        }
        if (updatedName.contains("[")) {
            updatedName = updatedName.replaceAll("\\[.*?]", "");
        }
        return updatedName.trim();
    }

    private static int comparePart(Part left, Part right, boolean numbersFirst) {
        // Digit runs compare as numbers, so leading zeros are ignored and a007 and a7 compare as
        // equal.
        if (left.number() != null && right.number() != null) {
            return left.number().compareTo(right.number());
        }
        if (left.text() != null && right.text() != null) {
            // Uppercasing with Locale.ROOT keeps the case folding the same whatever the default
            // locale is.
            return left.text().toUpperCase(Locale.ROOT).compareTo(right.text().toUpperCase(Locale.ROOT));
        }
        // When a number meets text, 10a against b gives -1 with numbersFirst and 1 without it.
        if (left.number() != null) {
            return numbersFirst ? -1 : 1;
        }
        return numbersFirst ? 1 : -1;
    }

    private static List<Part> partsOf(String value) {
        List<Part> parts = new ArrayList<>();
        int start = 0;
        boolean digitPart = false;
        // The loop runs one past the end so the last run is flushed. An empty string yields no
        // parts and sorts before any non-empty string.
        for (int position = 0; position <= value.length(); position++) {
            boolean atEnd = position == value.length();
            boolean currentIsDigit = !atEnd && isAsciiDigit(value.charAt(position));
            if (atEnd || currentIsDigit != digitPart) {
                if (position > start) {
                    String part = value.substring(start, position);
                    // BigInteger holds digit runs of any length without overflow.
                    parts.add(digitPart ? new Part(null, new BigInteger(part)) : new Part(part, null));
                    start = position;
                }
                digitPart = currentIsDigit;
            }
        }
        return parts;
    }

    private static boolean isAsciiDigit(char value) {
        return value >= '0' && value <= '9';
    }

    private record Part(String text, BigInteger number) {
    }
}
