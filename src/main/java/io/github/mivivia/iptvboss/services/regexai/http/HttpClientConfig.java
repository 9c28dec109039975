/*
 * Immutable holder of HTTP client settings. It replaces non-positive numbers and a null or blank
 * user agent with defaults, and compares by value over all five fields.
 */
package io.github.mivivia.iptvboss.services.regexai.http;

import java.util.Objects;

public final class HttpClientConfig {
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final int maxConnections;
    private final boolean followRedirects;
    private final String userAgent;

    public HttpClientConfig(int connectTimeoutMs, int readTimeoutMs, int maxConnections, boolean followRedirects, String userAgent) {
        // Example: new HttpClientConfig(0, -1, 0, true, " ") yields 5000 ms connect, 10000 ms
        // read, 64 connections and the default user agent. Positive values are kept as given.
        this.connectTimeoutMs = connectTimeoutMs <= 0 ? 5_000 : connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs <= 0 ? 10_000 : readTimeoutMs;
        this.maxConnections = maxConnections <= 0 ? 64 : maxConnections;
        this.followRedirects = followRedirects;
        // After construction userAgent is never null, so getUserAgent always supplies a User-Agent
        // value.
        this.userAgent = (userAgent == null || userAgent.isBlank()) ? "BossDataServer/1.0" : userAgent;
    }

    public int getConnectTimeoutMs() { return connectTimeoutMs; }

    public int getReadTimeoutMs() { return readTimeoutMs; }

    public int getMaxConnections() { return maxConnections; }

    public boolean isFollowRedirects() { return followRedirects; }

    public String getUserAgent() { return userAgent; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HttpClientConfig that)) return false;
        // equals and hashCode use the same five fields, so equal configs hash alike and work as
        // map keys.
        return connectTimeoutMs == that.connectTimeoutMs
                && readTimeoutMs == that.readTimeoutMs
                && maxConnections == that.maxConnections
                && followRedirects == that.followRedirects
                && Objects.equals(userAgent, that.userAgent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(connectTimeoutMs, readTimeoutMs, maxConnections, followRedirects, userAgent);
    }

}
