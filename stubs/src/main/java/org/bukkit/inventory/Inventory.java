// Stand-in for the Bukkit API: a container's slots.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    /**
     * Bukkit inventories carry no title, so here the view reads it from this field.
     */
    final String title;
    private final ItemStack[] items;
    private final InventoryType type;

    public Inventory(int size, String title, InventoryType type) { items = new ItemStack[size]; this.title = title; this.type = type; }

    public int getSize() { return items.length; }
    public InventoryType getType() { return type; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
    public ItemStack[] getContents() { return items.clone(); }
}
