/*
 * Fetches images over HTTP with Apache HttpClient and decodes them into JavaFX Image objects,
 * either returning the result or placing it into an ImageView. Each download keeps its in-flight
 * request in the shared volatile get field, so isLoading reports true while a request is open and
 * cancelDownload can abort it from another thread. The cancelled flag, once set, stays set for the
 * instance: the returning variant bails out at once, and the ImageView variants no longer change
 * the view. Each download method clears get in a finally block when its request ends.
 */
package io.github.mivivia.iptvboss.utils;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.sources.Channel;

import java.io.BufferedInputStream;
import java.io.IOException;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;

public class ImageDownloader {

    /**
     * The request in flight, or null when idle; written by the download methods and read by
     * isLoading and cancelDownload.
     */
    private volatile HttpGet get;
    /**
     * Never set back to false in this class, so one cancelDownload call disables the instance for
     * good.
     */
    private volatile boolean cancelled = false;

    public Image downloadImage(String url) {
        if (cancelled) return null;
        try {
            // Six seconds, in milliseconds, for getting a connection from the pool, for
            // connecting, and for each wait between socket reads.
            int timeOut = 6000;
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectionRequestTimeout(timeOut)
                    .setConnectTimeout(timeOut)
                    .setSocketTimeout(timeOut)
                    .setCookieSpec(CookieSpecs.STANDARD).build();
            get = new HttpGet(url.trim());
            get.setConfig(requestConfig);
            // The second check covers a cancelDownload that ran after the first check but before
            // get was assigned, when it had no request to abort.
            if (cancelled) {
                get.abort();
                return null;
            }
            // Each call builds a fresh client with a browser-style user agent.
            HttpClient httpClient = HttpClients.custom().setUserAgent("Chrome/86.0.4240.183").build();
            HttpResponse response = httpClient.execute(get);
            HttpEntity entity = response.getEntity();
            if (entity == null) return null;

            Image img;
            try (BufferedInputStream bis = new BufferedInputStream(entity.getContent())) {
                img = new Image(bis);
            }
            // A decode failure is reported through isError rather than an exception, so it is
            // checked here; a cancel that arrives during decoding also discards the image.
            if (cancelled || img.isError()) return null;
            return img;
        } catch (NullPointerException | IOException | IllegalArgumentException ignored) {
            return null;
        } finally {
            get = null;
        }
    }

    /**
     * Variant for the layout editor: the logo changes only if that panel is still showing and the
     * channel selected there still resolves to the given channel, so a slow download for an
     * earlier selection does not replace the current logo.
     */
    public void downloadImage(String url, ImageView logo, Channel channel, Image imgNotFound) {
        try {
            int timeOut = 6000;
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectionRequestTimeout(timeOut)
                    .setConnectTimeout(timeOut)
                    .setSocketTimeout(timeOut)
                    .setCookieSpec(CookieSpecs.STANDARD).build();
            get = new HttpGet(url.trim());
            get.setConfig(requestConfig);
            HttpClient httpClient = HttpClients.custom().setUserAgent("Chrome/86.0.4240.183").build();
            HttpResponse response;
            response = httpClient.execute(get);
            HttpEntity entity = response.getEntity();
            Image img = null;
            if (entity != null) {
                try (BufferedInputStream bis = new BufferedInputStream(entity.getContent())) {
                    img = new Image(bis);
                }
            }

            if (img != null && !cancelled && IPTVBoss.getBossMenuBar().isOnLayoutEditorPanel()) {
                // If getChannel returns null, the equals call throws NullPointerException, and the
                // catch then shows imgNotFound unless the download was cancelled.
                if (IPTVBoss.getSourceManager().getChannel((LayoutChannel)IPTVBoss.getLayoutsEditorPane().getChannelList().getSelectionModel().getSelectedItem()).equals(channel)) {
                    if (!img.isError()) {
                        logo.setImage(img);
                    } else if (!cancelled) {
                        logo.setImage(imgNotFound);
                    }
                }
            }
        } catch (NullPointerException | IOException | IllegalArgumentException e) {
            if (!cancelled) {
                logo.setImage(imgNotFound);
            }
        } finally {
            get = null;
        }
    }


    /**
     * Same flow without the layout-editor checks: any image that decodes without error goes
     * straight into logo.
     */
    public void downloadImage(String url, ImageView logo, Image imgNotFound) {
        try {
            int timeOut = 6000;
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectionRequestTimeout(timeOut)
                    .setConnectTimeout(timeOut)
                    .setSocketTimeout(timeOut)
                    .setCookieSpec(CookieSpecs.STANDARD).build();
            get = new HttpGet(url.trim());
            get.setConfig(requestConfig);
            HttpClient httpClient = HttpClients.custom().setUserAgent("Chrome/86.0.4240.183").build();
            HttpResponse response = httpClient.execute(get);
            HttpEntity entity = response.getEntity();
            Image img = null;
            if (entity != null) {
                try (BufferedInputStream bis = new BufferedInputStream(entity.getContent())) {
                    img = new Image(bis);
                }
            }

            if (img != null && !cancelled) {
                if (!img.isError()) {
                    logo.setImage(img);
                } else if (!cancelled) {
                    logo.setImage(imgNotFound);
                }
            }
        } catch (NullPointerException | IOException | IllegalArgumentException e) {
            if (!cancelled) {
                logo.setImage(imgNotFound);
            }
        } finally {
            get = null;
        }
    }

    /**
     * True only while a download method is between creating its request and running its finally
     * block.
     */
    public boolean isLoading() { return get != null; }

    /**
     * The flag is set before get is read, so a download that starts later still sees it; get is
     * copied into a local because the downloading thread may null it between the check and abort.
     */
    public void cancelDownload() {
        cancelled = true;
        HttpGet activeRequest = get;
        if (activeRequest != null) activeRequest.abort();
    }
}
