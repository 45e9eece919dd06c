package dev.melronia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Issue 4: the rules under the Aegis jobs, without a server. */
class AegisRulesTest {
    @Test void exemptionsRunUntilTheirEndAndOffRemoves() {
        UUID running = UUID.randomUUID(), ended = UUID.randomUUID();
        NativeSession.manualExempt(running, System.currentTimeMillis() + 60_000);
        NativeSession.manualExempt(ended, System.currentTimeMillis() - 1);
        assertTrue(NativeSession.exempt(running));
        assertFalse(NativeSession.health(running));
        assertFalse(NativeSession.exempt(ended));
        assertTrue(NativeSession.health(ended));
        assertTrue(NativeSession.manualExemptions().containsKey(running));
        assertFalse(NativeSession.manualExemptions().containsKey(ended));
        NativeSession.manualExempt(running, 0);
        assertFalse(NativeSession.exempt(running));
    }

    @Test void historyKeepsThe512NewestAndFiltersByPlayer() {
        ConfirmedHistory history = new ConfirmedHistory();
        UUID even = UUID.randomUUID(), odd = UUID.randomUUID();
        for (int i = 0; i < 600; i++) history.add(new ConfirmedHistory.Entry(i, i % 2 == 0 ? even : odd, "p", "t", "#" + i));
        assertEquals(512, history.size());
        assertEquals(List.of("#599", "#598", "#597"), history.latest(null, 3).stream().map(ConfirmedHistory.Entry::reason).toList());
        List<ConfirmedHistory.Entry> odds = history.latest(odd, 600);
        assertEquals(256, odds.size());
        assertTrue(odds.stream().allMatch(e -> e.player().equals(odd)));
        assertEquals("#89", odds.get(255).reason());
        history.clear(even);
        assertEquals(256, history.size());
        assertTrue(history.latest(even, 10).isEmpty());
    }
}
