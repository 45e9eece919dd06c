package net.renvato.anticheat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DiscordReceiver;
import standin.StandIn;

/** The Donut sensor's jobs, through the stand-in server. */
class DonutSensorTest {
    @TempDir Path dir;
    Path data;
    StandIn server;
    /**
     * Counts speed() calls so each move lands 3 blocks beyond the last.
     */
    int step;

    @BeforeEach void screeningOff() throws Exception {
        data = Files.createDirectories(dir.resolve("plugins/GrimAC"));
        // Written before the server starts, so the plug-in reads screening as off.
        Files.writeString(data.resolve("anti-vpn.yml"), "enabled: false\n");
    }

    @AfterEach void stop() { if (server != null) server.stop(); }

    /** donut.yml made from the bundled defaults with the given path/value pairs changed. */
    private void config(Object... pairs) throws Exception {
        YamlConfiguration yml = new YamlConfiguration();
        // Starts from the bundled defaults so only the named paths differ from them.
        yml.loadFromString(new String(getClass().getResourceAsStream("/donut-default.yml").readAllBytes(), StandardCharsets.UTF_8));
        // Pairs are a path, then a value; an odd trailing path would throw on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) yml.set((String) pairs[i], pairs[i + 1]);
        yml.save(data.resolve("donut.yml").toFile());
    }

    private String start(boolean luckPerms, String... lines) throws Exception {
        server = StandIn.start(dir, luckPerms);
        return run(lines);
    }

    private String run(String... lines) {
        StringBuilder out = new StringBuilder();
        // Joins each line's output with newlines in order, so one search covers all of them.
        for (String line : lines) out.append(server.run(line)).append('\n');
        return out.toString();
    }

    /** One sideways move of 3 blocks on the ground: one movement.speed flag. */
    private String speed(String name) { return run("move " + name + " " + (0.5 + 3 * ++step) + " 64 0.5 ground"); }

    /** Two placements within a millisecond or so: one world.fast-place flag. */
    private String placeTwice(String name) { return run("place " + name + " 1 65 1 STONE", "place " + name + " 2 65 1 STONE"); }

    /**
     * The failure message is built lazily, only when the assertion fails.
     */
    private static void has(String out, String text) { assertTrue(out.contains(text), () -> text + " not in:\n" + out); }

    private String stats(String name) { return run("renvato stats " + name); }

    @Test void movementFlagsSpeedAndFlight() throws Exception {
        start(false, "join Alice");
        // 45 falling moves in air, 0.5 blocks each, must not count as flight.
        for (int i = 1; i <= 45; i++) run("move Alice 0.5 " + (64 - i * 0.5) + " 0.5 air");
        assertFalse(stats("Alice").contains("Flight:"));
        // 41 rising moves of 0.1 in air are expected to flag flight exactly once.
        for (int i = 1; i <= 41; i++) run("move Alice 0.5 " + (64 + i * 0.1) + " 0.5 air");
        speed("Alice");
        has(stats("Alice"), "Flight: 1 VL");
        has(stats("Alice"), "Speed: 1 VL");
    }

    @Test void combatFlagsReachAndKillAura() throws Exception {
        // The later check of exactly 1 VL shows that this first hit, at 3.85 blocks while facing
        // along x, does not flag reach.
        start(false, "join Alice", "join Bob", "teleport Bob 3.85 64 0.5", "look Alice -90 0", "attack Alice Bob");
        // At 6.5 blocks the hit flags reach once.
        run("teleport Bob 6.5 64 0.5", "attack Alice Bob");
        has(stats("Alice"), "Reach: 1 VL");
        run("teleport Bob 0.5 64 1.3", "look Alice 0 80", "attack Alice Bob");
        // Hitting Bob while looking steeply down, then from behind with a sweep and a plain hit,
        // is expected to give one Kill Aura flag.
        run("teleport Bob 0.5 64 2.5", "look Alice 180 0", "attack Alice Bob sweep", "attack Alice Bob");
        has(stats("Alice"), "Kill Aura: 1 VL");
    }

