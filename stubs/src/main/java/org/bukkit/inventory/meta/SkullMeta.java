// Stand-in for the Bukkit API: a player head's meta.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    private OfflinePlayer owner;

    public boolean setOwningPlayer(OfflinePlayer owner) { this.owner = owner; return true; }
    public OfflinePlayer getOwningPlayer() { return owner; }
}
