// Stand-in for the Bukkit API: an entity with eyes.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

public abstract class LivingEntity extends Entity {
    /**
     * Fixed here, though in Bukkit it shrinks when sneaking.
     */
    private final double eyeHeight;

    protected LivingEntity(UUID uniqueId, Location location, double width, double height, double eyeHeight) {
        super(uniqueId, location, width, height);
        this.eyeHeight = eyeHeight;
    }

    public Location getEyeLocation() {
        Location l = getLocation();
        return new Location(l.getWorld(), l.getX(), l.getY() + eyeHeight, l.getZ(), l.getYaw(), l.getPitch());
    }
}
