/*
 * Captures which database, runtime generation and rebuild request a cache build started under, and
 * later checks that all of them still hold.
 */
package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;

record XcCacheInputToken(Database database, long runtimeGeneration, long requestedRevision, long capturedAtNanos) {
    /**
     * Validates at once, so a token is never handed out while the database is missing, closed or
     * in transition.
     */
    static XcCacheInputToken capture(long requestedRevision) throws XcCacheInputChangedException {
        Database database = IPTVBoss.getDatabase();
        XcCacheInputToken token = new XcCacheInputToken(database, IPTVBoss.getRuntimeGeneration(),
                requestedRevision, System.nanoTime());
        token.validate(requestedRevision);
        return token;
    }

    /**
     * Checks run in this order: database identity, runtime generation, transition in progress,
     * open pool, then request revision; the first mismatch throws.
     */
    void validate(long currentRequestedRevision) throws XcCacheInputChangedException {
        Database current = IPTVBoss.getDatabase();
        if (database == null || current != database) throw new XcCacheInputChangedException("database identity changed");
        if (IPTVBoss.getRuntimeGeneration() != runtimeGeneration)
            throw new XcCacheInputChangedException("database runtime generation changed");
        if (IPTVBoss.isDatabaseTransitionInProgress())
            throw new XcCacheInputChangedException("database transition is active");
        if (!database.isOpen()) throw new XcCacheInputChangedException("database connection pool is not ready");
        if (currentRequestedRevision != requestedRevision)
            throw new XcCacheInputChangedException("rebuild request revision was superseded");
    }
}
