/*
 * Talks to an XC Server's JSON API under /boss.php/cloud/v1/ using java.net.http. It pairs this
 * installation, holds an editor lease, uploads and downloads zipped database exports, and calls
 * the status, control and schedule endpoints. Pairing stores a credential through
 * XCCloudClientCredentialStore. Most other public calls load that credential, build a Bearer-token
 * request with authorizedRequest, and pass the reply through send, which turns compressed, empty
 * or non-object bodies into errors. Calls that change local state save the mutated credential back
 * to the store, so lastKnownRevision, leaseId, offlineDirty and restorePending carry over between
 * calls. renewLease, upload and restoreRevision read the stored leaseId, so they depend on an
 * earlier successful acquireLease.
 */
package io.github.mivivia.iptvboss.utils.xccloud;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.SyncRunHistory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class XCCloudClient {
    /**
     * Shared by request payloads, response parsing and the ApiResponse factories.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Serves both as the client's connect timeout and as the default whole-request timeout of
     * every builder here. Lease acquisition, uploads, recovery and downloads override it with
     * REQUEST_TIMEOUT.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(15);
    private static final Duration REQUEST_TIMEOUT = Duration.ofMinutes(20);

    private final HttpClient httpClient;
    private final XCCloudClientCredentialStore credentialStore;

    public XCCloudClient() {
        this(HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build(), new XCCloudClientCredentialStore());
    }

    /**
     * Lets code in this package supply its own HttpClient and credential store in place of the
     * defaults.
     */
    XCCloudClient(HttpClient httpClient, XCCloudClientCredentialStore credentialStore) {
        this.httpClient = httpClient;
        this.credentialStore = credentialStore;
    }

    public Optional<XCCloudClientCredential> credential() {
        return credentialStore.load();
    }

    /**
     * Sends an unauthenticated GET. enforceTransport throws IllegalArgumentException for a blank,
     * hostless or non-HTTP(S) URL before any network call. verifySameServer uses this call to read
     * the serverId.
     */
    public ApiResponse discover(String serverUrl) {
        enforceTransport(serverUrl);
        return send(HttpRequest.newBuilder(endpoint(serverUrl, "discovery"))
                .header("Accept-Encoding", "identity")
                .GET()
                .timeout(CONNECT_TIMEOUT)
                .build());
    }

    public ApiResponse pair(String serverUrl, String pairingCode, String clientName) {
        enforceTransport(serverUrl);
        // Reuses a non-blank installId from a previous pairing, so re-pairing keeps the same
        // install identity. Otherwise it generates a random UUID.
        String installId = credentialStore.load()
                .map(credential -> credential.installId)
                .filter(value -> value != null && !value.isBlank())
                .orElseGet(() -> UUID.randomUUID().toString());

        ObjectNode payload = MAPPER.createObjectNode();
        payload.put("pairingCode", safe(pairingCode));
        payload.put("installId", installId);
        payload.put("clientName", safe(clientName));

        // The null credential means no Authorization header is sent, because pairing happens
        // before any token exists.
        ApiResponse response = send(jsonRequest(endpoint(serverUrl, "pair"), "POST", payload, null));
        // A new credential is saved only for a 2xx reply whose status is "paired". Any other reply
        // is returned as is and leaves the stored credential untouched. The new credential
        // replaces any old one, so lease fields and offlineDirty start at their defaults.
        if (response.success() && "paired".equals(response.body().path("status").asText())) {
            XCCloudClientCredential credential = new XCCloudClientCredential();
            credential.serverUrl = normalizeBaseUrl(serverUrl);
            credential.serverId = response.body().path("serverId").asText();
            credential.clientId = response.body().path("clientId").asText();
            credential.installId = installId;
            credential.clientName = safe(clientName);
            credential.token = response.body().path("token").asText();
            credential.reloadApiKey = response.body().path("reloadApiKey").asText();
            // Resets the revision to 0 and flags restorePending, so the client treats the server
            // copy as not yet applied locally.
            credential.lastKnownRevision = 0;
            credential.restorePending = true;
            credentialStore.save(credential);
        }
        return response;
    }

    public ApiResponse refreshReloadCredential() {
        XCCloudClientCredential credential = requireCredential();
        ApiResponse response = send(authorizedRequest(
                endpoint(credential.serverUrl, "reload-credential"), "POST",
                MAPPER.createObjectNode(), credential).build());
        if (response.success()) {
            JsonNode key = response.body().path("reloadApiKey");
            // Only a textual key replaces the stored one. A missing or non-string field keeps the
            // previous key.
            if (key.isTextual()) {
                credential.reloadApiKey = key.asText();
                credentialStore.save(credential);
            }
        }
        return response;
    }

    public ApiResponse status() {
        XCCloudClientCredential credential = requireCredential();
        HttpRequest request = authorizedRequest(endpoint(credential.serverUrl, "status"), "GET", null, credential)
                .build();
        ApiResponse response = send(request);
        if (response.success()) {
            JsonNode revision = response.body().path("currentRevision");
            // Rejects a currentRevision that is not an integer, does not fit in a long, or is
            // negative. For example, "5" sent as a string fails. responseError then maps the 2xx
            // status to 0, so success() turns false.
            if (!revision.isIntegralNumber() || !revision.canConvertToLong() || revision.longValue() < 0) {
                return responseError(request, response.statusCode(), "Missing or invalid currentRevision.");
            }
        }
        return response;
    }

    /**
     * Returns an empty list for a null body or a missing or non-array noGuiRunHistory. Fields the
     * reply does not carry are filled with "", null, false or 0. Timestamps go through
     * nullableLong, so absent values stay null rather than 0. The result is an immutable copy.
     */
    public static List<SyncRunHistory> parseNoGuiRunHistory(JsonNode body) {
        if (body == null || !body.path("noGuiRunHistory").isArray()) {
            return List.of();
        }
        ArrayList<SyncRunHistory> records = new ArrayList<>();
        for (JsonNode item : body.path("noGuiRunHistory")) {
            records.add(new SyncRunHistory(item.path("id").asInt(), null, null, "",
                    item.path("runSource").asText(""), "",
                    nullableLong(item, "startedAt"), nullableLong(item, "completedAt"),
                    item.path("status").asText(""), false, false,
                    item.path("outputM3U").asBoolean(false), item.path("outputXML").asBoolean(false),
                    0, 0, 0, 0, 0, 0, item.path("notes").asText("")));
        }
        return List.copyOf(records);
    }

    public ApiResponse userActivity() {
        XCCloudClientCredential credential = requireCredential();
        return send(authorizedRequest(endpoint(credential.serverUrl, "activity"), "GET", null, credential).build());
    }

    public ApiResponse acquireLease(boolean recover, String ownerType, String host) {
        XCCloudClientCredential credential = requireCredential();
        ObjectNode payload = MAPPER.createObjectNode();
        // Sends the last revision this client recorded; recover is passed through as the force
        // flag.
        payload.put("baseRevision", credential.lastKnownRevision);
        payload.put("force", recover);
        payload.put("ownerType", safe(ownerType));
        payload.put("host", safe(host));
        ApiResponse response = send(authorizedRequest(
                endpoint(credential.serverUrl, "leases"), "POST", payload, credential)
                .timeout(REQUEST_TIMEOUT).build());
        // Lease data is stored only when the body has a non-null lease object. A missing expiresAt
        // is stored as 0 by asLong.
        if (response.success() && response.body().hasNonNull("lease")) {
            credential.leaseId = response.body().path("lease").path("leaseId").asText();
            credential.leaseExpiresAt = response.body().path("lease").path("expiresAt").asLong();
            credentialStore.save(credential);
        }
        return response;
    }

    public ApiResponse renewLease() {
        return renewLease(false);
    }

    /**
     * Targets the stored leaseId after encodePath strips it, so a blank id yields a path ending in
     * "leases/". On success the new expiry is saved; a body without lease.expiresAt stores 0.
     */
    public ApiResponse renewLease(boolean dirty) {
        XCCloudClientCredential credential = requireCredential();
        ObjectNode payload = MAPPER.createObjectNode();
        payload.put("dirty", dirty);
        ApiResponse response = send(authorizedRequest(
                endpoint(credential.serverUrl, "leases/" + encodePath(credential.leaseId)), "PUT", payload, credential)
                .build());
        if (response.success()) {
            credential.leaseExpiresAt = response.body().path("lease").path("expiresAt").asLong();
            credentialStore.save(credential);
        }
        return response;
    }

    public ApiResponse releaseLease() {
        XCCloudClientCredential credential = requireCredential();
        // Avoids a network call when no lease is held and still reports success, so callers can
        // release unconditionally.
        if (credential.leaseId == null || credential.leaseId.isBlank()) {
            return ApiResponse.localSuccess("No editor lease was active.");
        }
        ApiResponse response = send(authorizedRequest(
                endpoint(credential.serverUrl, "leases/" + encodePath(credential.leaseId)), "DELETE", null, credential)
                .build());
        // A 409 also clears the local lease, so a conflict answer drops it just like a successful
        // release. Other failures keep the lease for another attempt.
        if (response.success() || response.statusCode() == 409) {
            credential.leaseId = "";
            credential.leaseExpiresAt = 0;
            credentialStore.save(credential);
        }
        return response;
    }

    public ApiResponse upload(Path databaseExport, String reason) {
        XCCloudClientCredential credential = requireCredential();
        try {
            // Size and checksum are read from the file before sending. An IOException from
            // Files.size becomes a local error with status 0.
            long size = Files.size(databaseExport);
            String checksum = sha256(databaseExport);
            // Lease id and base revision headers tie the upload to the held lease and to the
            // revision it was built on. X-Content-SHA256 carries the lowercase hex digest of the
            // whole file.
            HttpRequest request = authorizedRequest(
                    endpoint(credential.serverUrl, "revisions"), "POST", null, credential)
                    .header("Content-Type", "application/zip")
                    .header("X-XC-Lease-Id", safe(credential.leaseId))
                    .header("X-XC-Base-Revision", Long.toString(credential.lastKnownRevision))
                    .header("X-Content-SHA256", checksum)
                    .header("X-XC-Protocol-Version", "1.0")
                    .header("X-IPTVBoss-Version", IPTVBoss.getVersion())
                    .header("X-Database-Schema", "h2-sql-script")
                    .header("X-XC-Reason", safe(reason))
                    .POST(HttpRequest.BodyPublishers.ofFile(databaseExport))
                    .timeout(REQUEST_TIMEOUT)
                    .build();
            // An empty export is refused locally, and nothing is sent.
            if (size <= 0) {
                return ApiResponse.localError("Backup is empty.");
            }
            return send(request);
        } catch (IOException e) {
            return ApiResponse.localError("Could not read database backup: " + e.getMessage());
        }
    }

    /**
     * Has no lease or base revision headers, unlike upload. The retained client ids are
     * comma-joined, so an empty set sends an empty header value. The size check runs before the
     * request is built or hashed.
     */
    public ApiResponse recoverBootstrap(Path databaseExport, Set<String> retainedClientIds) {
        XCCloudClientCredential credential = requireCredential();
        try {
            long size = Files.size(databaseExport);
            if (size <= 0) {
                return ApiResponse.localError("Backup is empty.");
            }
            HttpRequest request = authorizedRequest(endpoint(credential.serverUrl, "bootstrap/recover"),
                    "POST", null, credential)
                    .header("Content-Type", "application/zip")
                    .header("X-XC-Retain-Client-Ids", String.join(",", retainedClientIds))
                    .header("X-Content-SHA256", sha256(databaseExport))
                    .header("X-XC-Protocol-Version", "1.0")
                    .header("X-IPTVBoss-Version", IPTVBoss.getVersion())
                    .header("X-Database-Schema", "h2-sql-script")
                    .POST(HttpRequest.BodyPublishers.ofFile(databaseExport))
                    .timeout(REQUEST_TIMEOUT).build();
            return send(request);
        } catch (IOException e) {
            return ApiResponse.localError("Could not read database backup: " + e.getMessage());
        }
    }

    public ApiResponse resetBootstrapTrust(String confirmation) {
        XCCloudClientCredential credential = requireCredential();
        ObjectNode payload = MAPPER.createObjectNode();
        payload.put("confirmation", safe(confirmation));
        return send(authorizedRequest(endpoint(credential.serverUrl, "bootstrap/reset-trust"),
                "POST", payload, credential).build());
    }

    /**
     * When an operation has succeeded and its type is anything other than current-snapshot,
     * restorePending is set and saved. Within this class, only markRevisionRestored clears it
     * again.
     */
    public ApiResponse operation(String operationId) {
        XCCloudClientCredential credential = requireCredential();
        ApiResponse response = send(authorizedRequest(
                endpoint(credential.serverUrl, "operations/" + encodePath(operationId)), "GET", null, credential)
                .build());
        if (response.success()
                && "succeeded".equals(response.body().path("status").asText())
                && !"current-snapshot".equals(response.body().path("type").asText())) {
            credential.restorePending = true;
            credentialStore.save(credential);
        }
        return response;
    }

    public ApiResponse createCurrentSnapshot() {
        XCCloudClientCredential credential = requireCredential();
        return send(authorizedRequest(
                endpoint(credential.serverUrl, "snapshots/current"), "POST",
                MAPPER.createObjectNode(), credential).build());
    }

    /**
     * Streams the body straight into target. Checks run in this order: content encoding, HTTP
     * status, then checksum. Every failed check, and every exception, deletes target, so no
     * partial or unverified file is left behind.
     */
    public ApiResponse download(long revision, Path target) {
        XCCloudClientCredential credential = requireCredential();
        HttpRequest request = authorizedRequest(
                endpoint(credential.serverUrl, "revisions/" + revision + "/download"), "GET", null, credential)
                .timeout(REQUEST_TIMEOUT).build();
        try {
            HttpResponse<Path> response = httpClient.send(request, HttpResponse.BodyHandlers.ofFile(target));
            String encodingError = encodingError(response);
            if (encodingError != null) {
                Files.deleteIfExists(target);
                return responseError(request, response.statusCode(), encodingError);
            }
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                Files.deleteIfExists(target);
                return ApiResponse.localError("Backup download failed with HTTP " + response.statusCode() + ".");
            }
            String expectedHash = response.headers().firstValue("X-Content-SHA256").orElse("");
            // A missing header fails the check. The header text is compared byte for byte with the
            // local lowercase hex digest, using MessageDigest.isEqual.
            if (expectedHash.isBlank() || !MessageDigest.isEqual(expectedHash.getBytes(), sha256(target).getBytes())) {
                Files.deleteIfExists(target);
                return ApiResponse.localError("Backup download failed checksum validation.");
            }
            return ApiResponse.localSuccess("Backup downloaded.");
        } catch (Exception e) {
            try {
                Files.deleteIfExists(target);
            } catch (IOException ignored) {
                // The caller handles the original failure.
            }
            return ApiResponse.localError("Backup download failed: " + safeMessage(e));
        }
    }

    /**
     * Records that a revision has been applied locally. It sets the base revision and clears both
     * offlineDirty and restorePending in a single save.
     */
    public void markRevisionRestored(long revision) {
        XCCloudClientCredential credential = requireCredential();
        credential.lastKnownRevision = revision;
        credential.offlineDirty = false;
        credential.restorePending = false;
        credentialStore.save(credential);
    }

    /**
     * Sets only the base revision; offlineDirty and restorePending keep their values.
     */
    public void setAuthoritativeBaseRevision(long revision) {
        XCCloudClientCredential credential = requireCredential();
        credential.lastKnownRevision = revision;
        credentialStore.save(credential);
    }

    /**
     * Within this class, only markRevisionRestored clears this flag.
     */
    public void markOfflineDirty() {
        XCCloudClientCredential credential = requireCredential();
        credential.offlineDirty = true;
        credentialStore.save(credential);
    }

    /**
     * Discovers the new URL and compares its serverId with the stored one using
     * MessageDigest.isEqual. serverUrl is replaced only on a match. A failed discovery is returned
     * unchanged, and a mismatch returns a status-0 error.
     */
    public ApiResponse verifySameServer(String newUrl) {
        XCCloudClientCredential credential = requireCredential();
        ApiResponse discovered = discover(newUrl);
        if (!discovered.success()) {
            return discovered;
        }
        String discoveredServerId = discovered.body().path("serverId").asText();
        if (!MessageDigest.isEqual(discoveredServerId.getBytes(), credential.serverId.getBytes())) {
            return ApiResponse.localError("The new URL belongs to a different XC Server.");
        }
        credential.serverUrl = normalizeBaseUrl(newUrl);
        credentialStore.save(credential);
        return ApiResponse.localSuccess("XC Server URL verified.");
    }

    /**
     * Deletes this client on the server but keeps the local credential; only unlink removes that.
     */
    public ApiResponse revokeSelf() {
        XCCloudClientCredential credential = requireCredential();
        return send(authorizedRequest(endpoint(credential.serverUrl, "clients/" + encodePath(credential.clientId)),
                "DELETE", null, credential).build());
    }

    public ApiResponse revokeClient(String clientId) {
        XCCloudClientCredential credential = requireCredential();
        return send(authorizedRequest(endpoint(credential.serverUrl, "clients/" + encodePath(clientId)),
                "DELETE", null, credential).build());
    }

    public ApiResponse generatePairingCode() {
        XCCloudClientCredential credential = requireCredential();
        return send(authorizedRequest(endpoint(credential.serverUrl, "pairing-code"), "POST",
                MAPPER.createObjectNode(), credential).build());
    }

    /**
     * Sends the current leaseId, or "" when none is held.
     */
    public ApiResponse restoreRevision(long revision) {
        XCCloudClientCredential credential = requireCredential();
        ObjectNode payload = MAPPER.createObjectNode();
        payload.put("leaseId", safe(credential.leaseId));
        return send(authorizedRequest(endpoint(credential.serverUrl, "revisions/" + revision + "/restore"),
                "POST", payload, credential).build());
    }

    /**
     * encodePath strips the action name, so "reload now" is sent as "reloadnow".
     */
    public ApiResponse control(String action) {
        XCCloudClientCredential credential = requireCredential();
        return send(authorizedRequest(endpoint(credential.serverUrl, "control/" + encodePath(action)),
                "POST", MAPPER.createObjectNode(), credential).build());
    }

    public ApiResponse schedules() {
        XCCloudClientCredential credential = requireCredential();
        return send(authorizedRequest(endpoint(credential.serverUrl, "schedules"), "GET", null, credential).build());
    }

    public ApiResponse runSchedule(int scheduleId) {
        XCCloudClientCredential credential = requireCredential();
        return send(authorizedRequest(endpoint(credential.serverUrl, "schedules/" + scheduleId + "/run"),
                "POST", MAPPER.createObjectNode(), credential).build());
    }

    /**
     * Removes only the local credential. No server call is made.
     */
    public void unlink() {
        credentialStore.delete();
    }

    /**
     * Throws IllegalStateException when no credential is stored, so public calls made before
     * pairing throw rather than return an ApiResponse.
     */
    private XCCloudClientCredential requireCredential() {
        return credentialStore.load().orElseThrow(() ->
                new IllegalStateException("This IPTVBoss installation is not paired to an XC Server."));
    }

    /**
     * Returns the builder so callers can add headers or override the timeout. A null payload sends
     * no body and no Content-Type. Accept-Encoding identity matters because send rejects any other
     * Content-Encoding.
     */
    private HttpRequest.Builder authorizedRequest(URI endpoint, String method, JsonNode payload,
                                                  XCCloudClientCredential credential) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(endpoint)
                .timeout(CONNECT_TIMEOUT)
                .header("Accept-Encoding", "identity")
                .header("Authorization", "Bearer " + credential.token);
        if (payload != null) {
            builder.header("Content-Type", "application/json");
            builder.method(method, HttpRequest.BodyPublishers.ofString(payload.toString()));
        } else {
            builder.method(method, HttpRequest.BodyPublishers.noBody());
        }
        return builder;
    }

    /**
     * Unlike authorizedRequest, this builds the request directly. payload must be non-null, and
     * the Authorization header is added only when a credential is given.
     */
    private HttpRequest jsonRequest(URI endpoint, String method, JsonNode payload,
                                    XCCloudClientCredential credential) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(endpoint)
                .timeout(CONNECT_TIMEOUT)
                .header("Accept-Encoding", "identity")
                .header("Content-Type", "application/json");
        if (credential != null) {
            builder.header("Authorization", "Bearer " + credential.token);
        }
        return builder.method(method, HttpRequest.BodyPublishers.ofString(payload.toString())).build();
    }

    /**
     * Every outcome becomes an ApiResponse. Transport and other exceptions give status 0 with a
     * local error message. A reply that fails the encoding, parse or shape check goes through
     * responseError. Only a JSON object is returned with the server's status and body.
     */
    private ApiResponse send(HttpRequest request) {
        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            String encodingError = encodingError(response);
            if (encodingError != null) {
                return responseError(request, response.statusCode(), encodingError);
            }
            JsonNode parsed;
            try {
                // FAIL_ON_TRAILING_TOKENS makes a body such as an object followed by extra content
                // fail, rather than parsing only the first value.
                parsed = MAPPER.reader()
                        .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
                        .readTree(response.body());
            } catch (Exception ignored) {
                return responseError(request, response.statusCode(),
                        "Expected a JSON object; the response was empty or malformed. Check the reverse proxy.");
            }
            // JSON arrays, strings, numbers and literals are rejected here even though they
            // parsed.
            if (parsed == null || !parsed.isObject()) {
                return responseError(request, response.statusCode(),
                        "Expected a JSON object; the response had an invalid shape. Check the reverse proxy.");
            }
            return new ApiResponse(response.statusCode(), parsed);
        } catch (Exception e) {
            return ApiResponse.localError("XC Server request failed: " + safeMessage(e));
        }
    }

    /**
     * Checks each comma-separated token of every Content-Encoding header. For "gzip, identity" the
     * gzip token is reported. A trailing comma, as in "identity,", yields an empty token that also
     * counts as unsupported. A response without headers passes.
     */
    private static String encodingError(HttpResponse<?> response) {
        if (response.headers() == null) {
            return null;
        }
        for (String value : response.headers().allValues("Content-Encoding")) {
            for (String encoding : value.split(",", -1)) {
                if (!"identity".equalsIgnoreCase(encoding.trim())) {
                    // Characters outside letters, digits, underscore and hyphen become "?", and
                    // the label is cut to 80 characters before it goes into the message.
                    String label = encoding.trim().replaceAll("[^a-zA-Z0-9_-]", "?");
                    if (label.length() > 80) {
                        label = label.substring(0, 80);
                    }
                    return "Unsupported Content-Encoding '" + label + "' despite requesting identity. Check the reverse proxy.";
                }
            }
        }
        return null;
    }

    /**
     * A 2xx status is mapped to 0, so success() reports failure for a malformed 200 reply. Non-2xx
     * codes such as 409 or 502 are kept so callers can still act on them.
     */
    private static ApiResponse responseError(HttpRequest request, int httpStatus, String detail) {
        ObjectNode error = MAPPER.createObjectNode();
        error.put("status", "error");
        error.put("message", "Invalid XC Server response from "
                + request.uri().getPath() + " (HTTP " + httpStatus + "): " + detail);
        return new ApiResponse(httpStatus >= 200 && httpStatus < 300 ? 0 : httpStatus, error);
    }

    static void enforceTransport(String serverUrl) {
        URI uri = URI.create(normalizeBaseUrl(serverUrl));
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new IllegalArgumentException("XC Server URL must use HTTP or HTTPS.");
        }
    }

    static String normalizeBaseUrl(String serverUrl) {
        if (serverUrl == null || serverUrl.isBlank()) {
            throw new IllegalArgumentException("XC Server URL is required.");
        }
        String value = serverUrl.trim();
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        URI uri = URI.create(value);
        if (uri.getScheme() == null || uri.getHost() == null) {
            throw new IllegalArgumentException("XC Server URL must include a scheme and host.");
        }
        return value;
    }

    private static URI endpoint(String serverUrl, String path) {
        return URI.create(normalizeBaseUrl(serverUrl) + "/boss.php/cloud/v1/" + path);
    }

    /**
     * Keeps only RFC 3986 unreserved characters, so an id cannot add path segments or a query.
     * "../x" becomes "..x", and null becomes "".
     */
    private static String encodePath(String value) {
        return safe(value).replaceAll("[^A-Za-z0-9._~-]", "");
    }

    /**
     * Reads in 128 KiB chunks so large exports are never held in memory whole. Any failure,
     * including a missing file, surfaces as IllegalStateException.
     */
    private static String sha256(Path file) {
        try (InputStream stream = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[128 * 1024];
            int read;
            while ((read = stream.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (Exception e) {
            throw new IllegalStateException("Could not checksum database backup.", e);
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Returns null for a missing, JSON-null or non-numeric field. A fractional number such as 1.9
     * is truncated to 1 by asLong.
     */
    private static Long nullableLong(JsonNode object, String field) {
        JsonNode value = object == null ? null : object.get(field);
        return value == null || value.isNull() || !value.isNumber() ? null : value.asLong();
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank.
     */
    private static String safeMessage(Exception e) {
        String message = e.getMessage();
        return message == null || message.isBlank() ? e.getClass().getSimpleName() : message;
    }

    /**
     * statusCode 0 marks a failure that produced no usable server reply. Every body built in this
     * class is a JSON object with at least status and message on error paths.
     */
    public record ApiResponse(int statusCode, JsonNode body) {
        public boolean success() {
            return statusCode >= 200 && statusCode < 300;
        }

        /**
         * Returns "" when there is no body or it has no message field.
         */
        public String message() {
            return body == null ? "" : body.path("message").asText("");
        }

        static ApiResponse localError(String message) {
            ObjectNode body = MAPPER.createObjectNode();
            body.put("status", "error");
            body.put("message", message);
            return new ApiResponse(0, body);
        }

        /**
         * Uses status 200 so success() is true for outcomes decided without a network call.
         */
        static ApiResponse localSuccess(String message) {
            ObjectNode body = MAPPER.createObjectNode();
            body.put("status", "ok");
            body.put("message", message);
            return new ApiResponse(200, body);
        }
    }
}
