// Stand-in for the Bukkit API: the scheduler; sync tasks run on the main thread.
package org.bukkit.scheduler;

import java.util.Map;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, BukkitTask> tasks = new ConcurrentSkipListMap<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(body -> { Thread t = new Thread(body); t.setDaemon(true); return t; });
    private volatile long tick;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1, true); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1, true); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, period, true); }
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) { return runTaskTimer(plugin, task, delay, period).getTaskId(); }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask added = add(plugin, task, 0, -1, false);
        workers.execute(() -> {
            try { if (!added.isCancelled()) task.run(); } catch (Throwable error) { report(added, error); } finally { tasks.remove(added.id); }
        });
        return added;
    }

    public void cancelTask(int id) { BukkitTask task = tasks.get(id); if (task != null) task.cancel(); }
    public void cancelTasks(Plugin plugin) { tasks.values().forEach(task -> { if (task.owner == plugin) task.cancel(); }); }

    /** Stand-in: one server tick on the main thread; runs, in id order, the sync tasks now due. */
    public void tick() {
        long now = ++tick;
        for (BukkitTask task : tasks.values()) {
            if (!task.sync || task.next > now) continue;
            if (!task.isCancelled()) try { task.body.run(); } catch (Throwable error) { report(task, error); }
            if (task.period < 0 || task.isCancelled()) tasks.remove(task.id);
            else task.next = now + Math.max(1, task.period);
        }
    }

    private BukkitTask add(Plugin plugin, Runnable body, long delay, long period, boolean sync) {
        // Bukkit's own scheduler throws IllegalPluginAccessException when a disabled plug-in
        // registers a task. This stub throws IllegalStateException instead, so code that catches
        // the Bukkit exception type will not catch it here.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled: " + plugin.getName());
        BukkitTask task = new BukkitTask(ids.incrementAndGet(), plugin, body, tick + Math.max(1, delay), period, sync);
        tasks.put(task.id, task);
        return task;
    }

    private static void report(BukkitTask task, Throwable error) {
        Bukkit.getLogger().log(Level.WARNING, "Task #" + task.id + " for " + task.owner.getName() + " generated an exception", error);
    }
}
