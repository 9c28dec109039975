/*
 * Rates how well a normalized query name matches an EPG channel, and decides whether the match
 * should be forced regardless of score. The channel's output id is scored first, then each
 * normalized alias may raise the score through fuzzy-token, partial, Jaro-Winkler and Levenshtein
 * measures plus number and time-shift adjustments. Force is only considered while the best score
 * is still below the sensitivity threshold. It can be set by an exact long primary match, an
 * allowlisted short exact alias, or a local-affiliate match. Scores can exceed 1, since the
 * weights sum to 1.2 and bonuses and boosts add on top.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.epg.EpgChannel;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.xdrop.fuzzywuzzy.FuzzySearch;

import org.apache.commons.lang3.Strings;
import org.apache.commons.text.similarity.JaroWinklerDistance;

/**
 * Scores channel candidates against a query name and determines whether a
 * result should be force-assigned.
 */
public final class ChannelScorer {

    /**
     * apply returns a distance, so scorePair turns it into a similarity with 1 minus the result.
     */
    private static final JaroWinklerDistance JW = new JaroWinklerDistance();

    /**
     * Matches a plus sign, optional spaces, then one or two digits, as in "+1" or "+ 12".
     */
    private static final Pattern TIME_SHIFT = Pattern.compile("\\+\\s*(\\d{1,2})");

    /**
     * Short aliases are otherwise kept out of fuzzy scoring; only these exact names still earn the
     * 1.2 boost.
     */
    private static final Set<String> SHORT_EXACT_MATCH_ALLOWLIST = Set.of(
            "AMC", "AXS", "BET", "CMT", "CNBC", "CNN", "DIY", "FX", "FXX",
            "HLN", "IFC", "MTV", "OWN", "POP", "TCM", "TBS", "TNT", "TRU",
            "USA", "VH1", "WE"
    );

    public record ScoreResult(double score, boolean force) {
    }

    /**
     * Score one channel candidate and compute force eligibility.
     *
     * @param query normalized query name
     * @param chan candidate channel
     * @param localsSource true to enable local affiliate force logic
     * @param sensitivity channel match sensitivity threshold
     * @return result containing final score and force flag
     */
    public ScoreResult scoreAndForce(String query, EpgChannel chan, boolean localsSource, double sensitivity) {
        // Aliases are normalized, while the output id is scored as given.
        List<String> aliases = chan.getNames().stream()
                .map(ChannelNormalizer::normalize)
                .toList();
        return scoreAndForce(query, chan.getOutputId(), aliases, localsSource, sensitivity);
    }

    /**
     * Variant taking already normalized aliases, so callers can avoid
     * normalizing a channel's alias set repeatedly.
     */
    ScoreResult scoreAndForce(String query, String primary, List<String> normalizedAliases,
                              boolean localsSource, double sensitivity) {
        double score = scorePair(query, primary);
        // Once this flag turns false, no later step sets force, so the first deciding rule is
        // final.
        boolean forceChecksNeeded = score < sensitivity;

        boolean force = forceChecksNeeded && primary.equals(query) && query.length() > 3;
        if (force) forceChecksNeeded = false;

        for (String alias : normalizedAliases) {

            // An exact allowlisted short name lifts the score to 1.2 and forces only if the
            // primary score was below the threshold.
            if (isAllowlistedShortExactMatch(query, alias)) {
                score = Math.max(score, 1.2);
                if (forceChecksNeeded) {
                    force = true;
                    forceChecksNeeded = false;
                }
            }

            boolean localForce = false;
            // Local matching runs here only for aliases of four or more characters; shorter ones
            // reach it below, and only while force checks are still needed.
            if (localsSource && alias.length() >= 4) {
                localForce = shouldLocalForce(query, alias);
                if (localForce) {
                    score = Math.max(score, 1.2);
                    if (forceChecksNeeded) {
                        force = true;
                        forceChecksNeeded = false;
                    }
                }
            }

            if (alias.length() >= 4) {
                score = Math.max(score, scorePair(query, alias));
                // An alias scoring at or above sensitivity ends force checks without forcing.
                if (forceChecksNeeded && score >= sensitivity) forceChecksNeeded = false;
            } else if (localsSource && forceChecksNeeded && shouldLocalForce(query, alias)) {
                force = true;
                forceChecksNeeded = false;
            }
        }

        return new ScoreResult(score, force);
    }

