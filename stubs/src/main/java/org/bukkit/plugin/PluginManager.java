// Stand-in for the Bukkit API: plug-ins, their enabling, and event dispatch.
package org.bukkit.plugin;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.event.*;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Listener listener, Plugin plugin, Method method, Class<?> type, EventHandler settings) {}

    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    /** Stand-in: adds a loaded plug-in. */
    public void add(Plugin plugin) { plugins.add(plugin); }
    public Plugin getPlugin(String name) { return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null); }

    /** Runs onEnable; a plug-in whose onEnable throws is logged and disabled. */
    public void enablePlugin(Plugin plugin) {
        Bukkit.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (RuntimeException | LinkageError error) {
            Bukkit.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), error);
            disablePlugin(plugin);
        }
    }

    /** Runs onDisable, then cancels the plug-in's tasks and drops its listeners. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        Bukkit.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (RuntimeException | LinkageError error) {
            Bukkit.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), error);
        }
        Bukkit.getScheduler().cancelTasks(plugin);
        unregister(plugin);
    }

    public void disablePlugins() {
        List<Plugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        reversed.forEach(this::disablePlugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.add(new Handler(listener, plugin, method, method.getParameterTypes()[0], settings));
        }
    }

    /** Stand-in for HandlerList: drops the handlers of a listener, or of every listener of a plug-in. */
    public void unregister(Object listenerOrPlugin) { handlers.removeIf(h -> h.listener == listenerOrPlugin || h.plugin == listenerOrPlugin); }

    /** Calls the handlers by priority, LOWEST to MONITOR; ignoreCancelled ones are skipped once it is cancelled. */
    public void callEvent(Event event) {
        for (EventPriority priority : EventPriority.values()) {
            for (Handler h : handlers) {
                if (h.settings.priority() != priority || !receives(h.type, event.getClass())) continue;
                if (h.settings.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
                try {
                    h.method.invoke(h.listener, event);
                } catch (InvocationTargetException error) {
                    Bukkit.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin.getName(), error.getCause());
                } catch (IllegalAccessException error) {
                    throw new IllegalStateException(error);
                }
            }
        }
    }

    /**
     * As in Bukkit, an event reaches the handlers of its own class and of the classes whose handler
     * list it shares; of the stand-in events only EntityDamageByEntityEvent shares (EntityDamageEvent's).
     */
    private static boolean receives(Class<?> handled, Class<?> event) {
        for (Class<?> c = event; c != handled; c = c.getSuperclass()) if (c != EntityDamageByEntityEvent.class) return false;
        return true;
    }
}
