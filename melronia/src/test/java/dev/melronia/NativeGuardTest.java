package dev.melronia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandIn;

class NativeGuardTest {
    @TempDir Path dir;
    StandIn s;

    static String yml(String action) { return "action: " + action + "\nconfirmations: 2\njoin-grace-ms: 1000\nteleport-grace-ms: 1000\nmessages:\n  kicked: \"Refused {reference}\"\n"; }

    /** Starts with the given r17-guard.yml (null: the shipped one), then runs the lines. */
    void start(String yml, String... lines) throws Exception {
        if (yml != null) Files.writeString(Files.createDirectories(dir.resolve("plugins/GrimAC")).resolve("r17-guard.yml"), yml);
        s = StandIn.start(dir, false); run(lines);
    }

    /** Ticks every 40 ms until 1.15 s pass with no gap over 70 ms: a join, a teleport or a gap over 75 ms grants 1 s of grace. */
    void settle() throws Exception {
        long last = System.nanoTime(), calm = last;
        while (last - calm < 1_150_000_000L) { Thread.sleep(40); long now = System.nanoTime(); s.run("tick 1"); if (now - last > 70_000_000L) calm = now; last = now; }
    }

    String run(String... lines) { StringBuilder out = new StringBuilder(); for (String line : lines) out.append(s.run(line)).append('\n'); return out.toString(); }

    @AfterEach void stop() { if (s != null) s.stop(); }

    @Test void beyondReachCancelledThenKicked() throws Exception {
        // Alice's first actions fall in join grace; they only warm the code paths.
        start(yml("KICK"), "join Alice", "join Bob", "perm Alice renvato.bypass", "teleport Bob 20.5 64 0.5", "attack Alice Bob", "interact Alice 20 64 0");
        settle();
        assertTrue(s.run("attack Alice Bob").contains("[cancelled] EntityDamageByEntityEvent"));
        assertTrue(s.run("interact Alice 20 64 0").contains("[cancelled] PlayerInteractEvent"));
        assertTrue(s.run("tick 1").lines().anyMatch(l -> l.startsWith("[kick Alice]") && l.contains("Refused R17-")));
    }

    @Test void exemptOrPausedNotKicked() throws Exception {
        start(yml("KICK"), "join Eve", "perm Eve renvato.bypass");
        settle();
        s.run("aegis exempt Eve 60");
        String out = run("interact Eve 20 64 0", "interact Eve 20 64 0");
        assertFalse(out.contains("[cancelled]") || out.contains("[kick"), out);
        run("aegis exempt Eve off", "aegis pause");
        out = run("interact Eve 20 64 0", "interact Eve 20 64 0", "tick 1", "aegis resume");
        assertTrue(out.contains("[cancelled] PlayerInteractEvent"));
        assertFalse(out.contains("[kick"), out);
    }

    @Test void joinTeleportAndVelocityGrantGrace() throws Exception {
        String far = "interact Ann 7 64 0";
        start(yml("CANCEL"), "join Ann", "join Ben", "perm Ann renvato.bypass", "perm Ben renvato.bypass");
        assertFalse(run("tick 2", far).contains("[cancelled]"));
        settle();
        assertTrue(s.run(far).contains("[cancelled] PlayerInteractEvent"));
        assertFalse(run("teleport Ann 0.5 64 0.5", far).contains("[cancelled]"));
        settle();
        assertTrue(s.run(far).contains("[cancelled]"));
        assertFalse(run("attack Ben Ann", far).contains("[cancelled]"));
    }

    @Test void packetsAndHiddenBlocksJudged() throws Exception {
        start(yml("CANCEL"), "join Ann", "block 3 65 0 STONE", "block 2 65 0 STONE");
        settle();
        assertTrue(s.run("dig Ann 20 64 0").contains("[cancelled] PLAYER_DIGGING"));
        assertTrue(s.run("useon Ann 20 64 0 1").contains("[cancelled] PLAYER_BLOCK_PLACEMENT"));
        // Past 2 ms of ray tracing per tick the guard lets a target count as visible, so a cold tracer gets more tries.
        String out = "";
        for (int i = 0; i < 10 && !out.contains("[cancelled]"); i++) { out = s.run("interact Ann 3 65 0"); settle(); }
        assertTrue(out.contains("[cancelled] PlayerInteractEvent"));
        assertFalse(run("block 2 65 0 AIR", "interact Ann 3 65 0").contains("[cancelled]"));
    }

    @Test void guardStatusAndRefusedReload() throws Exception {
        start(yml("CANCEL"));
        assertTrue(s.run("aegis guard status").contains("guard=enabled action=CANCEL"));
        Path file = dir.resolve("plugins/GrimAC/r17-guard.yml");
        Files.writeString(file, yml("KICK") + "reach-allowance: 9\n");
        assertTrue(s.run("aegis guard reload").contains("reach-allowance must be"));
        assertTrue(s.run("aegis guard status").contains("action=CANCEL"));
        Files.writeString(file, yml("KICK"));
        assertTrue(s.run("aegis guard reload").contains("action=KICK"));
    }

    @Test void antiXrayProfile() throws Exception {
        Path world = Files.createDirectories(dir.resolve("world")), backup = world.resolve("paper-world.before-aegis-r17.yml");
        Files.writeString(world.resolve("paper-world.yml"), "keep: 1\n");
        start(null);
        assertTrue(Files.readString(world.resolve("paper-world.yml")).contains("diamond_ore"));
        assertTrue(Files.readString(dir.resolve("world_nether/paper-world.yml")).contains("ancient_debris"));
        assertFalse(Files.exists(dir.resolve("world_the_end/paper-world.yml")));
        assertFalse(Files.exists(dir.resolve("world_nether/paper-world.before-aegis-r17.yml")));
        assertEquals("keep: 1\n", Files.readString(backup));
        s.run("loadworld mines");
        assertTrue(Files.exists(dir.resolve("mines/paper-world.yml")));
        Files.writeString(world.resolve("paper-world.yml"), "keep: 2\n");
        assertTrue(s.run("aegis xray install").contains("worlds-configured-on-disk=3 changed=1 errors=0"));
        assertTrue(s.run("aegis xray status").contains("changed=1"));
        assertEquals("keep: 1\n", Files.readString(backup));
    }
}
