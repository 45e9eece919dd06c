// Stand-in for the packet library: entry point, also its API object.
package ac.grim.grimac.shaded.com.github.retrooper.packetevents;

import ac.grim.grimac.shaded.com.github.retrooper.packetevents.event.EventManager;

public final class PacketEvents {
    private static final PacketEvents API = new PacketEvents();
    private final EventManager eventManager = new EventManager();

    public static PacketEvents getAPI() { return API; }
    public EventManager getEventManager() { return eventManager; }
}
