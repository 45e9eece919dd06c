// Stand-in for the Bukkit API: a player who may or may not be online.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    /** Null for an id the server never saw; a name lookup keeps the name. */
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    boolean hasPlayedBefore();
    Player getPlayer();
}
