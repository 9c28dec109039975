/*
 * Keeps JavaFX stages and dialogs inside a screen's visual bounds, sizing them by a policy of
 * ratio caps and minimums and then moving them so they fit. The work is deferred with
 * Platform.runLater so it runs once the window has a real size and position. Callers either hook a
 * dialog's or stage's onShown handler, keeping any handler already set, or install a global
 * listener that clamps each newly added window. constrainWindowSize computes the size,
 * clampToScreen applies it and then moves the stage, and resolveVisualBounds picks the screen from
 * the owner, then the window, then the primary screen.
 */
package io.github.mivivia.iptvboss.utils;

import java.util.List;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Region;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public final class WindowBoundsUtil {
   /**
    * Caps dialogs at 92% of the screen's width and 90% of its height, with a 320x180 minimum; on a
    * 1920x1040 visual area the maximum is 1766.4x936.
    */
   public static final WindowSizePolicy DIALOG_POLICY = new WindowSizePolicy(0.92, 0.90, 320.0, 180.0, true, true);
   public static final WindowSizePolicy LARGE_DIALOG_POLICY = new WindowSizePolicy(0.96, 0.94, 600.0, 360.0, true, true);
   /**
    * Lets a stage use the whole visual area and leaves its resizable flag unchanged.
    */
   public static final WindowSizePolicy STAGE_POLICY = new WindowSizePolicy(1.0, 1.0, 600.0, 400.0, true, false);
   /**
    * The minimums of 1 mean automatically clamped windows are only shrunk to fit the screen and
    * never enlarged; an unpositioned window goes to the top-left corner instead of being centered.
    */
   private static final WindowSizePolicy AUTOMATIC_POLICY = new WindowSizePolicy(1.0, 1.0, 1.0, 1.0, false, false);
   /**
    * Size and position changes smaller than this many pixels are skipped, so sub-pixel rounding
    * does not trigger setter calls.
    */
   private static final double EPSILON = 0.5;
   /**
    * A plain static flag with no synchronization; it stops the window-list listener from being
    * registered twice.
    */
   private static boolean automaticClampingInstalled;

   private WindowBoundsUtil() {
   }

   public static void installAutomaticClamping() {
      if (automaticClampingInstalled) {
         return;
      }

      automaticClampingInstalled = true;

      // Only added windows are handled. An owner is read only from a Stage; other windows get a
      // null owner and are placed by their own screen.
      Window.getWindows().addListener((ListChangeListener.Change<? extends Window> change) -> {
         while (change.next()) {
            if (!change.wasAdded()) {
               continue;
            }

            for (Window window : change.getAddedSubList()) {
               Window owner = window instanceof Stage stage ? stage.getOwner() : null;
               clampToScreenLater(window, owner, AUTOMATIC_POLICY);
            }
         }
      });
   }

   public static void configureDialog(Dialog<?> dialog, Window owner, WindowSizePolicy policy) {
      if (dialog == null || policy == null) {
         return;
      }

      if (policy.makeResizable()) {
         dialog.setResizable(true);
      }

      // The existing onShown handler is captured before it is replaced and runs first, so callers'
      // handlers still fire.
      EventHandler<DialogEvent> existingHandler = dialog.getOnShown();
      dialog.setOnShown(event -> {
         if (existingHandler != null) {
            existingHandler.handle(event);
         }
         resizeDialogToContentLater(dialog, owner, policy);
      });
   }

   public static void configureStage(Stage stage, Window owner, WindowSizePolicy policy) {
      if (stage == null || policy == null) {
         return;
      }

      if (policy.makeResizable()) {
         stage.setResizable(true);
      }

      EventHandler<WindowEvent> existingHandler = stage.getOnShown();
      stage.setOnShown(event -> {
         if (existingHandler != null) {
            existingHandler.handle(event);
         }
         clampToScreenLater(stage, owner, policy);
      });
   }

   /**
    * Width is fitted so content reflows to the viewport, and height is not, so tall content
    * scrolls vertically. An unbounded max width lets a Region grow to the full viewport width.
    */
   public static ScrollPane wrapScrollable(Node content) {
      ScrollPane scrollPane = new ScrollPane(content);
      scrollPane.setFitToWidth(true);
      scrollPane.setFitToHeight(false);
      scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
      scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
      scrollPane.setPannable(true);

      if (content instanceof Region region) {
         region.setMaxWidth(Double.MAX_VALUE);
      }

      return scrollPane;
   }

   public static void clampDialogToScreenLater(Dialog<?> dialog, Window owner, WindowSizePolicy policy) {
      if (dialog == null || policy == null) {
         return;
      }

      Platform.runLater(() -> {
         // The window is looked up inside the deferred task because it may not exist yet when this
         // is called; a null window makes clampToScreen return without doing anything.
         Window dialogWindow = dialog.getDialogPane() != null && dialog.getDialogPane().getScene() != null
               ? dialog.getDialogPane().getScene().getWindow()
               : null;
         clampToScreen(dialogWindow, owner, policy);
      });
   }

   public static void resizeDialogToContentLater(Dialog<?> dialog, Window owner, WindowSizePolicy policy) {
      if (dialog == null || policy == null) {
         return;
      }

      Platform.runLater(() -> {
         DialogPane pane = dialog.getDialogPane();
         Window dialogWindow = pane != null && pane.getScene() != null ? pane.getScene().getWindow() : null;
         if (dialogWindow == null) {
            return;
         }

         // CSS and layout are applied first so that the preferred sizes read by
         // prepareScrollableViewport and sizeToScene are current.
         pane.applyCss();
         pane.layout();
         prepareScrollableViewport(pane, dialogWindow, owner, policy);
         dialogWindow.sizeToScene();
         clampToScreen(dialogWindow, owner, policy);
      });
   }

   /**
    * Gives a ScrollPane dialog content a preferred viewport height, but only when the content is a
    * ScrollPane and no preferred or minimum viewport height and no preferred pane height are set.
    * The height is the content height capped by the policy's share of the screen: 1200 px of
    * content on a 1040 px area with ratio 0.90 gives 936.
    */
   private static void prepareScrollableViewport(DialogPane pane, Window dialogWindow, Window owner, WindowSizePolicy policy) {
      if (!(pane.getContent() instanceof ScrollPane scrollPane)
         || scrollPane.getPrefViewportHeight() > 0.0
         || scrollPane.getMinViewportHeight() > 0.0
         || pane.getPrefHeight() > 0.0
         || scrollPane.getContent() == null) {
         return;
      }

      double viewportWidth = scrollPane.getViewportBounds().getWidth();
      if (!isPositiveFinite(viewportWidth)) {
         // -1 is the JavaFX convention for "no width constraint" when asking for a preferred
         // height.
         viewportWidth = pane.getWidth() > 1.0 ? pane.getWidth() : -1.0;
      }

      double contentHeight = scrollPane.getContent().prefHeight(viewportWidth);
      // Content no taller than the policy minimum is left to size itself.
      if (!isPositiveFinite(contentHeight) || contentHeight <= policy.minHeight()) {
         return;
      }

      Rectangle2D visualBounds = resolveVisualBounds(owner, dialogWindow);
      scrollPane.setPrefViewportHeight(Math.min(contentHeight, visualBounds.getHeight() * policy.maxHeightRatio()));
   }

   public static void clampToScreenLater(Window window, Window owner, WindowSizePolicy policy) {
      Platform.runLater(() -> clampToScreen(window, owner, policy));
   }

   /**
    * Maximized, iconified and non-Stage windows are left alone. The size is clamped first, and the
    * position is then computed from the new width and height.
    */
   public static void clampToScreen(Window window, Window owner, WindowSizePolicy policy) {
      if (!(window instanceof Stage stage) || policy == null || stage.isMaximized() || stage.isIconified()) {
         return;
      }

      // A window not yet sized (1 px or less) is sized to its scene so clamping starts from its
      // real size.
      if (stage.getWidth() <= 1.0 || stage.getHeight() <= 1.0) {
         stage.sizeToScene();
      }

      Rectangle2D visualBounds = resolveVisualBounds(owner, stage);
      FittedSize fittedSize = constrainWindowSize(
         stage.getWidth(),
         stage.getHeight(),
         visualBounds.getWidth(),
         visualBounds.getHeight(),
         policy);
      double newWidth = fittedSize.width();
      double newHeight = fittedSize.height();

      if (Math.abs(stage.getWidth() - newWidth) > EPSILON) {
         stage.setWidth(newWidth);
      }
      if (Math.abs(stage.getHeight() - newHeight) > EPSILON) {
         stage.setHeight(newHeight);
      }

      double x = stage.getX();
      double y = stage.getY();
      double minX = visualBounds.getMinX();
      // maxX is never below minX, so a window wider than the area is pinned to the left edge
      // rather than pushed off-screen.
      double maxX = Math.max(minX, visualBounds.getMaxX() - stage.getWidth());
      double minY = visualBounds.getMinY();
      double maxY = Math.max(minY, visualBounds.getMaxY() - stage.getHeight());

      // A NaN or infinite coordinate means the window has not been positioned yet.
      if (!isFinite(x)) {
         x = policy.centerIfUnpositioned() ? centeredX(owner, visualBounds, stage.getWidth()) : minX;
      } else {
         x = clamp(x, minX, maxX);
      }

      if (!isFinite(y)) {
         y = policy.centerIfUnpositioned() ? centeredY(owner, visualBounds, stage.getHeight()) : minY;
      } else {
         y = clamp(y, minY, maxY);
      }

      if (Math.abs(stage.getX() - x) > EPSILON) {
         stage.setX(x);
      }
      if (Math.abs(stage.getY() - y) > EPSILON) {
         stage.setY(y);
      }
   }

   private static Rectangle2D resolveVisualBounds(Window owner, Window window) {
      Screen screen = resolveScreen(owner);
      if (screen == null) {
         screen = resolveScreen(window);
      }
      if (screen == null) {
         screen = Screen.getPrimary();
      }
      return screen.getVisualBounds();
   }

   /**
    * Returns the first screen that overlaps the window's rectangle, falling back to its top-left
    * point. It returns null if the position is not finite or no screen matches.
    */
   private static Screen resolveScreen(Window window) {
      if (window == null || !isFinite(window.getX()) || !isFinite(window.getY())) {
         return null;
      }

      // Widths and heights are at least 1 so the rectangle query always has an area.
      double width = window.getWidth() > 1.0 ? window.getWidth() : 1.0;
      double height = window.getHeight() > 1.0 ? window.getHeight() : 1.0;
      List<Screen> screens = Screen.getScreensForRectangle(window.getX(), window.getY(), width, height);
      if (!screens.isEmpty()) {
         return screens.getFirst();
      }

      List<Screen> pointScreens = Screen.getScreensForRectangle(window.getX(), window.getY(), 1.0, 1.0);
      return pointScreens.isEmpty() ? null : pointScreens.getFirst();
   }

   /**
    * Centers on the owner when it has a finite position, otherwise on the visual area, then keeps
    * the result on screen. An owner at x=100 with width 800 and a 400-wide window gives 300; a
    * window wider than the owner lines up with the owner's left edge.
    */
   private static double centeredX(Window owner, Rectangle2D visualBounds, double windowWidth) {
      double x = isFinite(owner == null ? Double.NaN : owner.getX())
         ? owner.getX() + Math.max(0.0, owner.getWidth() - windowWidth) / 2.0
         : visualBounds.getMinX() + Math.max(0.0, visualBounds.getWidth() - windowWidth) / 2.0;
      return clamp(x, visualBounds.getMinX(), Math.max(visualBounds.getMinX(), visualBounds.getMaxX() - windowWidth));
   }

   private static double centeredY(Window owner, Rectangle2D visualBounds, double windowHeight) {
      double y = isFinite(owner == null ? Double.NaN : owner.getY())
         ? owner.getY() + Math.max(0.0, owner.getHeight() - windowHeight) / 2.0
         : visualBounds.getMinY() + Math.max(0.0, visualBounds.getHeight() - windowHeight) / 2.0;
      return clamp(y, visualBounds.getMinY(), Math.max(visualBounds.getMinY(), visualBounds.getMaxY() - windowHeight));
   }

   private static double clampSize(double requested, double min, double max, double fallback) {
      // Non-finite or tiny (1 px or less) requests use the fallback, which is the maximum here, so
      // an unsized window opens at full allowed size.
      double value = isFinite(requested) && requested > 1.0 ? requested : fallback;
      return clamp(value, min, max);
   }

   /**
    * Bad input or a missing policy yields 1x1. With available 1920x1040 and DIALOG_POLICY, a
    * requested 2000x100 becomes 1766.4x180.
    */
   public static FittedSize constrainWindowSize(
      double requestedWidth,
      double requestedHeight,
      double availableWidth,
      double availableHeight,
      WindowSizePolicy policy) {
      if (policy == null || !isPositiveFinite(availableWidth) || !isPositiveFinite(availableHeight)) {
         return new FittedSize(1.0, 1.0);
      }

      double maxWidth = Math.max(1.0, availableWidth * policy.maxWidthRatio());
      double maxHeight = Math.max(1.0, availableHeight * policy.maxHeightRatio());
      // Minimums are lowered to the maximums so they can never exceed them: a 600 minimum with a
      // 500 maximum becomes 500.
      double minWidth = Math.min(policy.minWidth(), maxWidth);
      double minHeight = Math.min(policy.minHeight(), maxHeight);

      return new FittedSize(
         clampSize(requestedWidth, minWidth, maxWidth, maxWidth),
         clampSize(requestedHeight, minHeight, maxHeight, maxHeight));
   }

   /**
    * Scales by the smaller of the two ratios. 1920x1080 into 800x600 uses 0.4167 and gives
    * 800x450. Without upscaling, 400x300 stays 400x300. Any non-positive or non-finite input
    * yields 1x1.
    */
   public static FittedSize fitPreservingAspectRatio(
      double sourceWidth,
      double sourceHeight,
      double maxWidth,
      double maxHeight,
      boolean allowUpscale) {
      if (!isPositiveFinite(sourceWidth) || !isPositiveFinite(sourceHeight)
         || !isPositiveFinite(maxWidth) || !isPositiveFinite(maxHeight)) {
         return new FittedSize(1.0, 1.0);
      }

      double ratio = Math.min(maxWidth / sourceWidth, maxHeight / sourceHeight);
      if (!allowUpscale) {
         ratio = Math.min(1.0, ratio);
      }
      return new FittedSize(sourceWidth * ratio, sourceHeight * ratio);
   }

   private static double clamp(double value, double min, double max) {
      // When min exceeds max, min wins.
      return Math.max(min, Math.min(value, max));
   }

   private static boolean isFinite(double value) {
      return !Double.isNaN(value) && !Double.isInfinite(value);
   }

   private static boolean isPositiveFinite(double value) {
      return isFinite(value) && value > 0.0;
   }

   /**
    * Ratios apply to the screen's visual bounds, and minimums are in pixels. makeResizable only
    * turns resizing on and never off.
    */
   public record WindowSizePolicy(
      double maxWidthRatio,
      double maxHeightRatio,
      double minWidth,
      double minHeight,
      boolean centerIfUnpositioned,
      boolean makeResizable) {
   }

   public record FittedSize(double width, double height) {
   }
}
