/*
 * Holds the mutable credential and sync state of one pairing; XCCloudClient fills and updates its
 * public fields and saves them through its credential store.
 */
package io.github.mivivia.iptvboss.utils.xccloud;

public final class XCCloudClientCredential {
    public int version = 1;
    public String serverUrl = "";
    public String serverId = "";
    public String clientId = "";
    public String installId = "";
    public String clientName = "";
    public String token = "";
    public String reloadApiKey = "";
    public long lastKnownRevision;
    public String leaseId = "";
    public long leaseExpiresAt;
    public boolean offlineDirty;
    public boolean restorePending;
}
