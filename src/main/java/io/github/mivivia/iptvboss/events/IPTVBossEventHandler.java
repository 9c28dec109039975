/*
 * Keeps the undo and redo history. An event is fired first and stored in events only if firing
 * succeeds. Undo moves the newest entry from events to redo, and redo moves it back. Each move
 * renumbers the event from the shared counter, so it becomes the head of the queue it joins. A new
 * event clears redo, the history is capped at 50 entries, and the menu's undo and redo buttons are
 * refreshed after each change.
 */
package io.github.mivivia.iptvboss.events;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.services.AedChannelEditBatch;

import java.util.PriorityQueue;

public class IPTVBossEventHandler {
    private int nextEventNumber = 0;
    private boolean batchInProgress = false;
    private final PriorityQueue<IPTVBossEvent> events = new PriorityQueue<>(); // a queue of past events
    private final PriorityQueue<IPTVBossEvent> redo = new PriorityQueue<>(); // a queue of events that have been undone

    public void addEvent(IPTVBossEvent event) {
        tryAddEvent(event);
    }

    /**
     * Returns false, with nothing recorded, when firing throws. An empty batch counts as success
     * but is neither fired nor stored.
     */
    public boolean tryAddEvent(IPTVBossEvent event) {
        if (event instanceof LayoutBatchEvent && ((LayoutBatchEvent) event).getEvents().isEmpty()) {
            return true;
        }
        if (!runSafely(event::fire)) {
            return false;
        }
        events.add(event);
        // A new action makes the undone actions unreachable, so they are discarded.
        redo.clear();
        updateButtons();
        // Past 50 entries, the loop finds the smallest eventNumber (the oldest action) and drops
        // it; x == 0 lets the first element seed the minimum.
        if (events.size() > 50) {
            IPTVBossEvent eventToRemove = null;
            int x = 0;
            for (IPTVBossEvent e : events) {
                if (x == 0 || x > e.eventNumber) {
                    x = e.eventNumber;
                    eventToRemove = e;
                }
            }
            events.remove(eventToRemove);
        }
        return true;
    }

    public int getNextEventNumber() {
        nextEventNumber++;
        return nextEventNumber;
    }

    /**
     * The queue changes only after undo succeeds; a failing undo leaves the event at the head of
     * events.
     */
    public void undo() {
        IPTVBossEvent event = events.peek();
        if (event != null && runSafely(event::undo)) {
            events.poll();
            // A fresh, higher number puts this event at the head of redo, so the next redo
            // reapplies the action undone most recently.
            event.setNewNumber(getNextEventNumber());
            redo.add(event);
        }
        updateButtons();
    }

    public void redo() {
        IPTVBossEvent event = redo.peek();
        if (event != null && runSafely(event::fire)) {
            redo.poll();
            event.setNewNumber(getNextEventNumber());
            events.add(event);
        }
        updateButtons();
    }

    /**
     * Only RuntimeException is caught; it is reported and turned into false so callers can leave
     * the queues untouched.
     */
    private boolean runSafely(Runnable operation) {
        try {
            operation.run();
            return true;
        } catch (RuntimeException failure) {
            AedChannelEditBatch.reportFailure("The channel edit could not be completed. Check the log and retry.", failure);
            return false;
        }
    }

    public void updateButtons() {
        // With no menu bar there are no buttons to update.
        if (IPTVBoss.getBossMenuBar() == null) {
            return;
        }
        IPTVBoss.getBossMenuBar().setUndo(!events.isEmpty());
        IPTVBoss.getBossMenuBar().setRedo(!redo.isEmpty());
    }

    public void setBatchInProgress(boolean batchInProgress) {
        this.batchInProgress = batchInProgress;
    }

    public boolean isBatchInProgress() {
        return batchInProgress;
    }

}
