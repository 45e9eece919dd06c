package dev.melronia;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Manual sanction exemptions, read from the packet thread and the main thread. */
final class NativeSession {
    /** Player to the end of the exemption in epoch milliseconds. */
    private static final Map<UUID, Long> exemptions = new ConcurrentHashMap<>();

    /** An end of 0 removes the exemption. */
    static void manualExempt(UUID id, long until) { if (until == 0L) exemptions.remove(id); else exemptions.put(id, until); }
    /** Drops expired exemptions and returns a copy of the running ones. */
    static Map<UUID, Long> manualExemptions() { long now = System.currentTimeMillis(); exemptions.values().removeIf(until -> until <= now); return Map.copyOf(exemptions); }
    static boolean exempt(UUID id) { Long until = exemptions.get(id); return until != null && until > System.currentTimeMillis(); }
    /** Eligible for automatic sanctions: not exempt, and sanctions are not paused. */
    static boolean eligible(UUID id) { return !exempt(id) && !AegisGrimAddon.remoteActionSanctionsPaused(); }
}
