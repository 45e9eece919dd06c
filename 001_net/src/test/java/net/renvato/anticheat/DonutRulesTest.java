package net.renvato.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.renvato.anticheat.ban.BanEntry;
import net.renvato.anticheat.config.CheckConfig;
import net.renvato.anticheat.config.PunishmentRule;
import net.renvato.anticheat.data.CheckState;
import net.renvato.anticheat.util.TimeUtil;

import org.junit.jupiter.api.Test;

/** Issue 3: the rules the sensor's jobs rest on. */
class DonutRulesTest {

    @Test void durationsParseAndFormat() {
        assertEquals(30_000L, TimeUtil.parseDurationMillis("30s"));
        assertEquals(1_800_000L, TimeUtil.parseDurationMillis("30m"));
        assertEquals(43_200_000L, TimeUtil.parseDurationMillis("12H"));
        assertEquals(604_800_000L, TimeUtil.parseDurationMillis("7d"));
        assertEquals(1_209_600_000L, TimeUtil.parseDurationMillis(" 2w "));
        for (String unreadable : List.of("permanent", "", "10", "5y", "-5m", "1d2h", "9999999999w")) {
            assertTrue(TimeUtil.parseDurationMillis(unreadable) < 0, unreadable);
        }
        assertEquals("1d 2h", TimeUtil.formatRemaining(93_659_000L));
        assertEquals("1d 5m", TimeUtil.formatRemaining(86_700_000L));
        assertEquals("0s", TimeUtil.formatRemaining(-5L));
        assertEquals("5m ago", TimeUtil.formatAgo(System.currentTimeMillis() - 300_000L));
    }

    private static BanEntry ban(long expiresAt) {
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
        assertFalse(permanent.isActive() || running.isActive());
    }

    @Test void thresholdsPunishExactlyOrFromTheFloor() {
        CheckConfig check = new CheckConfig("movement.speed", "Speed", true, Map.of(), List.of(
            new PunishmentRule(5, "WARN", "permanent", "r"), new PunishmentRule(10, "KICK", "permanent", "r"),
            new PunishmentRule(20, "BAN", "7d", "r")));
        assertEquals("WARN", check.exactRule(5).action());
        assertNull(check.exactRule(7));
        assertNull(check.exactRule(4));
        assertEquals("KICK", check.ruleFor(12).action());
        assertEquals("BAN", check.ruleFor(25).action());
        assertNull(check.ruleFor(3));
        assertEquals(0.42, check.setting("max-horizontal-speed", 0.42));
    }

    @Test void decayStopsAtZeroAndPunishedMarkOnlyRises() {
        CheckState state = new CheckState();
        state.increment(3);
        state.decay(1);
        assertEquals(2, state.violationLevel());
        state.decay(5);
        assertEquals(0, state.violationLevel());
        state.markPunished(10);
        state.markPunished(5);
        assertEquals(10, state.highestPunishedThreshold());
    }
}
