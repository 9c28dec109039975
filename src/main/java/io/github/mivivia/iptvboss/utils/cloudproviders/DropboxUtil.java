/*
 * Implements the cloud provider operations against Dropbox's HTTP endpoints. Every API call goes
 * through send, which attaches a bearer token from currentAccessToken and retries once after a 401
 * by forcing a refresh. Tokens come from the stored setting at construction and from getToken,
 * which exchanges an authorization code and saves the result. Uploads compare a local content hash
 * with the caller's cloud hash, send small files in one call and large ones in a chunked session,
 * and then publishLinks records shared links on the layout, user or config. Non-200 replies become
 * DropboxException, and classify maps its status to a failure kind.
 */
package io.github.mivivia.iptvboss.utils.cloudproviders;

import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.TinyUrlApi;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * Dropbox through its HTTP API v2 (OAuth code flow with offline refresh tokens). The endpoints come from the System
 * properties iptvboss.dropbox.apiUrl, iptvboss.dropbox.contentUrl and iptvboss.dropbox.authorizeUrl, so they can
 * point at a local stand-in. The token JSON is kept in the dropboxAccessToken setting.
 */
public class DropboxUtil extends CloudProviderUtil {

    /**
     * Files up to 150 MiB go up in one request with the whole file read into memory; larger ones
     * use an upload session.
     */
    private static final long SINGLE_UPLOAD_LIMIT = 150L * 1024 * 1024;
    /**
     * Each session request carries at most 32 MiB.
     */
    private static final int SESSION_CHUNK = 32 * 1024 * 1024;
    private static final ObjectMapper MAPPER = new ObjectMapper();
    // Dropbox-API-Arg is an HTTP header, so its JSON must be ASCII.
    private static final ObjectMapper HEADER_MAPPER = JsonMapper.builder().enable(JsonWriteFeature.ESCAPE_NON_ASCII).build();

    /**
     * One client per instance is reused by every request; each request sets its own overall
     * timeout.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();
    private String accessToken;
    private String refreshToken;
    /**
     * Absolute expiry in epoch milliseconds. 0 means unknown, and then the token is renewed only
     * after a 401 clears it.
     */
    private long expiresAt;

    public DropboxUtil() {
        String stored = IPTVBoss.getConfig().getDropboxAccessToken();
        // A value starting with "{" is the saved token JSON. Any other nonblank value is used as a
        // bare access token with no refresh token, so it cannot be renewed.
        if (stored != null && stored.trim().startsWith("{")) {
            try {
                readToken(MAPPER.readTree(stored));
            } catch (IOException e) {
                // An unreadable JSON value leaves the instance without tokens, and
                // currentAccessToken then throws a status 0 error.
                IPTVBoss.getMainLogger().write("Stored Dropbox authorization could not be read.", LogLevel.INFO);
            }
        } else if (stored != null && !stored.isBlank()) {
            accessToken = stored.trim();
        }
    }

    private static String apiUrl() {
        // Trailing slashes are trimmed so "/2/..." and "/oauth2/token" append cleanly; contentUrl
        // does the same for the upload and download host.
        return System.getProperty("iptvboss.dropbox.apiUrl", "https://api.dropboxapi.com").replaceAll("/+$", "");
    }

    private static String contentUrl() {
        return System.getProperty("iptvboss.dropbox.contentUrl", "https://content.dropboxapi.com").replaceAll("/+$", "");
    }