    @Test void fastInventoryClicksFlag() throws Exception {
        // Two clicks in a row are enough for one flag.
        start(false, "join Alice", "click Alice", "click Alice");
        has(stats("Alice"), "Fast Inventory: 1 VL");
    }

    @Test void nukerAndFastPlaceFlag() throws Exception {
        // Two blocks are set, then broken back to back.
        start(false, "join Alice", "block 1 64 1 STONE", "block 2 64 1 STONE", "break Alice 1 64 1", "break Alice 2 64 1");
        placeTwice("Alice");
        has(stats("Alice"), "Nuker: 1 VL");
        has(stats("Alice"), "Fast Place: 1 VL");
    }

    @Test void levelsRiseAndPunishAtExactThresholds() throws Exception {
        // Levels 2 and 4 get WARN and KICK; other levels keep their defaults.
        config("checks.movement.speed.punishments.2.action", "WARN", "checks.movement.speed.punishments.4.action", "KICK");
        start(false, "join Alice");
        // One tick lets the alert for the first flag print; at VL 1 no warning is due.
        String first = speed("Alice") + run("tick 1");
        assertTrue(first.lines().anyMatch(l -> l.contains("Alice") && l.contains("movement.speed")), first);
        assertFalse(first.contains("Warning"), first);
        has(stats("Alice"), "Speed: 1 VL");
        has(speed("Alice"), "[to Alice] [MelroNia] Warning: unfair advantage detected (Speed, VL 2)");
        assertFalse(speed("Alice").contains("Warning"));
        // VL 2 warns, VL 3 does nothing and VL 4 kicks, each exactly at its threshold.
        has(speed("Alice"), "[kick Alice] ");
    }

    @Test void levelsDecayWhenIdle() throws Exception {
        // Decay starts after one idle second and then steps every second.
        config("settings.decay-idle-seconds", 1, "settings.decay-interval-seconds", 1);
        start(false, "join Alice");
        speed("Alice");
        speed("Alice");
        has(stats("Alice"), "Speed: 2 VL");
        // Sleeping 1.1 s leaves the player idle longer than the one-second setting before the
        // ticks run decay.
        Thread.sleep(1_100);
        // Twenty ticks lower the level by one, from 2 to 1.
        run("tick 20");
        has(stats("Alice"), "Speed: 1 VL");
        // Another twenty take it to zero, and the check leaves the stats.
        run("tick 20");
        assertFalse(stats("Alice").contains("Speed:"));
    }

    @Test void bannedPlayerIsRefusedAlsoAfterRestart() throws Exception {
        // A one-hour ban on the first fast-place flag.
        config("checks.world.fast-place.punishments.1.action", "BAN", "checks.world.fast-place.punishments.1.duration", "1h");
        start(false, "join Alice");
        has(placeTwice("Alice"), "[kick Alice] You have been banned from MelroNia.");
        String refused = run("join Alice");
        // Just after the ban, under an hour remains, shown as 59m.
        has(refused, "[refused Alice] Time Remaining: 59m");
        has(refused, "[refused Alice] Ban ID: #kdr");
        server.stop();
        // Restarting on the same directory shows the ban was saved to disk.
        server = StandIn.start(dir, false);
        has(run("join Alice"), "[refused Alice] You have been banned from MelroNia.");
        has(run("renvato unban Alice"), "Alice has been unbanned.");
        // A second unban finds nothing to lift.
        has(run("renvato unban Alice"), "Alice is not banned.");
        assertFalse(run("join Alice").contains("[refused"));
    }

