// Stand-in for the packet library: packet listeners and their dispatch by priority.
package ac.grim.grimac.shaded.com.github.retrooper.packetevents.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.Bukkit;

/**
 * Listeners are kept in registration order; each priority from LOWEST to MONITOR in turn hands the
 * event to its listeners, logging any RuntimeException and going on.
 */
public final class EventManager {
    private final List<PacketListenerAbstract> listeners = new CopyOnWriteArrayList<>();

    public PacketListenerAbstract registerListener(PacketListenerAbstract listener) { listeners.add(listener); return listener; }
    public void unregisterListener(PacketListenerAbstract listener) { listeners.remove(listener); }

    public void callEvent(ProtocolPacketEvent event) {
        for (PacketListenerPriority priority : PacketListenerPriority.values()) {
            for (PacketListenerAbstract listener : listeners) {
                if (listener.getPriority() != priority) continue;
                try {
                    if (event instanceof PacketReceiveEvent receive) listener.onPacketReceive(receive);
                    else listener.onPacketSend((PacketSendEvent) event);
                } catch (RuntimeException error) {
                    Bukkit.getLogger().log(Level.WARNING, "Packet listener failed on " + event.getPacketType(), error);
                }
            }
        }
    }
}
