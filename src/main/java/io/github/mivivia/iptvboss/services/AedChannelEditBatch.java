/*
 * Groups AED channel edits made on one thread into a single strict database save, with in-memory
 * rollback. Callers wrap work in run, and inside it code registers undo steps with onRollback and
 * staged channels with stage, both reaching the batch through a thread-local. If the action or the
 * save throws, the undo steps run newest first and the exception propagates. After a successful
 * save, each afterCommit runs, output ids are prepared and each channel is refreshed once.
 * Channels whose refresh could not finish are flagged and stored as needing a refresh.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.events.AedChannelKey;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Alert;

public final class AedChannelEditBatch {
    /**
     * The active batch for this thread; null outside run.
     */
    private static final ThreadLocal<AedChannelEditBatch> CURRENT = new ThreadLocal<>();

    private final List<Runnable> rollbacks = new ArrayList<>();
    private final List<Edit> edits = new ArrayList<>();

    private record Edit(Channel channel, Runnable afterCommit, Runnable refresh) {}

    private AedChannelEditBatch() {
    }

    /**
     * A nested call joins the outer batch, so only the outermost run saves, rolls back or finishes
     * edits. The thread-local is cleared before finishCommittedEdits, so callbacks there run
     * outside any batch.
     */
    public static void run(Runnable action) {
        if (CURRENT.get() != null) {
            action.run();
            return;
        }
        AedChannelEditBatch batch = new AedChannelEditBatch();
        CURRENT.set(batch);
        try {
            action.run();
            if (!batch.edits.isEmpty()) {
                IPTVBoss.getDatabase().saveAedChannelEditsStrict(batch.channels());
            }
        } catch (RuntimeException failure) {
            // Reverse order undoes the latest change first. A failing undo is attached as
            // suppressed, so the remaining undo steps still run.
            for (int i = batch.rollbacks.size() - 1; i >= 0; i--) {
                try {
                    batch.rollbacks.get(i).run();
                } catch (RuntimeException rollbackFailure) {
                    failure.addSuppressed(rollbackFailure);
                }
            }
            throw failure;
        } finally {
            CURRENT.remove();
        }
        batch.finishCommittedEdits();
    }

    /**
     * Valid only inside run: with no active batch, CURRENT.get() is null and this throws
     * NullPointerException. The same holds for stage.
     */
    public static void onRollback(Runnable rollback) {
        CURRENT.get().rollbacks.add(rollback);
    }

    public static void stage(Channel channel, Runnable afterCommit, Runnable refresh) {
        CURRENT.get().edits.add(new Edit(channel, afterCommit, refresh));
    }

    private List<Channel> channels() {
        // Distinct by equals, keeping the order in which channels were first staged.
        return edits.stream().map(Edit::channel).distinct().toList();
    }

    /**
     * Failures are collected rather than thrown, so every step is attempted. The save has already
     * committed, so the report asks for a retry of the refresh.
     */
    private void finishCommittedEdits() {
        if (edits.isEmpty()) {
            return;
        }
        List<Channel> pending = new ArrayList<>();
        RuntimeException failure = null;
        for (Edit edit : edits) {
            try {
                edit.afterCommit.run();
            } catch (RuntimeException error) {
                failure = accumulate(failure, error);
            }
        }
        // If output ids could not be prepared, no refresh runs and each refreshable channel is
        // marked pending instead.
        boolean idsReady = true;
        try {
            IPTVBoss.getDatabase().prepareAedOutputIds();
        } catch (RuntimeException error) {
            idsReady = false;
            failure = accumulate(failure, error);
        }
        HashSet<AedChannelKey> refreshed = new HashSet<>();
        for (Edit edit : edits) {
            // Skips edits with no refresh and later edits for a channel key already handled. Each
            // key is refreshed at most once, by the first edit that carries a refresh.
            if (edit.refresh == null || !refreshed.add(AedChannelKey.from(edit.channel))) {
                continue;
            }
            try {
                if (idsReady) {
                    edit.refresh.run();
                } else {
                    pending.add(edit.channel);
                }
            } catch (RuntimeException error) {
                pending.add(edit.channel);
                failure = accumulate(failure, error);
            }
        }
        if (!pending.isEmpty()) {
            pending.forEach(channel -> channel.setAedNeedsRefresh(true));
            try {
                IPTVBoss.getDatabase().markAedChannelEditsPending(pending);
            } catch (RuntimeException error) {
                failure = accumulate(failure, error);
            }
        }
        if (failure != null) {
            reportFailure("Channel assignments were saved, but their refresh did not finish. Retry the AED refresh.",
                    failure);
        }
    }

    private static RuntimeException accumulate(RuntimeException first, RuntimeException next) {
        if (first == null) {
            return next;
        }
        // Skips self-suppression, which Throwable.addSuppressed rejects with
        // IllegalArgumentException.
        if (first != next) {
            first.addSuppressed(next);
        }
        return first;
    }

    /**
     * Logs the message and the exception at INFO. In GUI mode the dialog is shown on the JavaFX
     * thread: immediately if already on it, otherwise queued with runLater.
     */
    public static void reportFailure(String message, RuntimeException failure) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
            IPTVBoss.getMainLogger().write(failure, LogLevel.INFO);
        }
        if (!IPTVBoss.isUsingGUI()) {
            return;
        }
        Runnable show = () -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            IPTVBoss.initDialogOwner(alert);
            alert.setTitle("Channel update failed");
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        };
        if (Platform.isFxApplicationThread()) {
            show.run();
        } else {
            Platform.runLater(show);
        }
    }
}
