/*
 * Plays IPTV streams in a JavaFX window through an embedded VLC player, with a control overlay
 * that hides when idle and a programme-guide panel that slides down from the top. The constructor
 * builds the player and scene once. VLC events then feed the slider, time labels, track-info
 * labels and button tints on the FX thread, while mouse, key and scroll handlers drive playback,
 * seeking, fullscreen and channel stepping. Both OpenStream overloads set the shared fields
 * currentChannel, length and programme before playback starts. updateProgramInfo reads length to
 * choose between the fixed catch-up programme and a live guide lookup. Logos download on a daemon
 * thread and are applied only if the same channel is still current.
 */
package io.github.mivivia.iptvboss.utils.VLCJFX;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceBoss;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.epg.Programme;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

import javafx.animation.PauseTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;

import uk.co.caprica.vlcj.factory.MediaPlayerFactory;
import uk.co.caprica.vlcj.javafx.fullscreen.JavaFXFullScreenStrategy;
import uk.co.caprica.vlcj.javafx.videosurface.ImageViewVideoSurface;
import uk.co.caprica.vlcj.media.VideoTrackInfo;
import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter;
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer;

public class VLCJUtilFX {

    /**
     * True while either slider is being dragged; while it is set, timeChanged leaves the slider
     * and labels alone and the idle timer keeps the overlay visible.
     */
    private boolean seeking;
    private Stage mainFrame = null;
    private EmbeddedMediaPlayer embeddedMediaPlayer = null;
    private String channelName;
    private static final Duration IDLE_TIMEOUT = Duration.seconds(3);
    /**
     * Restarted by every interaction through resetTimer; when three seconds pass with no input,
     * its finish handler hides mainOverlay unless a drag is in progress.
     */
    private final PauseTransition idleTimer = new PauseTransition(IDLE_TIMEOUT);
    /**
     * Thirty seconds in milliseconds, passed to skip as positive for fast-forward and negative for
     * rewind.
     */
    private static final int SKIP_TIME_MS = 30_000;
    private Slider positionSlider = null;
    private final Label elapsedTimeLabel = new javafx.scene.control.Label("00:00");
    private final Label totalLengthLabel = new javafx.scene.control.Label("00:00");
    /**
     * -1 means live preview, in which case the player's own reported length is shown; otherwise it
     * holds the catch-up duration in milliseconds, e.g. a 90-minute request stores 5,400,000.
     */
    private int length;
    /**
     * Set only by the catch-up overload of OpenStream, and read by updateProgramInfo whenever
     * length is not -1.
     */
    private Programme programme;
    private HBox mainOverlay = null;
    /**
     * Keyed by the names given to getImageButton; the playing and paused callbacks look up "play"
     * and "pause" here, so those keys must be registered before playback events arrive.
     */
    private final HashMap<String, ColorAdjust> buttonColors = new HashMap<>();
    private final Label channelNameLabel = new javafx.scene.control.Label("");
    private final Label resolutionLabel = new javafx.scene.control.Label("");
    private final Label audioFormatLabel = new javafx.scene.control.Label("");
    private final Label frameRateLabel = new javafx.scene.control.Label("");
    private final ImageView channelLogo = new ImageView();
    /**
     * Drives channel stepping and the guide lookup, and is compared by reference in showLogoLater
     * to discard logos for channels that are no longer shown.
     */
    private LayoutChannel currentChannel;
    private VBox programOverlay = null;
    private final javafx.scene.control.Label programTitle = new javafx.scene.control.Label();
    private final javafx.scene.text.Text programDescription = new javafx.scene.text.Text();