    /** Dropbox names the root "" and wants no trailing slash. */
    private static String dropboxPath(String path) {
        String normalized = CloudPath.normalizeAbsolute(path);
        // Strips every trailing slash, so "/Backups/" becomes "/Backups" and a normalized "/"
        // becomes "".
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    private void readToken(JsonNode token) {
        // Only fields present in the reply are replaced, so a refresh reply without refresh_token
        // keeps the existing refresh token.
        if (token.hasNonNull("access_token")) {
            accessToken = token.get("access_token").asText();
        }
        if (token.hasNonNull("refresh_token")) {
            refreshToken = token.get("refresh_token").asText();
        }
        // expires_in counts seconds from now, so 14400 gives now plus 14,400,000 ms. Stored JSON
        // carries expires_at instead, and without either field the expiry is 0.
        expiresAt = token.hasNonNull("expires_in")
                ? System.currentTimeMillis() + token.get("expires_in").asLong() * 1000L
                : token.path("expires_at").asLong(0L);
    }

    private JsonNode postToken(String... formPairs) throws IOException, InterruptedException {
        StringBuilder form = new StringBuilder();
        // Arguments alternate name and value. Only values are URL-encoded, and an unpaired last
        // argument is ignored.
        for (int i = 0; i + 1 < formPairs.length; i += 2) {
            form.append(form.isEmpty() ? "" : "&").append(formPairs[i]).append('=')
                    .append(URLEncoder.encode(formPairs[i + 1], StandardCharsets.UTF_8));
        }
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(apiUrl() + "/oauth2/token"))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 throws with the reply body and status, which classify later
        // reads.
        if (response.statusCode() != 200) {
            throw new DropboxException(response.statusCode(), response.body());
        }
        return MAPPER.readTree(response.body());
    }

    /**
     * Synchronized, so concurrent requests on one instance see a single refresh instead of each
     * refreshing on its own.
     */
    private synchronized String currentAccessToken() throws IOException, InterruptedException {
        // Treats the token as expired one minute early: with expiresAt at T, calls after T minus
        // 60,000 ms refresh first.
        boolean expired = expiresAt > 0 && System.currentTimeMillis() > expiresAt - 60_000L;
        // Without a refresh token the current access token is returned as it is, expired or not.
        if ((accessToken == null || expired) && refreshToken != null) {
            Config config = IPTVBoss.getConfig();
            readToken(postToken("grant_type", "refresh_token", "refresh_token", refreshToken,
                    "client_id", config.getDropboxAppKey(), "client_secret", config.getDropboxAppSecret()));
        }
        if (accessToken == null || accessToken.isBlank()) {
            // Status 0 marks that no request was made; classify maps it to CONFIGURATION.
            throw new DropboxException(0, "Dropbox is not authorized. Authorize it in the settings.");
        }
        return accessToken;
    }

    /** Sends one Dropbox API call; a 401 refreshes the access token once and retries. */
    private HttpResponse<InputStream> send(String url, String apiArg, String contentType, byte[] body)
            throws IOException, InterruptedException {
        // attempt is 0 on the first try and 1 on the single retry after a 401.
        for (int attempt = 0; ; attempt++) {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofMinutes(10))
                    .header("Authorization", "Bearer " + currentAccessToken())
                    .POST(body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
            if (apiArg != null) {
                request.header("Dropbox-API-Arg", apiArg);
            }
            if (contentType != null) {
                request.header("Content-Type", contentType);
            }
            HttpResponse<InputStream> response = client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() == 200) {
                return response;
            }
            String error;
            // The error body is read and its stream closed before retrying or throwing.
            try (InputStream stream = response.body()) {
                error = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Clearing the token under the lock makes the next currentAccessToken call refresh it.
            // A second 401, or a 401 with no refresh token, is thrown.
            if (response.statusCode() == 401 && attempt == 0 && refreshToken != null) {
                synchronized (this) {
                    accessToken = null;
                }
                continue;
            }
            throw new DropboxException(response.statusCode(), error);
        }
    }

    private JsonNode rpc(String endpoint, ObjectNode arguments) throws IOException, InterruptedException {
        // RPC endpoints take their JSON arguments in the body; content endpoints carry theirs in
        // the Dropbox-API-Arg header instead.
        HttpResponse<InputStream> response = send(apiUrl() + "/2/" + endpoint, null, "application/json",
                MAPPER.writeValueAsBytes(arguments));
        try (InputStream stream = response.body()) {
            return MAPPER.readTree(stream);
        }
    }

    private ObjectNode pathArgument(String path) {
        return MAPPER.createObjectNode().put("path", dropboxPath(path));
    }

