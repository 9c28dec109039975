/*
 * Accumulates timing counters for one pass. Callers report elapsed nanoseconds for named phases
 * and database reads, and say whether each response was generated or reused. summary turns the
 * totals into one log line. The maps and counters are concurrent, so several build threads may
 * report at once, and summary reads whatever has been recorded up to that moment.
 */
package io.github.mivivia.iptvboss.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/** Collects the time spent per phase and per database read during one exact-response prewarm pass. */
final class XcExactResponseBuildProfiler {
    /**
     * summary lists at most this many phases and this many read kinds, slowest first.
     */
    private static final int TOP_ENTRIES = 8;

    /**
     * Holds the call count and total time for one key; both counters are atomic, so add needs no
     * lock.
     */
    private record Totals(AtomicLong count, AtomicLong nanos) {
        Totals() {
            this(new AtomicLong(), new AtomicLong());
        }

        void add(long elapsedNanos) {
            count.incrementAndGet();
            // A negative elapsed time adds nothing to the total but still counts as a call.
            nanos.addAndGet(Math.max(0L, elapsedNanos));
        }
    }

    private final Map<String, Totals> phases = new ConcurrentHashMap<>();
    private final Map<String, Totals> databaseReads = new ConcurrentHashMap<>();
    private final AtomicLong generatedResponses = new AtomicLong();
    private final AtomicLong reusedResponses = new AtomicLong();
    private final AtomicLong generatedBytes = new AtomicLong();

    void recordPhase(String phase, long elapsedNanos) {
        // computeIfAbsent creates the Totals once per name, so threads reporting the same new
        // phase at the same moment share one entry.
        phases.computeIfAbsent(phase, ignored -> new Totals()).add(elapsedNanos);
    }

    /**
     * A null operation is counted under "unknown". Every "=value" token is removed and the rest
     * trimmed, so "read channel id=5" and "read channel id=9" share the key "read channel id".
     */
    void recordDatabase(String operation, long elapsedNanos) {
        // Group reads of the same kind (e.g. "layout channels group=12" and "...group=13").
        String kind = operation == null ? "unknown" : operation.replaceAll("=\\S*", "").trim();
        databaseReads.computeIfAbsent(kind, ignored -> new Totals()).add(elapsedNanos);
    }

    void recordResponse(Path path, boolean generated) {
        // Reused responses add nothing to the byte total.
        if (!generated) {
            reusedResponses.incrementAndGet();
            return;
        }
        generatedResponses.incrementAndGet();
        try {
            if (path != null) {
                // A null path still counts the response as generated, only without its bytes.
                generatedBytes.addAndGet(Files.size(path));
            }
        } catch (Exception ignored) {
            // A response cleaned up meanwhile only leaves its size out of the summary.
        }
    }

    String summary(String reason, boolean loadedRuntime, int layoutCount, int signatureCount, int responseCount,
                   int failureCount) {
        return "Exact XC response build profile | reason=" + reason + " | loadedRuntime=" + loadedRuntime
                + " | layouts=" + layoutCount + " | signatures=" + signatureCount + " | responses=" + responseCount
                + " | failures=" + failureCount + " | generated=" + generatedResponses.get()
                + " | reused=" + reusedResponses.get() + " | generatedBytes=" + generatedBytes.get()
                + " | phases=[" + top(phases) + "] | databaseReads=[" + top(databaseReads) + "]";
    }

    private static String top(Map<String, Totals> totals) {
        // Sorts by total time, largest first, and prints name=millis/count. Millis are truncated,
        // so 1,999,999 ns shows as 1ms; an empty map gives an empty string.
        return totals.entrySet().stream()
                .sorted(Comparator.comparingLong((Map.Entry<String, Totals> entry) -> entry.getValue().nanos().get())
                        .reversed())
                .limit(TOP_ENTRIES)
                .map(entry -> entry.getKey() + "=" + TimeUnit.NANOSECONDS.toMillis(entry.getValue().nanos().get())
                        + "ms/" + entry.getValue().count().get())
                .collect(Collectors.joining(", "));
    }
}
