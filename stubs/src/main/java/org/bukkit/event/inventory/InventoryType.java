// Stand-in for the Bukkit API: kinds of inventory.
package org.bukkit.event.inventory;

public enum InventoryType { CHEST, CRAFTING }
