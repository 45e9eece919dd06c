// Stand-in for the packet library: a packet the server sends to a user.
package ac.grim.grimac.shaded.com.github.retrooper.packetevents.event;

import ac.grim.grimac.shaded.com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import ac.grim.grimac.shaded.com.github.retrooper.packetevents.protocol.player.User;

public class PacketSendEvent extends ProtocolPacketEvent {
    public PacketSendEvent(User user, PacketTypeCommon type, Object... fields) { super(user, type, fields); }
}
