/*
 * Supplies the layouts, users, groups, channels and sources needed to build the XC cache. It reads
 * them from the in-memory source and layout managers when both were given, and otherwise from the
 * database through strict reads. Every read checks the capture token before and after, so a
 * database swap, a runtime generation change, an active transition or a newer rebuild request
 * aborts the read with XcCacheInputChangedException. The in-memory path also fails if IPTVBoss now
 * holds different manager instances. A required list that comes back null, or that refers to a
 * missing layout or group, becomes XcCacheInputReadException, while single lookups return an empty
 * Optional.
 */
package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LayoutManager;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.sources.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.LongSupplier;

final class XcCacheInputRepository {
    private final Database database;
    private final XcCacheInputToken token;
    /**
     * Queried on each validation and compared with the revision captured in the token.
     */
    private final LongSupplier currentRequestedRevision;
    private final SourceManager sourceManager;
    private final LayoutManager layoutManager;
    /**
     * May be null; when it is present, it receives the elapsed time of each database read.
     */
    private final XcExactResponseBuildProfiler profiler;

    /**
     * Without managers, every read goes to the database.
     */
    XcCacheInputRepository(Database database, XcCacheInputToken token,
            LongSupplier currentRequestedRevision) {
        this(database, token, currentRequestedRevision, null, null, null);
    }

    XcCacheInputRepository(Database database, XcCacheInputToken token,
            LongSupplier currentRequestedRevision, XcExactResponseBuildProfiler profiler) {
        this(database, token, currentRequestedRevision, null, null, profiler);
    }

    XcCacheInputRepository(Database database, XcCacheInputToken token,
            LongSupplier currentRequestedRevision, SourceManager sourceManager,
            LayoutManager layoutManager, XcExactResponseBuildProfiler profiler) {
        this.database = database;
        this.token = token;
        this.currentRequestedRevision = currentRequestedRevision;
        this.sourceManager = sourceManager;
        this.layoutManager = layoutManager;
        this.profiler = profiler;
    }

    /**
     * Both paths return only non-null layouts that have XC enabled; the in-memory path copies the
     * manager's list between two validations.
     */
    List<Layout> loadEnabledLayoutDescriptors() throws IOException {
        if (usesLoadedRuntime()) {
            validateRuntimeManagers();
            ArrayList<Layout> result = new ArrayList<>(layoutManager.getLayouts());
            validateRuntimeManagers();
            return result.stream().filter(l -> l != null && l.isXCEnabled()).toList();
        }
        ArrayList<Layout> result = read("enabled layout descriptors", database::getLayouts);
        if (result == null) throw new XcCacheInputReadException("enabled layout descriptors", null);
        return result.stream().filter(l -> l != null && l.isXCEnabled()).toList();
    }

    ArrayList<User> loadUsers() throws IOException {
        if (usesLoadedRuntime()) {
            validateRuntimeManagers();
            ArrayList<User> result = new ArrayList<>(sourceManager.getUsers());
            validateRuntimeManagers();
            return result;
        }
        return requireResult("users", read("users", database::getUsers));
    }

    ArrayList<LayoutGroup> loadLayoutGroups(int layoutId, Category.Type type) throws IOException {
        if (usesLoadedRuntime()) {
            validateRuntimeManagers();
            Layout layout = layoutManager.getLayout(layoutId);
            // In memory, an unknown layout is treated as a read failure rather than an empty
            // result.
            if (layout == null) throw new XcCacheInputReadException(
                    "layout groups layout=" + layoutId + " type=" + type, null);
            ArrayList<LayoutGroup> result = layout.getLayoutGroups(type);
            result.sort(LayoutGroup.LayoutGroupOrderComparator);
            validateRuntimeManagers();
            return result;
        }
        String note = "layout groups layout=" + layoutId + " type=" + type;
        return requireResult(note, read(note, () -> database.getLayoutGroups(layoutId, type)));
    }

