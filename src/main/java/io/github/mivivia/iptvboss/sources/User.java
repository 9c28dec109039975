/*
 * Holds one account's login, contact details, last-played details, generated playlist links for
 * each layout, and one Credential per source. Credential keeps each source login in lazily created
 * JavaFX properties. Changing its source id, username, password, alternate URL or enabled flag
 * clears its unattended-refresh throttle state. A refresh resolves the Source, picks a base URL,
 * downloads the provider's player_api.php reply to a temporary file, and parses user_info into an
 * expiry and a connection limit. The outcome comes back as a RefreshResult and is logged.
 * refreshSnapshot and applyRefreshMetadata let a refresh run on a copy, then copy back only the
 * expiry and connection limit.
 */
package io.github.mivivia.iptvboss.sources;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.requests.RequestManager;
import io.github.mivivia.iptvboss.utils.xccloud.XCUserLinkBuilder;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Users are equal when their user numbers match; no other field takes part in equals.
 */
public class User implements Serializable{
    private int userNumber;
    private boolean enabled;
    private String userName;
    private String password;
    private String emailAddress;
    private long lastSyncAt;
    private long lastPlayedAt;
    private String lastPlayedType = "";
    private String lastPlayedName = "";
    private String lastPlayedStreamId = "";
    /**
     * Keyed by layout id; a layout with no entry reads back as "" rather than null.
     */
    private HashMap<Integer, String> m3uLinks = new HashMap<>();
    private HashMap<Integer, String> tinyM3uLinks = new HashMap<>();
    /**
     * Each credential names a source by id; doesIncludeSource and checkCredentials look
     * credentials up by that id.
     */
    private ArrayList<Credential> credentials = new ArrayList<>();

    /**
     * Stores the given list and maps themselves, so changes made through the caller's references
     * are seen by this user and the other way round.
     */
    public User(int userNumber, String userName, String password, ArrayList<Credential> credential, HashMap<Integer, String> m3uLink, HashMap<Integer, String> tinyM3uLink, boolean enabled, String emailAddress) {
        this.userNumber = userNumber;
        this.password = password;
        this.userName = userName;
        this.credentials = credential;
        this.m3uLinks = m3uLink;
        this.tinyM3uLinks = tinyM3uLink;
        this.enabled = enabled;
        this.emailAddress = emailAddress;
    }

    /**
     * Leaves the link maps and credential list empty and both timestamps at zero.
     */
    public User(int userNumber, String userName, String password, String emailAddress, boolean enabled) {
        this.userNumber = userNumber;
        this.password = password;
        this.userName = userName;
        this.enabled = enabled;
        this.emailAddress = emailAddress;
    }

