// Stand-in for the Bukkit API: a player right-clicks an entity.
package org.bukkit.event.player;

import org.bukkit.entity.*;
import org.bukkit.event.Cancellable;

public class PlayerInteractEntityEvent extends PlayerEvent implements Cancellable {
    private final Entity clicked;

    public PlayerInteractEntityEvent(Player player, Entity clicked) { super(player); this.clicked = clicked; }

    public Entity getRightClicked() { return clicked; }
}
