/*
 * Drives two checks from each move event. Exempt players and moves between worlds are skipped
 * first. Then the horizontal X/Z distance goes to the speed check, which compares it against the
 * configured maximum scaled by the Speed effect plus a 35% grace band. The vertical change goes to
 * the flight check, which counts consecutive non-descending airborne moves in PlayerData.airTicks
 * and flags once the count passes the limit.
 */
package net.renvato.anticheat.listener;

import dev.melronia.BukkitCompatibility;

import net.renvato.anticheat.DonutAntiCheat;
import net.renvato.anticheat.config.CheckConfig;
import net.renvato.anticheat.data.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;

/**
 * Hooks {@link PlayerMoveEvent} to drive the movement checks:
 * {@code movement.speed} and {@code movement.flight}.
 *
 * <p>Every check is O(1) per move event.</p>
 */
public final class MovementListener implements Listener {

    private final DonutAntiCheat plugin;

    public MovementListener(DonutAntiCheat plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (player.hasPermission("renvato.bypass") || player.isFlying() || BukkitCompatibility.isGliding(player)
                || player.isInsideVehicle() || player.getAllowFlight()) {
            return;
        }
        // Coordinates from different worlds cannot be compared, so a move between worlds is
        // skipped.
        if (event.getFrom().getWorld() != event.getTo().getWorld()) {
            return;
        }

        PlayerData data = plugin.playerDataManager().get(player.getUniqueId());
        double dx = event.getTo().getX() - event.getFrom().getX();
        double dz = event.getTo().getZ() - event.getFrom().getZ();
        // Only X and Z are used, so jumping or falling never adds to the speed figure.
        double horizontal = Math.sqrt(dx * dx + dz * dz);

        checkSpeed(player, horizontal);
        checkFlight(player, data, event.getTo().getY() - event.getFrom().getY());
    }

    private void checkSpeed(Player player, double horizontal) {
        CheckConfig config = plugin.configManager().check("movement.speed");
        if (config == null || !config.enabled()) {
            return;
        }
        double maxSpeed = config.setting("max-horizontal-speed", 0.42);
        // With the default 0.42 and Speed II (amplifier 1, bonus 0.40), the limit becomes 0.588.
        // With the grace band that is 0.7938, and a move is flagged only above that.
        double speed = maxSpeed * (1.0 + effectBonus(player));
        // 35% grace band on top of the allowed speed.
        if (horizontal > speed * 1.35) {
            plugin.violationManager().flag(player, "movement.speed",
                String.format("%.2f blocks/tick", horizontal));
        }
    }

    private void checkFlight(Player player, PlayerData data, double vertical) {
        CheckConfig config = plugin.configManager().check("movement.flight");
        if (config == null || !config.enabled()) {
            return;
        }
        int maxAirTicks = (int) config.setting("max-air-time-ticks", 40.0);
        // Being in water or climbing counts as supported, not airborne.
        boolean airborne = !player.isOnGround()
            && !BukkitCompatibility.isInWater(player)
            && !BukkitCompatibility.isClimbing(player);

        if (airborne) {
            // Descending moves are falling, not hovering: they neither count nor clear the counter.
            if (vertical < 0) {
                return;
            }
            // One increment per other move event while airborne.
            data.setAirTicks(data.airTicks() + 1);
            // With the default of 40, the 41st counted move flags. The reset means another 41
            // counted moves are needed before the next flag.
            if (data.airTicks() > maxAirTicks) {
                plugin.violationManager().flag(player, "movement.flight", data.airTicks() + " ticks airborne");
                data.setAirTicks(0);
            }
        } else {
            // Any supported move clears the counter, so a short touch of the ground restarts the
            // count.
            data.setAirTicks(0);
        }
    }

    private double effectBonus(Player player) {
        PotionEffect speed = BukkitCompatibility.speedEffect(player);
        // Each Speed level adds 0.20: Speed I (amplifier 0) gives 0.20, Speed II gives 0.40, and a
        // null effect gives 0.
        return speed == null ? 0.0 : (speed.getAmplifier() + 1) * 0.20;
    }
}
