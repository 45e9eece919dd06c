// Stand-in for the packet library: reads an ENTITY_VELOCITY packet.
package ac.grim.grimac.shaded.com.github.retrooper.packetevents.wrapper.play.server;

import ac.grim.grimac.shaded.com.github.retrooper.packetevents.event.PacketSendEvent;

public final class WrapperPlayServerEntityVelocity {
    private final int entityId;

    public WrapperPlayServerEntityVelocity(PacketSendEvent event) { entityId = (Integer) event.field(0); }

    public int getEntityId() { return entityId; }
}
