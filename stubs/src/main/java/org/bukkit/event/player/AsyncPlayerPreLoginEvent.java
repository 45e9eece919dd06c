// Stand-in for the Bukkit API: a login being checked off the main thread.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;
import org.bukkit.event.Event;

/**
 * It inherits isCancelled from the stub Event, though this Bukkit event is not cancellable.
 */
public class AsyncPlayerPreLoginEvent extends Event {
    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }

    private final String name;
    private final InetAddress address;
    private final UUID uniqueId;
    private volatile Result result = Result.ALLOWED;
    private volatile String message = "";

    public AsyncPlayerPreLoginEvent(String name, InetAddress address, UUID uniqueId) {
        this.name = name; this.address = address; this.uniqueId = uniqueId;
    }

    public String getName() { return name; }
    public InetAddress getAddress() { return address; }
    public UUID getUniqueId() { return uniqueId; }
    public Result getLoginResult() { return result; }
    public String getKickMessage() { return message; }
    public void disallow(Result result, String message) { this.result = result; this.message = message; }
}
