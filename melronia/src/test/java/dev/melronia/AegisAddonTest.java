package dev.melronia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DiscordReceiver;
import standin.StandIn;

/** /aegis and the review of sensor evidence, through the stand-in server. */
class AegisAddonTest {
    @TempDir Path dir;
    Path data;
    StandIn server;

    @BeforeEach void start() throws Exception {
        // Connection screening off, so joins need no reputation provider.
        data = Files.createDirectories(dir.resolve("plugins/GrimAC"));
        Files.writeString(data.resolve("anti-vpn.yml"), "enabled: false\n");
        server = StandIn.start(dir, false);
    }

    @AfterEach void stop() { server.stop(); }

    private String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.run(line)).append('\n');
        return out.toString();
    }

    /** Some line printed for `who` contains the text. */
    private static void has(String out, String who, String text) {
        assertTrue(out.lines().anyMatch(l -> l.startsWith("[" + who + "]") && l.contains(text)), () -> "[" + who + "] " + text + " not in:\n" + out);
    }

    /** Sets the path/value pairs in donut.yml; a reload applies them. */
    private void donut(Object... pairs) throws Exception {
        File donut = data.resolve("donut.yml").toFile();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(donut);
        for (int i = 0; i < pairs.length; i += 2) config.set((String) pairs[i], pairs[i + 1]);
        config.save(donut);
    }

    private static String uuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString(); }

    @Test void sensorFlagIsConfirmedUnlessPausedOrExempt() throws Exception {
        run("join Staff", "perm Staff melronia.admin", "join Alex", "join Bob", "join Cara");
        has(run("as Staff aegis alerts"), "to Staff", "Usage: /aegis alerts <on|off>");
        has(run("aegis alerts on"), "console", "Console already receives confirmed detections.");
        has(run("as Staff aegis alerts on"), "to Staff", "Confirmed alerts on.");
        String out = run("move Alex 5 64 0.5", "tick 1");
        has(out, "console", "Confirmed movement.speed for Alex: VL 1");
        has(out, "to Staff", "Confirmed movement.speed for Alex: VL 1");
        // The flag that kicks is confirmed too, after the kick, under the player's known name.
        donut("checks.movement.speed.punishments.2.action", "KICK");
        out = run("renvato reload", "move Alex 10 64 0.5", "tick 1");
        has(out, "kick Alex", "You were kicked for");
        has(out, "console", "Confirmed movement.speed for Alex: VL 2");
        has(out, "to Staff", "Confirmed movement.speed for Alex: VL 2");
        has(run("aegis history Alex"), "console", "movement.speed VL 2");
        has(run("aegis stats"), "console", "Retained confirmed events=2/512; active UUID bans=0; pending actions=0");
        has(run("aegis player Alex"), "console", "confirmed events=2");
        assertFalse(run("aegis pause 60", "move Bob 5 64 0.5", "tick 1").contains("Confirmed movement"));
        assertFalse(run("aegis resume", "aegis exempt Cara 600", "move Cara 5 64 0.5", "tick 1").contains("Confirmed movement"));
        has(run("aegis stats"), "console", "Retained confirmed events=2/512");
        // resume cleared the punishment counters
        has(run("aegis player Alex"), "console", "confirmed events=0");
    }

    @Test void pauseEndsAtItsDeadline() throws Exception {
        run("join Alex");
        has(run("aegis pause 1", "aegis health"), "console", "sanctionsPaused=true");
        assertFalse(run("move Alex 5 64 0.5", "tick 1").contains("Confirmed movement"));
        Thread.sleep(1_100);
        has(run("aegis health"), "console", "sanctionsPaused=false");
        has(run("move Alex 10 64 0.5", "tick 1"), "console", "Confirmed movement.speed for Alex");
    }

    @Test void staffCommandsReportAndAct() throws Exception {
        run("join Alex");
        has(run("aegis help"), "console", "Commands: help, status, engine");
        has(run("aegis player"), "console", "Usage: /aegis player <player|uuid>");
        has(run("aegis baninfo Nobody"), "console", "Unknown player. Use a known name or UUID.");
        String out = run("aegis player Alex");
        has(out, "console", "Alex (" + uuid("Alex") + "): bans=0 active=none confirmed events=0");
        has(out, "console", "World=world Position=0.50, 64.00, 0.50");
        has(run("aegis history Alex"), "console", "No confirmed events recorded.");
        has(run("aegis exempt Alex 600", "aegis exemptions"), "console", uuid("Alex") + " until ");
        has(run("aegis exempt Alex off", "aegis exemptions"), "console", "Active manual exemptions: 0");
        has(run("aegis warn Alex =1+1 \"hi\""), "to Alex", "Staff warning: =1+1 \"hi\"");
        out = run("aegis kick Alex cheating");
        has(out, "kick Alex", "Kicked by staff: cheating");
        has(out, "console", "Staff kick applied to Alex.");
        has(run("aegis kick Alex"), "console", "That player is offline.");
        out = run("aegis export Alex");
        has(out, "console", "exports/confirmed-" + uuid("Alex"));
        File[] files = data.resolve("exports").toFile().listFiles();
        List<String> csv = Files.readAllLines(files[0].toPath());
        assertEquals("time,uuid,name,event,reason", csv.get(0));
        assertTrue(csv.get(1).endsWith(",\"" + uuid("Alex") + "\",\"Alex\",\"kick\",\"cheating\""), csv.get(1));
        // a leading = gets a ' and inner quotes are doubled
        assertTrue(csv.get(2).endsWith(",\"warn\",\"'=1+1 \"\"hi\"\"\""), csv.get(2));
        has(run("aegis clearhistory Alex", "aegis stats"), "console", "Retained confirmed events=0/512");
    }

    @Test void addonCommandsAndCompletion() throws Exception {
        run("join Alex 127.0.0.7", "join Bob 127.0.0.7");
        String out = run("aegis status");
        has(out, "console", "VPN/proxy screening=disabled");
        has(out, "console", "R17 remote-action guard=enabled");
        has(out, "console", "Donut sensor connected");
        has(run("aegis engine"), "console", "Engine GrimAC 1.0.0 on ");
        has(run("aegis ipcheck"), "console", "Usage: /aegis ipcheck <online-player>");
        has(run("aegis ipcheck Alex"), "console", "Alex IP=127.0.0.7 IP-banned=false same IP online=Bob");
        out = run("aegis ban Alex cheating");
        assertTrue(out.contains("[kick Alex]"), out);
        has(out, "console", "Banned Alex for 1d (#");
        has(out, "console", "; IP banned.");
        has(run("aegis unban Alex"), "console", "Unbanned Alex.");
        has(run("aegis unbanip 127.0.0.7"), "console", "IP 127.0.0.7 unbanned.");
        has(run("aegis unbanip 127.0.0.7"), "console", "That IP is not banned.");
        has(run("aegis reset Nobody"), "console", "Unknown player.");
        run("move Bob 5 64 0.5", "tick 1");
        has(run("aegis player Bob"), "console", "confirmed events=1");
        has(run("aegis reset Bob"), "console", "cleared for Bob.");
        has(run("aegis player Bob"), "console", "confirmed events=0");
        has(run("renvato stats Bob"), "console", "Total violations: 0");
        has(run("tab console aegis sta"), "tab", "stats, status");
        has(run("tab console aegis ipcheck B"), "tab", "Bob");
        has(run("as Bob aegis status"), "to Bob", "You need melronia.admin");
    }

    @Test void webhookAndReload() throws Exception {
        has(run("aegis webhook"), "console", "Discord webhook is off");
        DiscordReceiver receiver = new DiscordReceiver(0, post -> { });
        try {
            donut("discord.enabled", true, "discord.webhook-url", "http://127.0.0.1:" + receiver.port() + "/webhook");
            has(run("aegis reload"), "console", "Reloaded anti-vpn.yml, r17-guard.yml and donut.yml.");
            has(run("aegis webhook"), "console", "Test embed sent");
        } finally { receiver.close(); }
        Files.writeString(data.resolve("anti-vpn.yml"), "timeout-ms: 5\n");
        has(run("aegis reload"), "console", "Reload failed: anti-vpn.yml (timeout-ms must be an integer from 100 to 10000.)");
    }

    @Test void bansEscalateAndListInPagesOfTen() {
        String id = UUID.randomUUID().toString();
        for (String length : List.of("1d", "7d", "30d", "permanent")) {
            has(run("aegis ban " + id), "console", " for " + length + " (#");
            has(run("aegis unban " + id), "console", "Unbanned");
        }
        for (int i = 0; i < 11; i++) run("aegis ban " + UUID.randomUUID());
        assertEquals(10, run("aegis listbans").lines().filter(l -> l.contains("active=#")).count());
        String out = run("aegis listbans 2");
        has(out, "console", "Active UUID bans: 11; page 2");
        assertEquals(1, out.lines().filter(l -> l.contains("active=#")).count());
        has(run("aegis listbans 3"), "console", "No active UUID bans on this page.");
        has(run("aegis listbans 0"), "console", "between 1 and 100000");
    }
}