    @Test void renvatoCommandsAndCompletion() throws Exception {
        start(false, "join Alice", "join Bob");
        has(run("renvato"), "/renvato stats <player> - view violation analytics");
        has(run("renvato reload"), "Configuration reloaded.");
        // Bob has no permissions, so reload is refused.
        has(run("as Bob renvato reload"), "[to Bob] You do not have permission");
        speed("Alice");
        has(run("renvato vl Alice"), "Speed: 1 VL");
        has(run("renvato stats"), "Usage: /renvato stats <player>");
        has(run("renvato stats Nobody"), "Player must be online");
        // Tab completion is checked for a partial subcommand and for unban's player argument.
        has(run("tab console renvato st"), "[tab] stats");
        has(run("tab console renvato unban "), "Alice");
    }

    @Test void banHistoryOpensAndIgnoresClicks() throws Exception {
        // No duration is set, so the ban shows as PERMANENT below.
        config("checks.world.fast-place.punishments.1.action", "BAN");
        start(false, "join Alice", "join Staff", "perm Staff renvato.admin");
        placeTwice("Alice");
        String gui = run("as Staff renvato banhistory Alice");
        has(gui, "[inventory Staff] Ban History: Alice");
        has(gui, "Banned for: Fast Place");
        has(gui, "PERMANENT");
        // Clicks in the history inventory are cancelled.
        has(run("click Staff"), "[cancelled] InventoryClickEvent");
        // The GUI command is refused from the console.
        has(run("renvato banhistory Alice"), "only be used in-game");
        has(run("as Staff renvato banhistory"), "Usage: /renvato banhistory <player>");
    }

    @Test void susListsHighestFirstWithGroup() throws Exception {
        start(true, "join Alice", "join Bob", "join Staff", "group Alice vip");
        speed("Bob");
        speed("Alice");
        speed("Alice");
        has(run("as Staff sus"), "You do not have permission");
        // After renvato.sus is granted, Alice with two Speed flags must be listed before Bob with
        // one.
        String sus = run("perm Staff renvato.sus", "as Staff sus");
        int alice = sus.indexOf("» Alice (vip) - Speed (x2)"), bob = sus.indexOf("» Bob");
        assertTrue(alice >= 0 && bob > alice, sus);
    }

    @Test void offendLogsListsAndCompletes() throws Exception {
        start(false, "join Alice", "join Staff", "perm Staff renvato.offend");
        has(run("as Staff offend Alice x-ray"), "Alice has been logged for X-Ray by Staff.");
        has(run("as Staff offend history Alice"), "» X-Ray by Staff (");
        // A name that never joined is refused.
        has(run("as Staff offend Nobody fly"), "never joined");
        has(run("as Staff offend Alice"), "Usage: /offend <player> <reason>");
        has(run("tab Staff offend Alice "), "X-Ray");
        // Logged offenses survive a restart.
        server.stop();
        server = StandIn.start(dir, false);
        has(run("offend history Alice"), "X-Ray by Staff");
    }

    @Test void bansAndOffensesReachDiscord() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        // A local receiver on a free port collects each webhook post as text.
        DiscordReceiver discord = new DiscordReceiver(0, got::add);
        try {
            config("discord.enabled", true, "discord.webhook-url", "http://127.0.0.1:" + discord.port() + "/webhook",
                "checks.world.fast-place.punishments.1.action", "BAN");
            start(false, "join Alice", "join Staff", "perm Staff renvato.offend", "as Staff offend Alice fly");
            placeTwice("Alice");
            // The posts do not arrive within the command's output, so this waits up to 5 s for
            // both messages.
            for (int i = 0; i < 100 && got.size() < 2; i++) Thread.sleep(50);
            String all = String.join("\n", got);
            has(all, "[discord] MelroNia: Offense Logged - MelroNia | **Player:** Alice / **Reason:** Fly / **Logged by:** Staff");
            has(all, "[discord] MelroNia: Player Banned | **Player:** Alice / **Check:** Fast Place");
            has(all, "| #C0392B");
        } finally {
            discord.close();
        }
    }
}
