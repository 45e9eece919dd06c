// Stand-in for the Bukkit API: the loader of a plug-in (type only).
package org.bukkit.plugin;

public interface PluginLoader {}
