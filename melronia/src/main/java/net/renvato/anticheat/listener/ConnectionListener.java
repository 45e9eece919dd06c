package net.renvato.anticheat.listener;

import net.renvato.anticheat.DonutAntiCheat;
import net.renvato.anticheat.ban.BanEntry;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Refuses banned players at login and drops a player's data when they leave.
 */
public final class ConnectionListener implements Listener {

    private final DonutAntiCheat plugin;

    public ConnectionListener(DonutAntiCheat plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        BanEntry ban = plugin.banManager().activeBan(event.getUniqueId());
        if (ban != null) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, plugin.banManager().buildBanScreen(ban));
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Violation levels start again from zero on the next join.
        plugin.playerDataManager().remove(event.getPlayer().getUniqueId());
    }
}
