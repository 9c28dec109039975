/*
 * Builds a white splash panel with a drop shadow, showing one of two bundled images chosen at
 * random, a progress bar and a status label, and displays it centred on a transparent stage while
 * a startup Task runs. The bar is bound to the task's progress. When the task succeeds or fails,
 * the bar is filled, the panel fades out over 1.2 seconds and the stage hides. On success the
 * completion handler is called; on failure the error goes to the application's error handler.
 * setText is meant for the loading thread, since it posts the label update to the FX thread.
 */
package io.github.mivivia.iptvboss.utils;

import io.github.mivivia.iptvboss.IPTVBoss;

import java.util.Objects;
import java.util.Random;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class SplashScreen {
    private final Pane splashLayout;
    private final ProgressBar loadProgress;
    private final Label progressText;
    private final Image image;
    private final WindowBoundsUtil.FittedSize displayedImageSize;

    public SplashScreen() {
        progressText = new Label();
        Random random = new Random();
        // nextInt(2) yields 0 or 1, so num is 1 or 2.
        int num = random.nextInt(2) + 1;
        if (num == 1) {
            // requireNonNull turns a missing resource into an immediate NullPointerException; the
            // path is resolved relative to the IPTVBoss class.
            image = new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("Splash1.png")));
        } else {
            image = new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("Splash2.png")));
        }
        Rectangle2D screenSize = Screen.getPrimary().getVisualBounds();
        // The image is scaled to fit within 60% of the width and 70% of the height of the primary
        // screen's visible area, keeping its aspect ratio; for 1920x1040 visible bounds the box is
        // 1152x728.
        displayedImageSize = WindowBoundsUtil.fitPreservingAspectRatio(
                image.getWidth(), image.getHeight(),
                screenSize.getWidth() * 0.6, screenSize.getHeight() * 0.7, false);
        ImageView splash = new ImageView(image);
        splash.setPreserveRatio(true);
        splash.setFitWidth(displayedImageSize.width());
        splash.setFitHeight(displayedImageSize.height());
        loadProgress = new ProgressBar();
        // The bar is 20 pixels narrower than the image, but never narrower than 100.
        loadProgress.setPrefWidth(Math.max(100.0, displayedImageSize.width() - 20.0));
        HBox progressBar = new HBox(loadProgress);
        progressBar.setAlignment(Pos.CENTER);
        HBox progressTextBox = new HBox(progressText);
        progressTextBox.setAlignment(Pos.CENTER);
        splashLayout = new VBox();
        splashLayout.getChildren().addAll(splash, progressBar, progressTextBox);
        splashLayout.setStyle(
                "-fx-padding: 5; " +
                        "-fx-background-color: white; " +
                        "-fx-border-width:1; " +
                        "-fx-border-color: " +
                        "linear-gradient(to bottom, black, derive(black, 50%));"
        );
        splashLayout.setEffect(new DropShadow());
    }

    public void setText(String text) {
        // Posted with runLater so the startup task's background thread can call this.
        Platform.runLater(() -> SplashScreen.this.progressText.setText(text));
    }

    public void showSplash(final Stage initStage, Task<Void> task, InitCompletionHandler initCompletionHandler) {
        loadProgress.progressProperty().bind(task.progressProperty());
        task.stateProperty().addListener((observableValue, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                // A bound property cannot be set directly in JavaFX, so the binding is removed
                // before forcing the bar to full.
                loadProgress.progressProperty().unbind();
                loadProgress.setProgress(1);
                initStage.toFront();
                FadeTransition fadeSplash = new FadeTransition(Duration.seconds(1.2), splashLayout);
                fadeSplash.setFromValue(1.0);
                fadeSplash.setToValue(0.0);
                fadeSplash.setOnFinished(actionEvent -> initStage.hide());
                fadeSplash.play();

                // Called right away, while the fade is still running, not when the stage hides.
                if (initCompletionHandler != null) {
                    initCompletionHandler.complete();
                }
            } else if (newState == Worker.State.FAILED) {
                loadProgress.progressProperty().unbind();
                loadProgress.setProgress(1);
                initStage.toFront();
                FadeTransition fadeSplash = new FadeTransition(Duration.seconds(1.2), splashLayout);
                fadeSplash.setFromValue(1.0);
                fadeSplash.setToValue(0.0);
                fadeSplash.setOnFinished(actionEvent -> initStage.hide());
                fadeSplash.play();

                // getException returns a Throwable; an Error or null goes to the other branch, is
                // printed, and is replaced by a generic Exception.
                if (task.getException() instanceof Exception) {
                    IPTVBoss.getErrorHandler().handleError("SQL Database Error", "There was a database error", (Exception)task.getException());
                } else {
                    System.out.println(task.getException());
                    IPTVBoss.getErrorHandler().handleError("SQL Database Error", "There was a database error", new Exception("Unknown Error"));
                }
            }
        });

        Scene splashScene = new Scene(splashLayout, Color.TRANSPARENT);
        initStage.setScene(splashScene);
        // The stage style must be set before the stage is first shown, which happens below.
        initStage.initStyle(StageStyle.TRANSPARENT);
        initStage.setAlwaysOnTop(false);
        initStage.show();
        // The stage is sized after it is shown so its width and height are known for centring; for
        // example, 1920x1040 visible bounds at the origin with a 1162x780 stage give x=379 and
        // y=130.
        initStage.sizeToScene();
        Rectangle2D visualBounds = Screen.getPrimary().getVisualBounds();
        initStage.setX(visualBounds.getMinX() + ((visualBounds.getWidth() - initStage.getWidth()) / 2.0));
        initStage.setY(visualBounds.getMinY() + ((visualBounds.getHeight() - initStage.getHeight()) / 2.0));

    }

    /**
     * Callback that showSplash runs once the task succeeds.
     */
    public interface InitCompletionHandler {
        void complete();
    }
}
