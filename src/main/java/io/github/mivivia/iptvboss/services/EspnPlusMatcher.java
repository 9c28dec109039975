/*
 * Decides whether one lookup string names an ESPN+ event by comparing the lookup's normalized form
 * with the event's normalized display name and short name. Exact comparisons run first, and fuzzy
 * containment is tried only after both exact checks fail, so an exact hit on either field always
 * wins over a fuzzy one.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.utils.MatchingResult;

public class EspnPlusMatcher {
    /**
     * Returns at the first hit, and each comparison runs only when its flag is set. The result's
     * flag arguments record which field matched and whether fuzzy containment found it. A miss
     * still carries the event.
     */
    public MatchingResult getESPNPlusMatchesResult(String eventString, boolean matchByDisplayName, boolean matchByName,
                                                  boolean useFuzzyMatching, BossEvent event) {
        // A null or empty lookup, or a null event, yields a default-constructed result rather than
        // one built from the event.
        if (eventString == null || eventString.isEmpty() || event == null) {
            return new MatchingResult();
        }
        String normalizedChannelName = MatcherUtils.normalizeString(eventString);
        String eventName = "", normalizedEventName = "", eventShortName = "", normalizedEventShortName = "";
        if (matchByDisplayName) {
            eventName = event.name() != null ? event.name() : null;
            normalizedEventName = MatcherUtils.normalizeString(eventName);
            if (normalizedEventName != null && MatcherUtils.compareNormalizedStrings(normalizedChannelName, normalizedEventName)) {
                return new MatchingResult(true, false, false, false, false, event, null);
            }
        }
        if (matchByName) {
            eventShortName = event.shortName() != null ? event.shortName() : null;
            normalizedEventShortName = MatcherUtils.normalizeString(eventShortName);
            if (normalizedEventShortName != null && MatcherUtils.compareNormalizedStrings(normalizedChannelName, normalizedEventShortName)) {
                return new MatchingResult(false, true, false, false, false, event, null);
            }
        }
        if (useFuzzyMatching) {
            if (matchByDisplayName) {
                // Reuses the normalized name computed above. That value is only filled in when
                // matchByDisplayName holds, which this branch also requires.
                boolean fuzzyResult = MatcherUtils.isFuzzyContains(normalizedChannelName, normalizedEventName);
                if (fuzzyResult) {
                    return new MatchingResult(true, false, false, false, true, event, null);
                }
            }
            if (matchByName) {
                boolean fuzzyResult = MatcherUtils.isFuzzyContains(normalizedChannelName, normalizedEventShortName);
                if (fuzzyResult) {
                    return new MatchingResult(false, true, false, false, true, event, null);
                }
            }
        }
        return new MatchingResult(false, false, false, false, false, event, null);
    }
}
