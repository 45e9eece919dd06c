/*
 * Tests VpnReputation against a fake lookup that counts its calls, so each test can tell whether
 * an answer came from the cache or from a new lookup. screen() returns a future of a Decision. The
 * tests cover how each Kind maps to an outcome, the allowlist, cache lifetimes for answers and
 * failures, eviction by size, timeouts, sharing of concurrent lookups and parsing of literal
 * addresses. VpnGate.Settings parsing is checked here as well.
 */
package dev.melronia;

import static org.junit.jupiter.api.Assertions.*;

import dev.melronia.VpnReputation.*;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class VpnReputationTest {
    final AtomicInteger calls = new AtomicInteger();

    /**
     * Arguments as used: the lookup timeout in ms, a 60 s lifetime for answers, the failure
     * lifetime, the cache size, and an allowlist whose IPv6 entry is in the full form that
     * literal() produces.
     */
    static Policy policy(int timeout, long errorCache, int max) { return new Policy(true, true, false, timeout, 60_000, errorCache, max, Set.of("10.0.0.8", "2001:db8:0:0:0:0:0:1"), ""); }
    static InetAddress ip(String text) { return VpnReputation.literal(text); }
    static Decision get(VpnReputation r, String text) throws Exception { return r.screen(ip(text)).get(3, TimeUnit.SECONDS); }

    /** A lookup from the last octet: 1 VPN, 2 proxy, 3 Tor, 4 fails, else clean. */
    VpnReputation reputation(Policy policy) {
        // Only the fourth address byte is read; allowlisted addresses never reach this switch, so
        // the IPv6 case needs no entry.
        return new VpnReputation(policy, (address, p) -> { calls.incrementAndGet(); return switch (address.getAddress()[3]) {
            case 1 -> Kind.VPN; case 2 -> Kind.PROXY; case 3 -> Kind.TOR; case 4 -> throw new IOException("down"); default -> Kind.CLEAN; }; });
    }

    @Test void kindsFollowThePolicyAndAllowlist() throws Exception {
        VpnReputation r = reputation(policy(1000, 1000, 10));
        assertEquals(new Decision(Outcome.BLOCKED, "VPN"), get(r, "10.0.0.1"));
        assertEquals(new Decision(Outcome.BLOCKED, "Proxy"), get(r, "10.0.0.2"));
        assertEquals(new Decision(Outcome.ALLOWED, "Tor"), get(r, "10.0.0.3"));
        assertEquals(new Decision(Outcome.ALLOWED, "Clean"), get(r, "10.0.0.9"));
        assertEquals(new Decision(Outcome.ALLOWED, "Allowlisted"), get(r, "10.0.0.8"));
        assertEquals(Outcome.ALLOWED, get(r, "2001:db8::1").outcome());
        assertEquals(4, calls.get(), "allow-listed addresses are not looked up");
    }

    @Test void answersAndFailuresAreCachedForTheirTimes() throws Exception {
        VpnReputation r = reputation(policy(1000, 500, 10));
        get(r, "10.0.0.1"); get(r, "10.0.0.1");
        Decision failed = get(r, "10.0.0.4");
        assertEquals(Outcome.UNKNOWN, failed.outcome()); assertEquals("Lookup failed: down", failed.reason());
        assertEquals(failed, get(r, "10.0.0.4"));
        // Each address was looked up once; the repeats, including the failure, came from the
        // cache.
        assertEquals(2, calls.get());
        assertEquals(new Health(2, 2, 2, 1, 0), r.health());
        // 600 ms outlasts the 500 ms failure lifetime but not the 60 s answer lifetime.
        Thread.sleep(600);
        get(r, "10.0.0.4"); get(r, "10.0.0.1");
        assertEquals(3, calls.get(), "the failure expired, the answer did not");
        r.clearCache(); get(r, "10.0.0.1");
        assertEquals(4, calls.get());
    }

    @Test void oldestEntryIsEvicted() throws Exception {
        VpnReputation r = reputation(policy(1000, 1000, 2));
        // With room for two entries, 5, 6 and 7 are looked up and 7 evicts 5; 6 is still cached,
        // and 5 is looked up again, giving four calls.
        for (String last : new String[] {"5", "6", "7", "6", "5"}) get(r, "10.0.0." + last);
        assertEquals(4, calls.get());
    }

    @Test void slowLookupTimesOutAndConcurrentCallersShareOne() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The lookup blocks until release is counted down, which takes longer than the 200 ms
        // timeout.
        VpnReputation r = new VpnReputation(policy(200, 1000, 10), (a, p) -> { calls.incrementAndGet(); release.await(); return Kind.VPN; });
        CompletableFuture<Decision> first = r.screen(ip("10.0.0.1")), second = r.screen(ip("10.0.0.1"));
        // A second screen while the first is pending gets the same future.
        assertSame(first, second);
        assertEquals(1, r.health().pendingIps());
        assertEquals(Decision.unknown("Lookup timed out"), first.get(2, TimeUnit.SECONDS));
        assertEquals(Outcome.UNKNOWN, get(r, "10.0.0.1").outcome(), "a timeout is cached as a failure");
        assertEquals(1, calls.get());
        assertEquals(new Health(1, 1, 1, 1, 0), r.health());
        // Releases the blocked lookup thread and shuts the reputation down.
        release.countDown(); r.close();
    }

    @Test void failurePolicyAndShippedDefaults() throws Exception {
        YamlConfiguration c = new YamlConfiguration();
        c.loadFromString("allow-on-lookup-failure: false\n");
        assertFalse(VpnGate.Settings.from(c).allowFailure());
        c.loadFromString("allow-on-lookup-failure: 'no'\n");
        // A quoted string is not accepted as a boolean.
        assertThrows(IllegalArgumentException.class, () -> VpnGate.Settings.from(c));
    }

    @Test void literalsOnly() {
        assertEquals("192.0.2.10", ip(" 192.0.2.10 ").getHostAddress());
        assertEquals("2001:db8:0:0:0:0:0:1", ip("2001:DB8::1").getHostAddress());
        assertEquals("0:0:0:0:0:0:0:1", ip("::1").getHostAddress());
        // Host names are refused, so no name lookup is done.
        assertThrows(IllegalArgumentException.class, () -> VpnReputation.literal("localhost"));
    }
}
