package dev.melronia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandIn;
import standin.VpnProvider;

class VpnGateServerTest {
    @TempDir Path dir;
    VpnProvider provider;
    StandIn server;
    final String endpoint = System.getProperty("melronia.vpn.endpoint");

    /** The provider lists 203.0.113.5 as a VPN; a down one is closed before the server starts. */
    void start(boolean providerUp, String antiVpn) throws Exception {
        provider = new VpnProvider(0, Files.writeString(dir.resolve("vpn.txt"), "203.0.113.5 vpn\n"));
        System.setProperty("melronia.vpn.endpoint", "http://127.0.0.1:" + provider.port() + "/v2/");
        if (!providerUp) provider.close();
        if (antiVpn != null) Files.writeString(Files.createDirectories(dir.resolve("server/plugins/GrimAC")).resolve("anti-vpn.yml"), antiVpn);
        server = StandIn.start(dir.resolve("server"), false);
    }

    @AfterEach void stop() {
        if (server != null) server.stop();
        if (provider != null) provider.close();
        if (endpoint == null) System.clearProperty("melronia.vpn.endpoint"); else System.setProperty("melronia.vpn.endpoint", endpoint);
    }

    /** Runs a line, then ticks until text is printed. */
    String until(String line, String text) { String out = server.run(line); return out.contains(text) ? out : out + "\n" + server.await(text, 5_000); }

    boolean online(String name) {
        for (int i = 0; i < 100 && Bukkit.getPlayerExact(name) == null; i++) server.await("\u0000", 50);
        return Bukkit.getPlayerExact(name) != null;
    }

    YamlConfiguration file() { return YamlConfiguration.loadConfiguration(dir.resolve("server/plugins/GrimAC/anti-vpn.yml").toFile()); }

    @Test void listedVpnIsRefusedAndCleanAddressJoins() throws Exception {
        start(true, null);
        String out = until("join Eve 203.0.113.5", "[refused Eve]");
        assertTrue(out.contains("[refused Eve] VPN / Proxy Connection Blocked") && out.contains("Reason: VPN"), out);
        assertNull(Bukkit.getPlayerExact("Eve"));
        server.run("join Bob 198.51.100.7");
        assertTrue(online("Bob"));
    }

    @Test void providerDownFollowsTheFailurePolicy() throws Exception {
        start(false, "allow-on-lookup-failure: false\n");
        String out = until("join Eve 198.51.100.8", "[refused Eve]");
        assertTrue(out.contains("[refused Eve] Connection Verification Unavailable"), out);
        assertNull(Bukkit.getPlayerExact("Eve"));
        Files.writeString(dir.resolve("server/plugins/GrimAC/anti-vpn.yml"), "allow-on-lookup-failure: true\n");
        assertFalse(server.run("aegis reload").contains("anti-vpn.yml ("));
        server.run("join Bob 198.51.100.9");
        assertTrue(online("Bob"));
    }

    @Test void vpnCommandsReportActAndPersist() throws Exception {
        start(true, null);
        assertTrue(server.run("aegis vpn status").contains("[console] MelroNia » VPN/proxy screening=enabled"));
        assertTrue(server.run("aegis vpn off").contains("[console] MelroNia » VPN/proxy screening disabled."));
        assertFalse(file().getBoolean("enabled"));
        server.run("join Vic 203.0.113.5");
        assertTrue(online("Vic"), "screening is off");
        assertTrue(server.run("aegis vpn on").contains("VPN/proxy screening enabled."));
        assertTrue(file().getBoolean("enabled"));
        assertTrue(until("aegis vpn check 203.0.113.5", "203.0.113.5: ").contains("[console] MelroNia » 203.0.113.5: BLOCKED (VPN)"));
        assertTrue(until("aegis vpn check Vic", "203.0.113.5: ").contains("203.0.113.5: BLOCKED (VPN)"));
        assertTrue(server.run("aegis vpn clearcache").contains("Connection reputation cache cleared."));
        assertTrue(server.run("aegis vpn status").contains("cached IPs=0"));
        assertTrue(server.run("aegis vpn allow 203.0.113.5").contains("IP added to the connection allowlist."));
        assertEquals(List.of("203.0.113.5"), file().getStringList("allowed-ips"));
        assertTrue(until("aegis vpn check 203.0.113.5", "203.0.113.5: ").contains("203.0.113.5: ALLOWED (Allowlisted)"));
        assertTrue(server.run("aegis vpn unallow 203.0.113.5").contains("IP removed from the connection allowlist."));
        assertEquals(List.of(), file().getStringList("allowed-ips"));
        assertTrue(server.run("aegis vpn check nobody-here").contains("[console] MelroNia » Supply a literal IP or an online player."));
    }
}
