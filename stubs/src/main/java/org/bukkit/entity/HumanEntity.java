// Stand-in for the Bukkit API: a human entity (the only kind is Player).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

public abstract class HumanEntity extends LivingEntity {
    protected HumanEntity(UUID uniqueId, Location location) { super(uniqueId, location, 0.6, 1.8, 1.62); }
}
