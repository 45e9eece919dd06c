// Stand-in for the Bukkit API: an online player, holding its simulated state.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.*;
import org.bukkit.attribute.*;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.*;

public class Player extends HumanEntity implements OfflinePlayer, CommandSender {
    private final String name;
    private final InetSocketAddress address;
    private final boolean playedBefore;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private volatile boolean op, onGround = true, allowFlight, flying;
    private volatile int ping;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile InventoryView view;

    public Player(UUID id, String name, InetSocketAddress address, Location spawn, boolean playedBefore) {
        super(id, spawn);
        this.name = name; this.address = address; this.playedBefore = playedBefore;
    }

    @Override public String getName() { return name; }
    public InetSocketAddress getAddress() { return address; }
    @Override public boolean isOnline() { return Bukkit.getPlayer(getUniqueId()) == this; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public Player getPlayer() { return isOnline() ? this : null; }
    @Override public void sendMessage(String message) { Bukkit.getServer().print("[to " + name + "]", message); }

    public void kickPlayer(String message) {
        if (!isOnline()) return;
        Bukkit.getServer().print("[kick " + name + "]", message);
        Bukkit.getServer().disconnect(this);
    }

    /** Ops hold every node; others only the nodes granted. */
    @Override public boolean hasPermission(String node) { return op || permissions.contains(node); }
    public boolean isOp() { return op; }
    public void setOp(boolean value) { op = value; }
    public void grant(String node) { permissions.add(node); }
    public int getPing() { return ping; }
    public void setPing(int millis) { ping = millis; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean value) { allowFlight = value; flying &= value; }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean value) { flying = value; }
    public boolean isOnGround() { return onGround; }
    public void setOnGround(boolean value) { onGround = value; }
    /**
     * These three are fixed at false here, whereas Bukkit reports the player's live state.
     */
    public boolean isInsideVehicle() { return false; }
    public boolean isGliding() { return false; }
    public boolean isRiptiding() { return false; }
    public boolean isInWater() { return getLocation().getBlock().getType() == Material.WATER; }
    /**
     * Only ladders and vines count here, whereas the game's climbable blocks also include
     * scaffolding and other vines.
     */
    public boolean isClimbing() { return Set.of(Material.LADDER, Material.VINE).contains(getLocation().getBlock().getType()); }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    /**
     * This gives a new instance on each call with a fixed value: 4.5 for block interaction range
     * and 3.0 for every other attribute. In Bukkit the instance is the player's own, so changes
     * made to it persist.
     */
    public AttributeInstance getAttribute(Attribute attribute) { return new AttributeInstance(attribute == Attribute.BLOCK_INTERACTION_RANGE ? 4.5 : 3.0); }
    public InventoryView getOpenInventory() { return view; }

    /** Opens the view and prints its title and one line per item (name and lore). */
    public InventoryView openInventory(Inventory inventory) {
        String who = "[inventory " + name + "]";
        view = new InventoryView(inventory, this);
        Bukkit.getServer().print(who, view.getTitle());
        for (ItemStack item : inventory.getContents()) {
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            StringBuilder line = new StringBuilder("- ").append(meta.getDisplayName() != null ? meta.getDisplayName() : item.getType().name());
            if (meta.getLore() != null) meta.getLore().forEach(lore -> line.append(" | ").append(lore));
            Bukkit.getServer().print(who, line.toString());
        }
        return view;
    }
}
