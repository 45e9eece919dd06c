package dev.melronia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandIn;

/** The plug-in starts through the engine, runs its add-ons and stops. */
class StartTest {
    @TempDir Path dir;

    @Test void startsThroughTheEngineBroadcastsTheCreditAndStops() throws Exception {
        StandIn server = StandIn.start(dir, false);
        try {
            Path data = dir.resolve("plugins/GrimAC");
            for (String file : List.of("donut.yml", "anti-vpn.yml", "r17-guard.yml", "aegis-logo.png")) assertTrue(Files.exists(data.resolve(file)), file);
            assertTrue(server.printed().contains("Engine start phase ran: CommandRegister started."));
            assertTrue(server.run("aegis status").contains("Donut sensor connected"));
            // The credit broadcast comes only on the 12000th tick: 11999 ticks print none, and one
            // more prints it.
            assertFalse(server.run("tick 11999").contains("[broadcast]"));
            assertTrue(server.run("tick 1").contains("[broadcast] Made by @sample_author"));
        } finally {
            server.stop();
        }
        // Stopping writes bans.yml and clears the plug-in's static instance.
        assertTrue(Files.exists(dir.resolve("plugins/GrimAC/bans.yml")));
        assertNull(AegisPlugin.instance());
    }
}
