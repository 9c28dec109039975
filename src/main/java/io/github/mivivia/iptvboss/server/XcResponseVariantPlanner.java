/*
 * Works out which prebuilt bodies a layout needs. referencedSourceIds collects the sources behind
 * the layout's visible channels. signatureForUser keeps the subset a user holds an enabled
 * credential for. representatives keeps one user per resulting signature, so a body is built once
 * per signature instead of once per user.
 */
package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.User;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Groups users by the layout sources they may see: users with the same authorized sources get byte-identical
 * player_api bodies, so one representative user per signature is enough to prebuild them.
 */
final class XcResponseVariantPlanner {
    record SourceSignature(List<Integer> sourceIds) {
        SourceSignature {
            // Dedupes and sorts the same way XcResponseVariantKey does, so a given set of sources
            // always forms one equal signature.
            sourceIds = sourceIds.stream().distinct().sorted().toList();
        }

        /**
         * Joins the ids with commas: [2, 7] gives "2,7", and an empty signature gives "".
         */
        String value() {
            return sourceIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        }
    }

    private XcResponseVariantPlanner() {
    }

    /** The sources of the enabled channels in the layout's enabled groups (linked groups followed once). */
    static List<Integer> referencedSourceIds(Layout layout, XcCacheInputRepository inputRepository) throws IOException {
        TreeSet<Integer> sourceIds = new TreeSet<>();
        // Iterates every content type, so one set covers live, VOD and series channels.
        for (Category.Type type : Category.Type.values()) {
            for (LayoutGroup group : inputRepository.loadLayoutGroups(layout.getLayoutId(), type)) {
                if (!group.isEnabled()) {
                    continue;
                }
                LayoutGroup effective = group;
                if (group instanceof LinkedLayoutGroup linked) {
                    // A linked group contributes the channels of the group it points to; a missing
                    // target contributes nothing.
                    Optional<LayoutGroup> target = inputRepository.loadEffectiveLinkedGroup(
                            linked.getLinkedLayoutId(), linked.getLinkedGroupId());
                    if (target.isEmpty()) {
                        continue;
                    }
                    effective = target.get();
                }
                // Channels are loaded with the effective group's own layout id, which differs from
                // this layout's id when the group is linked.
                for (LayoutChannel channel : inputRepository.loadLayoutChannels(effective.getLayoutId(),
                        effective.getGroupId())) {
                    if (channel.isEnabled()) {
                        sourceIds.add(channel.getSourceId());
                    }
                }
            }
        }
        // validate runs after every read and before the ids are returned, so an exception it
        // throws discards the collected set.
        inputRepository.validate();
        // The TreeSet yields ascending ids without duplicates.
        return List.copyOf(sourceIds);
    }

    /** One enabled user of the layout per distinct source signature. */
    static Map<SourceSignature, User> representatives(Layout layout, List<Integer> layoutSourceIds, List<User> users) {
        // Insertion order keeps the first qualifying user in the given list as the representative
        // of each signature.
        LinkedHashMap<SourceSignature, User> representatives = new LinkedHashMap<>();
        List<Integer> enabledUsers = layout.getEnabledUsersArray();
        for (User user : users) {
            // Skips null users, disabled users and users not enabled for this layout.
            if (user == null || !user.isEnabled() || !enabledUsers.contains(user.getUserNumber())) {
                continue;
            }
            representatives.putIfAbsent(signatureForUser(layoutSourceIds, user), user);
        }
        return representatives;
    }

    static SourceSignature signatureForUser(List<Integer> layoutSourceIds, User user) {
        // Keeps layout sources in their given order. A user with no matching credential gets an
        // empty signature and is still chosen as its representative.
        return new SourceSignature(layoutSourceIds.stream()
                .filter(sourceId -> XCRequestSupport.hasEnabledCredential(user, sourceId))
                .toList());
    }
}
