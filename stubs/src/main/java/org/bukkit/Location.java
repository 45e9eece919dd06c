// Stand-in for the Bukkit API: a position and rotation in a world.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

/**
 * Fields are final, with no setters, unlike Bukkit's Location, which is mutable through methods
 * such as setX and add.
 */
public class Location {
    private final World world;
    private final double x, y, z;
    private final float yaw, pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0f, 0f); }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public Block getBlock() { return world.getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    public Vector toVector() { return new Vector(x, y, z); }
    @Override public Location clone() { return new Location(world, x, y, z, yaw, pitch); }

    /** Unit vector of the facing: yaw 0 looks to +Z, yaw 90 to -X, pitch 90 straight down. */
    public Vector getDirection() {
        double yawRad = Math.toRadians(yaw), pitchRad = Math.toRadians(pitch), xz = Math.cos(pitchRad);
        return new Vector(-xz * Math.sin(yawRad), -Math.sin(pitchRad), xz * Math.cos(yawRad));
    }

    public double distance(Location other) { return Math.sqrt(distanceSquared(other)); }

    public double distanceSquared(Location other) {
        if (other == null || other.world != world) throw new IllegalArgumentException("Cannot measure distance between different worlds");
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
