/*
 * Base for actions that can be applied and reverted; compareTo ranks a higher eventNumber first,
 * so a PriorityQueue of events holds the newest at its head.
 */
package io.github.mivivia.iptvboss.events;

public abstract class IPTVBossEvent implements Comparable<IPTVBossEvent> {
    protected int eventNumber;

    public abstract void fire();

    public abstract void undo();

    @Override
    public int compareTo(IPTVBossEvent o) {
        return o.eventNumber - this.eventNumber;
    }

    public void setNewNumber(int nextEventNumber) {
        this.eventNumber = nextEventNumber;
    }

}
