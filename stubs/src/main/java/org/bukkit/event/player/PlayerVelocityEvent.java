// Stand-in for the Bukkit API: a player's velocity is about to change.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerVelocityEvent extends PlayerEvent implements Cancellable {
    public PlayerVelocityEvent(Player player) { super(player); }
}
