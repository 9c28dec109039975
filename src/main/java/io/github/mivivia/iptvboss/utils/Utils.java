/*
 * Static helpers shared across the application, covering several separate jobs: numbering and
 * time-string formatting, opening a browser, building themed icon buttons, cleaning channel names,
 * exporting EPG and layout lists, encoding and hashing, generating passwords, backing up the
 * database to cloud storage, and stopping a running NoGUI process. Most methods stand alone and
 * talk to the rest of the program through the IPTVBoss static accessors for config, logger,
 * database, managers and cloud providers. Only two static fields hold state between calls: a
 * lazily loaded list of channel-name removal rules, and the result of the last NoGUI cancellation
 * attempt. The cancellation runnable writes that result, and the warning text shown to the user is
 * built from it.
 */
package io.github.mivivia.iptvboss.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.github.weisj.jsvg.view.FloatSize;
import com.github.weisj.jsvg.view.ViewBox;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.NoGuiDiagnostics;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceCustom;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.panels.Theme;
import io.github.mivivia.iptvboss.services.AedChannelNameResolver;
import io.github.mivivia.iptvboss.services.AedChannelNameService;
import io.github.mivivia.iptvboss.services.RegexAEDService;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudListResult;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudPath;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.requests.RequestManager;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.xccloud.XCCloudSyncCoordinator;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.text.Font;
import javafx.util.Duration;

import javax.imageio.ImageIO;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;

/**
 * Every member is static, including the nested records and enums, so callers use the class without
 * an instance.
 */
@SuppressWarnings({"EnhancedSwitchMigration", "RedundantIfStatement"})
public class Utils {

    // Null until the first call to getChannelNameWithoutCommonPrefixes. It is then set to a list
    // even when loading fails, so the download is tried at most once per run and later calls reuse
    // whatever was loaded, possibly nothing.
    private static ArrayList<String> commonRemovals;
    // Matches a brace placeholder made of a prefix (num, nu or n) and a run of digits, such as
    // {num7}, {nu12} or {n3}. Group 1 is the prefix and group 2 the digits.
    private static final Pattern SEQUENTIAL_PLACEHOLDER_PATTERN =
            Pattern.compile("\\{(num|nu|n)(\\d+)}");

    // Orders strings longest first: "abcd" sorts before "ab". Strings of equal length compare as
    // equal, so a stable sort keeps their existing order.
    public static Comparator<String> sortByLength = (s1, s2) -> Integer.compare(s2.length(), s1.length());

    // Three-digit form of formatSequentialNumber: 7 gives "007" and 1234 stays "1234".
    public static String getThreeDigitNumber(int startingNumber) {
        return formatSequentialNumber(startingNumber, 3);
    }

    // Left-pads with zeros up to the width and never truncates. For example, (5, 3) gives "005",
    // (42, 2) gives "42" and (1234, 3) gives "1234".
    public static String formatSequentialNumber(int number, int width) {
        String value = String.valueOf(number);
        if (value.length() >= width) {
            return value;
        }
        return "0".repeat(width - value.length()) + value;
    }

    // Only the first placeholder in the template is used. The prefix sets the width (num is 3, nu
    // is 2, n is 1) and the digits set the starting number. For example, "Game {nu5}" gives token
    // "{nu5}", start 5 and width 2. A digit run too long for an int falls back to a start of 1,
    // and a template with no placeholder gives an empty Optional.
    public static Optional<SequentialPlaceholder> findSequentialPlaceholder(String template) {
        Matcher matcher = SEQUENTIAL_PLACEHOLDER_PATTERN.matcher(template);
        if (!matcher.find()) {
            return Optional.empty();
        }
        int width = switch (matcher.group(1)) {
            case "num" -> 3;
            case "nu" -> 2;
            default -> 1;
        };
        int startingNumber;
        try {
            startingNumber = Integer.parseInt(matcher.group(2));
        } catch (NumberFormatException ignored) {
            startingNumber = 1;
        }
        return Optional.of(new SequentialPlaceholder(matcher.group(), startingNumber, width));
    }

    // Holds the exact matched token so that render can swap it for a padded number. String.replace
    // swaps every occurrence, so render("Game {nu5}", 7) gives "Game 07".
    public record SequentialPlaceholder(String token, int startingNumber, int width) {
        public String render(String template, int number) {
            return template.replace(token, formatSequentialNumber(number, width));
        }
    }

    // A missing file is skipped. The boolean returned by delete is not passed back to the caller.
    public static void deleteFile(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    // Deletes only the entries in the array itself. A subdirectory is removed only when it is
    // already empty, because File.delete does not recurse.
    public static void deleteFiles(File[] files) {
        for (File file : files) {
            deleteFile(file);
        }
    }

    // listFiles returns null when the path cannot be listed, so the null check guards deleteFiles.
    // Only top-level entries of the temp directory are targeted.
    public static void clearTempFolder() {
        File tempFolder = new File(IPTVBoss.getTempDirectory());
        if (tempFolder.exists()) {
            File[] files = tempFolder.listFiles();
            if (files != null) {
                deleteFiles(files);
            }
        }
    }

    // Copies the file to the path in filename, creating or overwriting it. A gzip file is
    // decompressed on the way, and any other file is copied byte for byte.
    public static void unzipXML(File file, String filename) throws IOException {
        try (BufferedInputStream fileIn = new BufferedInputStream(new FileInputStream(file))) {
            // Peek two bytes to decide whether the file is gzip-compressed, then reset so the
            // downstream stream still sees the full XML content.
            fileIn.mark(2);
            // 31 and 139 are the two gzip magic bytes. Because of short-circuiting, the second
            // byte is read only when the first matches, and reset rewinds either way since mark(2)
            // covers both reads.
            boolean isGzip = fileIn.read() == 31 && fileIn.read() == 139;
            fileIn.reset();
            try (InputStream xmlInput = isGzip ? new GZIPInputStream(fileIn) : fileIn;
                 FileOutputStream fileOutputStream = new FileOutputStream(filename)) {
                xmlInput.transferTo(fileOutputStream);
            }
        }
    }

    // Converts a 14-digit uuuuMMddHHmmss timestamp to UTC using an optional offset suffix. The
    // character at index 14 is skipped, index 15 holds the sign and indexes 16 to 19 hold HHMM.
    // The offset is subtracted, so a local time of 120000 with suffix +0130 becomes 103000, and
    // 120000 with -0500 becomes 170000. Any parse failure, including input shorter than 14
    // characters, returns fourteen zeros.
    public static String getUTCTime(String time) {
        int hourOffset = 0;
        int minutesOffset = 0;
        try {
            if (time.length() > 14) {
                String date = time.substring(15, 16);
                double hour = Double.parseDouble(time.substring(16, 18));
                double minutes = Double.parseDouble(time.substring(18, 20)) / 60.0;
                // Builds the signed offset in hours by parsing the sign with a 1 appended and
                // multiplying by hours plus minutes as a fraction: +0130 gives +1 times 1.5, which
                // is 1.5.
                double offset = Double.parseDouble(date + "1") * (hour + minutes);
                String doubleAsString = String.valueOf(offset);
                int indexOfDecimal = doubleAsString.indexOf(".");
                // The offset is split through its decimal text form. For 1.5 the whole part gives
                // an hour offset of -1 and the fraction ".5" becomes 30 minutes. The negation
                // turns local time into UTC.
                hourOffset = Integer.parseInt(doubleAsString.substring(0, indexOfDecimal)) * -1;
                double minutesOffsetDouble = Double.parseDouble("0" + doubleAsString.substring(indexOfDecimal));
                minutesOffset = (int) (60 * minutesOffsetDouble);
                // The minute part takes the sign of the hour part. With +0130 the result is -1
                // hour and -30 minutes, and with -0130 it is +1 hour and +30 minutes.
                if (hourOffset < 0) {
                    minutesOffset = -1 * minutesOffset;
                }
            }

            // Only the first 14 characters are parsed. A string of exactly 14 characters skips the
            // offset block and comes back unchanged, reformatted.
            String date = time.substring(0, 14);
            DateTimeFormatter f = DateTimeFormatter.ofPattern("uuuuMMddHHmmss");
            LocalDateTime ldt = LocalDateTime.parse(date, f);
            LocalDateTime newTime = ldt.plusHours(hourOffset);
            newTime = newTime.plusMinutes(minutesOffset);
            return newTime.format(f);
        } catch (Exception e) {
            return "00000000000000";
        }
    }

    // Picks the platform launcher from the os.name checks, tested in the order Windows, Mac, Unix.
    // An unknown platform throws here on the calling thread, before any thread starts. The launch
    // itself runs on a new thread so the caller does not wait for the process.
    public static void openWebpage(URL url) {
        ProcessBuilder processBuilder;
        if (isWindows()) {
            processBuilder = new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url.toString());
        } else if (isMac()) {
            processBuilder = new ProcessBuilder("open", url.toString());
        } else if (isUnix()) {
            processBuilder = new ProcessBuilder("xdg-open", url.toString());
        } else {
            throw new UnsupportedOperationException("Operating system not supported.");
        }

        Thread thread = new Thread(() -> runProcess(processBuilder));
        thread.start();
    }

