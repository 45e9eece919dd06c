/*
 * Checks break and place timing. A break is tested two ways: the interval since the previous break
 * against min-break-delay-ms, and the count within a one-second window against
 * max-blocks-per-second. Both tests run on every break, so a single break can raise two
 * world.nuker flags. A placement is tested only on its interval. All timestamps and counters live
 * in PlayerData.
 */
package net.renvato.anticheat.listener;

import net.renvato.anticheat.DonutAntiCheat;
import net.renvato.anticheat.config.CheckConfig;
import net.renvato.anticheat.data.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;

/**
 * World-interaction checks: {@code world.nuker} (mass block breaking) and
 * {@code world.fast-place} (block spamming).
 */
public final class WorldListener implements Listener {

    private final DonutAntiCheat plugin;

    public WorldListener(DonutAntiCheat plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        if (player.hasPermission("renvato.bypass")) {
            return;
        }
        CheckConfig config = plugin.configManager().check("world.nuker");
        if (config == null || !config.enabled()) {
            return;
        }
        PlayerData data = plugin.playerDataManager().get(player.getUniqueId());
        long now = System.currentTimeMillis();
        // Both casts truncate the configured values: 60.7 becomes 60 ms, and 12.9 becomes 12
        // blocks.
        long minDelay = (long) config.setting("min-break-delay-ms", 60.0);
        int maxPerSecond = (int) config.setting("max-blocks-per-second", 12.0);

        long previous = data.lastBlockBreakMillis();
        // Stored before the comparison; a previous value of 0 means this is the first break, which
        // is never flagged on its interval.
        data.setLastBlockBreakMillis(now);
        if (previous != 0L && (now - previous) < minDelay) {
            plugin.violationManager().flag(player, "world.nuker", (now - previous) + "ms between breaks");
        }

        // Per-second window.
        if (now - data.blocksBrokenWindowStart() > 1000L) {
            // The window restarts only when a break comes more than 1000 ms after its start. It is
            // therefore anchored to the first break after a gap rather than sliding: with a start
            // at 0, a break at 1001 opens a new window.
            data.setBlocksBrokenWindowStart(now);
            data.setBlocksBrokenThisSecond(0);
        }
        data.setBlocksBrokenThisSecond(data.blocksBrokenThisSecond() + 1);
        // With the default of 12, the 13th break in a window flags, and each further break in that
        // same window flags again.
        if (data.blocksBrokenThisSecond() > maxPerSecond) {
            plugin.violationManager().flag(player, "world.nuker", data.blocksBrokenThisSecond() + " blocks/s");
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        if (player.hasPermission("renvato.bypass")) {
            return;
        }
        CheckConfig config = plugin.configManager().check("world.fast-place");
        if (config == null || !config.enabled()) {
            return;
        }
        PlayerData data = plugin.playerDataManager().get(player.getUniqueId());
        long now = System.currentTimeMillis();
        long minDelay = (long) config.setting("min-place-delay-ms", 40.0);

        long previous = data.lastBlockPlaceMillis();
        data.setLastBlockPlaceMillis(now);
        // For example, with the default of 40, placements at 2000 and 2025 are 25 ms apart, which
        // is below 40, so the second is flagged with "25ms between placements".
        if (previous != 0L && (now - previous) < minDelay) {
            plugin.violationManager().flag(player, "world.fast-place", (now - previous) + "ms between placements");
        }
    }
}