    ArrayList<LayoutChannel> loadLayoutChannels(int layoutId, int groupId) throws IOException {
        if (usesLoadedRuntime()) {
            validateRuntimeManagers();
            Layout layout = layoutManager.getLayout(layoutId);
            LayoutGroup group = layout == null ? null : layout.getLayoutGroup(groupId);
            // Either a missing layout or a missing group fails the read.
            if (layout == null || group == null) throw new XcCacheInputReadException(
                    "layout channels layout=" + layoutId + " group=" + groupId, null);
            ArrayList<LayoutChannel> result = layout.getChannels(SelectionType.CATEGORY, group);
            validateRuntimeManagers();
            return result;
        }
        String note = "layout channels layout=" + layoutId + " group=" + groupId;
        return requireResult(note, read(note, () -> database.getLayoutChannels(layoutId, groupId)));
    }

    /**
     * Unlike loadLayoutGroups, a missing layout or group here gives an empty Optional instead of
     * an exception.
     */
    Optional<LayoutGroup> loadEffectiveLinkedGroup(int layoutId, int groupId) throws IOException {
        if (usesLoadedRuntime()) {
            validateRuntimeManagers();
            Layout layout = layoutManager.getLayout(layoutId);
            LayoutGroup result = layout == null ? null : layout.getLayoutGroup(groupId);
            validateRuntimeManagers();
            return Optional.ofNullable(result);
        }
        return Optional.ofNullable(read("effective linked group layout=" + layoutId
                + " group=" + groupId, () -> database.getLayoutGroup(layoutId, groupId)));
    }

    Optional<Source> loadSource(int sourceId) throws IOException {
        if (usesLoadedRuntime()) {
            validateRuntimeManagers();
            Source source = sourceManager.getSource(sourceId);
            validateRuntimeManagers();
            return Optional.ofNullable(source);
        }
        return Optional.ofNullable(read("source " + sourceId, () -> database.getSource(sourceId)));
    }

    /**
     * Throws when the token no longer matches the current database state or the current requested
     * revision.
     */
    void validate() throws XcCacheInputChangedException {
        token.validate(currentRequestedRevision.getAsLong());
    }

    long runtimeGeneration() {
        return token.runtimeGeneration();
    }

    long requestedRevision() {
        return token.requestedRevision();
    }

    /**
     * Validates, runs the operation inside database.readStrict, then validates again, so a result
     * is returned only if nothing changed during the read. A StrictReadException is unwrapped to
     * its cause and other runtime failures are wrapped as they are, both tagged with the note; a
     * change caught by the second validate propagates unchanged. Timing starts after the first
     * validate and is recorded in finally, so failed reads are profiled too.
     */
    private <T> T read(String note, Database.StrictReadOperation<T> operation) throws IOException {
        validate();
        long started = System.nanoTime();
        try {
            T result = database.readStrict(operation);
            validate();
            return result;
        } catch (Database.StrictReadException e) {
            throw new XcCacheInputReadException(note, e.getCause() == null ? e : e.getCause());
        } catch (RuntimeException e) {
            throw new XcCacheInputReadException(note, e);
        } finally {
            if (profiler != null) profiler.recordDatabase(note, System.nanoTime() - started);
        }
    }

    /**
     * True only when both managers were supplied; if either one is missing, all reads go to the
     * database.
     */
    boolean usesLoadedRuntime() {
        return sourceManager != null && layoutManager != null;
    }

    /**
     * Besides the token, checks by identity that IPTVBoss still holds the same manager instances
     * this repository was built with.
     */
    private void validateRuntimeManagers() throws XcCacheInputChangedException {
        validate();
        if (usesLoadedRuntime() && (IPTVBoss.getSourceManager() != sourceManager
                || IPTVBoss.getLayoutManager() != layoutManager))
            throw new XcCacheInputChangedException("loaded source/layout runtime changed");
    }

    /**
     * Turns a null result into a read failure tagged with the note.
     */
    private <T> T requireResult(String note, T result) throws XcCacheInputReadException {
        if (result == null) throw new XcCacheInputReadException(note, null);
        return result;
    }
}
