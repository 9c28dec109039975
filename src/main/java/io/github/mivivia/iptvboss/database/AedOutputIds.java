/*
 * Tracks, for each AED id, which output number each dummy-mapped channel uses, and reconciles them
 * so that no two channels in an advanced namespace share a number. State is built either from
 * loaded definitions and channels or from SQL. Save and remove callbacks then keep it current,
 * mostly by queuing namespaces or sources. prepare() does the real work: it reloads queued
 * sources, renumbers entries, writes the changes in one transaction and only then updates memory.
 * outputId() calls prepare() first, and all public methods synchronize on the instance.
 */
package io.github.mivivia.iptvboss.database;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.epg.events.AedChannelKey;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Owns the collision-free output number for AED channels.
 */
public final class AedOutputIds {

    /**
     * Fixed walk order for prepare(). The first key in this order keeps a duplicated number and
     * later keys are renumbered, so the result does not depend on HashMap iteration order.
     */
    private static final Comparator<AedChannelKey> KEY_ORDER =
            Comparator.comparingInt(AedChannelKey::sourceId)
                    .thenComparing(AedChannelKey::channelType)
                    .thenComparing(AedChannelKey::channelKey);

    /**
     * State for one AED id. highWater mirrors the persisted lastAEDNumber counter. observedMaximum
     * is the largest number ever recorded here, even for keys removed later. numbers maps each
     * tracked channel key to its number. inconsistentCopies holds keys whose stored copies
     * disagreed while rows were being merged.
     */
    private static final class Namespace {
        boolean advanced;
        int highWater;
        int observedMaximum;
        final Map<AedChannelKey, Integer> numbers = new HashMap<>();
        final Set<AedChannelKey> inconsistentCopies = new HashSet<>();
    }

    /**
     * One pending write: the channel key in namespace aed moves from oldNumber to number. Both
     * values are equal when only the stored copies need rewriting.
     */
    private record Change(String aed, AedChannelKey key, int oldNumber, int number) {}

    private final Database database;
    private final Map<String, Namespace> namespaces = new HashMap<>();
    /**
     * Reverse index from channel key to the namespace holding it, so a key sits in at most one
     * namespace's numbers map.
     */
    private final Map<AedChannelKey, String> channelAeds = new HashMap<>();
    /**
     * Namespaces to reconcile in the next prepare(); the TreeSet keeps their processing order
     * stable.
     */
    private final Set<String> dirty = new TreeSet<>();
    /**
     * Sources whose AED rows must be re-read from the database before the next reconciliation,
     * because memory may no longer match them.
     */
    private final Set<Integer> dirtySources = new TreeSet<>();
    /**
     * False until state is built. While false, record() merges repeated keys, and channelSaved,
     * channelRemoved and applyKnownNumber do nothing.
     */
    private boolean ready;

    AedOutputIds(Database database) {
        this.database = database;
    }

    /**
     * Drops all tracked state, so the next prepare() rebuilds it from SQL.
     */
    public synchronized void clear() {
        ready = false;
        namespaces.clear();
        channelAeds.clear();
        dirty.clear();
        dirtySources.clear();
    }

    /**
     * Builds state from the in-memory definitions and channels, then reconciles and copies known
     * numbers back onto every channel. If the definition list is empty on first use, state is
     * loaded from SQL instead. Once ready, only the reconcile and apply steps run.
     */
    public synchronized void initializeLoaded(SourceManager sources,
            Collection<EpgAdvancedDummyChannel> aeds) {
        // Without loaded AED definitions, fall back to reading ownership from SQL.
        if (!ready && aeds.isEmpty()) {
            initialize();
        }
        // Rebuilds from scratch. Definitions set each namespace's advanced flag and counter first.
        // Then every channel of every source is recorded, with copy merging on because ready is
        // still false.
        if (!ready) {
            clear();
            for (EpgAdvancedDummyChannel aed : aeds) {
                definitionSaved(aed);
            }
            for (Source source : sources.getSources()) {
                for (Channel channel : source.getChannels(SelectionType.TOTAL, null, null)) {
                    record(channel);
                }
            }
            ready = true;
        }
        // Reconciling before the apply loop means channels receive renumbered values rather than
        // zero or duplicated ones.
        prepare();
        for (Source source : sources.getSources()) {
            for (Channel channel : source.getChannels(SelectionType.TOTAL, null, null)) {
                applyKnownNumber(channel);
            }
        }
    }

