// Stand-in for the Bukkit API: static access to the running server.
package org.bukkit;

import java.util.*;
import java.util.logging.Logger;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }
    /**
     * Replaces any server already set, unlike Bukkit, whose setServer throws once a server has
     * been set.
     */
    public static void setServer(Server newServer) { server = newServer; }
    public static Logger getLogger() { return server.getLogger(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static Inventory createInventory(InventoryHolder holder, int size, String title) { return server.createInventory(holder, size, title); }
    public static int broadcastMessage(String message) { return server.broadcastMessage(message); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static double[] getTPS() { return server.getTPS(); }
    public static void banIP(String address) { server.banIP(address); }
    public static void unbanIP(String address) { server.unbanIP(address); }
    public static Set<String> getIPBans() { return server.getIPBans(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static String getName() { return server.getName(); }
    public static String getVersion() { return server.getVersion(); }
}
