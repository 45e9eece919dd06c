// Stand-in for the Bukkit API: a player right-clicks a block.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Block clicked;

    public PlayerInteractEvent(Player player, Block clicked) { super(player); this.clicked = clicked; }

    public Block getClickedBlock() { return clicked; }
}
