/*
 * Works out the expiry to report for a user within a layout, using the user's enabled credentials
 * whose source belongs to that layout.
 */
package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.User;

import java.util.Set;

public final class XCUserExpiryPolicy {
    private XCUserExpiryPolicy() {
    }

    public static String expiryForLayout(User user, Layout layout) {
        return expiryForSources(user, IPTVBoss.getDatabase().getLayoutSourceIds(layout.getLayoutId()));
    }

    /**
     * Returns the largest matching expiry as text, so expiries 100 and 250 give "250". Any
     * matching credential with an expiry of 0 or less makes the result null, and so does having no
     * match.
     */
    static String expiryForSources(User user, Set<Integer> sourceIds) {
        long latest = 0;
        for (User.Credential credential : user.getCredentials()) {
            if (!credential.getEnabled() || !sourceIds.contains(credential.getSourceId())) {
                continue;
            }
            long expiry = credential.getExpiry();
            if (expiry <= 0) {
                return null;
            }
            latest = Math.max(latest, expiry);
        }
        return latest == 0 ? null : Long.toString(latest);
    }
}
