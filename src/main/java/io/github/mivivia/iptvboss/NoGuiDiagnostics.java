/*
 * Provides the NoGUI process's own diagnostics, which are a last-resort emergency log, a copy of
 * stderr sent to the main logger, and memory sampling. initialize must run first to set the logs
 * directory; until then emergency goes only to the original stderr. After that it goes to a daily
 * file that is opened on first use. installStderrBridge replaces System.err with a stream that
 * passes every byte through and also sends whole text lines to the main logger. phase records the
 * current phase label and run id, which memorySnapshot and context report. Memory samples are
 * logged once at each phase change and every 60 seconds by a daemon scheduler started with
 * startMemory.
 */
package io.github.mivivia.iptvboss;

import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;

public final class NoGuiDiagnostics {

    /**
     * Captured when the class loads, before installStderrBridge replaces System.err, so emergency
     * fallbacks write around the bridge rather than back into the logger.
     */
    private static final PrintStream originalError = System.err;
    /**
     * Stays identical to originalError until emergencyWriter opens the daily file, and that
     * identity check is how the code tells whether the file is open yet.
     */
    private static volatile PrintStream emergencyOutput = originalError;
    /**
     * Null until initialize runs, and while it is null emergency writes go only to originalError.
     */
    private static volatile Path logsDirectory;
    private static volatile PrintStream stderrBridge;
    private static volatile String phase = "bootstrap";
    private static volatile String runId = "";
    private static volatile long phaseStarted = System.nanoTime();
    /**
     * The sampler, the peak and the GC baselines below are touched only inside class-synchronized
     * methods.
     */
    private static ScheduledExecutorService sampler;
    private static long peak;
    /**
     * A value of -1 means no snapshot has been taken since startMemory reset it, so the first
     * delta reports 0 instead of the full cumulative count.
     */
    private static long lastGcCount = -1L;
    private static long lastGcTime = -1L;
    private static boolean initialized;

    private NoGuiDiagnostics() {
    }

    /** Last-resort file diagnostics that must not itself throw. */
    public static void emergency(String message, Throwable failure) {
        // Every Throwable is swallowed, so a failure while reporting can never replace or hide the
        // failure being reported.
        try {
            PrintStream out = emergencyWriter();
            out.println(message);
            if (failure != null) failure.printStackTrace(out);
            out.flush();
            // checkError flushes and reports whether the file stream has failed. If it has, the
            // message is repeated on the original stderr, but not when out already is that stream,
            // since it would then print twice.
            if (out != originalError && out.checkError()) {
                originalError.println(message);
                if (failure != null) failure.printStackTrace(originalError);
            }
        } catch (Throwable ignored) {
        }
    }

    static synchronized void initialize(Path logs, String version) {
        // A repeated call only reinstalls the bridge, in case System.err was replaced after the
        // first call. The directory setup and rotation are not redone.
        if (initialized) {
            installStderrBridge();
            return;
        }
        // Set before the work that can fail, so a failed directory creation or rotation is
        // reported once and not retried on later calls.
        initialized = true;
        logsDirectory = logs;
        try {
            Files.createDirectories(logs);
            installStderrBridge();
            // Rotation looks only at regular files that match the emergency naming pattern and
            // deletes those past the ten-day limit.
            try (Stream<Path> files = Files.list(logs)) {
                for (Path file : files.filter(NoGuiDiagnostics::isDiagnosticFile).toList()) {
                    if (isExpiredDiagnostic(file)) Files.deleteIfExists(file);
                }
            }
        } catch (Exception failure) {
            emergency("Cannot initialize/rotate NoGUI diagnostics", failure);
        }
    }

    private static boolean isDiagnosticFile(Path file) {
        String name = file.getFileName().toString();
        return Files.isRegularFile(file) && name.endsWith(".log") && name.startsWith("NoGUI-emergency-");
    }

    private static boolean isExpiredDiagnostic(Path file) {
        String name = file.getFileName().toString();
        String prefix = "NoGUI-emergency-";
        // The filter guarantees the prefix and the ".log" suffix, so this slice is the date text
        // that emergencyWriter puts into the name via LocalDate.toString.
        String datePart = name.substring(prefix.length(), name.length() - ".log".length());
        try {
            // A file counts as expired when its date plus ten days is strictly before today. A
            // file from eleven days ago is deleted, and one from exactly ten days ago is kept
            // until tomorrow.
            return LocalDate.parse(datePart).plusDays(10).isBefore(LocalDate.now());
        } catch (DateTimeParseException ignored) {
            // If the middle part is not an ISO date, the file's modification time is checked
            // against the same ten-day limit instead. If that time cannot be read, the file is
            // kept.
            try {
                return Files.getLastModifiedTime(file).toInstant()
                        .isBefore(Instant.now().minus(10, ChronoUnit.DAYS));
            } catch (IOException failure) {
                return false;
            }
        }
    }

