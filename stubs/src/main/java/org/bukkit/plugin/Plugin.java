// Stand-in for the Bukkit API: a server plug-in.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.*;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.generator.*;

/**
 * Unlike Bukkit's, this interface does not extend TabExecutor, so onCommand and onTabComplete are
 * not part of it.
 */
public interface Plugin {
    File getDataFolder();
    PluginDescriptionFile getDescription();
    PluginMeta getPluginMeta();
    FileConfiguration getConfig();
    InputStream getResource(String name);
    void saveConfig();
    void saveDefaultConfig();
    void saveResource(String resourcePath, boolean replace);
    void reloadConfig();
    PluginLoader getPluginLoader();
    Server getServer();
    boolean isEnabled();
    void onDisable();
    void onLoad();
    void onEnable();
    boolean isNaggable();
    void setNaggable(boolean naggable);
    ChunkGenerator getDefaultWorldGenerator(String worldName, String id);
    BiomeProvider getDefaultBiomeProvider(String worldName, String id);
    Logger getLogger();
    String getName();
    LifecycleEventManager<Plugin> getLifecycleManager();
}
