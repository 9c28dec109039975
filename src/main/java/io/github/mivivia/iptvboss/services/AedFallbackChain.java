/*
 * Follows an advanced dummy config through its regex fallback links and returns the ordered list
 * of configs visited, stopping at a given effective id. id prefers the original id over the output
 * id, and both methods use it for identity.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public final class AedFallbackChain {
    private AedFallbackChain() {
    }

    public static String id(EpgAdvancedDummyChannel aed) {
        return aed.getOriginalId() != null && !aed.getOriginalId().isBlank() ? aed.getOriginalId() : aed.getOutputId();
    }

    /**
     * Each config is passed through AedDefaultsService.resolve before use. The walk stops on null,
     * on a repeated id (which breaks cycles), after adding the config whose id equals effectiveId,
     * or when the config is not a regex fallback or has no fallback id. The result is an
     * unmodifiable copy.
     */
    public static List<EpgAdvancedDummyChannel> through(EpgAdvancedDummyChannel requested, String effectiveId) {
        List<EpgAdvancedDummyChannel> chain = new ArrayList<>();
        HashSet<String> visited = new HashSet<>();
        EpgAdvancedDummyChannel current = requested;
        while (current != null) {
            current = AedDefaultsService.resolve(current);
            if (current == null || !visited.add(id(current))) {
                break;
            }
            chain.add(current);
            if (Objects.equals(id(current), effectiveId)) {
                break;
            }
            if (!current.isRegexFallback() || IPTVBoss.getEpgManger() == null || current.getFallBackId() == null) {
                break;
            }
            current = IPTVBoss.getEpgManger().getAdvancedDummyChannel(current.getFallBackId());
        }
        return List.copyOf(chain);
    }
}