    private static PrintStream emergencyWriter() {
        // Fast path without a lock: once a file stream is open it is reused, so every later
        // message appends to the file named on first use.
        PrintStream current = emergencyOutput;
        if (current != originalError) return current;
        Path logs = logsDirectory;
        if (logs == null) return originalError;
        // Checked again under the lock, because another thread may have opened the file between
        // the volatile read and getting the lock.
        synchronized (NoGuiDiagnostics.class) {
            if (emergencyOutput != originalError) return emergencyOutput;
            try {
                Files.createDirectories(logs);
                // One file per calendar day, opened in append mode with autoflush, so each println
                // reaches the file and later runs on the same day add to it.
                Path emergencyPath = logs.resolve("NoGUI-emergency-" + LocalDate.now() + ".log");
                emergencyOutput = new PrintStream(Files.newOutputStream(
                        emergencyPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND),
                        true, StandardCharsets.UTF_8);
            } catch (Throwable failure) {
                // Nothing is cached on failure, so the next emergency call tries to open the file
                // again.
                originalError.println("Cannot open NoGUI emergency log in " + logs + ": " + failure);
                return originalError;
            }
            return emergencyOutput;
        }
    }

    static synchronized void installStderrBridge() {
        // Returns early only while the bridge is still the current System.err. If other code has
        // replaced System.err, a new bridge wraps whatever stream is current now.
        if (stderrBridge != null && System.err == stderrBridge) return;
        PrintStream delegate = System.err;
        stderrBridge = new PrintStream(new StderrMirror(delegate), true, StandardCharsets.UTF_8);
        System.setErr(stderrBridge);
    }

    private static void mirrorStderrLine(String line) {
        // Blank text, such as a lone line break, is dropped.
        if (line == null || line.isBlank()) return;
        try {
            // The main logger may not exist yet early in startup. The line is then still printed
            // by the delegate but not logged.
            Logger logger = IPTVBoss.getMainLogger();
            if (logger != null) logger.write("[stderr] " + line, LogLevel.INFO);
        } catch (Throwable failure) {
            emergency("NoGUI stderr forwarding failed: " + line, failure);
        }
    }

    /**
     * Sits behind System.err: each byte is passed unchanged to the previous stream, while a copy
     * is gathered into text lines for mirrorStderrLine.
     */
    private static final class StderrMirror extends OutputStream {

        private final PrintStream delegate;
        /**
         * Holds the unfinished current line between writes, and the synchronized methods serialize
         * every access to it.
         */
        private final StringBuilder line = new StringBuilder();

        private StderrMirror(PrintStream delegate) {
            this.delegate = delegate;
        }

        @Override
        public synchronized void write(int value) {
            delegate.write(value);
            // LF ends a line and CR is dropped, so CRLF and LF endings give the same text. Single
            // bytes are appended as chars.
            if (value == '\n') {
                emit();
            } else if (value != '\r') {
                line.append((char) value);
            }
        }

        @Override
        public synchronized void write(byte[] bytes, int offset, int length) {
            delegate.write(bytes, offset, length);
            // Each chunk is decoded as UTF-8 on its own and then scanned for line ends.
            String text = new String(bytes, offset, length, StandardCharsets.UTF_8);
            for (int index = 0; index < text.length(); index++) {
                char value = text.charAt(index);
                if (value == '\n') {
                    emit();
                } else if (value != '\r') {
                    line.append(value);
                }
            }
        }

        @Override
        public synchronized void flush() {
            delegate.flush();
            // The bridge is an autoflush PrintStream, which calls flush after writing a byte
            // array. A print of "abc" with no newline is therefore sent to the logger as its own
            // line at once.
            if (line.length() > 0) emit();
        }

        @Override
        public synchronized void close() {
            flush();
        }

        private void emit() {
            String value = line.toString();
            // The buffer is cleared before forwarding, so a logger failure cannot cause the same
            // text to be sent twice.
            line.setLength(0);
            mirrorStderrLine(value);
        }
    }

    static boolean memoryEnabled() {
        try {
            // Sampling is on unless the property holds something other than "true", compared
            // without regard to case. A security manager that denies the read turns it off.
            return Boolean.parseBoolean(System.getProperty("iptvboss.nogui.memoryLogging", "true"));
        } catch (SecurityException failure) {
            return false;
        }
    }

    static synchronized void startMemory() {
        // A daemon thread, so the sampler never keeps the JVM running on its own.
        startMemory(() -> Executors.newSingleThreadScheduledExecutor(action -> {
            Thread thread = new Thread(action, "nogui-memory-heartbeat");
            thread.setDaemon(true);
            return thread;
        }));
    }