    /**
     * Everything runs inside one try block, so a failure such as the native VLC library not
     * loading is logged and reported in a dialog; fields assigned after the failing step stay
     * null.
     */
    public VLCJUtilFX() {
        try {
            MediaPlayerFactory mediaPlayerFactory = new MediaPlayerFactory();
            embeddedMediaPlayer = mediaPlayerFactory.mediaPlayers().newEmbeddedMediaPlayer();

            // The callbacks below come from the player rather than from the FX thread, so each one
            // posts its UI changes through Platform.runLater.
            embeddedMediaPlayer.events().addMediaPlayerEventListener(new MediaPlayerEventAdapter() {
                @Override
                public void playing(MediaPlayer mediaPlayer) {
                    // Ensure that UI updates happen on the JavaFX Application Thread
                    Platform.runLater(() -> {
                        // A dimmed button marks the current state: while playing, play is dimmed
                        // to -0.2 and pause is restored to full brightness.
                        buttonColors.get("pause").setBrightness(0.0);
                        buttonColors.get("play").setBrightness(-0.2);
                    });

                    Platform.runLater(() -> {
                        // Track details are read one second after playback starts rather than
                        // immediately, and only if at least one video track is reported by then.
                        PauseTransition infoDelay = new PauseTransition(Duration.seconds(1));
                        infoDelay.setOnFinished(ev -> {
                        // Access video information
                        if (!embeddedMediaPlayer.media().info().videoTracks().isEmpty()) {
                            // Only the first video track and the first audio track are shown.
                            VideoTrackInfo info = (VideoTrackInfo) embeddedMediaPlayer.media().info().videoTracks().get(0);

                            // Update the resolution label
                            resolutionLabel.setText(info.width() + " x " + info.height());

                            // Update audio format and frame rate labels if available
                            if (!embeddedMediaPlayer.media().info().audioTracks().isEmpty()) {
                                audioFormatLabel.setText(embeddedMediaPlayer.media().info().audioTracks().get(0).codecDescription());
                            } else {
                                audioFormatLabel.setText("");
                            }
                            // The frame rate is the track's rate divided by its base, e.g. 50 over
                            // 1 shows "50FPS"; a zero base clears the label instead of dividing.
                            if (info.frameRateBase() != 0) {
                                frameRateLabel.setText((info.frameRate() / info.frameRateBase()) + "FPS");
                            } else {
                                frameRateLabel.setText("");
                            }
                        }
                        });
                        infoDelay.play();
                    });
                }

                @Override
                public void paused(MediaPlayer mediaPlayer) {
                    // Ensure that UI updates happen on the JavaFX Application Thread
                    Platform.runLater(() -> {
                        buttonColors.get("pause").setBrightness(-0.2);
                        buttonColors.get("play").setBrightness(0.0);
                    });
                }

                @Override
                public void timeChanged(MediaPlayer mediaPlayer, long newTime) {
                    Platform.runLater(() -> { // Run on the UI thread
                        if (!seeking) {
                            // The player reports position as a fraction from 0 to 1, scaled to the
                            // slider's 0 to 10000 range, e.g. 0.25 becomes 2500.
                            double pos = mediaPlayer.status().position();
                            positionSlider.setValue(pos * 10000);
                            long totalMillis;
                            // In live mode the total comes from the player; in catch-up mode it is
                            // the fixed duration from the request.
                            if (length == -1) {
                                totalMillis = mediaPlayer.status().length();
                            } else {
                                totalMillis = length;
                            }
                            long currentMillis = mediaPlayer.status().time();

                            elapsedTimeLabel.setText(formatTime(currentMillis));
                            totalLengthLabel.setText(formatTime(totalMillis));
                        }
                    });

                }
            });

            // Frames are rendered into this ImageView, which keeps its aspect ratio and is bound
            // below to the root's size.
            ImageView videoImageView = new ImageView();
            videoImageView.setPreserveRatio(true);
            embeddedMediaPlayer.videoSurface().set(new ImageViewVideoSurface(videoImageView));

            mainFrame = new Stage();
            IPTVBoss.initStageOwner(mainFrame);

            StackPane root = new StackPane();
            root.setStyle("-fx-background-color: black;");

            JavaFXFullScreenStrategy fullScreenStrategy = new JavaFXFullScreenStrategy(mainFrame);

            mediaPlayerFactory.application().setUserAgent(IPTVBoss.getConfig().getUserAgent());

            embeddedMediaPlayer.fullScreen().strategy(fullScreenStrategy);

            // The stream repeats, and VLC's own key and mouse handling is turned off so the
            // scene's handlers below receive those events.
            embeddedMediaPlayer.controls().setRepeat(true);
            embeddedMediaPlayer.input().enableKeyInputHandling(false);
            embeddedMediaPlayer.input().enableMouseInputHandling(false);

            videoImageView.fitWidthProperty().bind(root.widthProperty());
            videoImageView.fitHeightProperty().bind(root.heightProperty());

            javafx.scene.control.Button playBtn = getImageButton("control_play_blue.png", "play");
            javafx.scene.control.Button pauseBtn = getImageButton("control_pause_blue.png", "pause");
            javafx.scene.control.Button ffBtn = getImageButton("control_fastforward_blue.png", "fast");
            javafx.scene.control.Button rwBtn = getImageButton("control_rewind_blue.png", "rewind");

            // Each control restarts the idle timer before acting, so pressing a button also keeps
            // the overlay on screen.
            playBtn.setOnAction(e -> {
                resetTimer();
                embeddedMediaPlayer.controls().play();
            });
            pauseBtn.setOnAction(e -> {
                resetTimer();
                embeddedMediaPlayer.controls().pause();
            });
            ffBtn.setOnAction(e -> {
                resetTimer();
                skip(SKIP_TIME_MS);
            });
            rwBtn.setOnAction(e -> {
                resetTimer();
                skip(-SKIP_TIME_MS);
            });

            // The range is 0 to 100 starting at 50, and every value change is passed straight to
            // the player as an integer volume.
            Slider volumeSlider = new javafx.scene.control.Slider(0, 100, 50);
            volumeSlider.valueProperty().addListener((obs, oldVal, newVal) -> {
                embeddedMediaPlayer.audio().setVolume(newVal.intValue());
            });

            // Dragging the volume slider also sets seeking, which stops the overlay from hiding in
            // the middle of the drag.
            volumeSlider.setOnMouseDragged(event -> {
                seeking = true;
            });
            volumeSlider.setOnMouseReleased(e -> {
                seeking = false;
            });

            // The 0 to 10000 range gives seeking a resolution of one ten-thousandth of the media.
            positionSlider = new javafx.scene.control.Slider(0, 10000, 0);
            positionSlider.setBlockIncrement(1);

            positionSlider.setOnMouseDragged(event -> {
                seeking = true;
            });

            // The seek is applied only on release: the value divided by 10000 gives the fraction,
            // e.g. 5000 jumps to the middle; seeking is cleared afterwards so timeChanged resumes
            // updating.
            positionSlider.setOnMouseReleased(e -> {
                float pos = (float) positionSlider.getValue() / 10000f;
                embeddedMediaPlayer.controls().setPosition(pos);
                seeking = false;
            });

            elapsedTimeLabel.setStyle("-fx-text-fill: white;");
            totalLengthLabel.setStyle("-fx-text-fill: white;");

            HBox sliderBox = new HBox(elapsedTimeLabel, positionSlider, totalLengthLabel);
            sliderBox.setAlignment(Pos.CENTER);
            sliderBox.setSpacing(5);

            HBox hBox = new HBox();
            hBox.getChildren().addAll(rwBtn, playBtn, pauseBtn, ffBtn, volumeSlider);
            hBox.setSpacing(10); // Optional: spacing between elements
            hBox.setAlignment(Pos.CENTER); // Optional: align the HBox

            HBox detailsBox = new HBox(channelNameLabel, resolutionLabel, frameRateLabel, audioFormatLabel);
            channelNameLabel.setStyle("-fx-text-fill: white;");
            resolutionLabel.setStyle("-fx-text-fill: white;");
            frameRateLabel.setStyle("-fx-text-fill: white;");
            audioFormatLabel.setStyle("-fx-text-fill: white;");
            detailsBox.setSpacing(25);
            detailsBox.setAlignment(Pos.CENTER); // Optional: align the HBox

            VBox overlay = new VBox(sliderBox, hBox, detailsBox);
            overlay.setSpacing(10);
            overlay.setAlignment(Pos.CENTER);

            channelLogo.setPreserveRatio(true);

            // The logo sits to the left of the column of slider, buttons and details, on a
            // semi-transparent backdrop.
            mainOverlay = new HBox(channelLogo, overlay);
            mainOverlay.setAlignment(Pos.CENTER);
            mainOverlay.setSpacing(10);
            mainOverlay.setStyle("-fx-background-color: rgba(0, 0, 0, 0.7); -fx-padding: 10;");

            // If a drag is still in progress when the timer finishes, the countdown restarts
            // instead of hiding the controls.
            idleTimer.setOnFinished(e -> {
                if (seeking) {
                    resetTimer();
                } else {
                    mainOverlay.setVisible(false);
                }
            });


            programTitle.setStyle("-fx-text-fill: white;");
            programDescription.setFill(Color.WHITE);
            // This initial wrapping width comes from the root's current width; the resize listener
            // below resets it to the width minus 20 on each resize.
            programDescription.setWrappingWidth(root.getWidth());

            programOverlay = new VBox();
            programOverlay.setStyle("-fx-background-color: rgba(0, 0, 0, 0.7);");
            programOverlay.setVisible(false);
            programOverlay.setPadding(new Insets(10, 10, 10, 10));
            programOverlay.getChildren().addAll(programTitle, programDescription);
            // Negative infinity is JavaFX's use-preferred-size value, so the guide panel keeps its
            // content height instead of stretching down the whole pane.
            programOverlay.setMaxHeight(Double.NEGATIVE_INFINITY);

            AnchorPane anchorPane = new AnchorPane();
            anchorPane.getChildren().addAll(mainOverlay, programOverlay);

            // Controls are anchored to the bottom edge and the guide panel to the top edge.
            AnchorPane.setBottomAnchor(mainOverlay, 0.0);
            AnchorPane.setTopAnchor(programOverlay, 0.0);
            // Half of the width left over on each side centres the overlay; once the resize
            // listener sets the overlay to width minus 125, a 1200 root gives (1200 - 1075 - 125)
            // / 2 = 0.
            AnchorPane.setLeftAnchor(mainOverlay, (root.getWidth() - overlay.getPrefWidth() - channelLogo.getFitWidth()) / 2);
            AnchorPane.setRightAnchor(mainOverlay, (root.getWidth() - overlay.getPrefWidth() - channelLogo.getFitWidth()) / 2);

            // The logo's height follows the control column, and its width is fixed at 125, which
            // the layout sums below subtract.
            channelLogo.fitHeightProperty().bind(overlay.heightProperty());
            channelLogo.setFitWidth(125);

            // On every resize the position slider gets the width minus 150 minus the logo width,
            // e.g. 1200 - 150 - 125 = 925.
            root.widthProperty().addListener((obs, oldVal, newVal) -> {
                sliderBox.setPrefWidth(newVal.doubleValue());
                positionSlider.setPrefWidth(newVal.doubleValue() - 150 - channelLogo.getFitWidth()); // Adjust as needed
                overlay.setPrefWidth(newVal.doubleValue() - channelLogo.getFitWidth());
                programDescription.setWrappingWidth(root.getWidth() - 20);

                AnchorPane.setLeftAnchor(mainOverlay, (root.getWidth() - overlay.getPrefWidth() - channelLogo.getFitWidth()) / 2);
                AnchorPane.setRightAnchor(mainOverlay, (root.getWidth() - overlay.getPrefWidth() - channelLogo.getFitWidth()) / 2);

            });


            root.getChildren().addAll(videoImageView, anchorPane);

            // A double-click toggles fullscreen through the JavaFX strategy attached above.
            root.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2) {
                    embeddedMediaPlayer.fullScreen().set(!embeddedMediaPlayer.fullScreen().isFullScreen());
                }
            });

            Scene scene = new Scene(root, 1200, 675);
            scene.getStylesheets().add(IPTVBoss.getStyleSheet());
            scene.setOnMouseMoved(e -> resetTimer());
            overlay.setOnMouseMoved(e -> resetTimer());
            mainFrame.setScene(scene);
            mainFrame.setTitle("IPTVBoss Player");
            // The stage stays hidden until OpenStream shows it.
            mainFrame.hide();

            // The close request is consumed, so the window is only hidden and playback stopped;
            // the same stage and player are reused by the next OpenStream.
            mainFrame.setOnCloseRequest(event -> {
                event.consume();
                embeddedMediaPlayer.controls().stop();
                mainFrame.hide();
            });

            // UP moves to the next channel and DOWN to the previous one, while E toggles the guide
            // panel; each key also restarts the idle timer.
            scene.setOnKeyPressed(e -> {
                switch (e.getCode()) {
                    case UP:
                        changeChannel("up");
                        resetTimer();
                        break;
                    case DOWN:
                        changeChannel("down");
                        resetTimer();
                        break;
                    case E:
                        handleEpgRequest();
                        resetTimer();
                        break;
                }
            });

            // A positive scroll delta steps to the next channel and a negative one to the
            // previous; a zero delta does nothing.
            scene.setOnScroll(e -> {
                if (e.getDeltaY() > 0) {
                    changeChannel("up");
                    resetTimer();
                } else if (e.getDeltaY() < 0) {
                    changeChannel("down");
                    resetTimer();
                }
            });
        } catch (Exception e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            IPTVBoss.getErrorHandler().handleError("VLC Error", "An error occurred while initializing the VLCJ player. Ensure you have VLC 64bit installed (has to be 64 bit). Please check the logs for more information.", e);
        }

    }

    /**
     * Toggles the guide panel: hiding is immediate, while showing refreshes the text and slides
     * the panel down over 300 ms.
     */
    private void handleEpgRequest() {
        if (programOverlay.isVisible()) {
            programOverlay.setVisible(false);
        } else {
            // The panel is shown only for live channels; for other types it stays hidden.
            // currentChannel must already be set by OpenStream.
            if (!currentChannel.getType().equals(Category.Type.LIVE)) return;
            updateProgramInfo();
            programOverlay.setVisible(true);
            TranslateTransition tt = new TranslateTransition(Duration.millis(300), programOverlay);
            // The slide starts at minus the panel's own height, so the panel enters from above the
            // top edge.
            tt.setFromY(-programOverlay.getHeight());
            tt.setToY(0);
            tt.play();
        }
    }

    /**
     * Loads the icon from the classpath next to IPTVBoss; a missing resource throws from
     * requireNonNull, which ends the constructor in its catch block.
     */
    private javafx.scene.control.Button getImageButton(String imageLocation, String buttonName) {
        Image image = new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream(imageLocation)));

        ImageView imageView = new ImageView(image);

        // Create the Button with the ImageView
        Button button = new Button("", imageView);  // No text, just the image
        button.setStyle("-fx-background-color: transparent; -fx-padding: 0; -fx-border-width: 0;");

        ColorAdjust colorAdjust = new ColorAdjust();
        colorAdjust.setBrightness(0);
        imageView.setEffect(colorAdjust);
        // The ColorAdjust is registered under buttonName so that player events can dim this button
        // later; pressing dims it to -0.2 and releasing sets it back to 0.
        buttonColors.put(buttonName, colorAdjust);
        button.setOnMousePressed(e -> colorAdjust.setBrightness(-0.2));
        button.setOnMouseReleased(e -> colorAdjust.setBrightness(0));

        return button;
    }

    /**
     * Shows the controls and restarts the three-second countdown; every user interaction goes
     * through here.
     */
    private void resetTimer() {
        mainOverlay.setVisible(true);
        idleTimer.playFromStart();
    }

    /**
     * For series channels, returns the first episode with a non-blank stream id; returns null for
     * a null channel, a non-series type, a missing episode list, or when no episode qualifies.
     */
    static Channel.Episode getPreviewEpisode(Channel channel) {
        if (channel == null || !Category.Type.SERIES.equals(channel.getType()) || channel.getEpisodes() == null) {
            return null;
        }
        for (Channel.Episode episode : channel.getEpisodes()) {
            if (episode != null && episode.getStreamId() != null && !episode.getStreamId().isBlank()) {
                return episode;
            }
        }
        return null;
    }

    /**
     * Asks the channel for its URL using the preview episode, which is null for non-series
     * channels; a null or blank URL shows an error dialog and returns null so that callers stop.
     */
    private String getPreviewLink(Channel channel) {
        Channel.Episode episode = getPreviewEpisode(channel);
        String link = channel.getChannelUrl(false, episode);
        if (link != null && !link.isBlank()) {
            return link;
        }

        IPTVBoss.getErrorHandler().handleError(
                "Stream Preview Unavailable",
                "This channel does not have a playable stream available for preview.",
                "No playable series episode was available."
        );
        return null;
    }

    /**
     * The channel and link are checked before any field changes, so a channel that cannot be
     * played leaves the current playback and state untouched.
     */
    public void OpenStream(LayoutChannel layoutChannel) {
        Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
        if (channel == null) return;
        String link = getPreviewLink(channel);
        if (link == null) return;
        currentChannel = layoutChannel;
        // Resetting length to -1 switches timeChanged to the player's length and switches
        // updateProgramInfo to the live guide lookup.
        length = -1;
        programme = null;
        channelName = io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver.resolve(layoutChannel, channel);
        channelNameLabel.setText(channelName);

        if (channel.getTvglogo() != null && !channel.getTvglogo().isEmpty()) {
            showLogoLater(layoutChannel, channel.getTvglogo());
        } else {
            channelLogo.setImage(null);
        }


        // The window is shown and playback started before updateProgramInfo runs, and that method
        // relies on the currentChannel and length values set above.
        mainFrame.show();
        embeddedMediaPlayer.media().play(link);
        updateProgramInfo();
    }

    /**
     * Runs a blocking HTTP GET with 6-second limits for the connection pool, connect and socket
     * reads, and builds the image from the response body; it returns null on an empty entity or on
     * IOException, which is logged.
     */
    private Image loadLogo(String tvglogo) {
        try {
            int timeOut = 6000;
            RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(timeOut)
                    .setConnectTimeout(timeOut)
                    .setSocketTimeout(timeOut)
                    .setCookieSpec("standard").build();

            // showLogoLater calls this method off the FX thread, so the timeouts above bound how
            // long a logo thread can block.
            HttpGet get = new HttpGet(tvglogo);
            get.setConfig(requestConfig);
            HttpClient httpClient = HttpClients.custom().setUserAgent("Chrome/86.0.4240.183").build();
            HttpResponse response = httpClient.execute(get);
            HttpEntity entity = response.getEntity();
            javafx.scene.image.Image logo = null;
            if (entity == null) return null;
            BufferedInputStream bis = new BufferedInputStream(entity.getContent());
            logo = new javafx.scene.image.Image(bis);
            bis.close();
            return logo;
        } catch (IOException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
        return null;
    }

    // Downloads the logo off the JavaFX thread; it is shown only if the channel is still the one playing
    private void showLogoLater(LayoutChannel layoutChannel, String tvglogo) {
        Thread logoThread = new Thread(() -> {
            try {
                Image logo = loadLogo(tvglogo);
                // Several downloads can be in flight after quick channel changes; the reference
                // check drops any result whose channel is no longer current.
                Platform.runLater(() -> {
                    if (currentChannel == layoutChannel) channelLogo.setImage(logo);
                });
            } catch (Exception e) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            }
        });
        logoThread.setDaemon(true);
        logoThread.start();
    }

    /**
     * Catch-up entry point where length is in minutes and -1 means live preview; currentChannel
     * and programme are set first, and the guide text is not refreshed here.
     */
    public void OpenStream(LayoutChannel layoutChannel, int length, String time, Programme programme) {
        currentChannel = layoutChannel;
        this.programme = programme;

        Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
        channelName = LayoutChannelNameResolver.resolve(layoutChannel, channel);
        channelNameLabel.setText(channelName);
        if (channel.getTvglogo() != null && !channel.getTvglogo().isEmpty()) {
            showLogoLater(layoutChannel, channel.getTvglogo());
        } else {
            channelLogo.setImage(null);
        }
        String link;
        if (length == -1) {
            link = getPreviewLink(channel);
            if (link == null) return;
        } else {
            Source source = IPTVBoss.getSourceManager().getSource(channel.getSourceId());
            // The source URL is used as a prefix as it stands, and time and length are passed
            // through unchanged as the start and duration query values.
            link = source.getUrl() + "streaming/timeshift.php?username=" + source.getUsername() + "&password=" + source.getPassword() + "&stream=" + channel.getChannelKey() + "&start=" + time + "&duration=" + length;
        }
        // After playback starts, length is converted from minutes to milliseconds, e.g. 45 becomes
        // 2,700,000.
        mainFrame.show();
        embeddedMediaPlayer.media().play(link);
        // -1 marks a live preview with no fixed length
        this.length = length == -1 ? -1 : length * 60 * 1000;
    }

    /**
     * Skipping happens only when the player reports a positive length, so streams with no known
     * length ignore fast-forward and rewind.
     */
    private void skip(int skipTime) {
        if (embeddedMediaPlayer.status().length() > 0) {
            embeddedMediaPlayer.controls().skipTime(skipTime);
        }
    }

    /**
     * Minutes are not folded into hours, so 3,725,000 ms gives 3725 s and shows "62:05"; a length
     * of -1 divides to 0 and shows "00:00".
     */
    private String formatTime(long millis) {
        long secondsTotal = millis / 1000;
        long minutes = secondsTotal / 60;
        long seconds = secondsTotal % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * "up" picks the next channel and "down" the previous; any other string does nothing. The live
     * overload is always used, so stepping away from catch-up returns to live mode.
     */
    private void changeChannel(String direction) {
        LayoutChannel newChannel = null;
        if ("up".equals(direction)) {
            newChannel = getNextChannel();
        } else if ("down".equals(direction)) {
            newChannel = getPreviousChannel();
        }

        if (newChannel != null) {
            OpenStream(newChannel);
        }

    }

    /**
     * Takes the current channel's layout group, sorts its channels with the layout comparator, and
     * returns the first one whose order is above the current one, e.g. 1, 3, 7 with current 3
     * gives 7. At the end of the list it returns the current channel, which OpenStream then
     * reopens.
     */
    private LayoutChannel getNextChannel() {
        Layout layout = IPTVBoss.getLayoutManager().getLayout(currentChannel.getLayoutId());
        LayoutGroup group = layout.getLayoutGroup(currentChannel.getGroupId());
        ArrayList<LayoutChannel> layoutChannels = layout.getChannels(SelectionType.CATEGORY, group);
        layoutChannels.sort(LayoutGroup.LayoutChannelOrderComparator);
        for (LayoutChannel layoutChannel : layoutChannels) {
            if (layoutChannel.getOrder() > currentChannel.getOrder()) {
                return layoutChannel;
            }
        }
        return currentChannel;
    }

    /**
     * Mirror of getNextChannel on the reversed list, e.g. 7, 3, 1 with current 3 gives 1; with
     * nothing lower it returns the current channel.
     */
    private LayoutChannel getPreviousChannel() {
        Layout layout = IPTVBoss.getLayoutManager().getLayout(currentChannel.getLayoutId());
        LayoutGroup group = layout.getLayoutGroup(currentChannel.getGroupId());
        ArrayList<LayoutChannel> layoutChannels = layout.getChannels(SelectionType.CATEGORY, group);
        layoutChannels.sort(LayoutGroup.LayoutChannelOrderComparator.reversed());
        for (LayoutChannel layoutChannel : layoutChannels) {
            if (layoutChannel.getOrder() < currentChannel.getOrder()) {
                return layoutChannel;
            }
        }
        return currentChannel;
    }

    /**
     * In catch-up mode it shows the programme passed to OpenStream, which must then be non-null;
     * in live mode it resolves the channel's guide source and passes either its programmes or a
     * placeholder to updateEPG.
     */
    public void updateProgramInfo() {
        if (length != -1) {
            programTitle.setText(Utils.decodeBase64(programme.getTitle()));
            programDescription.setText(Utils.decodeBase64(programme.getDescription()));
        } else {
            Channel channel = IPTVBoss.getSourceManager().getChannel(currentChannel);
            EpgSource source;
            // For channel-name dummy guides a source is built in place on each call rather than
            // fetched from the EPG manager.
            if (channel.getEpgSourceId() == EpgSourceIds.CHANNEL_NAME_DUMMY) {
                ArrayList<EpgComponent> title = new ArrayList<>();
                title.add(EpgComponent.TITLE);
                ArrayList<EpgComponent> desc = new ArrayList<>();
                desc.add(EpgComponent.DESCRIPTION);
                source = new EpgSourceBoss(EpgSourceIds.CHANNEL_NAME_DUMMY, "CHANNEL NAME DUMMY", "CHANNELNAMEDUMMY", title, desc, new ArrayList<>(), 0, "", 0.0, "#0000FF", "#00FFFF",
                        -1, new ArrayList<>(), "", false, "", 24, true);
            } else {
                source = IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId());
            }

            // A missing source, or one with the no-EPG id, falls through to the single "No
            // Information" placeholder.
            if (source != null && source.getSourceid() != EpgSourceIds.NO_EPG) {
                int hours = source.getPreviousHoursToKeep();
                ArrayList<Programme> programmes = new ArrayList<>();

                // Both dummy kinds generate their programmes from a tvg id instead of reading
                // stored guide data.
                if (channel.getEpgSourceId() == EpgSourceIds.CHANNEL_NAME_DUMMY || channel.getEpgSourceId() == EpgSourceIds.DUMMY) {
                    Channel channel1 = IPTVBoss.getSourceManager().getChannel(currentChannel);
                    String tvgid = channel1.getTvgid();
                    if (channel1.getEpgSourceId() == EpgSourceIds.CHANNEL_NAME_DUMMY) {
                        // For channel-name dummies, the id is rebuilt as the name's letters and
                        // digits plus ".d" plus the digits of the original id, e.g. "News 24 HD"
                        // with "abc12" gives "News24HD.d12".
                        String suffix = channel1.getTvgid().replaceAll("[^0-9]", "");
                        tvgid = channel1.getChannelname().replaceAll("[^A-Za-z0-9]", "") + ".d" + suffix;
                    }
                    programmes = IPTVBoss.getEpgWriter().getDummyEpgPrograms(source, tvgid, null, false);
                } else {
                    // Only programmes from the source's keep-back window onward are requested,
                    // e.g. 6 hours means starting from now minus 21,600 seconds.
                    programmes = source.getProgrammes(currentChannel, Instant.now().minus(hours, ChronoUnit.HOURS).getEpochSecond(), -1);
                }

                if (programmes != null && !programmes.isEmpty()) {
                    Collections.sort(programmes);
                    updateEPG(programmes);
                } else {
                    // The placeholder title is Base64-encoded so that updateEPG decodes it the
                    // same way it decodes real entries; because it is the only entry, it is
                    // displayed directly.
                    Programme programme = new Programme();
                    programme.setStart_timestamp(Instant.now().toEpochMilli() / 1000);
                    programme.setTitle(Utils.encodeBase64("No Information"));
                    programmes = new ArrayList<>();
                    programmes.add(programme);
                    updateEPG(programmes);
                }
            } else {
                Programme programme = new Programme();
                programme.setStart_timestamp(Instant.now().toEpochMilli() / 1000);
                programme.setTitle(Utils.encodeBase64("No Information"));
                ArrayList<Programme> programmes = new ArrayList<>();
                programmes.add(programme);
                updateEPG(programmes);
            }
        }
    }

    /**
     * With exactly one programme, that programme is shown as it is, whatever its times; otherwise
     * the first one airing now is chosen, or "NO INFORMATION" if none is.
     */
    private void updateEPG(ArrayList<Programme> programmes) {
        Programme program = null;
        if (programmes.size() != 1) {
            for (Programme programme : programmes) {
                Instant startTime = Instant.ofEpochSecond(programme.getStart_timestamp());
                LocalDateTime startDateTime = LocalDateTime.ofInstant(startTime, ZoneOffset.UTC);
                Instant stopTime = Instant.ofEpochSecond(programme.getStop_timestamp());
                LocalDateTime stopDateTime = LocalDateTime.ofInstant(stopTime, ZoneOffset.UTC);
                LocalDateTime current = LocalDateTime.now(ZoneOffset.UTC);
                // Both bounds are exclusive and compared in UTC: a 10:00 to 11:00 slot matches at
                // 10:30 but not at exactly 10:00 or 11:00.
                if (current.isAfter(startDateTime) && current.isBefore(stopDateTime)) {
                    program = programme;
                    break;
                }
            }

            if (program != null) {
                programTitle.setText(Utils.decodeBase64(program.getTitle()));
                programDescription.setText(Utils.decodeBase64(program.getDescription()));
            } else {
                programTitle.setText("NO INFORMATION");
                programDescription.setText("");
            }

        } else {
            program = programmes.get(0);
            programTitle.setText(Utils.decodeBase64(program.getTitle()));
            programDescription.setText(Utils.decodeBase64(program.getDescription()));
        }
    }
}
