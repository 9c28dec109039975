/*
 * Keys one cached body. Sorted, deduplicated source ids and a lowercased action make equivalent
 * requests compare equal.
 */
package io.github.mivivia.iptvboss.server;

import java.util.List;
import java.util.Locale;

/** Identifies one prebuilt player_api body: layout, content generation, authorized sources, action and category. */
record XcResponseVariantKey(int layoutId, String contentGeneration, List<Integer> sourceIds, String action,
                            String categoryId) {
    XcResponseVariantKey {
        // Order and duplicates are dropped, so [3, 1, 3] and [1, 3] give equal keys; categoryId is
        // kept exactly as given.
        sourceIds = sourceIds.stream().distinct().sorted().toList();
        action = action.toLowerCase(Locale.ROOT);
    }

    static XcResponseVariantKey of(int layoutId, String contentGeneration, List<Integer> sourceIds, String action,
                                   String categoryId) {
        return new XcResponseVariantKey(layoutId, contentGeneration, sourceIds, action, categoryId);
    }
}
