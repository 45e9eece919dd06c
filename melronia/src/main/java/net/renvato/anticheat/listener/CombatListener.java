package net.renvato.anticheat.listener;

import java.util.Map;
import java.util.UUID;

import net.renvato.anticheat.DonutAntiCheat;
import net.renvato.anticheat.config.CheckConfig;
import net.renvato.anticheat.data.PlayerData;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Combat checks: {@code combat.reach} and {@code combat.killaura}. Both hook
 * {@link EntityDamageByEntityEvent} because reach/angle can only be evaluated
 * at the moment of an attack.
 */
public final class CombatListener implements Listener {

    private final DonutAntiCheat plugin;

    public CombatListener(DonutAntiCheat plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        // Only direct player attacks on living entities are checked; projectile hits have the
        // projectile as damager, and sweep hits another cause, so both are ignored.
        if (!(event.getDamager() instanceof Player attacker) || !(event.getEntity() instanceof LivingEntity target)
                || event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
            return;
        }
        if (attacker.hasPermission("renvato.bypass")) {
            return;
        }
        PlayerData data = plugin.playerDataManager().get(attacker.getUniqueId());
        // Both checks run before the attack time and yaw are saved, so they still see the previous
        // attack's values.
        checkReach(attacker, target, data);
        checkKillAura(attacker, target, data);

        data.setLastAttackMillis(System.currentTimeMillis());
        data.setLastYawAtAttack(attacker.getLocation().getYaw());
    }

    private void checkReach(Player attacker, LivingEntity target, PlayerData data) {
        CheckConfig config = plugin.configManager().check("combat.reach");
        if (config == null || !config.enabled()) {
            return;
        }
        double maxReach = config.setting("max-reach-distance", 3.3);
        // Measured from the eye to the nearest point of the target's hitbox; 3.3 blocks is the
        // fallback passed to the config lookup.
        Location eye = attacker.getEyeLocation();
        double distance = nearestPoint(target.getBoundingBox(), eye.getX(), eye.getY(), eye.getZ())
            .subtract(eye.toVector()).length();
        if (distance > maxReach) {
            plugin.violationManager().flag(attacker, "combat.reach",
                String.format("%.2f blocks", distance));
        }
    }

    private void checkKillAura(Player attacker, LivingEntity target, PlayerData data) {
        CheckConfig config = plugin.configManager().check("combat.killaura");
        if (config == null || !config.enabled()) {
            return;
        }
        double maxAngle = config.setting("max-attack-angle", 70.0);
        double angleToTarget = angleBetween(attacker, target);
        boolean badAngle = angleToTarget > maxAngle;

        // Rate-check: too many distinct targets attacked too fast.
        long currentMillis = System.currentTimeMillis();
        Map<UUID, Long> recentTargets = data.recentTargets();
        // The current target is recorded before pruning, so it always counts; hitting it again
        // only refreshes its time.
        recentTargets.put(target.getUniqueId(), currentMillis);
        // Drops targets not hit within the last 1000 ms, leaving distinct targets from the past
        // second.
        recentTargets.entrySet().removeIf(entry -> (currentMillis - entry.getValue()) > 1000L);
        int maxTargetsPerSecond = (int) config.setting("max-targets-per-second", 4.0);
        // With the default of 4, a fifth distinct target within one second flags.
        boolean tooManyTargets = recentTargets.size() > maxTargetsPerSecond;

        if (badAngle || tooManyTargets) {
            // When both conditions hold, only the angle is reported.
            String details = badAngle
                ? String.format("%.0f° off-target", angleToTarget)
                : recentTargets.size() + " targets/s";
            plugin.violationManager().flag(attacker, "combat.killaura", details);
        }
    }

    private double angleBetween(Player attacker, LivingEntity target) {
        Location eye = attacker.getEyeLocation();
        Vector facing = eye.getDirection().normalize();
        // Aims at the hitbox point nearest to where the look ray is at the target's eye distance,
        // so hitting the edge of a wide or tall entity is not off-angle.
        double ahead = eye.distance(target.getEyeLocation());
        Vector toTarget = nearestPoint(target.getBoundingBox(), eye.getX() + facing.getX() * ahead,
            eye.getY() + facing.getY() * ahead, eye.getZ() + facing.getZ() * ahead)
            .subtract(eye.toVector()).normalize();
        // Clamped because rounding can push the dot product of two unit vectors just outside [-1,
        // 1], where acos returns NaN.
        double dot = Math.max(-1.0, Math.min(1.0, facing.dot(toTarget)));
        // 0 degrees means looking straight at the target's hitbox; 180 means facing directly away.
        return Math.toDegrees(Math.acos(dot));
    }

    /** The point of the box nearest to the given point; the point itself when inside. */
    private static Vector nearestPoint(BoundingBox box, double x, double y, double z) {
        return new Vector(
            Math.max(box.getMinX(), Math.min(box.getMaxX(), x)),
            Math.max(box.getMinY(), Math.min(box.getMaxY(), y)),
            Math.max(box.getMinZ(), Math.min(box.getMaxZ(), z)));
    }
}
