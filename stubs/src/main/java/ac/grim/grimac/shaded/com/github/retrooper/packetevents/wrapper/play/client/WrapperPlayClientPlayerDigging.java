// Stand-in for the packet library: reads a PLAYER_DIGGING packet.
package ac.grim.grimac.shaded.com.github.retrooper.packetevents.wrapper.play.client;

import ac.grim.grimac.shaded.com.github.retrooper.packetevents.event.PacketReceiveEvent;
import ac.grim.grimac.shaded.com.github.retrooper.packetevents.protocol.player.DiggingAction;
import ac.grim.grimac.shaded.com.github.retrooper.packetevents.util.Vector3i;

public final class WrapperPlayClientPlayerDigging {
    private final DiggingAction action;
    private final Vector3i blockPosition;

    /**
     * Fields come from the values the event was built with, in order, unlike packetevents, which
     * decodes them from the packet's bytes.
     */
    public WrapperPlayClientPlayerDigging(PacketReceiveEvent event) { action = (DiggingAction) event.field(0); blockPosition = (Vector3i) event.field(1); }

    public DiggingAction getAction() { return action; }
    public Vector3i getBlockPosition() { return blockPosition; }
}
