// Stand-in for the Bukkit API: base of all events.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    /** Stand-in: the cancel state, held once here for the events that implement Cancellable. */
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
