/*
 * Flags inventory.fast-use when two consecutive clicks by a player in a container view arrive less
 * than min-click-delay-ms apart (90 by default). The previous click time is kept in PlayerData.
 */
package net.renvato.anticheat.listener;

import net.renvato.anticheat.DonutAntiCheat;
import net.renvato.anticheat.config.CheckConfig;
import net.renvato.anticheat.data.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;

/**
 * {@code inventory.fast-use}: superhuman inventory click rates.
 */
public final class InventoryListener implements Listener {

    private final DonutAntiCheat plugin;

    public InventoryListener(DonutAntiCheat plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player) || player.hasPermission("renvato.bypass")) {
            return;
        }
        // Skip the personal crafting grid; only consider real container inventories.
        if (event.getView().getTopInventory().getType() == InventoryType.CRAFTING) {
            return;
        }
        CheckConfig config = plugin.configManager().check("inventory.fast-use");
        if (config == null || !config.enabled()) {
            return;
        }
        PlayerData data = plugin.playerDataManager().get(player.getUniqueId());
        long now = System.currentTimeMillis();
        // The cast truncates the value, so 90.9 becomes 90.
        long minDelay = (long) config.setting("min-click-delay-ms", 90.0);

        long previous = data.lastInventoryClickMillis();
        // The time is stored before the first-click return, so the first click seeds the baseline
        // for the next one.
        data.setLastInventoryClickMillis(now);
        if (previous == 0L) {
            return;
        }
        long delta = now - previous;
        // For example, with previous at 1000 and now at 1050, the delta is 50, which is below 90,
        // so the click is flagged with "50ms between clicks".
        if (delta < minDelay) {
            plugin.violationManager().flag(player, "inventory.fast-use", delta + "ms between clicks");
        }
    }
}
