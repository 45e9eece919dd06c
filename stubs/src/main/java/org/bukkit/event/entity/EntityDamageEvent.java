// Stand-in for the Bukkit API: an entity takes damage.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.*;

public class EntityDamageEvent extends Event implements Cancellable {
    /**
     * Only two causes here, while Bukkit's enum has many more.
     */
    public enum DamageCause { ENTITY_ATTACK, ENTITY_SWEEP_ATTACK }

    private final Entity entity;
    private final DamageCause cause;

    public EntityDamageEvent(Entity entity, DamageCause cause) { this.entity = entity; this.cause = cause; }

    public Entity getEntity() { return entity; }
    public DamageCause getCause() { return cause; }
}