    /**
     * The executor comes from the caller, and the no-argument overload supplies the default
     * single-thread daemon scheduler.
     */
    static synchronized void startMemory(Supplier<ScheduledExecutorService> factory) {
        try {
            // Any earlier sampler is shut down and the peak and GC baselines are reset, so each
            // start begins fresh statistics.
            stopMemory();
            peak = 0L;
            lastGcTime = -1L;
            lastGcCount = -1L;
            // The reset above still happens when sampling is disabled; only the scheduling is
            // skipped.
            if (!memoryEnabled()) return;
            sampler = factory.get();
            // The first heartbeat comes after 60 seconds and then one every 60 seconds. sample
            // catches every Throwable, so one failing sample cannot cancel the repeating task.
            sampler.scheduleAtFixedRate(() -> sample("heartbeat"), 60, 60, TimeUnit.SECONDS);
        } catch (Throwable failure) {
            emergency("Cannot start NoGUI memory sampler", failure);
        }
    }

    static synchronized void stopMemory() {
        if (sampler != null) {
            // shutdownNow interrupts a running sample and drops any pending runs.
            sampler.shutdownNow();
            sampler = null;
        }
    }

    static void phase(String label, String currentRunId) {
        // These values tag every later snapshot and the fatal context until the next phase call,
        // and a null run id is stored as empty.
        phase = label;
        runId = currentRunId == null ? "" : currentRunId;
        phaseStarted = System.nanoTime();
        sample("phase");
    }

    static void sample(String kind) {
        if (!memoryEnabled()) return;
        try {
            String message = memorySnapshot(kind);
            Logger logger = IPTVBoss.getMainLogger();
            if (logger != null) logger.write(message, LogLevel.INFO);
        } catch (Throwable failure) {
            emergency("NoGUI memory sampling failed", failure);
        }
    }

    static synchronized String memorySnapshot(String kind) {
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        MemoryUsage heap = memory.getHeapMemoryUsage();
        // The peak only reflects heap use at the moments a sample is taken.
        peak = Math.max(peak, heap.getUsed());
        long count = 0;
        long time = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            // Counts and times are summed over all collectors. Math.max turns the -1 that a
            // collector reports when a value is undefined into 0.
            count += Math.max(0, gc.getCollectionCount());
            time += Math.max(0, gc.getCollectionTime());
        }
        StringBuilder buffers = new StringBuilder();
        // Adds one entry per buffer pool, so a pool named direct gives " | directBufferBytes="
        // followed by its bytes in use.
        for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
            buffers.append(" | ").append(pool.getName()).append("BufferBytes=").append(pool.getMemoryUsed());
        }
        String result = "[NoGUI Memory] " + kind
                + " | PID=" + ProcessHandle.current().pid()
                + " | run=" + runId + " | phase=" + phase
                + " | phaseElapsedMs=" + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - phaseStarted)
                + " | heapUsed=" + mb(heap.getUsed()) + " MB"
                + " | heapPeak=" + mb(peak) + " MB"
                + " | heapCommitted=" + mb(heap.getCommitted()) + " MB"
                + " | heapMax=" + mb(heap.getMax()) + " MB"
                + " | nonHeapUsed=" + mb(memory.getNonHeapMemoryUsage().getUsed()) + " MB"
                + " | nonHeapCommitted=" + mb(memory.getNonHeapMemoryUsage().getCommitted()) + " MB"
                + " | liveThreads=" + ManagementFactory.getThreadMXBean().getThreadCount()
                + " | gcCount=" + count + " | gcTimeMs=" + time
                + " | gcCountDelta=" + (lastGcCount < 0 ? 0 : Math.max(0, count - lastGcCount))
                + " | gcTimeDeltaMs=" + (lastGcTime < 0 ? 0 : Math.max(0, time - lastGcTime))
                + buffers;
        // The baselines are updated after the message is built. Example: with a previous count of
        // 10 and a current count of 12 the delta is 2, the next snapshot, from any caller,
        // measures from 12, and a negative difference is clamped to 0.
        lastGcCount = count;
        lastGcTime = time;
        return result;
    }

    static String context() {
        // Reads only volatile fields and takes no lock, so a failing thread can build it without
        // waiting on the sampler.
        return "NoGUI fatal context | PID=" + ProcessHandle.current().pid()
                + " | run=" + runId + " | phase=" + phase;
    }

    private static long mb(long bytes) {
        // Integer division truncates, so 5767168 bytes (5.5 MiB) prints as 5. A negative input,
        // such as the -1 MemoryUsage gives for an undefined max, stays -1.
        return bytes < 0 ? -1 : (bytes / (1024L * 1024L));
    }
}
