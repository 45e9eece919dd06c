// Stand-in for the Bukkit API: owner of an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {}
