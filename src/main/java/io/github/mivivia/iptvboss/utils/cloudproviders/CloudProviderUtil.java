/*
 * Declares the operations each cloud storage backend must supply: token exchange, uploads
 * including a lock-file upload that reports success, folder listing and downloads that report
 * typed failures, deletion, and content hashing.
 */
package io.github.mivivia.iptvboss.utils.cloudproviders;

import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.User;

import java.io.File;

import javafx.scene.layout.StackPane;

public abstract class CloudProviderUtil {

    public abstract void getToken(String authcode, String type, StackPane stackPane);
    public abstract void uploadFile(File file, String folderPath, String modifiedPath, Layout selectedLayout, User selectedUser, String unique);
    public abstract boolean uploadLockFile(File file, String folderPath, String modifiedPath);
    /**
     * An empty entry list means an empty folder only when the result reports no failure.
     */
    public abstract CloudListResult listFiles(String folderPath);

    /** Downloads a provider file and returns the result. */
    public abstract CloudDownloadResult downloadFile(String filePath, String folderPath);
    public abstract void deleteFile(String filePath);
    public abstract String getContentHash(String filePath);
}
