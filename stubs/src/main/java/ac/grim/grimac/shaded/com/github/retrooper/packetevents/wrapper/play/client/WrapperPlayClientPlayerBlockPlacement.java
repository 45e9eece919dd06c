// Stand-in for the packet library: reads a PLAYER_BLOCK_PLACEMENT packet.
package ac.grim.grimac.shaded.com.github.retrooper.packetevents.wrapper.play.client;

import ac.grim.grimac.shaded.com.github.retrooper.packetevents.event.PacketReceiveEvent;
import ac.grim.grimac.shaded.com.github.retrooper.packetevents.util.Vector3i;

public final class WrapperPlayClientPlayerBlockPlacement {
    private final Vector3i blockPosition;
    private final int faceId;

    public WrapperPlayClientPlayerBlockPlacement(PacketReceiveEvent event) { blockPosition = (Vector3i) event.field(0); faceId = (Integer) event.field(1); }

    public Vector3i getBlockPosition() { return blockPosition; }
    /** 0..5 = down, up, north, south, west, east. */
    public int getFaceId() { return faceId; }
}
