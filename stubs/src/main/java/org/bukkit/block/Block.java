// Stand-in for the Bukkit API: a block; equal when world and coordinates match.
package org.bukkit.block;

import java.util.Objects;
import org.bukkit.*;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Material getType() { return world.getType(x, y, z); }
    /**
     * Only stores the material, without the physics updates that Bukkit's setType applies by
     * default.
     */
    public void setType(Material type) { world.setType(x, y, z, type); }
    public Location getLocation() { return new Location(world, x, y, z); }

    @Override public boolean equals(Object other) {
        return other instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }
    @Override public int hashCode() { return Objects.hash(world.getName(), x, y, z); }
}
