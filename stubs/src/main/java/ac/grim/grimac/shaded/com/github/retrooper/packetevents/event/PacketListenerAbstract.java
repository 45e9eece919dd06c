// Stand-in for the packet library: a packet listener.
package ac.grim.grimac.shaded.com.github.retrooper.packetevents.event;

/**
 * Holds a fixed priority; both packet callbacks do nothing unless overridden.
 */
public abstract class PacketListenerAbstract {
    private final PacketListenerPriority priority;

    public PacketListenerAbstract(PacketListenerPriority priority) { this.priority = priority; }

    public PacketListenerPriority getPriority() { return priority; }
    public void onPacketReceive(PacketReceiveEvent event) {}
    public void onPacketSend(PacketSendEvent event) {}
}
