/*
 * Ties the GrimAC loader's lifecycle to the MelroNia add-ons. onLoad publishes the static instance
 * and prepares settings before GrimAC loads. onEnable starts GrimAC, then the connection screen,
 * the addon, DonutAntiCheat and the interaction guard, in that order. The connection screen and
 * the interaction guard only log when their setup throws. onDisable skips any that are null and
 * tears the parts down before GrimAC itself.
 */
package dev.melronia;

import ac.grim.grimac.platform.bukkit.GrimACBukkitLoaderPlugin;

import java.io.File;
import java.io.IOException;

import net.renvato.anticheat.DonutAntiCheat;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.event.HandlerList;

/** Plugin entry point that loads GrimAC and starts the MelroNia add-ons. */
public final class AegisPlugin extends GrimACBukkitLoaderPlugin {
    /**
     * Set in onLoad and cleared in onDisable's finally block, so instance() returns null outside
     * that span.
     */
    private static AegisPlugin instance;
    private DonutAntiCheat donut;
    private VpnGate vpn;
    private NativeGuard guard;

    public static AegisPlugin instance() { return instance; }
    public DonutAntiCheat donut() { return donut; }
    VpnGate vpn() { return vpn; }
    NativeGuard guard() { return guard; }

    @Override
    public void onLoad() {
        instance = this;
        // Runs before super.onLoad, so these steps finish before GrimAC's own load. A migration
        // failure becomes an IllegalStateException and aborts loading.
        NativeConfig.install(this);
        try {
            PresentationConfig.migrate(getDataFolder().toPath());
        } catch (IOException error) {
            throw new IllegalStateException("Cannot migrate MelroNia presentation settings", error);
        }
        super.onLoad();
    }

    /**
     * The first call builds VpnGate and registers it as a listener once, and later calls reload
     * the existing instance without registering it again. If the constructor throws, vpn stays
     * null and the next call tries again.
     */
    void reloadConnectionGuard() throws IOException {
        if (vpn == null) {
            vpn = new VpnGate(this);
            Bukkit.getPluginManager().registerEvents(vpn, this);
        } else {
            vpn.reload();
        }
    }

    @Override
    public void onEnable() {
        super.onEnable();
        try {
            reloadConnectionGuard();
        } catch (IOException error) {
            // Enabling continues. vpn is left null if it was never built, or the previous instance
            // stays in place if only its reload failed.
            getLogger().warning("Connection screening unavailable; correct anti-vpn.yml and use /aegis reload.");
        }
        AegisGrimAddon.install(this);
        donut = new DonutAntiCheat();
        donut.onEnable();
        AegisGrimAddon.connectDonut(donut);
        // The bundled logo is written only when absent, so a replaced file in the data folder is
        // kept.
        if (!new File(getDataFolder(), "aegis-logo.png").exists()) {
            saveResource("aegis-logo.png", false);
        }
        AegisGrimAddon.configureBranding();
        try {
            // If construction throws, guard stays null and enabling continues; onDisable checks
            // for that.
            guard = new NativeGuard(this);
        } catch (IOException error) {
            getLogger().severe("R17 interaction protection did not enable: " + error.getMessage());
        }
        getLogger().info("R17-NATIVE-GUARD1: MelroNia detection, packet prevention and remote interaction protection. Use /aegis guard status.");
        // Broadcasts a credit line every 12000 ticks.
        getServer().getScheduler().runTaskTimer(this, () -> getServer().broadcastMessage(
                ChatColor.translateAlternateColorCodes('&', "&eMade by @sample_author")), 12_000L, 12_000L);
    }

    @Override
    public void onDisable() {
        // guard and vpn are nulled after closing so a repeated disable does not close them twice.
        // super.onDisable sits in try/finally so the static instance is cleared even if it throws.
        if (guard != null) { guard.close(); guard = null; }
        if (vpn != null) { HandlerList.unregisterAll(vpn); vpn.close(); vpn = null; }
        if (donut != null) {
            HandlerList.unregisterAll(donut);
            getServer().getScheduler().cancelTasks(donut);
            donut.onDisable();
        }
        AegisGrimAddon.shutdown();
        try {
            super.onDisable();
        } finally {
            instance = null;
        }
    }
}
