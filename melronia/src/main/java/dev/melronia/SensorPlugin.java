/*
 * Adapts the Bukkit Plugin interface for a submodule by forwarding almost every call to the
 * AegisPlugin instance captured at construction, so the submodule shares that plugin's data
 * folder, metadata, logger, server, lifecycle manager and commands. Configuration is the
 * exception: it lives in its own field, is read from and saved to donut.yml in the shared folder,
 * and a request for config.yml resolves to donut-default.yml. Lifecycle callbacks, command
 * handling and world generation hooks do nothing by default. An instance can only be created once
 * AegisPlugin.instance() returns a value.
 */
package dev.melronia;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;

/** Lifecycle-compatible submodule facade; its identity is MelroNia. */
public abstract class SensorPlugin implements Plugin {
    /**
     * Field initialisers run before the constructor body, so the owner is already resolved when
     * the null check below runs.
     */
    private final AegisPlugin owner = AegisPlugin.instance();
    /**
     * Null until the first getConfig, reloadConfig or saveDefaultConfig call loads it.
     */
    private FileConfiguration config;

    public SensorPlugin() {
        if (owner == null) throw new IllegalStateException("Aegis lifecycle is unavailable");
    }

    @Override public File getDataFolder(){return owner.getDataFolder();}
    @Override public PluginDescriptionFile getDescription(){return owner.getDescription();}
    @Override public PluginMeta getPluginMeta(){return owner.getPluginMeta();}
    @Override public FileConfiguration getConfig(){ if(config==null) reloadConfig(); return config;}
    /**
     * Redirecting config.yml makes saveDefaultConfig copy donut-default.yml from the owner; every
     * other name passes through unchanged.
     */
    @Override public InputStream getResource(String name){return owner.getResource(name.equals("config.yml")?"donut-default.yml":name);}
    /**
     * Saves whatever getConfig returns, loading from disk first if nothing is loaded yet; an
     * IOException becomes an unchecked IllegalStateException.
     */
    @Override public void saveConfig(){try{getConfig().save(new File(getDataFolder(),"donut.yml"));}catch(IOException e){throw new IllegalStateException(e);}}
    /**
     * Copies defaults only when donut.yml is absent, so an existing file is never overwritten,
     * then reloads either way, replacing any unsaved in-memory changes with the disk contents.
     */
    @Override public void saveDefaultConfig(){File file=new File(getDataFolder(),"donut.yml"); if(!file.exists()) try(var in=getResource("config.yml")){if(in==null)throw new IOException("Assistant defaults missing");Files.copy(in,file.toPath());}catch(IOException e){throw new IllegalStateException(e);} reloadConfig();}
    @Override public void saveResource(String resourcePath,boolean replace){owner.saveResource(resourcePath,replace);}
    /**
     * Replaces the cached configuration outright, so callers holding the old object no longer see
     * current values.
     */
    @Override public void reloadConfig(){config=YamlConfiguration.loadConfiguration(new File(getDataFolder(),"donut.yml"));}
    @Override public PluginLoader getPluginLoader(){return owner.getPluginLoader();}
    @Override public Server getServer(){return owner.getServer();}
    @Override public boolean isEnabled(){return owner.isEnabled();}
    @Override public void onDisable(){}
    @Override public void onLoad(){}
    @Override public void onEnable(){}
    @Override public boolean isNaggable(){return owner.isNaggable();}
    @Override public void setNaggable(boolean naggable){owner.setNaggable(naggable);}
    /**
     * Returning null supplies no custom chunk generator for any world.
     */
    @Override public ChunkGenerator getDefaultWorldGenerator(String worldName,String id){return null;}
    @Override public BiomeProvider getDefaultBiomeProvider(String worldName,String id){return null;}
    @Override public Logger getLogger(){return owner.getLogger();}
    @Override public String getName(){return owner.getName();}
    @Override public LifecycleEventManager<Plugin> getLifecycleManager(){return owner.getLifecycleManager();}
    public String namespace(){return owner.namespace();}
    /**
     * Hands on the owner's command of that name, as declared in plugin.yml; null when undeclared.
     */
    public PluginCommand getCommand(String name){return owner.getCommand(name);}
    /**
     * Returning false tells Bukkit the command was not handled.
     */
    public boolean onCommand(CommandSender sender,Command command,String label,String[] args){return false;}
    /**
     * An empty list offers no tab suggestions.
     */
    public List<String> onTabComplete(CommandSender sender,Command command,String label,String[] args){return List.of();}
}
