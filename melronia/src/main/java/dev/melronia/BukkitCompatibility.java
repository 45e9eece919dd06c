package dev.melronia;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Server API calls used by the sensor and the add-ons, kept in one place. */
public final class BukkitCompatibility {
    private BukkitCompatibility() {}
    public static int ping(Player player) { return player.getPing(); }
    /** Null on a server without the TPS method. */
    public static double[] tps() { try { return Bukkit.getTPS(); } catch (NoSuchMethodError missing) { return null; } }
    public static Material playerHeadMaterial() { return Material.PLAYER_HEAD; }
    public static void skullOwner(SkullMeta meta, OfflinePlayer owner) { meta.setOwningPlayer(owner); }
    public static String inventoryTitle(InventoryView view) { return view.getTitle(); }
    public static boolean isGliding(Player player) { return player.isGliding(); }
    public static boolean isInWater(Player player) { return player.isInWater(); }
    public static boolean isClimbing(Player player) { return player.isClimbing(); }
    public static PotionEffect speedEffect(Player player) { return player.getPotionEffect(PotionEffectType.SPEED); }
}