    public int getUserNumber() {
        return this.userNumber;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserNumber(int userNumber) {
        this.userNumber = userNumber;
    }

    public ArrayList<Credential> getCredentials() {
        return this.credentials;
    }

    /**
     * When XC links are in use, the stored map is ignored and a link is built from this user and
     * the layout; otherwise a missing entry gives "".
     */
    public String getM3uLink(Layout layout) {
        if (XCUserLinkBuilder.shouldUseXcLinks()) {
            return XCUserLinkBuilder.m3u(this, layout);
        }
        return (m3uLinks.get(layout.getLayoutId()) != null ? m3uLinks.get(layout.getLayoutId()) : "");
    }

    public void setM3uLink(Layout layout, String m3uLink) {
        m3uLinks.put(layout.getLayoutId(), m3uLink);
    }

    /**
     * There is no short-link form in XC mode, so "" is returned even if the map holds a value.
     */
    public String getTinyM3uLink(Layout layout) {
        if (XCUserLinkBuilder.shouldUseXcLinks()) {
            return "";
        }
        return (tinyM3uLinks.get(layout.getLayoutId()) != null ? tinyM3uLinks.get(layout.getLayoutId()) : "");
    }

    public void setTinyM3uLink(Layout layout, String tinyM3uLink) {
        tinyM3uLinks.put(layout.getLayoutId(), tinyM3uLink);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        // Only a real change of state resets each credential's refresh throttle, so the next
        // unattended refresh for any source is not skipped; setting the same value keeps the
        // throttle.
        if (this.enabled != enabled)
            credentials.forEach(Credential::resetNoGuiRefresh);
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return this.userName;
    }

    public boolean doesIncludeSource(Source source) {
        // The first credential whose source id matches decides the answer; a source with no
        // credential counts as not included.
        for (io.github.mivivia.iptvboss.sources.User.Credential cred : credentials) {
            if (cred.getSourceId() == source.getSourceId()) {
                return cred.getEnabled();
            }
        }
        return false;
    }

    public HashMap<Integer, String> getM3uLinks() {
        return m3uLinks;
    }

    public HashMap<Integer, String> getTinyM3uLinks() {
        return tinyM3uLinks;
    }

    /**
     * Clears stored links only; in XC mode getM3uLink still builds links.
     */
    public void clearGeneratedLinks() {
        m3uLinks.clear();
        tinyM3uLinks.clear();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String s) {
        password = s;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public long getLastSyncAt() {
        return lastSyncAt;
    }

    public void setLastSyncAt(long lastSyncAt) {
        this.lastSyncAt = lastSyncAt;
    }

    public long getLastPlayedAt() {
        return lastPlayedAt;
    }

    public void setLastPlayedAt(long lastPlayedAt) {
        this.lastPlayedAt = lastPlayedAt;
    }

    public String getLastPlayedType() {
        return lastPlayedType;
    }

    public void setLastPlayedType(String lastPlayedType) {
        // Null is stored as "", so the getter never returns null; the two setters below do the
        // same.
        this.lastPlayedType = lastPlayedType == null ? "" : lastPlayedType;
    }

    public String getLastPlayedName() {
        return lastPlayedName;
    }

    public void setLastPlayedName(String lastPlayedName) {
        this.lastPlayedName = lastPlayedName == null ? "" : lastPlayedName;
    }

    public String getLastPlayedStreamId() {
        return lastPlayedStreamId;
    }

    public void setLastPlayedStreamId(String lastPlayedStreamId) {
        this.lastPlayedStreamId = lastPlayedStreamId == null ? "" : lastPlayedStreamId;
    }

    public void checkCredentials() {
        // Collects first and removes afterwards, because removing from the list inside the
        // for-each loop would throw ConcurrentModificationException.
        ArrayList<Credential> toRemove = new ArrayList<>();
        for (Credential credential : this.credentials) {
            // Requires the source manager to exist; a credential is dropped when its source id has
            // no matching source.
            if (IPTVBoss.getSourceManager().getSource(credential.getSourceId()) == null) {
            	//Source doesn't exist, get rid of the credential
            	toRemove.add(credential);
            } 
        }
        this.credentials.removeAll(toRemove);
    }

    /**
     * One login for one source, as JavaFX properties that screens can bind to, plus bookkeeping
     * that throttles unattended expiry refreshes.
     */
    public static class Credential implements Serializable {
        /**
         * JavaFX properties are not Serializable, so these fields are transient and their values
         * are written and read by hand in writeObject and readObject.
         */
        private transient IntegerProperty SourceId;
        private transient LongProperty expiry;
        private transient StringProperty username;
        private transient StringProperty maxConnections;
        private transient StringProperty password;
        private transient StringProperty alturl;
        private transient BooleanProperty enabled;
        private transient BooleanProperty sentExpiryNotice;
        private transient BooleanProperty sentExpiredNotice;
        private int user_number;
        /**
         * Fingerprint of connection details whose unattended refresh is skipped with no time
         * limit, until resetNoGuiRefresh clears it.
         */
        private String noGuiRefreshSuppressedFor;
        /**
         * Seconds since the epoch of the last recorded unattended refresh; 0 means none is
         * recorded.
         */
        private long lastNoGuiRefreshAt;
        private String lastNoGuiRefreshFor;

        @JsonCreator
        public static Credential fromJson(
            @JsonProperty("sourceId") int sourceId,
            @JsonProperty("username") String username,
            @JsonProperty("password") String password,
            @JsonProperty("alturl") String alturl,
            @JsonProperty("enabled") boolean enabled,
            @JsonProperty("expiry") long expiry,
            @JsonProperty("maxConnections") String maxConnections,
            @JsonProperty("sentExpiryNotice") boolean sentExpiryNotice,
            @JsonProperty("sentExpiredNotice") boolean sentExpiredNotice,
            @JsonProperty("user_number") int user_number,
            @JsonProperty("noGuiRefreshSuppressedFor") String noGuiRefreshSuppressedFor,
            @JsonProperty("lastNoGuiRefreshAt") long lastNoGuiRefreshAt,
            @JsonProperty("lastNoGuiRefreshFor") String lastNoGuiRefreshFor) {
            // The setters for source id, username, password, alt URL and enabled call
            // resetNoGuiRefresh through their listeners, so the three refresh-state values must be
            // set after them or they would be wiped.
            Credential credential = new Credential();
            credential.setSourceId(sourceId);
            credential.setUsername(username);
            credential.setPassword(password);
            credential.setAlturl(alturl);
            credential.setEnabled(enabled);
            credential.setExpiry(expiry);
            credential.setMaxConnections(maxConnections);
            credential.setSentExpiryNotice(sentExpiryNotice);
            credential.setSentExpiredNotice(sentExpiredNotice);
            credential.setUser_number(user_number);
            credential.setNoGuiRefreshSuppressedFor(noGuiRefreshSuppressedFor);
            credential.setLastNoGuiRefreshAt(lastNoGuiRefreshAt);
            credential.setLastNoGuiRefreshFor(lastNoGuiRefreshFor);
            return credential;
        }

        public String getNoGuiRefreshSuppressedFor() { return noGuiRefreshSuppressedFor; }
        public void setNoGuiRefreshSuppressedFor(String value) { noGuiRefreshSuppressedFor = value; }
        public long getLastNoGuiRefreshAt() { return lastNoGuiRefreshAt; }
        public void setLastNoGuiRefreshAt(long value) { lastNoGuiRefreshAt = value; }
        public String getLastNoGuiRefreshFor() { return lastNoGuiRefreshFor; }
        public void setLastNoGuiRefreshFor(String value) { lastNoGuiRefreshFor = value; }
        public void resetNoGuiRefresh() {
            noGuiRefreshSuppressedFor = null;
            lastNoGuiRefreshAt = 0L;
            lastNoGuiRefreshFor = null;
        }
        boolean skipNoGuiRefresh(String baseUrl) {
            return skipNoGuiRefresh(baseUrl, System.currentTimeMillis() / 1000);
        }
        /**
         * Because && binds tighter than ||, a match with the suppressed fingerprint skips at any
         * time. Otherwise the skip needs the same fingerprint as the last refresh, a recorded
         * time, and less than 86,400 seconds since it. With the last refresh at 1000, now 87399
         * skips but 87400 does not.
         */
        boolean skipNoGuiRefresh(String baseUrl, long nowSeconds) {
            String fingerprint = connectionFingerprint(baseUrl);
            return fingerprint.equals(noGuiRefreshSuppressedFor)
                    || fingerprint.equals(lastNoGuiRefreshFor)
                    && lastNoGuiRefreshAt > 0
                    && nowSeconds - lastNoGuiRefreshAt < 86_400;
        }
        /**
         * An expiry of 0, or one already in the past, also sets the lasting suppression. With
         * expiry 500 and now 1000, later calls with the same details keep skipping. An expiry of
         * -1, meaning the provider sent none, never suppresses.
         */
        void recordNoGuiRefresh(String baseUrl, long nowSeconds) {
            lastNoGuiRefreshAt = nowSeconds;
            lastNoGuiRefreshFor = connectionFingerprint(baseUrl);
            noGuiRefreshSuppressedFor = getExpiry() == 0 || getExpiry() > 0 && getExpiry() <= nowSeconds
                    ? connectionFingerprint(baseUrl) : null;
        }
        /**
         * Hashes source id, username, password, alt URL, enabled flag and base URL. Expiry and
         * connection limit are left out, so updating them never changes the fingerprint.
         */
        private String connectionFingerprint(String baseUrl) {
            try {
                var digest = MessageDigest.getInstance("SHA-256");
                for (String value : new String[] { String.valueOf(getSourceId()), getUsername(), getPassword(), getAlturl(), String.valueOf(getEnabled()), baseUrl }) {
                    String nonNull = value == null ? "" : value;
                    // Prefixing each value with its length keeps field boundaries apart: "ab","c"
                    // feeds "2:ab1:c" and "a","bc" feeds "1:a2:bc". Null and "" hash the same.
                    digest.update((nonNull.length() + ":" + nonNull).getBytes(StandardCharsets.UTF_8));
                }
                return HexFormat.of().formatHex(digest.digest());
            } catch (NoSuchAlgorithmException e) {
                // The Java platform requires SHA-256 support, so this is a guard that ordinary
                // runs do not reach.
                throw new IllegalStateException(e);
            }
        }

        public void setSourceId(int value) {
            SourceIdProperty().set(value);
        }

        public int getSourceId() {
            return SourceIdProperty().get();
        }

        /**
         * Created on first use, including from the getter, so the listener is always attached.
         * JavaFX change listeners fire only when the value really differs, so setting an equal
         * value keeps the throttle state.
         */
        public IntegerProperty SourceIdProperty() {
            if (SourceId == null)
                SourceId = new SimpleIntegerProperty(this, "SourceId") {{
                    addListener((obs, old, now) -> resetNoGuiRefresh());
                }};
            return SourceId;
        }

        public void setAlturl(String value) {
            alturlProperty().set(value);
        }

        public String getAlturl() {
            return alturlProperty().get();
        }

        public StringProperty alturlProperty() {
            if (alturl == null)
                alturl = new SimpleStringProperty(this, "alturl") {{
                    addListener((obs, old, now) -> resetNoGuiRefresh());
                }};
            return alturl;
        }

        public void setPassword(String value) {
            passwordProperty().set(value);
        }

        public String getPassword() {
            return passwordProperty().get();
        }

        public StringProperty passwordProperty() {
            if (password == null)
                password = new SimpleStringProperty(this, "password") {{
                    addListener((obs, old, now) -> resetNoGuiRefresh());
                }};
            return password;
        }

        public void setUsername(String value) {
            usernameProperty().set(value);
        }

        public String getUsername() {
            return usernameProperty().get();
        }

        public StringProperty usernameProperty() {
            if (username == null)
                username = new SimpleStringProperty(this, "username") {{
                    addListener((obs, old, now) -> resetNoGuiRefresh());
                }};
            return username;
        }

        /**
         * The value is unboxed into a boolean property, so null must not be passed.
         */
        public void setEnabled(Boolean value) {
            enabledProperty().set(value);
        }

        public Boolean getEnabled() {
            return enabledProperty().get();
        }

        public BooleanProperty enabledProperty() {
            if (enabled == null)
                enabled = new SimpleBooleanProperty(this, "enabled") {{
                    addListener((obs, old, now) -> resetNoGuiRefresh());
                }};
            return enabled;
        }

        public void setExpiry(long value) {
            expiryProperty().set(value);
        }

        public long getExpiry() {
            return expiryProperty().get();
        }

        /**
         * Expiry has no reset listener, so a refresh that updates it keeps the throttle state that
         * recordNoGuiRefresh sets; the connection limit below behaves the same.
         */
        public LongProperty expiryProperty() {
            if (expiry == null)
                expiry = new SimpleLongProperty(this, "expiry");
            return expiry;
        }

        public void setMaxConnections(String value) {
            maxConnectionsProperty().set(value);
        }

        public String getMaxConnections() {
            return maxConnectionsProperty().get();
        }

        public StringProperty maxConnectionsProperty() {
            if (maxConnections == null)
                maxConnections = new SimpleStringProperty(this, "maxConnections");
            return maxConnections;
        }

        /**
         * Writes the property values after the default fields, in an order readObject must match
         * exactly. Null strings are written as "" because writeUTF rejects null, so they come back
         * as "" rather than null.
         */
        private void writeObject(ObjectOutputStream s) throws IOException {
            s.defaultWriteObject();
            s.writeInt(getSourceId());
            s.writeUTF(Objects.toString(getUsername(), ""));
            s.writeUTF(Objects.toString(getPassword(), ""));
            s.writeBoolean(getEnabled());
            s.writeLong(getExpiry());
            s.writeUTF(Objects.toString(getMaxConnections(), ""));
            s.writeBoolean(isSentExpiryNotice());
            s.writeBoolean(isSentExpiredNotice());
            s.writeUTF(Objects.toString(getAlturl(), ""));
        }

        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            // Restores the default fields, including the three refresh-state values, before the
            // properties are read back.
            s.defaultReadObject();
            // The setters below fire reset listeners, so the refresh state read by
            // defaultReadObject is saved here and put back afterwards.
            var suppressed = noGuiRefreshSuppressedFor;
            var refreshedAt = lastNoGuiRefreshAt;
            var refreshed = lastNoGuiRefreshFor;
            setSourceId(s.readInt());
            setUsername(s.readUTF());
            setPassword(s.readUTF());
            setEnabled(s.readBoolean());
            setExpiry(s.readLong());
            setMaxConnections(s.readUTF());
            setSentExpiryNotice(s.readBoolean());
            setSentExpiredNotice(s.readBoolean());
            setAlturl(s.readUTF());
            noGuiRefreshSuppressedFor = suppressed;
            lastNoGuiRefreshAt = refreshedAt;
            lastNoGuiRefreshFor = refreshed;
        }

        public void refresh() {
            // Explicit user request: clear the automatic refresh suppression first.
            resetNoGuiRefresh();
            refreshWithResult("manual");
        }

        public RefreshResult refreshWithResult() { return refreshWithResult("automatic"); }

        public RefreshResult refreshWithResult(String origin) {
            SourceManager manager = IPTVBoss.getSourceManager();
            // Falls back to the database's copy of the source when no source manager has been
            // created yet.
            Source source = manager == null ? IPTVBoss.getDatabase().getSource(getSourceId()) : manager.getSource(getSourceId());
            return refreshWithResult(source, origin);
        }

        public RefreshResult refreshWithResult(Source source, String origin) {
            // Kept only for the log line, which shows the expiry before and after the refresh.
            long previousExpiry = getExpiry();
            String baseUrl = "";
            RefreshResult result = RefreshResult.NOT_APPLICABLE;
            try {
                if (!SourceManager.isCredentialRefreshSupported(source)) return result;
                // Switched to FAILED before the risky steps, so if refreshBaseUrl or
                // refreshFromUrl throws, the finally block logs FAILED while the exception still
                // propagates.
                result = RefreshResult.FAILED;
                baseUrl = refreshBaseUrl(source);
                return result = refreshFromUrl(baseUrl);
            } finally {
                if (IPTVBoss.getMainLogger() != null) {
                    String host;
                    // The URL is "" when the source does not support refresh, which logs a null
                    // host; a URL that URI cannot parse logs "invalid".
                    try { host = URI.create(baseUrl).getHost(); } catch (RuntimeException e) { host = "invalid"; }
                    IPTVBoss.getMainLogger().write("User expiry refresh: origin=" + origin
                            + ", user=" + getUser_number()
                            + ", source=" + getSourceId()
                            + ", host=" + host
                            + ", result=" + result
                            + ", oldExpiry=" + previousExpiry
                            + ", newExpiry=" + getExpiry(), LogLevel.INFO);
                }
            }
        }

        public String refreshBaseUrl(Source source) {
            // A non-blank alternate URL, trimmed, wins. Otherwise an XCSource gives its URL, and
            // any other source is cast to M3USource for its XC URL, so with a blank alt URL the
            // source must be one of these two types.
            return getAlturl() != null && !getAlturl().isBlank() ? getAlturl().trim()
                    : source instanceof XCSource ? ((XCSource) source).getUrl() : ((M3USource) source).getXCUrl();
        }

        public enum RefreshResult {
            SUCCESS, UNCHANGED, MISSING_EXPIRY, AUTHENTICATION_REJECTED, RATE_LIMITED, FAILED, INVALID_RESPONSE, NOT_APPLICABLE;
            public boolean hasMetadata() {
                // AUTHENTICATION_REJECTED counts as metadata because readSourceDetails has already
                // set expiry to 0 and the limit to "Unknown", which callers should copy.
                return this == SUCCESS || this == UNCHANGED || this == MISSING_EXPIRY || this == AUTHENTICATION_REJECTED;
            }
            /**
             * Only these two mean the provider actually sent a usable expiry.
             */
            public boolean expiryConfirmed() { return this == SUCCESS || this == UNCHANGED; }
            public String message() {
                return switch (this) {
                    case SUCCESS -> "Provider expiry refreshed.";
                    case UNCHANGED -> "Provider returned the same expiry date.";
                    case MISSING_EXPIRY -> "Provider omitted expiry; previous expiry was kept. Connection limit updated.";
                    case AUTHENTICATION_REJECTED -> "Provider rejected this login. Expiry and connection limit are now unknown.";
                    case RATE_LIMITED -> "Provider rate limit reached. Try again later; previous values were kept.";
                    case FAILED -> "Provider request failed. Previous values were kept; check the IPTVBoss log.";
                    case INVALID_RESPONSE -> "Provider returned invalid expiry data. Previous values were kept.";
                    case NOT_APPLICABLE -> "This source does not support expiry refresh.";
                };
            }
        }

        static String refreshUrl(String baseUrl, String username, String password) {
            URI base = URI.create(baseUrl.trim());
            // Rejects URLs with no host or with a scheme other than http or https; the
            // IllegalArgumentException becomes FAILED in refreshFromUrl.
            if (base.getHost() == null || !"http".equalsIgnoreCase(base.getScheme()) && !"https".equalsIgnoreCase(base.getScheme()))
                throw new IllegalArgumentException("Invalid provider URL");
            String path = base.getRawPath() == null ? "" : base.getRawPath();
            if (path.endsWith("/player_api.php") || path.endsWith("/get.php"))
                path = path.substring(0, path.lastIndexOf('/') + 1);
            if (!path.endsWith("/")) path += "/";
            // Username and password are form-encoded in UTF-8, so a space becomes "+".
            return base.getScheme() + "://" + base.getRawAuthority() + path
                    + "player_api.php?username=" + URLEncoder.encode(username, StandardCharsets.UTF_8)
                    + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
        }

        private RefreshResult refreshFromUrl(String baseUrl) {
            Path tempFile = null;
            try {
                String downloadLink = refreshUrl(baseUrl, getUsername(), getPassword());
                // Created before the download so the finally block has a file to delete whether
                // the download, parse or URL step fails.
                tempFile = Files.createTempFile(Path.of(IPTVBoss.getTempDirectory()), "credential-info-", ".json");
                RequestManager.CredentialDownloadResult download = RequestManager.downloadCredentialOnceWithResult(downloadLink, tempFile.toString());
                // Checked before success so a 429 is reported as rate limiting instead of a plain
                // failure.
                if (download.httpStatus() == 429) return RefreshResult.RATE_LIMITED;
                if (!download.success()) return RefreshResult.FAILED;
                try {
                    return readSourceDetails(tempFile.toFile());
                } catch (IOException | RuntimeException ex) {
                    // Download worked but the body could not be parsed, which is told apart from
                    // network or URL failures.
                    return RefreshResult.INVALID_RESPONSE;
                }
            } catch (SourceSyncCancelledException e) {
                // Listed first so cancellation propagates to the caller instead of being folded
                // into FAILED by the broader catch below.
                throw e;
            } catch (IOException | RuntimeException e) {
                return RefreshResult.FAILED;
            } finally {
                if (tempFile != null) Utils.deleteFile(tempFile.toFile());
            }
        }

        /**
         * Copies login, expiry and connection limit under the given user number, but not the
         * notice flags or throttle state. A refresh can run on the copy without touching this
         * credential until applyRefreshMetadata.
         */
        public Credential refreshSnapshot(int userNumber) {
            Credential copy = new Credential();
            copy.setUser_number(userNumber);
            copy.setSourceId(getSourceId());
            copy.setUsername(getUsername());
            copy.setPassword(getPassword());
            copy.setAlturl(getAlturl());
            copy.setEnabled(getEnabled());
            copy.setExpiry(getExpiry());
            copy.setMaxConnections(getMaxConnections());
            return copy;
        }

        public void applyRefreshMetadata(Credential refreshed, RefreshResult result) {
            // Failed, rate-limited, invalid and not-applicable results leave this credential
            // unchanged.
            if (!result.hasMetadata()) return;
            setExpiry(refreshed.getExpiry());
            setMaxConnections(refreshed.getMaxConnections());
        }

        /**
         * Parses and applies the file but discards the RefreshResult.
         */
        public void getSourceDetails(File file) throws IOException {
            readSourceDetails(file);
        }

        RefreshResult readSourceDetails(File file) throws IOException {
            JsonNode root = new ObjectMapper().readTree(file);
            JsonNode user = root == null ? null : root.get("user_info");
            // Anything without a user_info object, including an empty document, is invalid and
            // changes nothing.
            if (user == null || !user.isObject()) return RefreshResult.INVALID_RESPONSE;
            // asInt(1) means auth is treated as accepted when absent or not numeric; only a value
            // reading as 0 counts as a rejection.
            if (user.has("auth") && user.get("auth").asInt(1) == 0) {
                setExpiry(0L);
                setMaxConnections("Unknown");
                return RefreshResult.AUTHENTICATION_REJECTED;
            }
            JsonNode expiryNode = user.get("exp_date");
            JsonNode connectionsNode = user.get("max_connections");
            // At least one of the two fields must be present for the reply to count as valid.
            if (expiryNode == null && connectionsNode == null) return RefreshResult.INVALID_RESPONSE;
            final Long expiryValue;
            if (expiryNode != null) {
                // Both JSON null and the text "null", in any case, mean no expiry and are stored
                // as -1.
                String expiryText = expiryNode.isNull() ? "null" : expiryNode.asText().trim();
                try {
                    long parsed = expiryText.equalsIgnoreCase("null") ? -1L : Long.parseLong(expiryText);
                    // Values below -1 and non-numeric text are rejected before anything is set, so
                    // a bad exp_date also leaves the connection limit untouched.
                    if (parsed < -1L) return RefreshResult.INVALID_RESPONSE;
                    expiryValue = parsed;
                } catch (NumberFormatException e) {
                    return RefreshResult.INVALID_RESPONSE;
                }
            } else {
                expiryValue = null;
            }
            long previous = getExpiry();
            // A missing exp_date keeps the previous expiry; the connection limit may still be
            // updated.
            if (expiryValue != null) setExpiry(expiryValue);
            if (connectionsNode != null)
                setMaxConnections(connectionsNode.isNull() ? "Unknown" : connectionsNode.asText());
            if (expiryValue == null) return RefreshResult.MISSING_EXPIRY;
            // With previous expiry 5000, a reply of "5000" gives UNCHANGED and "6000" gives
            // SUCCESS.
            return expiryValue == previous ? RefreshResult.UNCHANGED : RefreshResult.SUCCESS;
        }

        public boolean isSentExpiryNotice() {
            return sentExpiryNoticeProperty().get();
        }

        public BooleanProperty sentExpiryNoticeProperty() {
            if (sentExpiryNotice == null) {
                sentExpiryNotice = new SimpleBooleanProperty(this, "sentExpiryNotice");
            }
            return sentExpiryNotice;
        }

        public void setSentExpiryNotice(boolean sentExpiryNotice) {
            sentExpiryNoticeProperty().set(sentExpiryNotice);
        }

        public boolean isSentExpiredNotice() {
            return sentExpiredNoticeProperty().get();
        }

        public BooleanProperty sentExpiredNoticeProperty() {
            if (sentExpiredNotice == null) {
                sentExpiredNotice = new SimpleBooleanProperty(this, "sentExpiredNotice");
            }
            return sentExpiredNotice;
        }

        public void setSentExpiredNotice(boolean sentExpiredNotice) {
            sentExpiredNoticeProperty().set(sentExpiredNotice);
        }

        public int getUser_number() {
            return user_number;
        }

        public void setUser_number(int user_number) {
            this.user_number = user_number;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if(obj instanceof User c)
            return this.getUserNumber() == c.getUserNumber();
        else
            return false;
    }
}
