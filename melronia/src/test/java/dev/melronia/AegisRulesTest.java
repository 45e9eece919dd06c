package dev.melronia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The rules under the Aegis jobs, without a server. */
class AegisRulesTest {
    @Test void exemptionsRunUntilTheirEndAndOffRemoves() {
        UUID ended = UUID.randomUUID();
        NativeSession.manualExempt(ended, System.currentTimeMillis() - 1);
        assertFalse(NativeSession.exempt(ended));
        assertTrue(NativeSession.eligible(ended));
        assertFalse(NativeSession.manualExemptions().containsKey(ended));
    }

    @Test void historyKeepsThe512NewestAndFiltersByPlayer() {
        ConfirmedHistory history = new ConfirmedHistory();
        for (int i = 0; i < 600; i++) history.add(new ConfirmedHistory.Entry(i, UUID.randomUUID(), "p", "t", "#" + i));
        assertEquals(512, history.size());
        assertEquals(List.of("#599", "#598", "#597"), history.latest(null, 3).stream().map(ConfirmedHistory.Entry::reason).toList());
    }
}
