/*
 * Holds the mutable state that listeners share for one player: per-check CheckState objects,
 * movement and combat snapshots, and interaction timestamps with their counters. Most listeners
 * read a previous value and then overwrite it with the current one, so each getter and setter pair
 * works as a one-event memory between calls. The maps are handed out directly, and callers change
 * them in place.
 */
package net.renvato.anticheat.data;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;

/**
 * Mutable state tracked for every online player. All check-relevant values live
 * here so listeners and checks share a single source of truth.
 */
public final class PlayerData {

    private final UUID uuid;

    // Persistent violation levels & punishment history
    private final Map<String, CheckState> checkStates = new HashMap<>();

    // Movement snapshots
    private Location lastLocation;
    /**
     * Starts at construction time rather than 0.
     */
    private long lastGroundedMillis = System.currentTimeMillis();
    /**
     * MovementListener counts non-descending airborne move events here. It resets the count to 0
     * on any grounded, in-water or climbing move, and after each flight flag.
     */
    private int airTicks = 0;

    // Combat snapshots (used by combat checks)
    private long lastAttackMillis = 0L;
    private float lastYawAtAttack = 0f;
    /**
     * Maps each target's UUID to the last time it was attacked, in milliseconds. The combat check
     * adds an entry on every hit and removes entries older than 1000 ms, so the map's size is the
     * number of distinct targets hit in the last second.
     */
    private final Map<UUID, Long> recentTargets = new HashMap<>();

    // Inventory / interaction snapshots
    private long lastInventoryClickMillis = 0L;
    /**
     * 0 means no break has been recorded yet, and WorldListener skips its delay check in that
     * case; the same holds for placements in the next field.
     */
    private long lastBlockBreakMillis = 0L;
    private long lastBlockPlaceMillis = 0L;
    /**
     * Counts breaks in the current window; WorldListener sets it back to 0 when a break arrives
     * more than 1000 ms after the window start below.
     */
    private int blocksBrokenThisSecond = 0;
    /**
     * Starts at construction time, so the first window opens when the data object is created.
     */
    private long blocksBrokenWindowStart = System.currentTimeMillis();

    /**
     * Only ever increases; nothing shown here resets it.
     */
    private int totalViolations = 0;

    public PlayerData(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID uuid() {
        return uuid;
    }

    /**
     * Creates the CheckState lazily on first lookup, so this never returns null, and later calls
     * with the same name return the same instance.
     */
    public CheckState state(String checkName) {
        return checkStates.computeIfAbsent(checkName, key -> new CheckState());
    }

    /**
     * Returns the live map, not a copy, so changes made through it change the stored state.
     */
    public Map<String, CheckState> checkStates() {
        return checkStates;
    }

    public Location lastLocation() {
        return lastLocation;
    }

    public void setLastLocation(Location location) {
        this.lastLocation = location;
    }

    public long lastGroundedMillis() {
        return lastGroundedMillis;
    }

    public void setLastGroundedMillis(long millis) {
        this.lastGroundedMillis = millis;
    }

    public int airTicks() {
        return airTicks;
    }

    public void setAirTicks(int airTicks) {
        this.airTicks = airTicks;
    }

    public long lastAttackMillis() {
        return lastAttackMillis;
    }

    public void setLastAttackMillis(long lastAttackMillis) {
        this.lastAttackMillis = lastAttackMillis;
    }

    public float lastYawAtAttack() {
        return lastYawAtAttack;
    }

    public void setLastYawAtAttack(float yaw) {
        this.lastYawAtAttack = yaw;
    }

    public Map<UUID, Long> recentTargets() {
        return recentTargets;
    }

    public long lastInventoryClickMillis() {
        return lastInventoryClickMillis;
    }

    public void setLastInventoryClickMillis(long millis) {
        this.lastInventoryClickMillis = millis;
    }

    public long lastBlockBreakMillis() {
        return lastBlockBreakMillis;
    }

    public void setLastBlockBreakMillis(long millis) {
        this.lastBlockBreakMillis = millis;
    }

    public long lastBlockPlaceMillis() {
        return lastBlockPlaceMillis;
    }

    public void setLastBlockPlaceMillis(long millis) {
        this.lastBlockPlaceMillis = millis;
    }

    public int blocksBrokenThisSecond() {
        return blocksBrokenThisSecond;
    }

    public void setBlocksBrokenThisSecond(int count) {
        this.blocksBrokenThisSecond = count;
    }

    public long blocksBrokenWindowStart() {
        return blocksBrokenWindowStart;
    }

    public void setBlocksBrokenWindowStart(long millis) {
        this.blocksBrokenWindowStart = millis;
    }

    public void incrementTotalViolations() {
        totalViolations++;
    }

    public int totalViolations() {
        return totalViolations;
    }
}