    // Runs on the launcher thread. It reads standard output to the end, then standard error, then
    // waits for exit, and logs any error text at INFO level. An interrupt while waiting is
    // rethrown unchecked and ends only this background thread.
    private static void runProcess(ProcessBuilder processBuilder) {
        try {
            Process process = processBuilder.start();
            StringBuilder stdOutput = new StringBuilder();

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    stdOutput.append(line).append(System.lineSeparator());
                }
            }

            StringBuilder errOutput = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    errOutput.append(line).append(System.lineSeparator());
                }
            }

            process.waitFor();

            if (!errOutput.isEmpty()) {
                IPTVBoss.getMainLogger().write("Error Output: " + errOutput.toString(), LogLevel.INFO);
            }
        } catch (IOException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static StringBuffer getStringBuffer(URL url) {
        String[] browsers = {"google-chrome", "firefox", "mozilla", "epiphany", "konqueror",
                "netscape", "opera", "links", "lynx"};

        StringBuffer linuxCmd = new StringBuffer();
        for (int i = 0; i < browsers.length; i++) {
            if (i == 0) {
                linuxCmd.append(String.format("%s \"%s\"", browsers[i], url));
            } else {
                linuxCmd.append(String.format(" || %s \"%s\"", browsers[i], url));
            }
        }
        return linuxCmd;
    }

    // Each platform test reads os.name again on every call, lower-cases it and looks for a
    // substring.
    public static boolean isWindows() {
        String os = System.getProperty("os.name").toLowerCase();
        return os.contains("win");
    }

    public static boolean isMac() {
        String os = System.getProperty("os.name").toLowerCase();
        return os.contains("mac");
    }

    public static boolean isUnix() {
        String os = System.getProperty("os.name").toLowerCase();
        return os.contains("nix") || os.contains("nux") || os.indexOf("aix") > 0;
    }

    // Packs the pair in a fixed order: index 0 holds the old value and index 1 the new one.
    public static String[] getArrayValues(String oldValue, String newValue) {
        return new String[]{oldValue, newValue};
    }

    // The bitmap is scaled to the given height with its aspect ratio kept, and then receives the
    // same styling and theme tint as the SVG buttons.
    public static Button getImageButton(InputStream resourceAsStream, int size, boolean transparent, String tooltip) {
        ImageView graphic = new ImageView(new Image(resourceAsStream));
        graphic.setFitHeight(size);
        graphic.setPreserveRatio(true);
        return getGraphicButton(graphic, transparent, tooltip);
    }

    // Uses the SVG icon, falling back to the bitmap resource when it cannot be used. A null or
    // blank tooltip installs none.
    public static Button getSvgButton(String svgResource, String fallbackResource, int size, boolean transparent, String tooltip) {
        return getGraphicButton(getSvgGraphic(svgResource, fallbackResource, size), transparent, tooltip);
    }

    // The same as the overload above, without a tooltip.
    public static Button getSvgButton(String svgResource, String fallbackResource, int size, boolean transparent) {
        return getGraphicButton(getSvgGraphic(svgResource, fallbackResource, size), transparent, null);
    }

    // Rasterize the SVG resource at the requested size; fall back to the bitmap resource if that fails.
    public static ImageView getSvgGraphic(String svgResource, String fallbackResource, int size) {
        // Resource paths resolve relative to the IPTVBoss class. A missing SVG is turned into an
        // exception so that it takes the same fallback path as a rendering failure.
        try {
            URL svgUrl = IPTVBoss.class.getResource(svgResource);
            if (svgUrl == null) {
                throw new IOException("Missing SVG resource: " + svgResource);
            }
            return rasterizeSvg(svgUrl, size);
        } catch (Exception | LinkageError svgError) {
            try (InputStream fallbackStream = IPTVBoss.class.getResourceAsStream(fallbackResource)) {
                if (fallbackStream == null) {
                    // The SVG failure is attached as the cause, so the final exception records why
                    // both sources failed.
                    throw new IOException("Missing fallback image resource: " + fallbackResource, svgError);
                }
                ImageView graphic = new ImageView(new Image(fallbackStream));
                graphic.setFitHeight(size);
                graphic.setPreserveRatio(true);
                return graphic;
            } catch (IOException fallbackError) {
                // Reached only when the SVG and the bitmap both fail. The unchecked exception
                // stops the caller from building the control.
                throw new IllegalStateException("Unable to load icon " + svgResource, fallbackError);
            }
        }
    }

    // Shared builder for every icon button. Only ImageView graphics are tagged with the theme-icon
    // style class and tinted, and updateIconTheme later looks for that tag to re-tint them after a
    // theme change. The tooltip shows after 25 ms and wraps its text.
    private static Button getGraphicButton(Node graphic, boolean transparent, String tooltip) {
        Button button = new Button("");
        button.getStyleClass().add("icon-button");
        if (transparent) {
            button.getStyleClass().add("accent-hover");
        }
        button.setPadding(new Insets(2, 2, 2, 2));
        button.setGraphic(graphic);
        if (graphic instanceof ImageView imageView) {
            imageView.getStyleClass().add("theme-icon");
            applyIconTheme(imageView, IPTVBoss.getTheme());
        }

        if (tooltip != null && !tooltip.isBlank()) {
            Tooltip toolTip = new Tooltip(tooltip);
            toolTip.setShowDelay(Duration.millis(25));
            toolTip.setWrapText(true);
            toolTip.setFont(Font.getDefault());
            Tooltip.install(button, toolTip);
        }
        return button;
    }

    // Walks the scene graph depth first from root and re-tints only ImageViews tagged theme-icon.
    // Buttons take the theme only when they are built, so a theme switch needs this call to update
    // existing icons.
    public static void updateIconTheme(Node root, Theme theme) {
        if (root instanceof ImageView imageView && imageView.getStyleClass().contains("theme-icon")) {
            applyIconTheme(imageView, theme);
        }
        if (root instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                updateIconTheme(child, theme);
            }
        }
    }

    // In the DARK theme, icons are pushed to full brightness so that dark glyphs show on a dark
    // background. A null theme or any other theme clears the effect, which restores the original
    // colours.
    private static void applyIconTheme(ImageView imageView, Theme theme) {
        if (theme != null && theme == Theme.DARK) {
            ColorAdjust colorAdjust = new ColorAdjust();
            colorAdjust.setBrightness(1.0);
            imageView.setEffect(colorAdjust);
        } else {
            imageView.setEffect(null);
        }
    }

    // Renders the SVG with antialiasing into an ARGB image four times the display height, encodes
    // it as PNG bytes and decodes those bytes into a JavaFX Image shown at the requested height.
    // For size 16 and an intrinsic size of 24 by 12, the aspect ratio is 2, so the raster is 128
    // by 64 pixels. A non-positive intrinsic dimension makes the aspect ratio 1, which gives a
    // square.
    private static ImageView rasterizeSvg(URL svgUrl, int size) throws Exception {
        SVGDocument document = new SVGLoader().load(svgUrl);
        FloatSize intrinsicSize = document.size();
        double aspectRatio = intrinsicSize.getWidth() > 0 && intrinsicSize.getHeight() > 0
                ? intrinsicSize.getWidth() / intrinsicSize.getHeight()
                : 1;
        // Rasterize at a higher resolution than the displayed size so the JavaFX image remains
        // crisp when it is scaled down in the button graphic.
        int rasterHeight = size * 4;
        // Math.max keeps the width at one pixel or more for very narrow drawings, because
        // BufferedImage rejects a width of zero.
        int rasterWidth = Math.max(1, (int) Math.round(rasterHeight * aspectRatio));
        BufferedImage renderedImage = new BufferedImage(rasterWidth, rasterHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = renderedImage.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        // The view box covers the whole raster, so the drawing is scaled to fill it. Graphics are
        // disposed right after rendering, before the pixels are encoded.
        document.render(null, graphics, new ViewBox(0, 0, rasterWidth, rasterHeight));
        graphics.dispose();

        ByteArrayOutputStream renderedPng = new ByteArrayOutputStream();
        ImageIO.write(renderedImage, "png", renderedPng);

        ImageView graphic = new ImageView(new Image(new ByteArrayInputStream(renderedPng.toByteArray())));
        graphic.setFitHeight(size);
        graphic.setPreserveRatio(true);
        return graphic;
    }

    // Writes to the AWT system clipboard. The null owner means nothing is notified when another
    // program replaces the contents.
    public static void copyToClipboard(String text) {
        StringSelection stringSelection = new StringSelection(text);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(stringSelection, null);
    }

    // Puts a help icon, loaded from help.png next to the IPTVBoss class, after the label, with the
    // tooltip on the icon only. requireNonNull throws when the resource is missing.
    public static HBox getToolTipHelper(String text, int width, Label label) {
        Image cnHelp = new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("help.png")));
        Tooltip toolTip = new Tooltip(text);
        ImageView helper = new ImageView(cnHelp);
        helper.setFitHeight(15);
        helper.setPreserveRatio(true);
        toolTip.setShowDelay(Duration.millis(25));
        toolTip.setPrefWidth(width);
        toolTip.setWrapText(true);
        toolTip.setFont(Font.getDefault());
        Tooltip.install(helper, toolTip);

        HBox labelBox = new HBox(label, helper);
        labelBox.setSpacing(5);
        return labelBox;
    }

    // Variant for any node, such as a check box. Its tooltip sets no show delay or font, so the
    // JavaFX defaults apply, unlike getToolTipHelper.
    public static HBox getToolTipHelperCheckBox(String text, int width, Node node) {
        Image cnHelp = new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("help.png")));
        ImageView helper = new ImageView(cnHelp);
        helper.setFitHeight(15);
        helper.setPreserveRatio(true);
        Tooltip channelNameToolTip = new Tooltip(text);
        channelNameToolTip.setPrefWidth(width);
        channelNameToolTip.setWrapText(true);
        Tooltip.install(helper, channelNameToolTip);
        HBox channelNameLabelBox = new HBox(node, helper);
        channelNameLabelBox.setSpacing(5);
        return channelNameLabelBox;
    }

    // Strips every rule in the shared removal list from the name, each as a literal case-sensitive
    // substring wherever it occurs and in file order, then trims the result. For example, a rule
    // "US: " turns "US: CNN HD" into "CNN HD". The rule that equals "USA", ignoring case, is
    // skipped for names containing "usa network" or "5 usa", so those names keep the word.
    public static String getChannelNameWithoutCommonPrefixes(String channel) {
        String newName = channel;

        // Fetch and cache the common removals list on first use.
        if (commonRemovals == null) {
            try {
                // The list is created before the download, so a failed or refused download still
                // leaves a non-null, empty list for the loop below and prevents later retries.
                commonRemovals = new ArrayList<>();
                if (RequestManager.download("https://download.app.example/sources_and_mapping_texts/commonremovals32.txt",
                        IPTVBoss.getTempDirectory() + "removals.txt", true, true)) {
                    File file = new File(IPTVBoss.getTempDirectory() + "removals.txt");
                    try (Scanner sc = new Scanner(Files.newInputStream(file.toPath()))) {
                        // default delimiter is fine for lines
                        while (sc.hasNextLine()) {
                            commonRemovals.add(sc.nextLine());
                        }
                    }
                    // The downloaded temp copy is deleted once its lines are in memory, so only
                    // the cached list remains.
                    Utils.deleteFile(file);
                    IPTVBoss.getMainLogger().write("Loaded " + commonRemovals.size() + " common channel-name removal rules", LogLevel.INFO);
                } else {
                    IPTVBoss.getMainLogger().write("Common channel-name removal rules were not loaded", LogLevel.INFO);
                }
            } catch (IOException ex) {
                IPTVBoss.getMainLogger().write(ex, LogLevel.INFO);
                IPTVBoss.getMainLogger().write("Common channel-name removal rules failed to load", LogLevel.INFO);
            }
        }

        // This check uses the original name, not the partly edited one, so earlier removals cannot
        // change whether the USA rule is skipped.
        boolean isUSANetwork = Strings.CI.contains(channel, "usa network") || Strings.CI.contains(channel, "5 usa");
        for (String removal : commonRemovals) {
            if (isUSANetwork && removal.equalsIgnoreCase("USA")) {
                continue;
            }
            // Rules are applied one after another, so an earlier removal can create or destroy a
            // match for a later one.
            newName = newName.replace(removal, "");
        }

        newName = newName.trim();
        return newName;
    }

    // Runs the backup and discards the result.
    public static void backupDatabase(boolean uploadStatus) {
        backupDatabaseAndGetResult(uploadStatus);
    }

    // Runs the backup and returns only its timestamp in milliseconds.
    public static long backupDatabaseAndGetTimestamp(boolean uploadStatus) {
        return backupDatabaseAndGetResult(uploadStatus).backupTime();
    }

    public static BackupDatabaseResult backupDatabaseAndGetResult(boolean uploadStatus) {
        return backupDatabaseAndGetResult(uploadStatus, null);
    }

    // Saves the timestamp as syncTime, scripts and validates a snapshot archive, and then
    // publishes it. When XC database sync, XC cloud sync and database backup are all enabled, the
    // XC path always returns from inside its block. Otherwise, when database backup is on and
    // either configured cloud provider is enabled, the snapshot is uploaded to /Sync/ under a
    // timestamped name, checked, and older files in that folder are deleted. When a publication
    // token is supplied, ownership is checked again before upload, after upload and before each
    // deletion.
    public static BackupDatabaseResult backupDatabaseAndGetResult(
            boolean uploadStatus,
            String publicationToken) {
        long backupTime = System.currentTimeMillis();
        String cloudBackupName = "IPTVBossSync-" + backupTime + ".zip";
        updateSyncTime(backupTime);
        // The database variable is set before the snapshot is scripted. The same timestamp names
        // both the local snapshot file and the cloud file.
        IPTVBoss.getDatabaseBackuper().doScript(new CountDownLatch(1), backupTime);
        File snapshot = IPTVBoss.getDatabaseBackuper().backupFile(backupTime);
        IPTVBoss.getDatabaseBackuper().validateRestoreArchive(snapshot);
        boolean xcCloudBackupEnabled = IPTVBoss.getConfig().isXcDatabaseSyncProvider()
                && IPTVBoss.getConfig().isXcCloudSyncEnabled()
                && IPTVBoss.getConfig().isDbBackupEnabled(false);

        if (xcCloudBackupEnabled) {
            File dbBackup = snapshot;
            try {
                if (IPTVBoss.isServerInstance()) {
                    // A server instance with no XC server object gets revision 0, which counts as
                    // FAILED. Only a positive revision counts as published.
                    long revision = IPTVBoss.getXCServer() == null
                            ? 0L
                            : IPTVBoss.getXCServer().publishCloudDatabaseRevision(dbBackup, "server-commit");
                    CloudBackupOutcome outcome = revision > 0L ? CloudBackupOutcome.SUCCESS : CloudBackupOutcome.FAILED;
                    String message = revision > 0L
                            ? "Database backup " + revision + " published."
                            : "XC Server could not publish the database backup.";
                    if (outcome == CloudBackupOutcome.FAILED) {
                        IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
                    }
                    return new BackupDatabaseResult(
                            backupTime,
                            true,
                            outcome,
                            message);
                }
                // Non-server instances push through the sync coordinator, labelled as a GUI or
                // NoGUI commit. The outcome maps success to SUCCESS, otherwise skipped to SKIPPED,
                // and anything else to FAILED.
                XCCloudSyncCoordinator.PushResult push =
                        IPTVBoss.getXcCloudSyncCoordinator().pushBackup(
                                dbBackup.toPath(),
                                IPTVBoss.isUsingGUI() ? "gui-commit" : "nogui-commit");
                if (!push.success()) {
                    IPTVBoss.getMainLogger().write(
                            "XC Server database backup did not complete: " + push.message(),
                            LogLevel.INFO);
                }
                return new BackupDatabaseResult(
                        backupTime,
                        true,
                        push.success() ? CloudBackupOutcome.SUCCESS : push.skipped() ? CloudBackupOutcome.SKIPPED : CloudBackupOutcome.FAILED,
                        push.message());
            } catch (Exception e) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
                String message = e.getMessage() == null || e.getMessage().isBlank()
                        ? e.getClass().getSimpleName()
                        : e.getMessage();
                return new BackupDatabaseResult(
                        backupTime,
                        true,
                        CloudBackupOutcome.FAILED,
                        message);
            }
        }

        boolean cloudBackupEnabled = (IPTVBoss.getConfig().isDriveEnabled() || IPTVBoss.getConfig().isDropboxEnabled())
                && IPTVBoss.getConfig().isDbBackupEnabled(false);
        CloudBackupOutcome cloudBackupOutcome = CloudBackupOutcome.SKIPPED;
        IPTVBoss.CloudBackupDecision cloudBackupDecision =
                cloudBackupEnabled ? IPTVBoss.evaluateCloudBackupDecision(publicationToken) : null;
        if (cloudBackupEnabled && cloudBackupDecision.allowed()) {
            try {
                CloudListResult oldFilesResult =
                        IPTVBoss.getCloudProviderUtil().listFiles("/Sync/");
                // A failed listing is logged and treated as no old files, so the upload still
                // happens but nothing is cleaned up afterwards.
                ArrayList<String> oldFiles =
                        oldFilesResult.success() ? oldFilesResult.entries() : new ArrayList<>();
                if (!oldFilesResult.success()) {
                    IPTVBoss.getMainLogger().write(
                            "Failed to list existing cloud backups before upload: "
                                    + oldFilesResult.message(),
                            LogLevel.INFO);
                }
                // Throwing here, like the later ownership checks, lands in the catch below and
                // marks the outcome FAILED before anything is uploaded.
                if (publicationToken != null
                        && !IPTVBoss.evaluateCloudBackupDecision(publicationToken).allowed()) {
                    throw new IllegalStateException(
                            "Cloud publication ownership was lost before upload.");
                }
                // Without an upload-status request or a token, the upload runs on its own thread,
                // and this method goes on to the verification listing without waiting for it.
                // Token-driven calls always upload on this thread.
                if (!uploadStatus && publicationToken == null) {
                    Thread thread = new Thread(() -> {
                        File asyncDbBackup = snapshot;
                        IPTVBoss.getMainLogger().write(
                                "Uploading database backup to cloud asynchronously: " + cloudBackupName,
                                LogLevel.INFO);
                        IPTVBoss.getCloudProviderUtil().uploadFile(
                                asyncDbBackup,
                                "/Sync/", cloudBackupName, null, null, null);
                    });
                    thread.start();
                } else {
                    File dbBackup = snapshot;
                    IPTVBoss.getMainLogger().write(
                            "Uploading database backup to cloud: " + cloudBackupName,
                            LogLevel.INFO);
                    IPTVBoss.getCloudProviderUtil().uploadFile(
                            dbBackup,
                            "/Sync/", cloudBackupName, null, null, null);
                }
                // Verification lists /Sync/ again and looks for the exact file name built from
                // this timestamp.
                boolean success = checkIfFilesUploaded(backupTime);
                if (publicationToken != null
                        && !IPTVBoss.evaluateCloudBackupDecision(publicationToken).allowed()) {
                    throw new IllegalStateException(
                            "Cloud publication ownership was lost during upload; changes remain pending.");
                }
                if (success) {
                    cloudBackupOutcome = CloudBackupOutcome.SUCCESS;
                    IPTVBoss.getMainLogger().write(
                            "Cloud database backup verified: /Sync/" + cloudBackupName,
                            LogLevel.INFO);
                    // The old-file list was taken before the upload, so the new backup is not
                    // among the files deleted. Deletion happens only after verification succeeds.
                    for (String oldFile : oldFiles) {
                        if (publicationToken != null
                                && !IPTVBoss.evaluateCloudBackupDecision(publicationToken).allowed()) {
                            throw new IllegalStateException(
                                    "Cloud publication ownership was lost during cleanup.");
                        }
                        IPTVBoss.getCloudProviderUtil().deleteFile(oldFile);
                    }
                } else {
                    cloudBackupOutcome = CloudBackupOutcome.FAILED;
                    IPTVBoss.getMainLogger().write(
                            "Cloud database backup could not be verified: /Sync/" + cloudBackupName,
                            LogLevel.INFO);
                }
            } catch (Exception e) {
                cloudBackupOutcome = CloudBackupOutcome.FAILED;
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            }
        } else if (cloudBackupEnabled) {
            IPTVBoss.getMainLogger().write(
                    "Cloud database backup skipped: " + cloudBackupDecision.toLogString(),
                    LogLevel.INFO);
        }
        // FAILED always gives the verification-failure text, even when the failure came from an
        // exception or a lost ownership check. SKIPPED gives the decision's log string when cloud
        // backup was enabled, and the not-enabled text otherwise.
        String message;
        if (cloudBackupOutcome == CloudBackupOutcome.SUCCESS) {
            message = "Cloud database backup completed.";
        } else if (cloudBackupOutcome == CloudBackupOutcome.FAILED) {
            message = "Cloud database backup failed verification.";
        } else if (cloudBackupEnabled && cloudBackupDecision != null) {
            message = "Cloud database backup skipped: " + cloudBackupDecision.toLogString();
        } else {
            message = "Cloud database backup is not enabled.";
        }
        return new BackupDatabaseResult(
                backupTime,
                cloudBackupEnabled,
                cloudBackupOutcome,
                message);
    }

    // True only when a successful listing of /Sync/ contains a file whose name, ignoring case, is
    // IPTVBossSync-<backupTime>.zip. A failed listing is logged and counts as not uploaded.
    private static boolean checkIfFilesUploaded(long backupTime) {
        CloudListResult listResult =
                IPTVBoss.getCloudProviderUtil().listFiles("/Sync/");
        if (!listResult.success()) {
            IPTVBoss.getMainLogger().write(
                    "Failed to verify cloud backup upload for timestamp=" + backupTime
                            + ": " + listResult.message(),
                    LogLevel.INFO);
            return false;
        }
        ArrayList<String> files = listResult.entries();
        for (String file : files) {
            if (CloudPath.fileName(file).equalsIgnoreCase("IPTVBossSync-" + backupTime + ".zip")) {
                return true;
            }
        }
        return false;
    }

    // Inserts the syncTime variable the first time and updates it afterwards, storing the
    // timestamp as decimal text.
    private static void updateSyncTime(long backupTime) {
        String syncTime = IPTVBoss.getDatabase().getVariable("syncTime");
        if (syncTime == null) {
            IPTVBoss.getDatabase().addNewVariable("syncTime", backupTime + "");
        } else {
            IPTVBoss.getDatabase().updateVariable("syncTime", backupTime + "");
        }
    }

    // Serializes each credential as sourceId::username::password::enabled::expiry::maxConnections,
    // with credentials joined by ";;". Each record gets a trailing ";;", which is cut off at the
    // end. An empty list gives "" because the length check skips the cut.
    public static String getCredentialsAsString(ArrayList<User.Credential> credentials) {
        StringBuilder included = new StringBuilder();
        for (User.Credential cred : credentials) {
            included.append(cred.getSourceId())
                    .append("::")
                    .append(cred.getUsername())
                    .append("::")
                    .append(cred.getPassword())
                    .append("::")
                    .append(cred.getEnabled())
                    .append("::")
                    .append(cred.getExpiry())
                    .append("::")
                    .append(cred.getMaxConnections())
                    .append(";;");
        }
        return (included.length() < 2) ? included.toString() : included.substring(0, included.length() - 2);
    }

    // Uses a text field minimum width of 450.
    public static HBox getLinkBox(String labelText, String link) {
        return getLinkBox(labelText, link, 450.0);
    }

    // Shows the link in a read-only field next to a copy button. The button copies the link string
    // captured here, not the field's current text. The row is given 100 more pixels than the field
    // to make room for the label and button.
    public static HBox getLinkBox(String labelText, String link, double minWidth) {
        Label label = new Label(labelText);
        TextField textField = new TextField();
        textField.setText(link);
        textField.setEditable(false);
        textField.setMinWidth(minWidth);

        Button button = Utils.getSvgButton("svg_icons/copy.svg", "copy.png", 16, false,
                new TextFormatter().format("dialogs.copyLink"));
        button.setOnAction(event -> Utils.copyToClipboard(link));

        HBox hBox = new HBox(label, textField, button);
        hBox.setAlignment(Pos.CENTER_RIGHT);
        hBox.setMinWidth(minWidth + 100.0);
        return hBox;
    }

    // A region set to grow always, so inside an HBox it takes up any spare width and pushes the
    // nodes after it to the far end.
    public static Node createHorizontalSpacer() {
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    // Uses the standard Base64 alphabet and reads the decoded bytes as UTF-8. Null input or
    // malformed Base64 returns an empty string instead of throwing.
    public static String decodeBase64(String string) {
        try {
            if (string == null) {
                return "";
            }
            byte[] decoded = Base64.getDecoder().decode(string);
            return new String(decoded, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    // Encodes the UTF-8 bytes with the standard alphabet. Unlike decodeBase64, a null argument
    // throws NullPointerException.
    public static String encodeBase64(String string) {
        byte[] byteArrray = string.getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(byteArrray);
    }

    // Writes a CSV with a header and one row per channel: source display name, first channel name,
    // original id and logo. Rows follow the EPG channel comparator order, and the sort is applied
    // to the list returned by getEpgChannels. With layout channels on, a logo found for the
    // channel's output id replaces the channel's own logo, and channels without one keep theirs.
    // The file goes to logotemplates/<display name>.csv under the main folder, which is created if
    // needed.
    public static void exportEpgIds(EpgSource source, boolean useLayoutChannels) {

        List<String[]> dataLines = new ArrayList<>();
        dataLines.add(new String[]{"EPG Source", "Channel Name", "Channel TvgId", "Logo"});
        ArrayList<EpgChannel> channels = source.getEpgChannels();
        channels.sort(EpgChannel.EpgChannelComparator);
        HashMap<String, String> logos = null;
        if (useLayoutChannels) {
            // getEpgStringList runs before getLogosById is read. Its returned list is not used
            // here.
            IPTVBoss.getSourceManager().getEpgStringList(null);
            logos = IPTVBoss.getSourceManager().getLogosById();
        }
        for (EpgChannel channel : channels) {
            String logo = channel.getLogo();
            if (logos != null) {
                if (logos.get(channel.getOutputId()) != null) {
                    logo = logos.get(channel.getOutputId());
                }
            }
            dataLines.add(new String[]{source.getDisplayName(),
                    channel.getNames().getFirst(), channel.getOriginalId(), logo});
        }
        String dir = IPTVBoss.getMainFolder() + "logotemplates/";
        File directory = new File(dir);
        Utils.makeDirectories(directory);
        new ConvertToCSV(dir + source.getDisplayName() + ".csv", dataLines, "EPG Channel List");
    }

    // Writes the same channel set as exportEpgIds as an M3U playlist in UTF-8. Each entry carries
    // tvg-id, tvg-name, tvg-logo and the source name as group-title.
    public static void exportEpgIdsAsM3u(EpgSource source, boolean useLayoutChannels) {

        String dir = IPTVBoss.getMainFolder() + "logotemplates/";
        File directory = new File(dir);
        Utils.makeDirectories(directory);
        String outputPath = dir + source.getDisplayName() + ".m3u";
        File file = new File(outputPath);

        try (FileOutputStream fos = new FileOutputStream(file);
             BufferedOutputStream bos = new BufferedOutputStream(fos);
             OutputStreamWriter osw = new OutputStreamWriter(bos, StandardCharsets.UTF_8);
             PrintWriter writer = new PrintWriter(osw)) {

            writer.write("#EXTM3U\n");
            ArrayList<EpgChannel> channels = source.getEpgChannels();
            channels.sort(EpgChannel.EpgChannelComparator);
            // Each entry needs a stream line, so placeholder URLs are numbered from 10000 upward
            // to keep them distinct: the third channel gets 10002.
            int count = 10000;

            HashMap<String, String> logos = null;
            if (useLayoutChannels) {
                IPTVBoss.getSourceManager().getEpgStringList(null);
                logos = IPTVBoss.getSourceManager().getLogosById();
            }
            for (EpgChannel channel : channels) {
                String logo = channel.getLogo();
                if (logos != null) {
                    if (logos.get(channel.getOutputId()) != null) {
                        logo = logos.get(channel.getOutputId());
                    }
                }
                writer.write("#EXTINF: -1 tvg-id=\"" + channel.getOriginalId() + "\" tvg-name=\"" + channel.getNames().getFirst() + "\" tvg-logo=\"" + logo + "\" group-title=\"" + source.getDisplayName() + "\"," + channel.getNames().getFirst() + "\n");
                writer.write("http://path.to.nowhere/" + count + "\n");
                count++;
            }
        } catch (IOException e) {
            IPTVBoss.getErrorHandler().handleError(new TextFormatter().format("errors.logoTemplateError"),
                    new TextFormatter().format("errors.logoTemplateErrorMessage"), e);
        }
    }

    // Exports enabled groups in group order and, within each group, enabled channels in channel
    // order as group name and channel name rows. Catch-up channels get a " (C)" suffix. The CSV is
    // named after the layout and written to the main folder. A null layout writes nothing.
    public static void exportLayout(Layout layout) {
        if (layout != null) {
            List<String[]> dataLines = new ArrayList<>();
            dataLines.add(new String[]{"Group Name", "Channel Name"});
            ArrayList<LayoutGroup> groups = layout.getLayoutGroups();
            groups.sort(LayoutGroup.LayoutGroupOrderComparator);
            ArrayList<LayoutChannel> channels;
            for (LayoutGroup group : groups) {
                if (group.isEnabled()) {
                    if (group instanceof LinkedLayoutGroup) {
                        // A linked group is replaced by the group it points to in the other
                        // layout, and its channels come from that layout. The row then shows the
                        // target group's name.
                        group = IPTVBoss.getLayoutManager().getLayout(((LinkedLayoutGroup) group).getLinkedLayoutId()).getLayoutGroup(((LinkedLayoutGroup) group).getLinkedGroupId());
                        channels = IPTVBoss.getLayoutManager().getLayout(group.getLayoutId()).getChannels(SelectionType.CATEGORY, group);
                    } else {
                        channels = layout.getChannels(SelectionType.CATEGORY, group);
                    }
                    channels.sort(LayoutGroup.LayoutChannelOrderComparator);
                    for (LayoutChannel lChannel : channels) {
                        if (lChannel.isEnabled()) {
                            Channel channel = IPTVBoss.getSourceManager().getSource(lChannel.getSourceId()).getChannel(lChannel.getChannelKey(), lChannel.getCategoryId(), lChannel.getType());
                            String catchup = "";
                            if (channel.catchupEnabled()) {
                                catchup = " (C)";
                            }
                            dataLines.add(new String[]{group.getName(), channel.getChannelname() + catchup});
                        }
                    }
                }
            }
            new ConvertToCSV(IPTVBoss.getMainFolder() + layout.getName() + ".csv", dataLines, "Channel List");
        }
    }

    // Takes seconds since the epoch and multiplies by 1000 because Date takes milliseconds, then
    // formats as yyyy-MM-dd in the default time zone. 0 means "Unknown" and -1 means "Lifetime".
    public static String convertDate(long exp_date) {
        try {
            if (exp_date == 0) {
                return "Unknown";
            } else if (exp_date == -1) {
                return "Lifetime";
            }
            Date date = new Date(exp_date * 1000L);
            SimpleDateFormat jdf = new SimpleDateFormat("yyyy-MM-dd");
            return jdf.format(date);
        } catch (NumberFormatException e) {
            return "Unknown";
        }

    }

    // Returns the MD5 digest as lowercase hex. The string's bytes use the platform default
    // charset. BigInteger.toString drops leading zero digits, so results can be shorter than 32
    // characters.
    public static String getHash(String myString) {
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.reset();
            m.update(myString.getBytes());
            byte[] digest = m.digest();
            BigInteger bigInt = new BigInteger(1, digest);
            String hashtext = bigInt.toString(16);

            return hashtext;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    // Collects every channel in an included category that has an EPG source id above 0, is not
    // magic-mapped and points to an existing non-custom EPG source. Each is recorded with an MD5
    // of channel key plus original name, its EPG source id and its tvg id. The pretty-printed JSON
    // array is posted with the database id, and the last-send time is then stored in config. A
    // serialization failure is rethrown unchecked before that time is stored.
    public static void sendMappingJSON() {
        ObjectMapper mapper = new ObjectMapper();
        ArrayNode arrayNode = mapper.createArrayNode();
        for (Source source : IPTVBoss.getSourceManager().getSources()) {
            for (Category category : source.getCategories()) {
                if (category.isIncluded()) {
                    for (Channel channel : source.getChannels(SelectionType.CATEGORY, category.getId(), category.getType())) {
                        if (channel.getEpgSourceId() > 0) {
                            if (!channel.isMagicMapped()) {
                                EpgSource source1 = IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId());
                                if (source1 != null) {
                                    if (!(source1 instanceof EpgSourceCustom)) {
                                        ObjectNode channelInfo = mapper.createObjectNode();
                                        String hash = Utils.getHash(channel.getChannelKey() + channel.getOrginalChannelName());
                                        channelInfo.put("hash", hash);
                                        channelInfo.put("epgSourceId", channel.getEpgSourceId());
                                        channelInfo.put("epgid", channel.getTvgid());
                                        arrayNode.add(channelInfo);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        try {
            String result = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(arrayNode);
            if (result != null) {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("database_id", IPTVBoss.getDatabaseId()));
                params.add(new BasicNameValuePair("json", result));

                RequestManager.post("https://app.example/mappings.php", params);
            }
            IPTVBoss.getConfig().setLastMappingsSend(LocalDateTime.now().toString());
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    // Creates any missing parent directories as well. A failure is only logged, so callers go on
    // and may fail later when writing.
    public static void makeDirectories(File file) {
        if (!file.exists()) { // Only attempt to create if it doesn't exist
            if (!file.mkdirs()) {
                IPTVBoss.getMainLogger().write("Failed to Create Directories: " + file.getAbsolutePath(), LogLevel.INFO);
            }
        }
    }

    // Parses a colon-separated list of component names, case-insensitively. MOVIE_DATE is read as
    // MOVIE_YEAR, so "movie_date:movie_year" gives two MOVIE_YEAR entries, and duplicates are
    // kept. An unknown name makes Enum.valueOf throw IllegalArgumentException. Null or empty input
    // gives an empty list.
    public static ArrayList<EpgComponent> stringToEpgComponents(String string) {
        ArrayList<EpgComponent> components = new ArrayList<>();
        if (string != null) {
            if (!string.isEmpty()) {
                String[] comps = string.split(":");
                for (String component : comps) {
                    if (component.equalsIgnoreCase("MOVIE_DATE")) {
                        EpgComponent comp = EpgComponent.valueOf("MOVIE_YEAR");
                        components.add(comp);
                    } else {
                        EpgComponent comp = EpgComponent.valueOf(component.toUpperCase());
                        components.add(comp);
                    }
                }
            }
        }
        return components;
    }

    // Joins each component's toString with colons and cuts the trailing colon. An empty list gives
    // "".
    public static String getStringEpgComponents(ArrayList<EpgComponent> components) {
        StringBuilder componentsString = new StringBuilder();
        for (EpgComponent comp : components) {
            componentsString.append(comp.toString()).append(":");
        }
        return (!componentsString.toString().isEmpty()) ? componentsString.substring(0, componentsString.length() - 1) : "";
    }


    // Tests whether any argument equals the flag, ignoring case.
    public static boolean isArgsContains(String[] args, String string) {
        for (String arg : args) {
            if (arg.equalsIgnoreCase(string)) {
                return true;
            }
        }
        return false;
    }

    // Generates a shuffled password of five lowercase letters and three digits
    public static String getNewPassword() {
        String lowerCaseLetters = RandomStringUtils.secure().next(5, 97, 122, true, true);
        String numbers = RandomStringUtils.secure().nextNumeric(3);
        String combinedChars = lowerCaseLetters.concat(numbers);
        List<Character> pwdChars = combinedChars.chars()
                .mapToObj(c -> (char) c)
                .collect(Collectors.toList());
        Collections.shuffle(pwdChars, new SecureRandom());
        return pwdChars.stream()
                .collect(StringBuilder::new, StringBuilder::append, StringBuilder::append)
                .toString();
    }

    // Delegates to AedChannelNameService with no extra context arguments.
    public static String getChannelNameFromRegex(EpgAdvancedDummyChannel epgChannel, Channel chan) {
        return AedChannelNameService.resolve(epgChannel, chan, null, null);
    }

    // Delegates the template check to AedChannelNameService.
    public static boolean usesAdvancedChannelNameTemplate(String channelNameRegex) {
        return AedChannelNameService.usesAdvancedChannelNameTemplate(channelNameRegex);
    }

    // The same as the full overload, without an advanced dummy channel.
    public static String getChannelNameFromTemplate(String channelNameTemplate, String titleRegex,
                                                    String teamDelimiter, boolean normalize,
                                                    Channel chan) {
        return getChannelNameFromTemplate(channelNameTemplate, titleRegex, teamDelimiter, normalize, chan, null);
    }

    // Extracts title parts with the title regex and fills the template through
    // AedChannelNameService. The configured lookup name is preferred as the fallback, or the
    // channel name when that is blank. The dummy channel, when given, decides the non-regex and
    // American-logo flags, and both are false without it. A null or blank template returns the
    // plain channel name, and a null channel returns "".
    public static String getChannelNameFromTemplate(String channelNameTemplate, String titleRegex,
                                                    String teamDelimiter, boolean normalize,
                                                    Channel chan, EpgAdvancedDummyChannel epgChannel) {
        if (channelNameTemplate != null && !channelNameTemplate.isBlank() && chan != null) {
            List<String> titles = RegexAEDService.getAEDTitleParts(chan, epgChannel, titleRegex, false);
            String fallbackName = AedChannelNameResolver.getPrimaryConfiguredLookupName(chan, epgChannel);
            if (fallbackName == null || fallbackName.isBlank()) {
                fallbackName = chan.getChannelname();
            }
            return AedChannelNameService.resolveTemplate(channelNameTemplate, fallbackName, titles,
                    epgChannel != null && !epgChannel.isRegexBased(), teamDelimiter, normalize,
                    epgChannel != null && epgChannel.isUseAmericanLogo(), null, null, null);
        }
        return chan == null ? "" : chan.getChannelname();
    }

    // Size of the file in megabytes
    public static double getFileSizeMegaBytes(File file) {
        // Uses binary megabytes: 1,048,576 bytes give 1.0. A missing file gives 0 because
        // File.length returns 0.
        return file.length() / (1024.0 * 1024.0);
    }

    // Splits a title into teams at the first configured delimiter it contains. Delimiters are
    // separated by ";" and matched literally. Example: titles ["A vs B"] and delimiters " vs ;@"
    // give ["A", "B"]. The break leaves only the delimiter loop, so a later title that also
    // matches replaces the result. Null is returned when there are no delimiters, no titles or no
    // match.
    public static String[] getTeams(List<String> titles, String teamDelimiter) {
        String[] teams = null;
        if (teamDelimiter != null && !teamDelimiter.isEmpty()) {
            if (titles != null && !titles.isEmpty()) {
                String[] teamDelimiters = teamDelimiter.split(";");
                for (String title : titles) {
                    for (String delimiter : teamDelimiters) {
                        String quoted = Pattern.quote(delimiter);
                        Matcher matcher = Pattern.compile(quoted).matcher(title);
                        if (matcher.find()) {
                            teams = title.split(quoted);
                            if (teams.length > 1) {
                                break;
                            }
                        }
                    }
                }
                return teams;
            }
        }
        return teams;
    }

    // The whole number in the text, or the fallback when it is blank or not a number.
    public static int getIntFromString(String text, int fallback) {
        if (text == null || text.isBlank()) {
            return fallback;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // Returns the first index whose argument equals the flag, ignoring case, or -1 when none does.
    public static int getArgsIndex(String[] args, String s) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase(s)) {
                return i;
            }
        }
        return -1;
    }

    // Folder and name are joined without adding a separator, so "/Sync/" plus "a.zip" asks for
    // "/Sync/a.zip". Either one null or empty returns "" without calling the provider.
    public static String getContentHash(String cloudFolder, String fileName) {
        if (cloudFolder != null && !cloudFolder.isEmpty()) {
            if (fileName != null && !fileName.isEmpty()) {
                return IPTVBoss.getCloudProviderUtil().getContentHash(cloudFolder + fileName);
            }
        }
        return "";
    }

    private static List<String> processSingleColumnCSV(String url) {
        List<String> result = new ArrayList<>();
        try {
            List<List<String>> csv = getCSV(url);
            for (List<String> line : csv) {
                result.add(line.getFirst());
            }
        } catch (IOException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
        return result;
    }

    private static List<List<String>> getCSV(String url) throws IOException {
        URI uri = URI.create(url);
        try (InputStream urlStream = uri.toURL().openStream();
             BOMInputStream stream = BOMInputStream.builder().setInputStream(urlStream).setByteOrderMarks(ByteOrderMark.UTF_8).setInclude(false).get();
             BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {

            return reader.lines()
                    .map(line -> Arrays.asList(line.split(",(?!\\s)")))
                    .collect(Collectors.toList());
        }
    }

    // Parses an ISO date-time with offset and keeps only its local wall-clock part, which is
    // compared with the current UTC wall-clock time. Duration.toDays truncates toward zero, so a
    // start 36 hours ahead counts as 1 day and is within i = 1. Past events give a zero or
    // negative count and so always pass.
    public static boolean eventWithinDays(String startTimeString, int i) {
        ZonedDateTime zonedDateTime = ZonedDateTime.parse(startTimeString);
        LocalDateTime startTime = zonedDateTime.toLocalDateTime();
        LocalDateTime currentTime = LocalDateTime.now(ZoneId.of("UTC"));
        java.time.Duration duration1 = java.time.Duration.between(currentTime, startTime);
        return duration1.toDays() <= i;
    }

    public static void sortMatchedResults(ArrayList<MatchingResult> matchedResults) {
        // List.sort is stable, so results tied on all four flags keep their incoming order.
        matchedResults.sort((o1, o2) -> {
            // Display-name matches sort first.
            if (o1.isDisplayNameMatched() && !o2.isDisplayNameMatched()) {
                return -1;
            } else if (!o1.isDisplayNameMatched() && o2.isDisplayNameMatched()) {
                return 1;
            }

            // Then name matches.
            if (o1.isNameMatched() && !o2.isNameMatched()) {
                return -1;
            } else if (!o1.isNameMatched() && o2.isNameMatched()) {
                return 1;
            }

            // Then location matches.
            if (o1.isLocationMatched() && !o2.isLocationMatched()) {
                return -1;
            } else if (!o1.isLocationMatched() && o2.isLocationMatched()) {
                return 1;
            }

            // Then abbreviation matches.
            if (o1.isAbbreviationMatched() && !o2.isAbbreviationMatched()) {
                return -1;
            } else if (!o1.isAbbreviationMatched() && o2.isAbbreviationMatched()) {
                return 1;
            }

            // Otherwise equally matched.
            return 0;
        });
    }

    // Reads with the platform default charset and ends every line, including the last, with "\n",
    // so CRLF files come back with LF endings. On an I/O error the error is logged and the text
    // read so far is returned.
    public static String readFile(File file) {
        StringBuilder content = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
        } catch (IOException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }

        return content.toString();
    }

    // Written by the cancellation thread and read from other threads, so it is volatile. It is
    // cleared to null each time a cancellation starts.
    private static volatile NoGuiTerminationResult lastNoGuiTerminationResult;

    public static NoGuiTerminationResult getLastNoGuiTerminationResult() {
        return lastNoGuiTerminationResult;
    }

    // Null, meaning still running, and STOPPED both give the waiting text. Only TIMED_OUT and
    // FAILED give specific warnings.
    public static String noGuiCancellationMessage() {
        if (lastNoGuiTerminationResult == NoGuiTerminationResult.TIMED_OUT) {
            return "Cancellation requested, but NoGUI has not stopped. Check logs for details.";
        }
        if (lastNoGuiTerminationResult == NoGuiTerminationResult.FAILED) {
            return "NoGUI cancellation failed. Check logs for details.";
        }
        return "Cancellation requested; waiting for NoGUI to stop.";
    }

    // Default completion: when the stop was not confirmed and a GUI is present, a warning alert
    // with noGuiCancellationMessage is shown on the JavaFX thread.
    public static Runnable getKillNoGUIRunnable(Runnable postRunAction) {
        return getKillNoGUIRunnable(postRunAction, result -> {
            if (result != NoGuiTerminationResult.STOPPED && IPTVBoss.isUsingGUI()) {
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    IPTVBoss.initDialogOwner(alert);
                    alert.setTitle("NoGUI cancellation");
                    alert.setHeaderText("NoGUI has not confirmed it stopped");
                    alert.setContentText(noGuiCancellationMessage());
                    alert.show();
                });
            }
        });
    }

    // Each run clears the last result and starts a named thread that waits up to 25 polls of 1000
    // ms, 25 seconds in all. It then stores the result before handing it to the completion
    // callback, so the callback sees the same value through getLastNoGuiTerminationResult.
    public static Runnable getKillNoGUIRunnable(
            Runnable postRunAction,
            Consumer<NoGuiTerminationResult> completion) {
        return () -> {
            lastNoGuiTerminationResult = null;
            Thread thread = new Thread(() -> {
                NoGuiTerminationResult result = endNoGui(
                        postRunAction,
                        25,
                        1000L);
                lastNoGuiTerminationResult = result;
                completion.accept(result);
            }, "nogui-cancellation");
            thread.start();
        };
    }

    // If nothing is running and no kill file exists, the post-run action runs at once. Otherwise
    // it asks the XC background sync coordinator to cancel while internal sync is active, or
    // creates the kill file, and then polls until the running flag and the kill file are both
    // gone. On success it clears the running flag, on the JavaFX thread when a GUI is in use, runs
    // the action and returns STOPPED. Running out of attempts leaves the marker and request in
    // place and returns TIMED_OUT. Any exception, including one thrown by the post-run action,
    // gives FAILED.
    static NoGuiTerminationResult endNoGui(
            Runnable postRunAction,
            int attempts,
            long pollMillis) {
        try {
            if (!IPTVBoss.getNoGuiRunning() && !IPTVBoss.killFileExists()) {
                postRunAction.run();
                return NoGuiTerminationResult.STOPPED;
            }

            if (IPTVBoss.isInternalSyncActive()) {
                IPTVBoss.getXCServer()
                        .getBackgroundSyncCoordinator()
                        .requestCancellation();
            } else {
                IPTVBoss.createKillFile();
            }
            for (int count = 0; count < attempts; count++) {
                Thread.sleep(pollMillis);
                if (!IPTVBoss.getNoGuiRunning() && !IPTVBoss.killFileExists()) {
                    if (IPTVBoss.isUsingGUI()) {
                        Platform.runLater(() ->
                                IPTVBoss.getNoGuiRunningProperty().setValue(false));
                    } else {
                        IPTVBoss.setNoGuiRunning(false);
                    }
                    postRunAction.run();
                    return NoGuiTerminationResult.STOPPED;
                }
            }

            // Whole seconds by integer division: 25 attempts of 1000 ms report 25, and 3 attempts
            // of 1500 ms report 4.
            reportNoGuiTermination("NoGUI termination is incomplete after "
                    + ((attempts * pollMillis) / 1000L)
                    + " seconds. Retaining its running marker and cancellation request;"
                    + " verify the process before retrying.", null);
            return NoGuiTerminationResult.TIMED_OUT;
        } catch (InterruptedException e) {
            // The interrupt flag is restored before reporting, so code later on this thread can
            // still see the interrupt.
            Thread.currentThread().interrupt();
            reportNoGuiTermination("NoGUI termination wait was interrupted", e);
            return NoGuiTerminationResult.FAILED;
        } catch (Exception e) {
            reportNoGuiTermination("NoGUI termination failed", e);
            return NoGuiTerminationResult.FAILED;
        }
    }

    // Falls back to the emergency diagnostics channel when no logger exists or logging itself
    // throws. In the second case both the original message and the logging failure are reported.
    // For an Exception only the exception is written, not the message. Other throwables are
    // appended to the message text.
    private static void reportNoGuiTermination(String message, Throwable failure) {
        try {
            Logger logger = IPTVBoss.getMainLogger();
            if (logger == null) {
                NoGuiDiagnostics.emergency(message, failure);
            } else if (failure == null) {
                logger.write(message, LogLevel.INFO);
            } else if (failure instanceof Exception exception) {
                logger.write(exception, LogLevel.INFO);
            } else {
                logger.write(message + ": " + failure, LogLevel.INFO);
            }
        } catch (Throwable loggingFailure) {
            NoGuiDiagnostics.emergency(message, failure);
            NoGuiDiagnostics.emergency(
                    "NoGUI termination logging failed",
                    loggingFailure);
        }
    }

    // Outcome of a NoGUI stop attempt: confirmed stopped, still running after the polling window,
    // or aborted by an error or interrupt.
    public enum NoGuiTerminationResult {
        STOPPED,
        TIMED_OUT,
        FAILED
    }

    // Outcome of the cloud part of a database backup. SKIPPED covers both a disabled cloud backup
    // and one the backup decision did not allow.
    public enum CloudBackupOutcome {
        SUCCESS,
        SKIPPED,
        FAILED
    }

    // cloudSyncEnabled is always true for results from the XC path. On the other path it reports
    // whether cloud backup was enabled in config.
    public record BackupDatabaseResult(
            long backupTime,
            boolean cloudSyncEnabled,
            CloudBackupOutcome cloudBackupOutcome,
            String cloudBackupMessage) {
        /**
         * A null message is stored as "" and any other message is trimmed, so cloudBackupMessage
         * is never null.
         */
        public BackupDatabaseResult {
            cloudBackupMessage = cloudBackupMessage == null ? "" : cloudBackupMessage.trim();
        }
    }

    // Returns the field's trimmed text, or null when the field or its text is null.
    public static String trimTextAreaReturn(TextField customSportsChannelNames) {
        if (customSportsChannelNames != null) {
            if (customSportsChannelNames.getText() != null) {
                return customSportsChannelNames.getText().trim();
            }
        }
        return null;
    }
}
