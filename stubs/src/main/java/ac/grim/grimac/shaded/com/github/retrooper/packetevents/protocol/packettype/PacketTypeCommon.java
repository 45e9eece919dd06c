// Stand-in for the packet library: any packet type.
package ac.grim.grimac.shaded.com.github.retrooper.packetevents.protocol.packettype;

public interface PacketTypeCommon {}