    private void upload(File localFile, String remotePath) throws IOException, InterruptedException {
        // One commit object, in overwrite mode with mute set, serves both the single upload and
        // the session finish.
        ObjectNode commit = pathArgument(remotePath).put("mode", "overwrite").put("mute", true);
        if (localFile.length() <= SINGLE_UPLOAD_LIMIT) {
            send(contentUrl() + "/2/files/upload", HEADER_MAPPER.writeValueAsString(commit), "application/octet-stream",
                    Files.readAllBytes(localFile.toPath())).body().close();
            return;
        }
        try (InputStream input = Files.newInputStream(localFile.toPath())) {
            String sessionId;
            // The session starts with the first chunk, and its reply supplies the session id that
            // every later call names.
            try (InputStream stream = send(contentUrl() + "/2/files/upload_session/start", "{}", "application/octet-stream",
                    input.readNBytes(SESSION_CHUNK)).body()) {
                sessionId = MAPPER.readTree(stream).path("session_id").asText();
            }
            long offset = SESSION_CHUNK;
            // Appends while more than one chunk remains, so the finish call sends the last part of
            // up to 32 MiB. A 200 MiB file sends 32 MiB at start, appends five chunks up to offset
            // 192 MiB, and finishes with the last 8 MiB.
            while (localFile.length() - offset > SESSION_CHUNK) {
                byte[] chunk = input.readNBytes(SESSION_CHUNK);
                ObjectNode cursor = MAPPER.createObjectNode();
                cursor.putObject("cursor").put("session_id", sessionId).put("offset", offset);
                send(contentUrl() + "/2/files/upload_session/append_v2", HEADER_MAPPER.writeValueAsString(cursor),
                        "application/octet-stream", chunk).body().close();
                // offset counts the bytes sent so far; each append and the finish report it in
                // their cursor.
                offset += chunk.length;
            }
            ObjectNode finish = MAPPER.createObjectNode();
            finish.putObject("cursor").put("session_id", sessionId).put("offset", offset);
            finish.set("commit", commit);
            send(contentUrl() + "/2/files/upload_session/finish", HEADER_MAPPER.writeValueAsString(finish),
                    "application/octet-stream", input.readAllBytes()).body().close();
        }
    }

