/*
 * Connects the application to a Google Drive account through a stored OAuth token and carries out
 * the cloud provider operations: uploading, listing, downloading and trashing files, and reading
 * content hashes. Each path-based operation first turns a slash-separated path into a folder id
 * with getFolderId, which starts at a top folder named "IPTVBoss App" and walks down one segment
 * at a time, creating any folder that is missing. It then looks up files by name inside that
 * folder with getMatchingFiles, which returns them newest first. The Drive client is built once,
 * lazily, from tokenJson; the constructor loads tokenJson and getToken replaces it through the
 * OAuth device flow. uploadFile shares currentFilename with the nested progress listener and
 * records public download links on layouts, users or the config.
 */
package io.github.mivivia.iptvboss.utils.cloudproviders;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.TinyUrlApi;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.requests.RequestManager;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;

/**
 * Drive-backed implementation of CloudProviderUtil; one instance caches a single Drive client and
 * token for its whole life.
 */
public class GoogleDriveUtil extends CloudProviderUtil{

    /**
     * Shared by the credential and the Drive client so both parse JSON the same way.
     */
    private final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();
    /**
     * Built on the first getDriveService call and reused afterwards; a token stored in tokenJson
     * after that point does not reach this client.
     */
    private Drive driveService;
    /**
     * Written by uploadFile before an upload starts and read by UploadProgressListener to name the
     * file in progress messages.
     */
    private String currentFilename;
    /**
     * Raw JSON text of an OAuth token response, such as the body returned by the token endpoint,
     * holding access_token and optional expires_in, refresh_token, scope and token_type.
     */
    private String tokenJson;

    /**
     * A token in the config takes priority; gdcredentials.json in the main folder is read only
     * when the config token is null or empty.
     */
    public GoogleDriveUtil() {
        File file = new File(IPTVBoss.getMainFolder() + "gdcredentials.json");
        tokenJson = IPTVBoss.getConfig().getCloudToken();
        if (file.exists()) {
            if (tokenJson == null || tokenJson.isEmpty()) {
                tokenJson = Utils.readFile(file);
            }
        }
    }

    /**
     * Builds a Credential from tokenJson alone, with no authorization flow. It returns null when
     * there is no token text or no access_token field. Optional fields are copied only when
     * present. The token server URL and client authentication let the library attempt a refresh
     * when a refresh_token exists. JSON parse failures are logged and rethrown as
     * RuntimeException.
     */
    public Credential createCredentialWithAccessTokenOnly(NetHttpTransport HTTP_TRANSPORT) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            if (tokenJson == null || tokenJson.isBlank()) {
                return null;
            }
            // Malformed text makes readTree throw a JsonProcessingException, which is an
            // IOException and is handled by the catch below.
            JsonNode rootNode = mapper.readTree(tokenJson);
            if (rootNode.get("access_token") == null) {
                return null;
            }

            TokenResponse tokenResponse = new TokenResponse();
            tokenResponse.setAccessToken(getJsonText(rootNode, "access_token"));

            // A stored "expires_in": 3599 becomes 3599L; a value such as "abc" is logged and
            // yields null, so no expiry is set.
            Long expiresInSeconds = getJsonLong(rootNode, "expires_in");
            if (expiresInSeconds != null) {
                tokenResponse.setExpiresInSeconds(expiresInSeconds);
            }

            String refreshToken = getJsonText(rootNode, "refresh_token");
            if (refreshToken != null) {
                tokenResponse.setRefreshToken(refreshToken);
            }

            String scope = getJsonText(rootNode, "scope");
            if (scope != null) {
                tokenResponse.setScope(scope);
            }

            String tokenType = getJsonText(rootNode, "token_type");
            if (tokenType != null) {
                tokenResponse.setTokenType(tokenType);
            }

