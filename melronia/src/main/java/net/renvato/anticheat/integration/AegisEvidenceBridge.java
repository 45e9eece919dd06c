/*
 * Forwards a positive violation level for a player to a GrimAC addon method found by reflection,
 * caching that method across calls. Any failure is swallowed, and only the first one is logged.
 */
package net.renvato.anticheat.integration;

import java.lang.reflect.Method;
import java.util.UUID;

import net.renvato.anticheat.DonutAntiCheat;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class AegisEvidenceBridge {
    /**
     * Looked up once and reused; volatile so a method cached by one thread is seen by others.
     */
    private static volatile Method accept;
    /**
     * Set on the first failure so later failures stay silent.
     */
    private static boolean warned;

    public static void accept(int vl, Player player, String check, String info, DonutAntiCheat donut) {
        // A zero level, as sent for disabled checks, is ignored.
        if (vl <= 0 || player == null) return;
        try {
            Plugin grim = Bukkit.getPluginManager().getPlugin("GrimAC");
            // Checked on every call, before any lookup, so an absent or disabled GrimAC means
            // nothing is forwarded.
            if (grim == null || !grim.isEnabled()) return;
            Method m = accept;
            if (m == null) {
                // Loaded through GrimAC's class loader, because the addon class is only visible
                // there.
                Class<?> owner = Class.forName("dev.melronia.AegisGrimAddon", true, grim.getClass().getClassLoader());
                m = owner.getMethod("acceptDonut", UUID.class, String.class, int.class, Object.class);
                accept = m;
            }
            // The null receiver calls acceptDonut as a static method, with the plugin passed as a
            // plain Object.
            m.invoke(null, player.getUniqueId(), check, vl, donut);
        } catch (Throwable t) {
            if (!warned) {
                warned = true;
                donut.getLogger().warning("Aegis shared review unavailable; sensor will not punish independently: " + t.getClass().getSimpleName());
            }
        }
    }
}
