/*
 * Checks RemoteInteractionRules, which decides from a history of sampled player poses whether a
 * block or entity interaction lies beyond reach and should be cancelled, and when repeated far
 * overshoots add up to a kick. Each test builds the rules through rules(), which seeds one
 * eligible pose near the origin at time zero. It then adds poses with sample() and asks evaluate()
 * at later times. Times are written in milliseconds and scaled to nanoseconds by MS, so the order
 * of samples and evaluations in each test matters.
 */
package dev.melronia;

import static org.junit.jupiter.api.Assertions.*;

import dev.melronia.RemoteInteractionRules.*;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class RemoteInteractionRulesTest {
    static final UUID W = UUID.randomUUID();
    /**
     * Nanoseconds per millisecond; every time passed to Pose, evaluate, reset and current is in
     * nanoseconds.
     */
    static final long MS = 1_000_000L;
    static final Bounds FAR = Bounds.block(20, 64, 0), NEAR = Bounds.block(7, 64, 0);

    static Pose pose(long ms, double x, int ping, boolean eligible) { return new Pose(ms * MS, W, new Point(x, 65.62, 0.5), 4.5, 3, ping, 50, eligible); }
    /**
     * Arguments follow the key order checked in settingsRefused: 1.25 reach allowance, kick excess
     * 2, the given confirmations, a 200 ms maximum ping and a 1000 ms confirmation window.
     */
    static RemoteInteractionRules rules(int confirmations) { RemoteInteractionRules r = new RemoteInteractionRules(new Settings(1.25, 2, confirmations, 200, 1000 * MS)); r.sample(pose(0, 0.5, 0, true)); return r; }

    @Test void beyondReachCancelsWithinDoesNot() {
        RemoteInteractionRules r = rules(3);
        Decision d = r.evaluate(Kind.BLOCK, W, NEAR, 10 * MS);
        // 5.75 is the pose's 4.5 plus the 1.25 allowance, and the block at x 7 lies beyond that
        // from the pose at x 0.5.
        assertTrue(d.cancel()); assertEquals(5.75, d.limit(), 1e-9);
        assertFalse(r.evaluate(Kind.BLOCK, W, Bounds.block(5, 64, 0), 20 * MS).cancel());
        // A world UUID other than the poses' world is not cancelled.
        assertFalse(r.evaluate(Kind.BLOCK, UUID.randomUUID(), FAR, 30 * MS).cancel());
        r.sample(pose(50, 0.5, 0, false));
        r.sample(pose(200, 0.5, 0, false));
        // With only ineligible poses sampled since, the far block is let through.
        assertFalse(r.evaluate(Kind.BLOCK, W, FAR, 210 * MS).cancel());
    }

    @Test void pingCoversOlderPoses() {
        RemoteInteractionRules r = rules(3);
        r.sample(pose(150, 30, 0, true));
        assertTrue(r.evaluate(Kind.ENTITY, W, NEAR, 160 * MS).cancel());
        r.sample(pose(200, 30, 100, true));
        assertFalse(r.evaluate(Kind.ENTITY, W, Bounds.block(3, 64, 0), 210 * MS).cancel());
        assertEquals(3, r.history().size());
        for (int i = 0; i < 50; i++) r.sample(pose(300 + i, 0.5, 0, true));
        // The 50 new poses run from 300 to 349 ms; keeping the newest 40 drops the three earlier
        // poses and the first ten new ones, leaving 310 ms first.
        assertEquals(40, r.history().size()); assertEquals(310 * MS, r.history().get(0).nanos());
    }

    @Test void graceAndEpochs() {
        RemoteInteractionRules r = rules(3);
        long epoch = r.epoch();
        r.reset(0, 1000 * MS);
        assertNotEquals(epoch, r.epoch());
        assertFalse(r.evaluate(Kind.BLOCK, W, FAR, 500 * MS).cancel());
        assertFalse(r.current(r.epoch(), 500 * MS));
        r.reset(100 * MS, 100 * MS);
        assertFalse(r.current(r.epoch(), 999 * MS));
        // The later, shorter reset does not end the grace early: current turns true only at 1000
        // ms, and only for the newest epoch.
        assertTrue(r.current(r.epoch(), 1000 * MS));
        assertFalse(r.current(epoch, 1000 * MS));
        assertTrue(r.evaluate(Kind.BLOCK, W, FAR, 1000 * MS).cancel());
    }

    @Test void confirmationsInWindow() {
        RemoteInteractionRules r = rules(2);
        assertFalse(r.evaluate(Kind.BLOCK, W, FAR, 0).kick());
        Decision d = r.evaluate(Kind.BLOCK, W, FAR, 1500 * MS);
        assertEquals(1, d.confirmations()); assertFalse(d.kick());
        d = r.evaluate(Kind.BLOCK, W, FAR, 1600 * MS);
        assertEquals(2, d.confirmations()); assertTrue(d.kick());
        d = r.evaluate(Kind.BLOCK, W, NEAR, 1700 * MS);
        // NEAR is cancelled but overshoots too little to kick.
        assertTrue(d.cancel()); assertFalse(d.kick());
        r.reset(1800 * MS, 0);
        // reset clears the count, so the next far hit starts again at one.
        assertEquals(1, r.evaluate(Kind.BLOCK, W, FAR, 1900 * MS).confirmations());
    }

    @Test void settingsRefused() {
        assertRefused("reach-allowance", () -> new Settings(Double.NaN, 2, 3, 200, 4000 * MS));
        assertRefused("kick-excess", () -> new Settings(1, 9, 3, 200, 4000 * MS));
        assertRefused("confirmations", () -> new Settings(1, 2, 0, 200, 4000 * MS));
        assertRefused("max-ping-ms", () -> new Settings(1, 2, 3, 10, 4000 * MS));
        assertRefused("confirmation-window-ms", () -> new Settings(1, 2, 3, 200, 100 * MS));
    }

    /**
     * Each refusal message must begin with the setting's key.
     */
    static void assertRefused(String key, Runnable r) { assertTrue(assertThrows(IllegalArgumentException.class, r::run).getMessage().startsWith(key)); }
}
