// Stand-in for the Bukkit API: a world holding its blocks (air unless set).
package org.bukkit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    private record Pos(int x, int y, int z) {}

    private final String name;
    private final Environment environment;
    private final File folder;
    private final UUID uid;
    private final Map<Pos, Material> blocks = new ConcurrentHashMap<>();

    public World(String name, Environment environment, File folder) {
        this.name = name; this.environment = environment; this.folder = folder;
        // Derived from the name, so equal names give equal ids, unlike a real world, whose random
        // id is kept in uid.dat.
        uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public Environment getEnvironment() { return environment; }
    public File getWorldFolder() { return folder; }
    public int getMaxHeight() { return environment == Environment.NORMAL ? 320 : 256; }
    /**
     * Always true here, unlike Bukkit, where it depends on the chunk being loaded.
     */
    public boolean isChunkLoaded(int chunkX, int chunkZ) { return true; }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Material getType(int x, int y, int z) { return blocks.getOrDefault(new Pos(x, y, z), Material.AIR); }

    public void setType(int x, int y, int z, Material type) {
        if (type == Material.AIR) blocks.remove(new Pos(x, y, z)); else blocks.put(new Pos(x, y, z), type);
    }

    public List<Player> getPlayers() { return Bukkit.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).map(Player.class::cast).toList(); }

    /**
     * Walks the ray block by block and returns the first block that is not air; fluids are passed
     * with NEVER, other non-solid blocks when ignorePassable is set. Null when none.
     */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                         FluidCollisionMode fluids, boolean ignorePassable) {
        double length = direction.length();
        double[] from = {start.getX(), start.getY(), start.getZ()}, dir = {direction.getX() / length, direction.getY() / length, direction.getZ() / length};
        int[] cell = new int[3];
        double[] next = new double[3], delta = new double[3];
        for (int i = 0; i < 3; i++) {
            cell[i] = (int) Math.floor(from[i]);
            delta[i] = dir[i] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dir[i]);
            // Distance along the ray to the first boundary of the start block on this axis.
            next[i] = dir[i] == 0 ? Double.POSITIVE_INFINITY : (dir[i] > 0 ? cell[i] + 1 - from[i] : from[i] - cell[i]) * delta[i];
        }
        // Treats every non-air block as a full cube and reports only the block, unlike Bukkit,
        // which tests block shapes and also gives the hit position and face.
        for (double t = 0; t <= maxDistance; ) {
            Material type = getType(cell[0], cell[1], cell[2]);
            boolean fluid = type == Material.WATER || type == Material.LAVA;
            if (type != Material.AIR && !(fluid ? fluids == FluidCollisionMode.NEVER : ignorePassable && !type.isSolid())) return new RayTraceResult(getBlockAt(cell[0], cell[1], cell[2]));
            int axis = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            t = next[axis];
            next[axis] += delta[axis];
            cell[axis] += dir[axis] > 0 ? 1 : -1;
        }
        return null;
    }
}
