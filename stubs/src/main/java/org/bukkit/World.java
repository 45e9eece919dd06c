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
        uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public Environment getEnvironment() { return environment; }
    public File getWorldFolder() { return folder; }
    public int getMaxHeight() { return environment == Environment.NORMAL ? 320 : 256; }
    public boolean isChunkLoaded(int chunkX, int chunkZ) { return true; }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Material getType(int x, int y, int z) { return blocks.getOrDefault(new Pos(x, y, z), Material.AIR); }

    public void setType(int x, int y, int z, Material type) {
        if (type == Material.AIR) blocks.remove(new Pos(x, y, z)); else blocks.put(new Pos(x, y, z), type);
    }

    public List<Player> getPlayers() { return Bukkit.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).map(Player.class::cast).toList(); }

    /**
     * Steps along the ray in 1/100 block steps and returns the first block that is not air; fluids
     * are passed with NEVER, other non-solid blocks when ignorePassable is set. Null when none.
     */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                         FluidCollisionMode fluids, boolean ignorePassable) {
        double length = direction.length();
        Block last = null;
        for (double t = 0; t <= maxDistance; t += 0.01) {
            Block block = getBlockAt((int) Math.floor(start.getX() + direction.getX() / length * t),
                    (int) Math.floor(start.getY() + direction.getY() / length * t),
                    (int) Math.floor(start.getZ() + direction.getZ() / length * t));
            if (block.equals(last)) continue;
            last = block;
            Material type = block.getType();
            boolean fluid = type == Material.WATER || type == Material.LAVA;
            if (type == Material.AIR || (fluid ? fluids == FluidCollisionMode.NEVER : ignorePassable && !type.isSolid())) continue;
            return new RayTraceResult(block);
        }
        return null;
    }
}
