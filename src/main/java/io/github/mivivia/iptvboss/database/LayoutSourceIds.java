/*
 * Caches source-id sets per layout, loaded on demand through the supplied function. invalidate
 * swaps in a new empty map, and get repeats its lookup whenever that swap happens during a load.
 */
package io.github.mivivia.iptvboss.database;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;

final class LayoutSourceIds {
    private final IntFunction<Set<Integer>> loader;
    private volatile ConcurrentHashMap<Integer, Set<Integer>> generation = new ConcurrentHashMap<>();

    LayoutSourceIds(IntFunction<Set<Integer>> loader) {
        this.loader = loader;
    }

    Set<Integer> get(int layoutId) {
        ConcurrentHashMap<Integer, Set<Integer>> current;
        Set<Integer> sources;
        do {
            current = generation;
            // Set.copyOf stores an unmodifiable copy and throws on a null set or null element, so
            // the loader's set is not kept.
            sources = current.computeIfAbsent(layoutId, id -> Set.copyOf(loader.apply(id)));
        } while (current != generation);
        return sources;
    }

    void invalidate() {
        generation = new ConcurrentHashMap<>();
    }
}
