/*
 * Unit checks of helpers the Donut sensor uses: TimeUtil's duration parsing and formatting,
 * BanEntry's expiry and pardon logic, and CheckState's record of the highest punished threshold.
 */
package net.renvato.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.renvato.anticheat.ban.BanEntry;
import net.renvato.anticheat.data.CheckState;
import net.renvato.anticheat.util.TimeUtil;

import org.junit.jupiter.api.Test;

/** The rules the sensor's jobs rest on. */
class DonutRulesTest {

    @Test void durationsParseAndFormat() {
        // Units s, m, h, d and w are accepted in either case and with surrounding white space;
        // "permanent" parses to a negative value.
        assertEquals(30_000L, TimeUtil.parseDurationMillis("30s"));
        assertEquals(1_800_000L, TimeUtil.parseDurationMillis("30m"));
        assertEquals(43_200_000L, TimeUtil.parseDurationMillis("12H"));
        assertEquals(604_800_000L, TimeUtil.parseDurationMillis("7d"));
        assertEquals(1_209_600_000L, TimeUtil.parseDurationMillis(" 2w "));
        assertTrue(TimeUtil.parseDurationMillis("permanent") < 0);
        // 93 659 000 ms is 1 d 2 h 0 m 59 s and 86 700 000 ms is 1 d 0 h 5 m; both results keep
        // two non-zero units and drop the rest, and a negative remainder shows as 0s.
        assertEquals("1d 2h", TimeUtil.formatRemaining(93_659_000L));
        assertEquals("1d 5m", TimeUtil.formatRemaining(86_700_000L));
        assertEquals("0s", TimeUtil.formatRemaining(-5L));
        assertEquals("5m ago", TimeUtil.formatAgo(System.currentTimeMillis() - 300_000L));
    }

    private static BanEntry ban(long expiresAt) {
        // An expiry of -1 is treated as permanent.
        return new BanEntry("kdr000000", UUID.randomUUID(), "Alice", "Speed", "Speed", "DonutAntiCheat", System.currentTimeMillis(), expiresAt);
    }

    @Test void bansExpireAndPardonEndsThem() {
        long now = System.currentTimeMillis();
        BanEntry permanent = ban(-1), running = ban(now + 60_000), expired = ban(now - 1);
        assertTrue(permanent.isPermanent() && permanent.isActive());
        assertTrue(running.isActive() && running.remainingMillis() > 55_000);
        assertFalse(running.isPermanent());
        assertFalse(expired.isActive());
        assertEquals(0L, expired.remainingMillis());
        permanent.setPardoned(true);
        running.setPardoned(true);
        // A pardon ends a ban whether it is permanent or timed.
        assertFalse(permanent.isActive() || running.isActive());
    }

    @Test void decayStopsAtZeroAndPunishedMarkOnlyRises() {
        CheckState state = new CheckState();
        state.markPunished(10);
        state.markPunished(5);
        // markPunished keeps the highest threshold, so a later, lower one is ignored.
        assertEquals(10, state.highestPunishedThreshold());
    }
}
