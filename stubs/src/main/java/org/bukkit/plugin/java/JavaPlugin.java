// Stand-in for the Bukkit API: base class of plug-ins.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.Locale;
import java.util.logging.*;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.*;
import org.bukkit.generator.*;
import org.bukkit.plugin.*;

public abstract class JavaPlugin implements Plugin {
    private final LifecycleEventManager<Plugin> lifecycle = new LifecycleEventManager<>() {};
    private final PluginLoader loader = new PluginLoader() {};
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;
    private boolean naggable = true;

    /** Stand-in: called by the server right after construction. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server; this.description = description; this.dataFolder = dataFolder;
        (logger = Logger.getAnonymousLogger()).setParent(server.getLogger());
    }

    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable(); else onDisable();
    }

    @Override public void onLoad() {}
    @Override public void onEnable() {}
    @Override public void onDisable() {}
    @Override public boolean isEnabled() { return enabled; }
    @Override public Server getServer() { return server; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public PluginMeta getPluginMeta() { return description; }
    @Override public String getName() { return description.getName(); }
    @Override public Logger getLogger() { return logger; }
    @Override public PluginLoader getPluginLoader() { return loader; }
    @Override public LifecycleEventManager<Plugin> getLifecycleManager() { return lifecycle; }
    @Override public boolean isNaggable() { return naggable; }
    @Override public void setNaggable(boolean value) { naggable = value; }
    @Override public ChunkGenerator getDefaultWorldGenerator(String worldName, String id) { return null; }
    @Override public BiomeProvider getDefaultBiomeProvider(String worldName, String id) { return null; }
    public String namespace() { return getName().toLowerCase(Locale.ROOT); }

    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        // A command owned by another plug-in gives null at once. Bukkit first lowercases the name,
        // and on a miss retries it prefixed with this plug-in's lowercase name and a colon.
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** Reads a file packed with the plug-in (its own jar only, when loaded from one). */
    @Override public InputStream getResource(String name) {
        ClassLoader classes = getClass().getClassLoader();
        URL url = classes instanceof URLClassLoader jar ? jar.findResource(name) : classes.getResource(name);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException error) {
            return null;
        }
    }

    /** Copies a packed file into the data folder, creating folders; an existing file is kept unless replace. */
    @Override public void saveResource(String resourcePath, boolean replace) {
        String path = resourcePath.replace('\\', '/');
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            out.getParentFile().mkdirs();
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException error) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, error);
        }
    }

    @Override public FileConfiguration getConfig() { if (config == null) reloadConfig(); return config; }
    /**
     * Defaults from the packed config.yml are not attached here, unlike Bukkit, so keys missing
     * from the file are not filled from it.
     */
    @Override public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }
    @Override public void saveDefaultConfig() { if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false); }

    @Override public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException error) {
            logger.log(Level.SEVERE, "Could not save config.yml", error);
        }
    }
}
