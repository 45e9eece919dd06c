// Stand-in for the Bukkit API: an entity with a position and a box.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.*;
import org.bukkit.util.BoundingBox;

public abstract class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final int entityId = IDS.incrementAndGet();
    private final UUID uniqueId;
    private final double width, height;
    private volatile Location location;

    protected Entity(UUID uniqueId, Location location, double width, double height) {
        this.uniqueId = uniqueId; this.location = location; this.width = width; this.height = height;
    }

    public UUID getUniqueId() { return uniqueId; }
    public int getEntityId() { return entityId; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    /**
     * This always succeeds and fires no event, whereas for a player Bukkit fires a
     * PlayerTeleportEvent that can cancel it.
     */
    public boolean teleport(Location to) { location = to.clone(); return true; }

    public BoundingBox getBoundingBox() {
        Location l = location;
        return new BoundingBox(l.getX() - width / 2, l.getY(), l.getZ() - width / 2, l.getX() + width / 2, l.getY() + height, l.getZ() + width / 2);
    }
}
