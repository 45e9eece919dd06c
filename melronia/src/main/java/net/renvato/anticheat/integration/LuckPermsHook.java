package net.renvato.anticheat.integration;

import net.renvato.anticheat.DonutAntiCheat;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;

import org.bukkit.OfflinePlayer;

/**
 * Soft integration with LuckPerms: when present it is hooked to look up each
 * player's primary group for display in {@code /sus}, {@code /renvato stats}
 * and Discord alerts. If it is absent or fails to load, lookups simply yield
 * nothing.
 */
public final class LuckPermsHook {

    private final DonutAntiCheat plugin;
    private boolean available;
    private LuckPerms api;

    public LuckPermsHook(DonutAntiCheat plugin) {
        this.plugin = plugin;
        hook();
    }

    private void hook() {
        try {
            // Checked first so LuckPermsProvider is never touched when LuckPerms is not installed.
            if (plugin.getServer().getPluginManager().getPlugin("LuckPerms") == null) {
                available = false;
                return;
            }
            api = LuckPermsProvider.get();
            available = true;
            plugin.getLogger().info("LuckPerms detected - rank display enabled in /sus, /renvato stats and Discord alerts.");
        } catch (Throwable throwable) {
            available = false;
            api = null;
        }
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * The player's primary LuckPerms group, or {@code null} when unavailable /
     * unknown. Blocks while an offline user is loaded.
     */
    public String primaryGroup(OfflinePlayer player) {
        if (!available || api == null) {
            return null;
        }
        try {
            User user = api.getUserManager().getUser(player.getUniqueId());
            if (user == null) {
                // Waits on the load future, so calling this on the main thread stalls the server
                // until the user is loaded.
                user = api.getUserManager().loadUser(player.getUniqueId()).get();
            }
            return user == null ? null : user.getPrimaryGroup();
        } catch (Exception exception) {
            return null;
        }
    }
}