    private boolean isAllowlistedShortExactMatch(String query, String alias) {
        return alias.length() <= 5
                && query.equals(alias)
                && SHORT_EXACT_MATCH_ALLOWLIST.contains(alias);
    }

    /**
     * Either fuzzy ratio under 50 returns 0 before the costlier metrics run. For identical "CNN 2"
     * strings: 0.425 + 0.375 + 0.20 + 0.20 = 1.2, plus 0.10 for the shared number 2, gives 1.3.
     */
    private double scorePair(String a, String b) {
        int tsr = FuzzySearch.tokenSetRatio(a, b);
        if (tsr < 50) return 0.0;
        int pr = FuzzySearch.partialRatio(a, b);
        if (pr < 50) return 0.0;
        double jw = 1.0 - JW.apply(a, b);
        double lev = ChannelNormalizer.levenshteinSimilarity(a, b);
        double numberBonus = numberBonus(a, b);
        double timeShiftBonus = timeShiftBonus(a, b);

        return 0.425 * (tsr / 100.0) +
                0.375 * (pr / 100.0) +
                0.20 * jw +
                0.20 * lev +
                numberBonus + timeShiftBonus;
    }

    /**
     * Keeps the text before the first dot, strips feed and network prefixes, then needs 3 to 6
     * letters contained in the query, or containing it, ignoring case. For example "WNBCDT2"
     * becomes "WNBC", which matches the query "WNBC NEW YORK". The bare names listed below never
     * count.
     */
    private boolean shouldLocalForce(String query, String alias) {
        String na = alias;
        if (na.contains(".")) {
            na = na.split("\\.")[0];
        }
        na = this.doReplacements(na);
        if (na.length() <= 2 || na.length() > 6 ||
                (!Strings.CI.contains(query, na) && !Strings.CI.contains(na, query))) return false;
        return !na.equalsIgnoreCase("city") && !na.equalsIgnoreCase("abc") && !na.equalsIgnoreCase("nbc")
                && !na.equalsIgnoreCase("fox") && !na.equalsIgnoreCase("cbs");
    }

    private String doReplacements(String na) {
        String[] replacements = {"ABC", "NBC", "CBS", "FOX", "UniMas", "UNIMAS", "Telemundo", "Univision", "CW", "MY", "MyNet", "PBS"};
        // Removes DT1 to DT3 markers before prefix stripping, so "WNBCDT2" becomes "WNBC".
        na = na.replace("DT1", "").replaceAll("DT2", "").replaceAll("DT3", "");
        for (String toReplace : replacements) {
            na = this.replacePrefix(na, toReplace);
        }
        na = na.replaceAll("[^A-Za-z]", "");
        return na;
    }

    private String replacePrefix(String na, String toReplace) {
        // Case-sensitive, and only strips from names longer than four characters: "FOXKTTV"
        // becomes "KTTV" while "CBS2" is kept.
        if (na.startsWith(toReplace) && na.length() > 4) {
            na = na.replaceFirst(toReplace, "");
        }
        return na;
    }

    private double numberBonus(String a, String b) {
        int na = ChannelNormalizer.extractNumber(a);
        int nb = ChannelNormalizer.extractNumber(b);
        // The bonus applies only when both strings share the same first number of up to three
        // digits; "1234" reads as 123.
        return (na != -1 && na == nb) ? 0.10 : 0.0;
    }

    private double timeShiftBonus(String a, String b) {
        int shiftA = extractTimeShift(a);
        int shiftB = extractTimeShift(b);

        // Equal shifts add 0.1 and different shifts subtract 0.1; "FOX +2" against "FOX +1" gives
        // -0.1.
        if (shiftA > 0 && shiftB > 0) {
            return shiftA == shiftB ? 0.1 : -0.1;
        }

        // A shift on one side only also costs 0.1, and "+0" counts as no shift.
        if ((shiftA > 0) != (shiftB > 0)) {
            return -0.1;
        }

        return 0.0;
    }

    private int extractTimeShift(String s) {
        Matcher m = TIME_SHIFT.matcher(s);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }
}