    /**
     * Loads state directly from SQL. It creates one namespace per EPGCHANNELS row with source id
     * -100, then records every row with epgid -100 in each CHANNELS<sourceid> table. It does
     * nothing once ready.
     */
    private void initialize() {
        if (ready) {
            return;
        }
        clear();

        try (Connection connection = database.getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT epgid, lastAEDNumber, titleregex, sportsid, sportsids, leagueid "
                            + "FROM EPGCHANNELS WHERE sourceid = -100");
                    ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    Namespace ns = namespaces.computeIfAbsent(rows.getString(1),
                            ignored -> new Namespace());
                    // A negative stored counter is treated as 0.
                    ns.highWater = Math.max(0, rows.getInt(2));
                    // A non-blank value in any of columns 3 to 6 marks the namespace advanced.
                    for (int col = 3; col <= 6; col++) {
                        String value = rows.getString(col);
                        ns.advanced |= value != null && !value.isBlank();
                    }
                    // Every loaded namespace is queued, so the first prepare() checks it.
                    dirty.add(rows.getString(1));
                }
            }

            List<Integer> sources = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT sourceid FROM SOURCES");
                    ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    sources.add(rows.getInt(1));
                }
            }

            for (int source : sources) {
                try (PreparedStatement statement = connection.prepareStatement(
                        "SELECT channelkey, type, tvgid, aedNumber FROM CHANNELS" + source
                                + " WHERE epgid = -100");
                        ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        // Recorded with copy merging on because ready is still false. A key found
                        // in several rows keeps its smallest positive number.
                        record(new AedChannelKey(source, rows.getString(2), rows.getString(1)),
                                rows.getString(3), rows.getInt(4));
                    }
                }
            }
            ready = true;
        } catch (SQLException | RuntimeException failure) {
            // Partial state is discarded on any failure, so the next call starts over from SQL.
            clear();
            throw new IllegalStateException("Unable to load AED output ID ownership", failure);
        }
    }

    /**
     * Registers or updates a definition. Only dummy-source definitions create namespaces. Any
     * other definition whose output id matches a known namespace makes that namespace
     * non-advanced. A change of advanced status queues the namespace, and the counter can only
     * rise here.
     */
    public synchronized void definitionSaved(EpgChannel channel) {
        if (channel.getSourceId() != EpgSourceIds.DUMMY && !namespaces.containsKey(channel.getOutputId())) {
            return;
        }
        Namespace ns = namespaces.computeIfAbsent(channel.getOutputId(),
                ignored -> new Namespace());
        boolean advanced = channel instanceof EpgAdvancedDummyChannel
                && channel.getSourceId() == EpgSourceIds.DUMMY;
        if (ns.advanced != advanced) {
            dirty.add(channel.getOutputId());
        }
        ns.advanced = advanced;
        if (advanced) {
            ns.highWater = Math.max(ns.highWater,
                    ((EpgAdvancedDummyChannel) channel).getLastAEDNumber());
        }
    }

    /**
     * Stops numbering the namespace but keeps its keys and numbers, and does not queue it.
     * prepare() leaves it alone while it is not advanced.
     */
    public synchronized void definitionRemoved(String id) {
        Namespace ns = namespaces.get(id);
        if (ns != null) {
            ns.advanced = false;
        }
    }

    /**
     * Copies the tracked number onto a dummy-mapped channel in an advanced namespace. Zero,
     * negative and untracked entries leave the channel unchanged. It does not reconcile, so values
     * are current only after prepare().
     */
    public synchronized void applyKnownNumber(Channel channel) {
        if (!ready) {
            return;
        }
        if (channel.getEpgSourceId() != EpgSourceIds.DUMMY) {
            return;
        }
        Namespace ns = namespaces.get(channel.getTvgid());
        if (ns == null || !ns.advanced) {
            return;
        }
        Integer number = ns.numbers.get(AedChannelKey.from(channel));
        if (number != null && number > 0) {
            channel.setAEDNumber(number);
        }
    }

    public synchronized void channelSaved(Channel channel) {
        if (!ready) {
            return;
        }
        record(channel);
    }

    /**
     * A channel without a persisted identity (null key) is ignored. A channel whose EPG source is
     * not the dummy source stops being tracked.
     */
    private void record(Channel channel) {
        AedChannelKey key = AedChannelKey.from(channel);
        if (key == null) {
            return;
        }
        if (channel.getEpgSourceId() == EpgSourceIds.DUMMY) {
            record(key, channel.getTvgid(), channel.getAEDNumber());
        } else {
            remove(key);
        }
    }

    private void record(AedChannelKey key, String aed, int number) {
        record(key, aed, number, !ready);
    }

    /**
     * A blank AED id removes the key. Moving a key to a new id removes it from the old namespace
     * and queues that namespace. mergeCopies is on while rows are being loaded, when a repeated
     * key means several stored copies of one channel.
     */
    private void record(AedChannelKey key, String aed, int number, boolean mergeCopies) {
        if (aed == null || aed.isBlank()) {
            remove(key);
            return;
        }

        String old = channelAeds.put(key, aed);
        if (old != null && !old.equals(aed)) {
            namespaces.get(old).numbers.remove(key);
            dirty.add(old);
        }

        Namespace ns = namespaces.computeIfAbsent(aed, ignored -> new Namespace());
        // Raised even if this number is replaced below, so numbers handed out later stay above any
        // value seen.
        ns.observedMaximum = Math.max(ns.observedMaximum, number);
        Integer previous = ns.numbers.put(key, number);
        if (mergeCopies && previous != null && previous != number) {
            // Copies of the same key disagree: keep the smaller positive number and
            // mark the key so every copy is rewritten to it.
            ns.inconsistentCopies.add(key);
            // Example: previous 3 and new 7 keeps 3; previous 0 and new 4 keeps 4; previous 5 and
            // new 0 keeps 5.
            if (previous > 0 && (number <= 0 || previous < number)) {
                ns.numbers.put(key, previous);
            }
        }
        // Compares against the incoming number, so a merge that restored the previous value still
        // queues the namespace and the inconsistent key gets rewritten.
        if (!Objects.equals(previous, number)) {
            dirty.add(aed);
        }
    }

    /**
     * Stops tracking a key and queues its namespace; an unknown key is a no-op.
     */
    private void remove(AedChannelKey key) {
        String old = channelAeds.remove(key);
        if (old != null) {
            namespaces.get(old).numbers.remove(key);
            dirty.add(old);
        }
    }

    /**
     * Drops every tracked key of the source. The key set is copied first because remove() edits
     * channelAeds during the walk. This also takes the source off the reload queue, which is how
     * reloadDirtySources() empties it.
     */
    public synchronized void sourceRemoved(int sourceId) {
        new ArrayList<>(channelAeds.keySet()).stream()
                .filter(key -> key.sourceId() == sourceId).forEach(this::remove);
        dirtySources.remove(sourceId);
    }

    /**
     * Marks the channel's source for reload when a tracked AED channel is removed.
     * Memory is not changed until the source is reloaded from the database.
     */
    public synchronized void channelRemoved(Channel channel) {
        if (!ready) {
            return;
        }
        // Untracked channels need no reload, since no namespace holds them.
        if (channelAeds.containsKey(AedChannelKey.from(channel))) {
            dirtySources.add(channel.getSourceId());
        }
    }

    /**
     * Re-reads each queued source's AED rows. All rows go into a snapshot before memory is
     * touched, so a SQL failure leaves the state and the queue as they were for a retry.
     */
    private void reloadDirtySources() {
        if (dirtySources.isEmpty()) {
            return;
        }

        record Row(AedChannelKey key, String aed, int number) {}
        List<Integer> sources = new ArrayList<>(dirtySources);
        List<Row> snapshot = new ArrayList<>();
        try (Connection connection = database.getConnection()) {
            for (int source : sources) {
                try (PreparedStatement statement = connection.prepareStatement(
                        "SELECT channelkey, type, tvgid, aedNumber FROM CHANNELS"
                                + source + " WHERE epgid = -100");
                        ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        snapshot.add(new Row(new AedChannelKey(source, rows.getString(2),
                                rows.getString(1)), rows.getString(3), rows.getInt(4)));
                    }
                }
            }
        } catch (SQLException failure) {
            throw new IllegalStateException(
                    "Unable to reload AED ownership after source changes", failure);
        }

        // Drops each source's keys, then records the fresh rows with merging on, so rows that
        // share a key are merged as in the first load.
        for (int source : sources) {
            sourceRemoved(source);
        }
        for (Row row : snapshot) {
            record(row.key, row.aed, row.number, true);
        }
    }

    /**
     * Reconciles the queued namespaces that are advanced. Entries numbered zero or below, or
     * sharing a number with an earlier key, get numbers above the running maximum. Memory is
     * updated only after persist() succeeds. If it throws, the queue is kept, or all state is
     * cleared, and a later call retries.
     */
    public synchronized void prepare() {
        initialize();
        reloadDirtySources();
        if (dirty.isEmpty()) {
            return;
        }

        // Non-advanced namespaces get no numbering and leave the queue without any write.
        List<String> affected = dirty.stream()
                .filter(id -> namespaces.get(id).advanced).toList();
        if (affected.isEmpty()) {
            dirty.clear();
            return;
        }

        List<Change> changes = new ArrayList<>();
        Map<String, Integer> maxima = new HashMap<>();
        for (String id : affected) {
            Namespace ns = namespaces.get(id);
            // A new number must exceed the persisted counter, every value ever seen and every
            // current number. Example: with counter 10 and numbers A=3, B=3, C=0 walked as A, B,
            // C, A keeps 3, B gets 11, C gets 12, and the counter becomes 12.
            int max = Math.max(ns.highWater, ns.observedMaximum);
            for (int number : ns.numbers.values()) {
                max = Math.max(max, number);
            }

            Set<Integer> used = new HashSet<>();
            List<AedChannelKey> keys = new ArrayList<>(ns.numbers.keySet());
            keys.sort(KEY_ORDER);
            for (AedChannelKey key : keys) {
                int old = ns.numbers.get(key);
                // used.add returns false when an earlier key in KEY_ORDER already claimed this
                // number.
                if (old <= 0 || !used.add(old)) {
                    // Stops the increment from wrapping past Integer.MAX_VALUE to a negative
                    // number.
                    if (max == Integer.MAX_VALUE) {
                        throw new IllegalStateException(
                                "AED ID number space exhausted: " + id);
                    }
                    changes.add(new Change(id, key, old, ++max));
                } else if (ns.inconsistentCopies.contains(key)) {
                    // Keep the chosen number but rewrite every stored copy of it.
                    changes.add(new Change(id, key, old, old));
                }
            }
            // The counter is written whenever the running maximum rose above it, even with no
            // renumbering, for example when observedMaximum exceeded the stored counter.
            if (max != ns.highWater) {
                maxima.put(id, max);
            }
        }

        // The locked set covers every namespace that gets a counter write or channel-row writes.
        if (!changes.isEmpty() || !maxima.isEmpty()) {
            Set<String> writtenNamespaces = new TreeSet<>(maxima.keySet());
            for (Change change : changes) {
                writtenNamespaces.add(change.aed);
            }
            persist(new ArrayList<>(writtenNamespaces), changes, maxima);
        }
        // Applied only after the transaction committed.
        for (Change change : changes) {
            namespaces.get(change.aed).numbers.put(change.key, change.number);
        }
        maxima.forEach((id, max) -> namespaces.get(id).highWater = max);
        // The stored copies were rewritten through the Change entries, so the marks are cleared.
        for (String id : affected) {
            namespaces.get(id).inconsistentCopies.clear();
        }
        dirty.clear();

        if (!changes.isEmpty() || !maxima.isEmpty()) {
            IPTVBoss.markGuiBackupDirty("AED output IDs reconciled");
        }
        if (!changes.isEmpty() && IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write("AED output ID reconciliation | changedChannels="
                    + changes.size() + " | namespaces=" + affected.size(), LogLevel.INFO);
            for (Change change : changes) {
                // New assignments (old number zero or below) are counted in the summary line but
                // not logged one by one.
                if (change.oldNumber > 0) {
                    IPTVBoss.getMainLogger().write("AED output ID repaired | channel="
                            + change.key + " | old=" + change.oldNumber + "."
                            + change.aed + " | new=" + change.number + "."
                            + change.aed, LogLevel.INFO);
                }
            }
        }
    }

    /**
     * Writes everything in one transaction. It locks each written namespace's counter row and
     * checks it against memory, updates the channel rows grouped by source, then updates the
     * counters. Any failure rolls back, and SQL errors are rethrown as IllegalStateException.
     */
    private void persist(List<String> affected, List<Change> changes,
            Map<String, Integer> maxima) {
        try (Connection connection = database.getConnection()) {
            connection.setAutoCommit(false);
            try {
                try (PreparedStatement lock = connection.prepareStatement(
                        "SELECT lastAEDNumber FROM EPGCHANNELS WHERE epgid = ? FOR UPDATE")) {
                    for (String id : affected) {
                        lock.setString(1, id);
                        try (ResultSet rows = lock.executeQuery()) {
                            // A missing row, or a stored counter above the in-memory one, means
                            // the counter changed elsewhere. All state is dropped, so the next
                            // prepare() reloads from SQL before numbering again.
                            if (!rows.next()
                                    || rows.getInt(1) > namespaces.get(id).highWater) {
                                clear();
                                throw new SQLException(
                                        "AED output ID counter changed outside the "
                                                + "active registry: " + id);
                            }
                        }
                    }
                }

                // The TreeMap gives one batched UPDATE per source table, in ascending source
                // order.
                Map<Integer, List<Change>> bySource = new TreeMap<>();
                for (Change change : changes) {
                    bySource.computeIfAbsent(change.key.sourceId(),
                            ignored -> new ArrayList<>()).add(change);
                }
                for (Map.Entry<Integer, List<Change>> group : bySource.entrySet()) {
                    // The epgid and tvgid conditions make the update miss a row that was remapped
                    // after it was loaded.
                    try (PreparedStatement update = connection.prepareStatement(
                            "UPDATE CHANNELS" + group.getKey()
                                    + " SET aedNumber = ? WHERE channelkey = ? "
                                    + "AND type = ? AND epgid = -100 AND tvgid = ?")) {
                        for (Change change : group.getValue()) {
                            update.setInt(1, change.number);
                            update.setString(2, change.key.channelKey());
                            update.setString(3, change.key.channelType());
                            update.setString(4, change.aed);
                            update.addBatch();
                        }
                        // Each batched Change must match at least one row; copies of a key can
                        // make the count larger. A miss queues the source for reload, and the
                        // rollback leaves the database unchanged.
                        for (int count : update.executeBatch()) {
                            if (count == 0 || count == Statement.EXECUTE_FAILED) {
                                dirtySources.add(group.getKey());
                                throw new SQLException(
                                        "AED channel changed during ID repair");
                            }
                        }
                    }
                }

                try (PreparedStatement update = connection.prepareStatement(
                        "UPDATE EPGCHANNELS SET lastAEDNumber = ? WHERE epgid = ?")) {
                    for (Map.Entry<String, Integer> maximum : maxima.entrySet()) {
                        update.setInt(1, maximum.getValue());
                        update.setString(2, maximum.getKey());
                        update.addBatch();
                    }
                    // No counter batch runs when only channel rows changed.
                    if (!maxima.isEmpty()) {
                        update.executeBatch();
                    }
                }
                connection.commit();
            } catch (SQLException | RuntimeException failure) {
                connection.rollback();
                throw failure;
            }
        } catch (SQLException failure) {
            throw new IllegalStateException(
                    "Unable to persist AED output IDs; output must be retried", failure);
        }
    }

    /**
     * Returns the tvgid unchanged when it names no advanced namespace. Otherwise it returns the
     * number, a dot and the tvgid; for example, number 11 gives "11." followed by the tvgid. It
     * also writes the number onto the channel. The channel must have been saved so that its key is
     * tracked, or this throws.
     */
    public synchronized String outputId(Channel channel) {
        prepare();
        Namespace ns = namespaces.get(channel.getTvgid());
        if (ns == null || !ns.advanced) {
            return channel.getTvgid();
        }
        AedChannelKey key = AedChannelKey.from(channel);
        if (key == null) {
            throw new IllegalStateException("AED output requires a persisted channel identity");
        }
        if (!ns.numbers.containsKey(key)) {
            throw new IllegalStateException(
                    "Save the AED assignment before requesting an output ID: " + key);
        }
        int number = ns.numbers.get(key);
        channel.setAEDNumber(number);
        return number + "." + channel.getTvgid();
    }
}
