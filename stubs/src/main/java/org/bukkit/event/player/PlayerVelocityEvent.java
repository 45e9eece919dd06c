// Stand-in for the Bukkit API: a player's velocity is about to change.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerVelocityEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;

    public PlayerVelocityEvent(Player player) { super(player); }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
