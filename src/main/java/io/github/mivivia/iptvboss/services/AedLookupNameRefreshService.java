/*
 * Goes through every channel of every source and refreshes the dummy-EPG channels whose assigned
 * advanced config reports that a refresh is needed. It returns how many channels were considered
 * and how many were refreshed.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;

public final class AedLookupNameRefreshService {
    private AedLookupNameRefreshService() {
    }

    public static RefreshResult refreshChangedAssignedChannels() {
        if (IPTVBoss.getSourceManager() == null || IPTVBoss.getEpgManger() == null) {
            // Without both managers nothing can be looked up, so a zero result is returned.
            return new RefreshResult(0, 0);
        }

        int candidates = 0;
        int refreshed = 0;
        for (Source source : IPTVBoss.getSourceManager().getSources()) {
            for (Channel channel : source.getChannels(SelectionType.TOTAL, null, null)) {
                if (channel == null
                        || channel.getEpgSourceId() != EpgSourceIds.DUMMY
                        || channel.getTvgid() == null) {
                    continue;
                }

                // Counted before the config lookup, so channels whose tvg id names no config still
                // add to candidates.
                candidates++;
                EpgAdvancedDummyChannel aed = IPTVBoss.getEpgManger().getAdvancedDummyChannel(channel.getTvgid());
                if (aed == null) {
                    continue;
                }

                // collect runs only when a refresh is needed, and refreshed counts only the calls
                // that return true.
                if (AEDStateValidity.doesAedNeedRefresh(channel, aed, false)
                        && AedRefreshCoordinator.collect(channel, aed, false)) {
                    refreshed++;
                }
            }
        }
        return new RefreshResult(candidates, refreshed);
    }

    public record RefreshResult(int candidates, int refreshed) {
    }
}
