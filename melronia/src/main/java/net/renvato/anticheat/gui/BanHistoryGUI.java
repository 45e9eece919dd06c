/*
 * Builds an inventory that shows one player-head item per ban entry, in the order of the given
 * list. Each head's name and lore are filled from the BanEntry. The title starts with TITLE_PREFIX
 * so that isBanHistoryInventoryTitle can later recognise the view, which GUIListener uses to
 * cancel clicks.
 */
package net.renvato.anticheat.gui;

import dev.melronia.BukkitCompatibility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.renvato.anticheat.ban.BanEntry;
import net.renvato.anticheat.util.ChatUtil;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Builder for the ban history inventory.
 */
public final class BanHistoryGUI {

    public static final String TITLE_PREFIX = "Ban History: ";
    /**
     * Shared formatter that renders timestamps in the JVM default time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private BanHistoryGUI() {
    }

    /**
     * Build a 9-slot-wide inventory listing the supplied ban entries in the given order.
     */
    public static Inventory build(OfflinePlayer target, List<BanEntry> entries) {
        // Rows are entries/9 + 2, clamped to 3..6. For example, 0 entries gives 2, raised to 3
        // rows (27 slots); 20 entries gives 4 rows (36 slots); 60 entries gives 8, capped at 6
        // rows (54 slots).
        int rows = Math.max(3, Math.min(6, (entries.size() / 9) + 2));
        Inventory inventory = Bukkit.createInventory(null, rows * 9,
            ChatUtil.component("&8" + TITLE_PREFIX + "&6" + safeName(target)));

        int slot = 0;
        for (BanEntry entry : entries) {
            // Entries beyond the last slot are dropped, so only the first inventory-size entries
            // of the list appear.
            if (slot >= inventory.getSize()) {
                break;
            }
            inventory.setItem(slot++, buildBanItem(target, entry));
        }
        return inventory;
    }

    private static ItemStack buildBanItem(OfflinePlayer target, BanEntry entry) {
        ItemStack item = new ItemStack(BukkitCompatibility.playerHeadMaterial());
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        // If no meta is available, a plain head with no name or lore is returned.
        if (meta != null) {
            BukkitCompatibility.skullOwner(meta, target);
            // Active bans get a bold gold name; any other ban gets a grey struck-through name.
            String colour = entry.isActive() ? "&6&l" : "&7&m";
            meta.setDisplayName(ChatUtil.component(colour + safeName(target)));
            List<String> lore = new ArrayList<>();
            lore.add(ChatUtil.component("&7Banned for: &e" + entry.checkName()));
            lore.add(ChatUtil.component("&7Banned by: &f" + entry.bannedBy()));
            lore.add(ChatUtil.component("&7Reason: &f" + entry.reason()));
            lore.add(ChatUtil.component("&7Date: &f" + DATE_FORMAT.format(new Date(entry.timestamp()))));
            lore.add(ChatUtil.component("&7Ban ID: &f#" + entry.banId()));
            // Status checks run in a fixed order: pardoned first, then permanent, then active,
            // then expired. A pardoned permanent ban therefore shows PARDONED.
            if (entry.isPardoned()) {
                lore.add(ChatUtil.component("&a&lPARDONED"));
            } else if (entry.isPermanent()) {
                lore.add(ChatUtil.component("&4&lPERMANENT"));
            } else if (entry.isActive()) {
                lore.add(ChatUtil.component("&6&lACTIVE"));
            } else {
                lore.add(ChatUtil.component("&7&lEXPIRED"));
            }
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * getName can be null for a player the server has no name for, so the UUID string is shown
     * instead.
     */
    private static String safeName(OfflinePlayer player) {
        String name = player.getName();
        return name != null ? name : player.getUniqueId().toString();
    }

    /**
     * Whether the given inventory view title belongs to a ban history GUI.
     */
    public static boolean isBanHistoryInventoryTitle(String title) {
        // Colour codes are stripped first, so the colour placed before the prefix in build does
        // not stop the match.
        return ChatColor.stripColor(title).startsWith(TITLE_PREFIX);
    }
}
