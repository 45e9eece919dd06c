// Stand-in for the packet library: a packet the server receives from a user.
package ac.grim.grimac.shaded.com.github.retrooper.packetevents.event;

import ac.grim.grimac.shaded.com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import ac.grim.grimac.shaded.com.github.retrooper.packetevents.protocol.player.User;

public class PacketReceiveEvent extends ProtocolPacketEvent {
    public PacketReceiveEvent(User user, PacketTypeCommon type, Object... fields) { super(user, type, fields); }
}