    /** Dropbox's content hash: SHA-256 over the SHA-256 digests of each 4 MB block. */
    private static String contentHash(File file) throws IOException {
        try (InputStream input = Files.newInputStream(file.toPath())) {
            MessageDigest overall = MessageDigest.getInstance("SHA-256");
            byte[] block;
            // An empty file hashes no blocks and gives the digest of empty input; the hex is
            // lowercase, and uploadFile compares it ignoring case.
            while ((block = input.readNBytes(4 * 1024 * 1024)).length > 0) {
                overall.update(MessageDigest.getInstance("SHA-256").digest(block));
            }
            return HexFormat.of().formatHex(overall.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** A direct-download shared link for the file (the existing one when Dropbox already has it). */
    private String sharedLink(String remotePath) throws IOException, InterruptedException {
        String url;
        try {
            // Creating a link fails when one already exists; only that error falls back to listing
            // the direct links and taking the first.
            url = rpc("sharing/create_shared_link_with_settings", pathArgument(remotePath)).path("url").asText();
        } catch (DropboxException e) {
            if (!e.getMessage().contains("shared_link_already_exists")) {
                throw e;
            }
            url = rpc("sharing/list_shared_links", pathArgument(remotePath).put("direct_only", true))
                    .path("links").path(0).path("url").asText();
        }
        // Forces dl=1: "...?dl=0" becomes "...?dl=1", a link without a query gets "?dl=1", and one
        // with a query gets "&dl=1".
        return url.contains("dl=0") ? url.replace("dl=0", "dl=1") : url + (url.contains("?") ? "&" : "?") + "dl=1";
    }

    @Override
    public void getToken(String appKey, String appSecret, StackPane stackPane) {
        // token_access_type=offline requests a refresh token along with the access token, which
        // currentAccessToken relies on.
        String authorizeUrl = System.getProperty("iptvboss.dropbox.authorizeUrl", "https://www.dropbox.com/oauth2/authorize")
                + "?client_id=" + URLEncoder.encode(appKey, StandardCharsets.UTF_8) + "&response_type=code&token_access_type=offline";
        String code = null;
        if (IPTVBoss.isUsingGUI()) {
            Dialog<ButtonType> dialog = new Dialog<>();
            IPTVBoss.initDialogOwner(dialog);
            dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
            dialog.setTitle(new TextFormatter().setVariable("provider", "Dropbox").format("cloudProvider.auth"));
            Hyperlink link = new Hyperlink(authorizeUrl);
            link.setWrapText(true);
            link.setMaxWidth(600);
            link.setOnAction(event -> {
                try {
                    Utils.openWebpage(URI.create(authorizeUrl).toURL());
                } catch (Exception ex) {
                    IPTVBoss.getErrorHandler().handleError("Dropbox Error", "A Dropbox Error Occurred", ex);
                }
            });
            TextField codeField = new TextField();
            VBox content = new VBox(new HBox(new Text(new TextFormatter().format("cloudProvider.step1")), link),
                    new Text(new TextFormatter().format("cloudProvider.dropboxStep2")), codeField);
            content.setSpacing(15);
            content.setMaxWidth(620);
            dialog.getDialogPane().setContent(content);
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
            Optional<ButtonType> result = dialog.showAndWait();
            // Cancel or a closed dialog leaves code null, which ends the method below.
            if (result.isPresent() && result.get() == ButtonType.OK) {
                code = codeField.getText().trim();
            }
        } else {
            System.out.println(new TextFormatter().format("cloudProvider.step1"));
            System.out.println(authorizeUrl);
            System.out.println(new TextFormatter().format("cloudProvider.dropboxStep2"));
            try {
                // Without a GUI, one line from standard input is the code; end of input gives
                // null.
                code = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).readLine();
            } catch (IOException e) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            }
        }
        // Without a code, no tokens or settings change.
        if (code == null || code.isBlank()) {
            return;
        }
        try {
            JsonNode token = postToken("code", code.trim(), "grant_type", "authorization_code",
                    "client_id", appKey, "client_secret", appSecret);
            // Old tokens are cleared first, so a reply without refresh_token leaves no refresh
            // token rather than the previous one.
            synchronized (this) {
                accessToken = null;
                refreshToken = null;
                readToken(token);
            }
            // Saves expires_at as an absolute time, which the constructor reads back through
            // readToken's second branch.
            ObjectNode stored = MAPPER.createObjectNode().put("access_token", accessToken).put("expires_at", expiresAt);
            if (refreshToken != null) {
                stored.put("refresh_token", refreshToken);
            }
            Config config = IPTVBoss.getConfig();
            // App key and secret are saved alongside the token because currentAccessToken sends
            // them on every refresh.
            config.setDropboxAppKey(appKey);
            config.setDropboxAppSecret(appSecret);
            config.setDropboxAccessToken(MAPPER.writeValueAsString(stored));
            IPTVBoss.getMainLogger().write("Saved the Dropbox authorization.", LogLevel.INFO);
        } catch (IOException | InterruptedException e) {
            IPTVBoss.getErrorHandler().handleError("Dropbox Error", "A Dropbox Error Occurred", e);
        }
    }

    @Override
    public void uploadFile(File localFile, String folderPath, String uploadName, Layout layout, User user, String cloudHash) {
        String remotePath = CloudPath.resolveListedEntry(folderPath, uploadName);
        try {
            boolean uploaded = false;
            // A nonblank cloud hash equal to the local content hash, ignoring case, skips the
            // upload; links are still published, with uploaded false.
            if (cloudHash != null && !cloudHash.isBlank() && cloudHash.equalsIgnoreCase(contentHash(localFile))) {
                IPTVBoss.getMainLogger().write("File has not changed. Skipping upload: " + uploadName, LogLevel.INFO);
            } else {
                IPTVBoss.getMainLogger().write("Uploading to Dropbox: " + remotePath, LogLevel.INFO);
                upload(localFile, remotePath);
                uploaded = true;
            }
            publishLinks(remotePath, uploadName, layout, user, uploaded);
        } catch (Exception e) {
            // Errors from hashing, uploading or publishing links are logged, not thrown.
            IPTVBoss.getMainLogger().write("Failed to upload " + remotePath + " to Dropbox: " + e.getMessage(), LogLevel.INFO);
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
    }

    /** Stores the links of uploaded playlists and guides, as GoogleDriveUtil does. */
    private void publishLinks(String remotePath, String uploadName, Layout layout, User user, boolean uploaded) throws Exception {
        // Chooses what to update from uploadName. With a layout, names containing ".m3u" go to the
        // layout or user playlist link, and the layout's EPG names go to its guide links. Without
        // a layout, the configured EPG names, the backup and the programmes archive are
        // recognized.
        Config config = IPTVBoss.getConfig();
        boolean tiny = config.getTinyUrlEnabled();
        String message = null;
        if (layout != null) {
            if (uploadName.contains(".m3u")) {
                if (user == null) {
                    // Links are created and shortened only after a real upload; a skipped upload
                    // keeps the stored links but still saves the layout or user.
                    if (uploaded) {
                        layout.setM3ULink(sharedLink(remotePath));
                        if (tiny) layout.setTinyURLM3ULink(TinyUrlApi.shortener(layout.getM3ULink()));
                    }
                    IPTVBoss.getDatabase().updateLayout(layout);
                } else {
                    if (uploaded) {
                        user.setM3uLink(layout, sharedLink(remotePath));
                        if (tiny) user.setTinyM3uLink(layout, TinyUrlApi.shortener(user.getM3uLink(layout)));
                    }
                    IPTVBoss.getDatabase().updateUser(user);
                }
                message = "cloudProvider.uploadM3u";
            } else if (uploadName.equalsIgnoreCase(layout.getEpgFileName())) {
                if (uploaded) {
                    layout.setEPGLink(sharedLink(remotePath));
                    if (tiny) layout.setTinyURLEPGLink(TinyUrlApi.shortener(layout.getEPGLink()));
                }
                IPTVBoss.getDatabase().updateLayout(layout);
                message = "cloudProvider.uploadEpg";
            } else if (uploadName.equalsIgnoreCase(layout.getEpgFileName() + ".gz")) {
                if (uploaded) {
                    layout.setEPGGZLink(sharedLink(remotePath));
                    if (tiny) layout.setTinyURLEPGGZLink(TinyUrlApi.shortener(layout.getEPGGZLink()));
                }
                IPTVBoss.getDatabase().updateLayout(layout);
                message = "cloudProvider.uploadZippedEpg";
            }
        } else if (uploadName.equalsIgnoreCase(config.getEpgFileName())) {
            if (uploaded) {
                config.setEpgLink(sharedLink(remotePath));
                if (tiny) config.setTinyURLEPGLink(TinyUrlApi.shortener(config.getEpgLink()));
            }
            message = "cloudProvider.uploadUni";
        } else if (uploadName.equalsIgnoreCase(config.getEpgFileName() + ".gz")) {
            if (uploaded) {
                config.setEpgGZLink(sharedLink(remotePath));
                if (tiny) config.setTinyURLEPGGZLink(TinyUrlApi.shortener(config.getEpgGZLink()));
            }
            message = "cloudProvider.uploadZippedUni";
        } else if (uploadName.equalsIgnoreCase("IPTVBossBackup.zip")) {
            // The backup only produces a console message; no link is made.
            message = "cloudProvider.uploadDbBackup";
        } else if (uploadName.equalsIgnoreCase("IPTVBossProgrammes.zip") && uploaded) {
            config.setProgramsDatabaseLink(sharedLink(remotePath));
        }
        // Messages go to the console only when no GUI runs.
        if (message != null && !IPTVBoss.isUsingGUI()) {
            System.out.println("    " + new TextFormatter().setVariable("provider", "Dropbox").format(message));
        }
    }

    @Override
    public boolean uploadLockFile(File file, String folderPath, String uploadName) {
        long startedAt = System.currentTimeMillis();
        String remotePath = CloudPath.resolveListedEntry(folderPath, uploadName);
        try {
            // The lock file is uploaded without a hash check; the return value tells the caller
            // whether it landed.
            upload(file, remotePath);
            IPTVBoss.getMainLogger().write("Uploaded shared cloud lock to Dropbox in "
                    + (System.currentTimeMillis() - startedAt) + " ms: " + remotePath, LogLevel.INFO);
            return true;
        } catch (Exception e) {
            IPTVBoss.getMainLogger().write("Failed to upload shared cloud lock to Dropbox after "
                    + (System.currentTimeMillis() - startedAt) + " ms: " + remotePath, LogLevel.INFO);
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return false;
        }
    }

    @Override
    public CloudListResult listFiles(String folderPath) {
        ArrayList<String> entries = new ArrayList<>();
        try {
            // The listing comes in pages; each page's cursor fetches the next until has_more is
            // false.
            JsonNode page = rpc("files/list_folder", pathArgument(folderPath));
            while (true) {
                for (JsonNode entry : page.path("entries")) {
                    // Each entry name is turned into a full path under folderPath.
                    entries.add(CloudPath.resolveListedEntry(folderPath, entry.path("name").asText()));
                }
                if (!page.path("has_more").asBoolean(false)) {
                    return CloudListResult.success(entries);
                }
                page = rpc("files/list_folder/continue", MAPPER.createObjectNode().put("cursor", page.path("cursor").asText()));
            }
        } catch (Exception e) {
            CloudReadFailureKind kind = classify(e);
            // A missing folder counts as success, with an empty list or with the entries read
            // before the error.
            if (kind == CloudReadFailureKind.NOT_FOUND) {
                return CloudListResult.success(entries);
            }
            IPTVBoss.getMainLogger().write("Failed to read Dropbox file list for " + folderPath + ": " + e.getMessage(), LogLevel.INFO);
            return CloudListResult.failure(kind, e.getMessage());
        }
    }

    @Override
    public CloudDownloadResult downloadFile(String filePath, String outputPath) {
        try {
            HttpResponse<InputStream> response = send(contentUrl() + "/2/files/download",
                    HEADER_MAPPER.writeValueAsString(pathArgument(filePath)), null, null);
            try (InputStream stream = response.body()) {
                Files.copy(stream, Paths.get(outputPath), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            return CloudDownloadResult.ok();
        } catch (Exception e) {
            IPTVBoss.getMainLogger().write("Failed to download Dropbox file " + filePath + ": " + e.getMessage(), LogLevel.INFO);
            return CloudDownloadResult.failure(classify(e), e.getMessage());
        }
    }

    @Override
    public void deleteFile(String filePath) {
        try {
            // Failures, a missing file included, are only logged.
            rpc("files/delete_v2", pathArgument(filePath));
        } catch (Exception e) {
            IPTVBoss.getMainLogger().write("Failed to delete Dropbox file " + filePath + ": " + e.getMessage(), LogLevel.INFO);
        }
    }

    @Override
    public String getContentHash(String filePath) {
        try {
            JsonNode hash = rpc("files/get_metadata", pathArgument(filePath)).path("content_hash");
            // Returns null when the file is missing or has no content_hash; a not-found error is
            // not logged.
            return hash.isTextual() ? hash.asText() : null;
        } catch (Exception e) {
            if (classify(e) != CloudReadFailureKind.NOT_FOUND) {
                IPTVBoss.getMainLogger().write("Failed to read Dropbox metadata for " + filePath + ": " + e.getMessage(), LogLevel.INFO);
            }
            return null;
        }
    }

    private static CloudReadFailureKind classify(Exception e) {
        // Restores the interrupt flag before classifying the interruption as IO.
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
            return CloudReadFailureKind.IO;
        }
        if (!(e instanceof DropboxException dropboxException)) {
            return e instanceof IOException ? CloudReadFailureKind.IO : CloudReadFailureKind.UNKNOWN;
        }
        // Status 0 (no token) and 400 count as configuration problems, and 401 and 403 as
        // authentication. A 409 whose body contains "not_found" is NOT_FOUND, and every other
        // status is IO.
        return switch (dropboxException.status) {
            case 0, 400 -> CloudReadFailureKind.CONFIGURATION;
            case 401, 403 -> CloudReadFailureKind.AUTHENTICATION;
            case 409 -> dropboxException.getMessage().contains("not_found") ? CloudReadFailureKind.NOT_FOUND : CloudReadFailureKind.IO;
            default -> CloudReadFailureKind.IO;
        };
    }

    /** A Dropbox API error with its HTTP status (0 when no call was made) and body. */
    private static final class DropboxException extends IOException {
        /**
         * HTTP status of the failed call, or 0 when no request was sent.
         */
        private final int status;

        private DropboxException(int status, String body) {
            super(status == 0 ? body : "Dropbox HTTP " + status + ": " + body);
            this.status = status;
        }
    }
}
