// Stand-in for the packet library: listener order, LOWEST first.
package ac.grim.grimac.shaded.com.github.retrooper.packetevents.event;

public enum PacketListenerPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
