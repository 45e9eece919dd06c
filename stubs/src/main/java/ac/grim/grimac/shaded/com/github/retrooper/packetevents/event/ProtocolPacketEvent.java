// Stand-in for the packet library: a packet passing to or from a user.
package ac.grim.grimac.shaded.com.github.retrooper.packetevents.event;

import ac.grim.grimac.shaded.com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import ac.grim.grimac.shaded.com.github.retrooper.packetevents.protocol.player.User;

public abstract class ProtocolPacketEvent {
    private final User user;
    private final PacketTypeCommon type;
    private final Object[] fields;
    private volatile boolean cancelled;

    protected ProtocolPacketEvent(User user, PacketTypeCommon type, Object... fields) { this.user = user; this.type = type; this.fields = fields; }

    public User getUser() { return user; }
    public PacketTypeCommon getPacketType() { return type; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
    /** Stand-in: the packet's fields in order, read by the wrappers. */
    public Object field(int index) { return fields[index]; }
}