            // setFromTokenResponse copies the access token, refresh token and expiry onto the
            // newly built credential.
            return new Credential.Builder(BearerToken.authorizationHeaderAccessMethod())
                    .setTransport(HTTP_TRANSPORT)
                    .setJsonFactory(JSON_FACTORY)
                    .setClientAuthentication(new ClientParametersAuthentication(
                            IPTVBoss.getConfig().getDropboxAppKey(),
                            IPTVBoss.getConfig().getDropboxAppSecret()))
                    .setTokenServerUrl(new GenericUrl(oauthUrl() + "/token"))
                    .build()
                    .setFromTokenResponse(tokenResponse);

        } catch (IOException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            // Callers see an unchecked failure, so getDriveService and everything above it abort
            // on unreadable token JSON.
            throw new RuntimeException(e);
        }
    }

    /** Google's OAuth endpoint base, or the System property iptvboss.gdrive.oauthUrl (e.g. a local stand-in). */
    private static String oauthUrl() {
        // The system property replaces the OAuth base URL for both the device-code and token
        // endpoints used in this class.
        return System.getProperty("iptvboss.gdrive.oauthUrl", "https://oauth2.googleapis.com");
    }

    /**
     * Returns a field as plain text by taking the node's JSON form and stripping quote characters
     * from both ends. For example, the string node "abc" serializes as "\"abc\"" and becomes abc,
     * and the number 3599 gives "3599". A missing field or a JSON null gives null.
     */
    private String getJsonText(JsonNode rootNode, String fieldName) {
        JsonNode fieldNode = rootNode.get(fieldName);
        if (fieldNode == null || fieldNode.isNull()) {
            return null;
        }
        return StringUtils.strip(fieldNode.toString(), "\"");
    }

    /**
     * Accepts numeric or quoted numeric fields, because getJsonText removes the quotes before
     * parsing. Blank or unparsable values give null instead of an exception.
     */
    private Long getJsonLong(JsonNode rootNode, String fieldName) {
        String value = getJsonText(rootNode, fieldName);
        if (value == null || value.isBlank()) {
            return null;
        }

        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            IPTVBoss.getMainLogger().write("Invalid Google Drive token field \"" + fieldName + "\": " + value, LogLevel.INFO);
            return null;
        }
    }


    /**
     * Lazily creates the Drive client with the token credential and caches it in driveService. The
     * root URL can be redirected with the iptvboss.gdrive.rootUrl system property. The credential
     * passed in may be null when no token is stored.
     */
    public Drive getDriveService() throws Exception, IOException, GeneralSecurityException {
        if (driveService == null) {
            // newTrustedTransport can throw GeneralSecurityException, which is declared on this
            // method.
            final NetHttpTransport HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
            driveService = new Drive.Builder(HTTP_TRANSPORT, JSON_FACTORY, createCredentialWithAccessTokenOnly(HTTP_TRANSPORT))
                    .setApplicationName("IPTVBoss")
                    .setRootUrl(System.getProperty("iptvboss.gdrive.rootUrl", Drive.DEFAULT_ROOT_URL))
                    .build();
        }

        return driveService;
    }

    @Override
    public boolean uploadLockFile(File localFile, String path, String uploadName) {
        long startedAt = System.currentTimeMillis();
        try {
            String folderId = getFolderId(path);
            List<com.google.api.services.drive.model.File> matchingFiles = getMatchingFiles(folderId, uploadName);
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File().setName(uploadName);
            FileContent mediaContent = new FileContent("application/json", localFile);
            String fileId;

            if (matchingFiles.isEmpty()) {
                fileMetadata.setParents(Collections.singletonList(folderId));
                com.google.api.services.drive.model.File createdFile = getDriveService().files().create(fileMetadata, mediaContent)
                        .setSupportsAllDrives(true)
                        .setSupportsTeamDrives(true)
                        .setFields("id")
                        .execute();
                fileId = createdFile.getId();
            } else {
                // getMatchingFiles sorts newest first, so the first entry is the most recently
                // modified copy.
                fileId = matchingFiles.getFirst().getId();
                getDriveService().files().update(fileId, fileMetadata, mediaContent)
                        .setSupportsAllDrives(true)
                        .setSupportsTeamDrives(true)
                        .setFields("id")
                        .execute();
            }

            // Only the first match was updated, so any further matches are older duplicates that
            // need removing.
            if (matchingFiles.size() > 1) {
                deleteDuplicateFiles(matchingFiles, fileId, uploadName);
            }

            logLockUpload("Uploaded shared cloud lock to Google Drive in "
                    + (System.currentTimeMillis() - startedAt) + " ms: " + path + uploadName);
            return true;
        } catch (Exception e) {
            logLockUpload("Failed to upload shared cloud lock to Google Drive after "
                    + (System.currentTimeMillis() - startedAt) + " ms: " + path + uploadName);
            // The main logger is checked for null in this method and in logLockUpload, so lock
            // uploads still work when no logger has been set up.
            if (IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            }
            return false;
        }
    }

    private void logLockUpload(String message) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
        }
    }

    @Override
    public void uploadFile(File localFile, String path, String uploadName, Layout layout, User user, String cloudHash) {
        currentFilename = uploadName;
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setName(uploadName);
        // The mime type is the same for every file this method uploads, whatever its content.
        FileContent mediaContent = new FileContent("Application/xml", localFile);
        boolean uploaded = false;

        try {
            String folderId = getFolderId(path);
            List<com.google.api.services.drive.model.File> matchingFiles = getMatchingFiles(folderId, uploadName);
            // The newest match is the one compared and overwritten.
            String fileId = matchingFiles.isEmpty() ? null : matchingFiles.getFirst().getId();
            if (fileId == null) {
                IPTVBoss.getMainLogger().write("New File. Uploading to Drive: " + uploadName, LogLevel.INFO);
                fileMetadata.setParents(Collections.singletonList(folderId));
                Drive.Files.Create request = getDriveService().files().create(fileMetadata, mediaContent);
                request.getMediaHttpUploader().setProgressListener(new GoogleDriveUtil.UploadProgressListener());
                com.google.api.services.drive.model.File createdFile = request.set("uploadType", "resumable").setFields("id").execute();
                // New files get an anyone-with-link reader permission so the uc?export=download
                // URL built below works without sign-in; allowFileDiscovery false keeps them out
                // of search.
                getDriveService().permissions().create(createdFile.getId(), new Permission().setRole("reader").setType("anyone").setAllowFileDiscovery(false)).execute();
                fileId = createdFile.getId();
                uploaded = true;
            } else {
                // getContentHash returns null on lookup failure and getMd5Checksum returns "" on
                // read failure; either case makes the comparison fail, so the file is uploaded
                // again.
                String md5Checksum = getContentHash(fileId);
                String localMd5Checksum = getMd5Checksum(localFile);

                if (md5Checksum != null && md5Checksum.equalsIgnoreCase(localMd5Checksum)) {
                    IPTVBoss.getMainLogger().write("File has not changed. Skipping upload: " + uploadName, LogLevel.INFO);
                } else {
                    IPTVBoss.getMainLogger().write("File has changed. Uploading to Drive: " + uploadName, LogLevel.INFO);
                    // driveService is already set here because getMatchingFiles called
                    // getDriveService earlier in this try block.
                    Drive.Files.Update request = driveService.files().update(fileId, fileMetadata, mediaContent);
                    request.getMediaHttpUploader().setProgressListener(new GoogleDriveUtil.UploadProgressListener());
                    com.google.api.services.drive.model.File updatedFile = request.set("uploadType", "resumable").setFields("id").execute();
                    fileId = updatedFile.getId();
                    uploaded = true;
                }
            }

            // Duplicate pruning in this method applies only to the shared write lock, which must
            // exist once per folder; other names keep all their copies.
            if (fileId != null && "shared-write-lock.json".equalsIgnoreCase(uploadName)
                    && matchingFiles.size() > 1) {
                deleteDuplicateFiles(matchingFiles, fileId, uploadName);
            }

            if (layout != null) {
                // The ".m3u" substring test runs before the EPG name checks, so any name
                // containing it is treated as a playlist.
                if (uploadName.contains(".m3u")) {
                    // Without a user the link belongs to the layout itself; with a user it is
                    // stored per layout on that user and saved through updateUser.
                    if (user == null) {
                        if (uploaded) {
                            // The direct-download URL is built from the Drive file id; confirm=t
                            // is part of every link built here.
                            layout.setM3ULink("https://drive.google.com/uc?export=download&id=" + fileId + "&confirm=t");
                            // When TinyURL is enabled, the long link just stored is shortened and
                            // saved alongside it.
                            if (IPTVBoss.getConfig().getTinyUrlEnabled()) {
                                layout.setTinyURLM3ULink(TinyUrlApi.shortener(layout.getM3ULink()));
                            }
                        }
                        IPTVBoss.getDatabase().updateLayout(layout);
                    } else {
                        if (uploaded) {
                            user.setM3uLink(layout, "https://drive.google.com/uc?export=download&id=" + fileId + "&confirm=t");
                            if (IPTVBoss.getConfig().getTinyUrlEnabled()) {
                                user.setTinyM3uLink(layout, TinyUrlApi.shortener(user.getM3uLink(layout)));
                            }
                        }
                        IPTVBoss.getDatabase().updateUser(user);
                    }
                    // Progress lines go to the console only in headless mode.
                    if (!IPTVBoss.isUsingGUI()) {
                        System.out.println("    " + new TextFormatter().setVariable("provider", "Drive").format("cloudProvider.uploadM3u"));
                    }
                } else if (uploadName.equalsIgnoreCase(layout.getEpgFileName())) {
                    if (uploaded) {
                        layout.setEPGLink("https://drive.google.com/uc?export=download&id=" + fileId + "&confirm=t");
                        if (IPTVBoss.getConfig().getTinyUrlEnabled()) {
                            layout.setTinyURLEPGLink(TinyUrlApi.shortener(layout.getEPGLink()));
                        }
                    }
                    IPTVBoss.getDatabase().updateLayout(layout);
                    if (!IPTVBoss.isUsingGUI()) {
                        System.out.println("    " + new TextFormatter().setVariable("provider", "Drive").format("cloudProvider.uploadEpg"));
                    }
                } else if (uploadName.equalsIgnoreCase(layout.getEpgFileName() + ".gz")) {
                    if (uploaded) {
                        layout.setEPGGZLink("https://drive.google.com/uc?export=download&id=" + fileId + "&confirm=t");
                        if (IPTVBoss.getConfig().getTinyUrlEnabled()) {
                            layout.setTinyURLEPGGZLink(TinyUrlApi.shortener(layout.getEPGGZLink()));
                        }
                    }
                    IPTVBoss.getDatabase().updateLayout(layout);
                    if (!IPTVBoss.isUsingGUI()) {
                        System.out.println("    " + new TextFormatter().setVariable("provider", "Drive").format("cloudProvider.uploadZippedEpg"));
                    }
                }
            } else {
                if (uploadName.equalsIgnoreCase(IPTVBoss.getConfig().getEpgFileName())) {
                    if (uploaded) {
                        IPTVBoss.getConfig().setEpgLink("https://drive.google.com/uc?export=download&id=" + fileId + "&confirm=t");
                        if (IPTVBoss.getConfig().getTinyUrlEnabled()) {
                            IPTVBoss.getConfig().setTinyURLEPGLink(TinyUrlApi.shortener(IPTVBoss.getConfig().getEpgLink()));
                        }
                    }
                    if (!IPTVBoss.isUsingGUI()) {
                        System.out.println("    " + new TextFormatter().setVariable("provider", "Drive").format("cloudProvider.uploadUni"));
                    }
                } else if (uploadName.equalsIgnoreCase(IPTVBoss.getConfig().getEpgFileName() + ".gz")) {
                    if (uploaded) {
                        IPTVBoss.getConfig().setEpgGZLink("https://drive.google.com/uc?export=download&id=" + fileId + "&confirm=t");
                        if (IPTVBoss.getConfig().getTinyUrlEnabled()) {
                            IPTVBoss.getConfig().setTinyURLEPGGZLink(TinyUrlApi.shortener(IPTVBoss.getConfig().getEpgGZLink()));
                        }
                    }
                    if (!IPTVBoss.isUsingGUI()) {
                        System.out.println("    " + new TextFormatter().setVariable("provider", "Drive").format("cloudProvider.uploadZippedUni"));
                    }
                } else if (uploadName.equalsIgnoreCase("IPTVBossBackup.zip")) {
                    if (!IPTVBoss.isUsingGUI()) {
                        System.out.println("    " + new TextFormatter().setVariable("provider", "Drive").format("cloudProvider.uploadDbBackup"));
                    }
                } else if (uploadName.equalsIgnoreCase("IPTVBossProgrammes.zip")){
                    // The programmes link is written even when the upload was skipped, since
                    // fileId then holds the existing file's id.
                    IPTVBoss.getConfig().setProgramsDatabaseLink("https://drive.google.com/uc?export=download&id=" + fileId + "&confirm=t");
                }
            }
        } catch (Exception e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
    }

    /**
     * Streams the local file through MD5 and returns lowercase hex, so the case-insensitive
     * compare with Drive's checksum matches. It returns "" when the file cannot be read.
     */
    private String getMd5Checksum(File localFile) {
        try (InputStream inputStream = Files.newInputStream(localFile.toPath())) {
            return DigestUtils.md5Hex(inputStream);
        } catch (IOException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return "";
        }
    }

    @Override
    public CloudListResult listFiles(String path) {
        try {
            // Building the client first means token or transport errors are caught here and
            // classified like any other read failure.
            getDriveService();
            String fileId = getFolderId(path);
            if (fileId == null || fileId.isBlank()) {
                return CloudListResult.success(new ArrayList<String>());
            }
            List<com.google.api.services.drive.model.File> currentFileList = getDriveFileList(fileId);
            if (currentFileList.isEmpty()) {
                return CloudListResult.success(new ArrayList<String>());
            }
            ArrayList<String> names = new ArrayList<>();
            for (com.google.api.services.drive.model.File gdFile : currentFileList) {
                names.add(CloudPath.resolveListedEntry(path, gdFile.getName()));
            }
            return CloudListResult.success(names);
        } catch (Exception e) {
            IPTVBoss.getMainLogger().write("Failed to read Google Drive file list for " + path + ": " + e.getMessage(), LogLevel.INFO);
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return CloudListResult.failure(classifyReadFailure(e), e.getMessage());
        }
    }

    /**
     * Returns every non-trashed child of the folder id across all drives, following page tokens.
     * For example, 2500 children come back as pages of 1000, 1000 and 500, and the last page has
     * no token, which ends the loop. A blank id is rejected before any request is sent.
     */
    public List<com.google.api.services.drive.model.File> getDriveFileList(String fileId) throws Exception {
        if (fileId == null || fileId.isBlank()) {
            throw new IOException("Google Drive folder id was blank while listing children.");
        }
        List<com.google.api.services.drive.model.File> files = new ArrayList<>();
        Drive.Files.List qry = getDriveService().files()
                .list()
                .setQ("'" + fileId + "' in parents and trashed = false")
                .setPageSize(1000)
                .setCorpora("allDrives")
                .setSupportsTeamDrives(true)
                .setSupportsAllDrives(true)
                .setIncludeTeamDriveItems(true)
                .setIncludeItemsFromAllDrives(true)
                .setFields("nextPageToken, files(id, name, size, mimeType)");
        String npTok = null;
        do {
            FileList fileList = qry.execute();
            // A null page leaves npTok at its previous value; on the first page that is null, so
            // the loop stops.
            if (fileList != null) {
                files.addAll(fileList.getFiles());
                npTok = fileList.getNextPageToken();
                qry.setPageToken(npTok);
            }
        } while (npTok != null && !npTok.isEmpty());

        return files;
    }

    @Override
    public CloudDownloadResult downloadFile(String path, String outputPath) {
        try {
            String canonicalPath = CloudPath.normalizeAbsolute(path);
            String folderId = getFolderId(CloudPath.folder(canonicalPath));
            List<com.google.api.services.drive.model.File> matchingFiles = getMatchingFiles(folderId, CloudPath.fileName(canonicalPath));
            if (matchingFiles.isEmpty()) {
                return CloudDownloadResult.failure(CloudReadFailureKind.NOT_FOUND, "Google Drive file was not found at " + canonicalPath + ".");
            }
            IOException lastException = null;
            for (com.google.api.services.drive.model.File file : matchingFiles) {
                try (OutputStream outputStream = Files.newOutputStream(Paths.get(outputPath))) {
                    ByteArrayOutputStream download = downloadDriveFile(file.getId());
                    // downloadDriveFile returns null after logging its own error, so null and
                    // empty content are both recorded as failures and the next copy is tried.
                    if (download == null || download.size() == 0) {
                        lastException = new IOException("Google Drive returned no content for " + canonicalPath + " (fileId=" + file.getId() + ").");
                        continue;
                    }
                    download.writeTo(outputStream);
                    return CloudDownloadResult.ok();
                } catch (IOException e) {
                    IPTVBoss.getMainLogger().write("Failed to download Google Drive file " + canonicalPath + " (fileId=" + file.getId() + "): " + e.getMessage(), LogLevel.INFO);
                    IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
                    lastException = e;
                }
            }
            String message = lastException == null
                    ? "Google Drive returned no content for " + canonicalPath + "."
                    : lastException.getMessage();
            // classifyReadFailure maps a null lastException to UNKNOWN.
            return CloudDownloadResult.failure(classifyReadFailure(lastException), message);
        } catch (Exception e) {
            IPTVBoss.getMainLogger().write("Failed to resolve Google Drive file " + path + ": " + e.getMessage(), LogLevel.INFO);
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return CloudDownloadResult.failure(classifyReadFailure(e), e.getMessage());
        }
    }

    /**
     * Buffers the whole file in memory before the caller writes it out. Any failure is logged and
     * returns null rather than a partial buffer.
     */
    public ByteArrayOutputStream downloadDriveFile(String fileId) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            getDriveService().files().get(fileId)
                    .executeMediaAndDownloadTo(outputStream);
        } catch (Exception e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return null;
        }
        return outputStream;
    }

    @Override
    public void deleteFile(String path) {
        try {
            String canonicalPath = CloudPath.normalizeAbsolute(path);
            String folderId = getFolderId(CloudPath.folder(canonicalPath));
            for (com.google.api.services.drive.model.File file : getMatchingFiles(folderId, CloudPath.fileName(canonicalPath))) {
                deleteDriveFile(file.getId());
            }
        } catch (Exception e) {
            IPTVBoss.getMainLogger().write("Failed to delete Google Drive file " + path + ": " + e.getMessage(), LogLevel.INFO);
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
    }

    @Override
    public String getContentHash(String fileId) {
        String md5Checksum = null;
        try {
            com.google.api.services.drive.model.File file = getDriveService().files().get(fileId).setFields("md5Checksum").execute();
            if (file != null) {
                 md5Checksum = file.getMd5Checksum();
            }
        } catch (Exception e) {
            if (e.getMessage().contains("File not found")) {
                return null;
            }
        }
        return md5Checksum;
    }

    /**
     * Moves the file to the trash by setting trashed=true rather than deleting it permanently.
     * Errors are logged and not rethrown.
     */
    public void deleteDriveFile(String fileId) {
        com.google.api.services.drive.model.File newContent = new com.google.api.services.drive.model.File();
        newContent.setTrashed(true);

        try {
            getDriveService().files().update(fileId, newContent)
                    .setSupportsAllDrives(true)
                    .setSupportsTeamDrives(true)
                    .execute();
        } catch (Exception e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
    }

    /**
     * Maps an exception to a failure kind by matching substrings of its lower-cased message. The
     * order matters: authentication markers are tested first, so "401: invalid token" becomes
     * AUTHENTICATION, not CONFIGURATION. "File not found: abc" gives NOT_FOUND, a null message
     * gives IO, and a null exception gives UNKNOWN.
     */
    private CloudReadFailureKind classifyReadFailure(Exception e) {
        if (e == null) {
            return CloudReadFailureKind.UNKNOWN;
        }
        String message = e.getMessage();
        if (message == null) {
            return CloudReadFailureKind.IO;
        }
        String normalized = message.toLowerCase();
        if (normalized.contains("invalid_grant") || normalized.contains("unauthorized") || normalized.contains("401")) {
            return CloudReadFailureKind.AUTHENTICATION;
        }
        if (normalized.contains("credential") || normalized.contains("token")
                || normalized.contains("client_secret") || normalized.contains("client id")) {
            return CloudReadFailureKind.CONFIGURATION;
        }
        if (normalized.contains("file not found")) {
            return CloudReadFailureKind.NOT_FOUND;
        }
        return CloudReadFailureKind.IO;
    }

    /**
     * Escapes backslashes and single quotes so the value can be used inside a quoted Drive query string.
     */
    private static String escapeQueryValue(String value) {
        // For example, it's becomes it\'s and a\b becomes a\\b; null passes through unchanged.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Finds non-trashed files with exactly this name, limited to the folder when folderId is
     * non-null and otherwise searched everywhere across all drives. The results are returned in a
     * new mutable list sorted by modified time, newest first.
     */
    private List<com.google.api.services.drive.model.File> getMatchingFiles(String folderId, String uploadName) throws Exception {
        String query = "trashed=false and name='" + escapeQueryValue(uploadName) + "'";
        if (folderId != null) {
            query += " and '" + folderId + "' in parents";
        }
        Drive.Files.List request = getDriveService().files().list().setQ(query);
        request.setSupportsAllDrives(true);
        request.setSupportsTeamDrives(true);
        request.setIncludeItemsFromAllDrives(true);
        request.setIncludeTeamDriveItems(true);
        request.setCorpora("allDrives");
        request.setFields("files(name, id, modifiedTime)");
        FileList fileList = request.execute();
        List<com.google.api.services.drive.model.File> matches = fileList == null || fileList.getFiles() == null
                ? new ArrayList<>()
                : new ArrayList<>(fileList.getFiles());
        // The arguments are compared right before left to sort in descending order; files without
        // a modified time sort last through Long.MIN_VALUE.
        matches.sort((left, right) -> Long.compare(getModifiedTimeValue(right), getModifiedTimeValue(left)));
        return matches;
    }

    /**
     * Trashes every listed file except keepFileId, skipping null entries and entries without ids,
     * and logs how many were trashed.
     */
    private void deleteDuplicateFiles(List<com.google.api.services.drive.model.File> matchingFiles, String keepFileId, String uploadName) {
        int deleted = 0;
        for (com.google.api.services.drive.model.File file : matchingFiles) {
            if (file == null || file.getId() == null || file.getId().equals(keepFileId)) {
                continue;
            }
            deleteDriveFile(file.getId());
            deleted++;
        }
        if (deleted > 0) {
            IPTVBoss.getMainLogger().write("Deleted " + deleted + " duplicate Google Drive file(s) for " + uploadName + ".", LogLevel.INFO);
        }
    }

    private long getModifiedTimeValue(com.google.api.services.drive.model.File file) {
        if (file == null || file.getModifiedTime() == null) {
            return Long.MIN_VALUE;
        }
        return file.getModifiedTime().getValue();
    }

    /**
     * Resolves a path to a folder id by starting at the "IPTVBoss App" folder and descending one
     * segment at a time, creating folders as needed. For example, "/epg/daily/" splits into "",
     * "epg", "daily", so the result is IPTVBoss App → epg → daily. Empty segments are skipped, so
     * "" or "/" resolves to the top folder itself. A blank id at any level throws IOException.
     */
    public String getFolderId(String path) throws Exception {
        String[] pathParts = path.split("/");
        String folderId = checkNextFolder("IPTVBoss App", null);
        if (folderId == null || folderId.isBlank()) {
            throw new IOException("Failed to resolve Google Drive root folder for path: " + path);
        }
        for (String pathPart : pathParts) {
            if (!pathPart.isEmpty()) {
                folderId = checkNextFolder(pathPart, folderId);
                if (folderId == null || folderId.isBlank()) {
                    throw new IOException("Failed to resolve Google Drive folder \"" + pathPart + "\" for path: " + path);
                }
            }
        }
        return folderId;
    }

    /**
     * Looks for a non-trashed folder with this name, inside folderId when given and anywhere in
     * all drives when it is null. When several match, Drive's first result is used. When none
     * match, the folder is created and its new id returned.
     */
    private String checkNextFolder(String pathPart, String folderId) throws Exception {
        String query = "mimeType='application/vnd.google-apps.folder' and trashed=false and name='" + escapeQueryValue(pathPart) + "'";
        if(folderId != null) {
            query += " and '" + folderId + "' in parents";
        }
        Drive.Files.List request = getDriveService().files().list().setQ(query);
        request.setSupportsAllDrives(true);
        request.setSupportsTeamDrives(true);
        request.setIncludeItemsFromAllDrives(true);
        request.setIncludeTeamDriveItems(true);
        request.setCorpora("allDrives");
        request.setFields("files(name, id)");
        FileList fileList = request.execute();
        return fileList.getFiles().isEmpty() ? createDriveFolder(pathPart, folderId) : fileList.getFiles().getFirst().getId();
    }

    /**
     * Creates a folder and returns its id; with a null parentId no parent is set, so Drive places
     * it in the account's root.
     */
    public String createDriveFolder(String folderName, String parentId) throws Exception {
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setName(folderName);
        if (parentId != null) {
            fileMetadata.setParents(Collections.singletonList(parentId));
        }
        fileMetadata.setMimeType("application/vnd.google-apps.folder");
        com.google.api.services.drive.model.File createdFolder = getDriveService().files().create(fileMetadata).setFields("id").execute();
        return createdFolder.getId();
    }

    @Override
    public void getToken(String appKey, String appSecret, StackPane panel) {
        AtomicBoolean processFailed = new AtomicBoolean(false);
        String url = oauthUrl() + "/device/code";
        String poll = oauthUrl() + "/token";

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("client_id", appKey));
        params.add(new BasicNameValuePair("client_secret", appSecret));
        String SCOPES = "https://www.googleapis.com/auth/drive.file";
        params.add(new BasicNameValuePair("scope", SCOPES));
        String post = RequestManager.post(url, params);
        // A null response means the device-code request failed, so the flow ends without a dialog
        // or message.
        if (post == null) {
            return;
        }
        ObjectMapper mapper = new ObjectMapper();
        try {
            JsonNode rootNode = mapper.readTree(post);

            // JSON string nodes serialize with quotes, so each value is stripped to get its raw
            // text.
            String device_code = StringUtils.strip(rootNode.get("device_code").toString(), "\"");
            String user_code = StringUtils.strip(rootNode.get("user_code").toString(), "\"");
            String verification_url = StringUtils.strip(rootNode.get("verification_url").toString(), "\"");
            if (IPTVBoss.isUsingGUI()) {


                Dialog<ButtonType> dialog = new Dialog<>();
                IPTVBoss.initDialogOwner(dialog);
                dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                dialog.setTitle(new TextFormatter().setVariable("provider", "Google Drive").format("cloudProvider.auth"));

                Text step1Text = new Text(new TextFormatter().format("cloudProvider.step1"));
                Hyperlink link = new Hyperlink();
                // Zero-width spaces let the 600-pixel hyperlink wrap a long URL; the click handler
                // still opens the unmodified verification_url.
                link.setText(makeUrlWrappable(verification_url));
                link.setWrapText(true);
                link.setMaxWidth(600);
                link.setPrefWidth(600);
                link.setOnAction(event -> {
                    try {
                        URI uri = URI.create(verification_url);
                        Utils.openWebpage(uri.toURL());
                    } catch (Exception ex) {
                        IPTVBoss.getErrorHandler().handleError("Google Drive Error", "A Google Drive Error Occurred", ex);
                    }
                });

                Text step2Text = new Text(new TextFormatter().format("cloudProvider.driveStep2"));
                HBox codeBox = Utils.getLinkBox("User Code: ", user_code, 250);
                codeBox.setAlignment(Pos.CENTER_LEFT);

                Text step3Text = new Text(new TextFormatter().format("cloudProvider.driveStep3"));

                Text step4Text = new Text(new TextFormatter().format("cloudProvider.driveStep4"));
                Text step5Text = new Text(new TextFormatter().format("cloudProvider.driveStep5"));

                HBox linktext = new HBox(step1Text, link);
                VBox textPart = new VBox(linktext, step2Text, codeBox, step3Text, step4Text, step5Text);
                textPart.setMaxWidth(620);

                VBox content = new VBox(textPart);
                content.setSpacing(25);
                dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);

                dialog.getDialogPane().setContent(content);

                // Polls in the background so the dialog stays responsive. Unlike the console
                // branch, a null response here is retried rather than ending the flow.
                Thread thread = new Thread(() -> {
                    try {
                        boolean foundToken = false;
                        List<NameValuePair> params2 = new ArrayList<>();
                        params2.add(new BasicNameValuePair("client_id", appKey));
                        params2.add(new BasicNameValuePair("client_secret", appSecret));
                        params2.add(new BasicNameValuePair("device_code", device_code));
                        params2.add(new BasicNameValuePair("grant_type", "urn:ietf:params:oauth:grant-type:device_code"));
                        // Cleared before polling, so until an access token arrives tokenJson holds
                        // the latest poll response, which may be an error body.
                        tokenJson = null;
                        while (!foundToken && !processFailed.get()) {
                            TimeUnit.SECONDS.sleep(5);
                            tokenJson = RequestManager.post(poll, params2);
                            if (tokenJson == null) {
                                continue;
                            }
                            JsonNode rootNode2 = mapper.readTree(tokenJson);
                            if (rootNode2.get("access_token") != null) {
                                foundToken = true;
                                // Only a response containing access_token is stored, so pending
                                // and error bodies never reach the config.
                                storeToken();

                            } else {
                                if (rootNode2.get("error") != null) {
                                    String error = StringUtils.strip(rootNode2.get("error").toString(), "\"");
                                    // authorization_pending means the user has not approved yet;
                                    // any other error code sets processFailed, which ends the
                                    // loop.
                                    if (!error.equals("authorization_pending")) {
                                        processFailed.set(true);
                                    }
                                }
                            }
                            if (foundToken) {
                                IPTVBoss.getMainLogger().write(new TextFormatter().setVariable("filepath", "gdcredentials.json").format("cloudProvider.saveAuth"), LogLevel.INFO);
                                // The dialog must be closed on the JavaFX application thread, so
                                // the close is queued from this worker thread.
                                Platform.runLater(dialog::close);
                            }
                        }
                    } catch (InterruptedException | JsonProcessingException ex) {
                        IPTVBoss.getErrorHandler().handleError("Google Drive Error", "A Google Drive Error Occurred", ex);
                    }
                });
                thread.start();

                // showAndWait blocks until the dialog closes; a present result sets processFailed,
                // which stops the polling thread at its next loop check, for example after the
                // user presses Cancel.
                Optional<ButtonType> result = dialog.showAndWait();
                if (result.isPresent()) {
                    processFailed.set(true);
                    dialog.close();
                }
            } else {
                // In headless mode the URL and code are printed and polling runs on the calling
                // thread, which returns only once the loop ends.
                System.out.println(new TextFormatter().format("cloudProvider.step1"));
                System.out.println(verification_url);
                System.out.println(new TextFormatter().format("cloudProvider.driveStep2"));
                System.out.println(user_code);
                boolean foundToken = false;
                List<NameValuePair> params2 = new ArrayList<>();
                params2.add(new BasicNameValuePair("client_id", appKey));
                params2.add(new BasicNameValuePair("client_secret", appSecret));
                params2.add(new BasicNameValuePair("device_code", device_code));
                params2.add(new BasicNameValuePair("grant_type", "urn:ietf:params:oauth:grant-type:device_code"));
                tokenJson = null;
                while (!foundToken && !processFailed.get()) {
                    // Each poll waits 5 seconds first, so the first token request goes out 5
                    // seconds after the code is shown.
                    TimeUnit.SECONDS.sleep(5);
                    tokenJson = RequestManager.post(poll, params2);
                    // In headless mode a failed poll request ends the whole flow instead of
                    // retrying.
                    if (tokenJson == null) {
                        processFailed.set(true);
                        return;
                    }

                    JsonNode rootNode2 = mapper.readTree(tokenJson);
                    if (rootNode2.get("access_token") != null) {
                        foundToken = true;
                        storeToken();
                    } else {
                        if (rootNode2.get("error") != null) {
                            String error = StringUtils.strip(rootNode2.get("error").toString(), "\"");
                            if (!error.equals("authorization_pending")) {
                                processFailed.set(true);
                            }
                        }
                    }
                    if (foundToken) {
                        IPTVBoss.getMainLogger().write(new TextFormatter().setVariable("filepath", "gdcredentials.json").format("cloudProvider.saveAuth"), LogLevel.INFO);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // Parse failures of the device-code response and sleep interruptions in the headless
            // loop are reported through the error handler.
            IPTVBoss.getErrorHandler().handleError("Google Drive Error", "A Google Drive Error Occurred", e);
        }
    }

    /**
     * URIs may include unbreakable / &amp; . ? etc.
     * @param url the url as a string
     * @return the url but with zero width spaces to allow text wrapping
     */
    private static String makeUrlWrappable(String url) {
        return url.replace("/", "/\u200B")
                .replace("?", "?\u200B")
                .replace("&", "&\u200B")
                .replace("=", "=\u200B")
                .replace(".", ".\u200B")
                .replace("-", "-\u200B");
    }

    private void storeToken() {
        // Persists the current tokenJson to the config, where the constructor of a later instance
        // reads it first.
        IPTVBoss.getConfig().setCloudToken(tokenJson);
    }

    /**
     * An inner, non-static class, so it can read the enclosing instance's currentFilename while
     * reporting progress.
     */
    class UploadProgressListener implements MediaHttpUploaderProgressListener {

        @Override
        public void progressChanged(MediaHttpUploader uploader) throws IOException {
            // Forces chunked resumable uploading; the settings are applied from inside each
            // progress callback.
            uploader.setDirectUploadEnabled(false);
            // 256 KiB, which is 262144 bytes; resumable upload chunks must be a multiple of this
            // size.
            uploader.setChunkSize(256*1024);
            switch (uploader.getUploadState()) {
                case INITIATION_STARTED:
                case MEDIA_IN_PROGRESS:
                    if (IPTVBoss.getProgressWaitHandler().inProgress()) {
                        // Progress is a fraction from 0 to 1 shown as a whole percent, so 0.427 is
                        // displayed as 42.
                        IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setMessage("Uploading \"" + currentFilename + "\" to Google Drive: " + (int) (100 * uploader.getProgress()));
                    }
                case MEDIA_COMPLETE:
                    if (IPTVBoss.getProgressWaitHandler().inProgress()) {
                        IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setMessage("Uploading \"" + currentFilename + "\" to Google Drive: " + (int) (100 * uploader.getProgress()));
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
