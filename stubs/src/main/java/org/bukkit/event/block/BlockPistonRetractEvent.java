// Stand-in for the Bukkit API: a piston retracts.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockPistonRetractEvent extends BlockEvent {
    public BlockPistonRetractEvent(Block piston) { super(piston); }
}
