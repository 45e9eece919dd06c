package dev.melronia;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;

/** Per-player reach rules for remote block and entity actions; synchronized, as the packet and main threads both call it. */
final class RemoteInteractionRules {
    enum Kind { BLOCK, ENTITY }
    record Point(double x, double y, double z) {}
    record Bounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        /** The unit cube of the block at x, y, z. */
        static Bounds block(int x, int y, int z) { return new Bounds(x, y, z, x + 1, y + 1, z + 1); }
        /** Euclidean distance from the point to the nearest point of the box; 0 inside. */
        double distance(Point p) { double dx = Math.max(0, Math.max(minX - p.x(), p.x() - maxX)), dy = Math.max(0, Math.max(minY - p.y(), p.y() - maxY)), dz = Math.max(0, Math.max(minZ - p.z(), p.z() - maxZ)); return Math.sqrt(dx * dx + dy * dy + dz * dz); }
    }
    /** One sample per tick: nanos from System.nanoTime, ping in ms, interval in ms. */
    record Pose(long nanos, UUID world, Point eye, double blockRange, double entityRange, int ping, double interval, boolean eligible) {}
    record Decision(boolean cancel, boolean kick, long epoch, double distance, double limit, int confirmations) {}
    /** Window is in nanoseconds. Each check names the r17-guard.yml key it guards. */
    record Settings(double allowance, double kickExcess, int confirmations, int maxPing, long window) {
        Settings {
            // Written as "in range" tests so that NaN is refused too.
            if (!(allowance >= 0 && allowance <= 3)) throw new IllegalArgumentException("reach-allowance must be from 0 to 3");
            if (!(kickExcess >= 0 && kickExcess <= 8)) throw new IllegalArgumentException("kick-excess must be from 0 to 8");
            if (confirmations < 1 || confirmations > 20) throw new IllegalArgumentException("confirmations must be from 1 to 20");
            if (maxPing < 50 || maxPing > 2000) throw new IllegalArgumentException("max-ping-ms must be from 50 to 2000");
            if (window < 500_000_000L || window > 60_000_000_000L) throw new IllegalArgumentException("confirmation-window-ms must be from 500 to 60000");
        }
    }
    private final ArrayDeque<Pose> poses = new ArrayDeque<>();
    private final ArrayDeque<Long> hits = new ArrayDeque<>();
    private Settings settings; private long epoch, graceUntil = Long.MIN_VALUE;

    RemoteInteractionRules(Settings settings) { this.settings = settings; }
    synchronized void configure(Settings settings) { this.settings = settings; }
    synchronized long epoch() { return epoch; }
    /** Keeps the newest 40 poses (two seconds of ticks). */
    synchronized void sample(Pose pose) { poses.addLast(pose); if (poses.size() > 40) poses.removeFirst(); }
    synchronized List<Pose> history() { return List.copyOf(poses); }
    /** Starts a new epoch, clears the confirmations and extends grace to at least now + grace. */
    synchronized void reset(long now, long grace) { epoch++; hits.clear(); graceUntil = Math.max(graceUntil, now + grace); }
    synchronized boolean current(long epoch, long now) { return this.epoch == epoch && now >= graceUntil; }
    /**
     * Recent poses are those no older than the newest pose's ping (capped at max-ping-ms) plus two
     * ticks before it, so a lagging client is judged from where it may have stood. The nearest
     * eligible eye in the world decides; past its range plus the allowance the action is cancelled
     * and confirmed, and a kick is asked for once the confirmations in the window reach the
     * setting and the distance passes the limit by the kick excess.
     */
    synchronized Decision evaluate(Kind kind, UUID world, Bounds target, long now) {
        if (now < graceUntil || poses.isEmpty()) return new Decision(false, false, epoch, 0, 0, hits.size());
        Pose newest = poses.peekLast(); long oldest = newest.nanos() - (Math.min(newest.ping(), settings.maxPing()) + 100L) * 1_000_000L;
        Pose best = null; double distance = Double.MAX_VALUE;
        for (Pose pose : poses) {
            if (pose.nanos() < oldest || !pose.eligible() || !pose.world().equals(world)) continue;
            double d = target.distance(pose.eye()); if (d < distance) { distance = d; best = pose; }
        }
        if (best == null) return new Decision(false, false, epoch, 0, 0, hits.size());
        double limit = (kind == Kind.BLOCK ? best.blockRange() : best.entityRange()) + settings.allowance();
        if (distance <= limit) return new Decision(false, false, epoch, distance, limit, hits.size());
        while (!hits.isEmpty() && now - hits.peekFirst() > settings.window()) hits.removeFirst();
        // At most 20 are kept, the highest confirmations setting.
        hits.addLast(now); if (hits.size() > 20) hits.removeFirst();
        return new Decision(true, hits.size() >= settings.confirmations() && distance > limit + settings.kickExcess(), epoch, distance, limit, hits.size());
    }
}
