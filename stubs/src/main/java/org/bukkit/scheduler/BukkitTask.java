// Stand-in for the Bukkit API: a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Bukkit's BukkitTask is an interface; here it is a class.
 */
public class BukkitTask {
    final int id;
    final Plugin owner;
    final Runnable body;
    final long period;
    final boolean sync;
    long next;
    private volatile boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable body, long next, long period, boolean sync) {
        this.id = id; this.owner = owner; this.body = body; this.next = next; this.period = period; this.sync = sync;
    }

    public int getTaskId() { return id; }
    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
