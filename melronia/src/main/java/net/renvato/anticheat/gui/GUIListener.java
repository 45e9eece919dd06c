package net.renvato.anticheat.gui;

import dev.melronia.BukkitCompatibility;

import net.renvato.anticheat.DonutAntiCheat;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Cancels clicks inside the plugin's read-only GUIs so staff cannot move
 * items around in the ban history view.
 */
public final class GUIListener implements Listener {

    public GUIListener(DonutAntiCheat plugin) {
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        String title = BukkitCompatibility.inventoryTitle(event.getView());
        // Cancels every click while the history view is open, including clicks in the player's own
        // inventory below it.
        if (BanHistoryGUI.isBanHistoryInventoryTitle(title)) {
            event.setCancelled(true);
        }
    }
}
