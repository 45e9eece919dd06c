// Stand-in for the packet library: the connection of one player.
package ac.grim.grimac.shaded.com.github.retrooper.packetevents.protocol.player;

import java.util.UUID;

public final class User {
    private final UUID uuid;
    private final int entityId;

    public User(UUID uuid, int entityId) { this.uuid = uuid; this.entityId = entityId; }

    public UUID getUUID() { return uuid; }
    public int getEntityId() { return entityId; }
}
