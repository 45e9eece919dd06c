/*
 * Merges anti-xray block lists into the per-world YAML files on disk and keeps counts and errors
 * from the latest run for status reporting. install walks the given worlds, skips End worlds and
 * refuses a config that is a symbolic link. It then calls apply with settings read from the source
 * configuration. apply validates its inputs and builds the new block lists, writing only when the
 * serialised YAML actually changes and keeping a one-time backup. changed, configured and errors
 * are reset at the start of each install.
 */
package dev.melronia;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;

/** Writes Paper anti-xray settings into each world's paper-world.yml. */
final class AegisAntiXray {
    /**
     * Root path for every written setting, e.g. anticheat.anti-xray.enabled.
     */
    private static final String KEY = "anticheat.anti-xray";
    /**
     * changed counts files rewritten in the last install. configured counts worlds processed
     * without error, whether or not anything changed.
     */
    private int changed;
    private int configured;
    private final List<String> errors = new ArrayList<>();

    int install(List<World> worlds, YamlConfiguration source) {
        changed = 0;
        configured = 0;
        errors.clear();
        for (World world : worlds) {
            try {
                if (world.getEnvironment() == World.Environment.THE_END) continue;
                // toRealPath throws IOException when the world folder does not exist, and that is
                // recorded as an error for the world.
                Path file = world.getWorldFolder().toPath().toRealPath()
                        .resolve("paper-world.yml");
                if (Files.isSymbolicLink(file)) throw new IOException("World config is a symbolic link");
                // Settings are re-read from source for each world. An engine mode other than 2 or
                // 3 makes apply throw for every non-End world, so each one is reported as an error
                // and none is written.
                if (apply(file, world.getEnvironment() == World.Environment.NETHER, world.getMaxHeight(),
                        source.getInt("anti-xray.engine-mode", 3),
                        source.getBoolean("anti-xray.hide-cave-air", true),
                        source.getBoolean("anti-xray.lava-obscures", true))) changed++;
                configured++;
            } catch (IOException | IllegalArgumentException error) {
                // Only the exception's class name is kept, not its message, and the loop continues
                // with the next world.
                errors.add(world.getName() + ": " + error.getClass().getSimpleName());
            }
        }
        return changed;
    }

    /**
     * Returns true only when it actually wrote the file.
     */
    static boolean apply(Path file, boolean nether, int height, int mode,
                         boolean hideCaveAir, boolean lavaObscures)
            throws IOException {
        if (mode != 2 && mode != 3) {
            throw new IllegalArgumentException("anti-xray.engine-mode must be 2 or 3");
        }
        if (height < 16 || height > 4096) {
            throw new IllegalArgumentException("Unsupported world height");
        }
        // Files over 1 MiB are refused before they are parsed.
        if (Files.exists(file) && Files.size(file) > 1_048_576L) {
            throw new IOException("World config exceeds bounded size");
        }
        YamlConfiguration config = Files.exists(file)
                ? VpnGate.readStrict(file.toFile()) : new YamlConfiguration();
        // Serialised before any set call, so the comparison at the end can tell whether anything
        // changed.
        String before = config.saveToString();
        config.set(KEY + ".enabled", true);
        config.set(KEY + ".engine-mode", mode);
        // Rounds the height up to a multiple of 16: 320 gives (335/16)*16 = 320, and 100 gives
        // (115/16)*16 = 112.
        config.set(KEY + ".max-block-height", ((height + 15) / 16) * 16);
        config.set(KEY + ".update-radius", 2);
        config.set(KEY + ".lava-obscures", lavaObscures);
        config.set(KEY + ".use-permission", false);
        List<String> hidden = new ArrayList<>();
        if (hideCaveAir) hidden.add("air");
        if (nether) {
            hidden.addAll(List.of("ancient_debris", "nether_gold_ore", "nether_quartz_ore", "bone_block", "glowstone", "magma_block", "nether_bricks", "polished_blackstone_bricks"));
        } else {
            hidden.addAll(List.of("copper_ore", "deepslate_copper_ore", "raw_copper_block",
                    "diamond_ore", "deepslate_diamond_ore", "emerald_ore", "deepslate_emerald_ore",
                    "gold_ore", "deepslate_gold_ore", "iron_ore", "deepslate_iron_ore",
                    "raw_iron_block", "lapis_ore", "deepslate_lapis_ore", "redstone_ore",
                    "deepslate_redstone_ore", "coal_ore", "deepslate_coal_ore"));
        }
        // Container blocks are always appended after the environment's base blocks in the
        // replacement list.
        List<String> replacement = new ArrayList<>(nether
                ? List.of("netherrack", "basalt", "blackstone", "gravel", "soul_sand", "soul_soil")
                : List.of("stone", "deepslate", "andesite", "diorite", "granite", "dirt", "gravel", "tuff", "calcite", "smooth_basalt", "amethyst_block", "budding_amethyst", "oak_planks"));
        replacement.addAll(List.of("chest", "trapped_chest", "ender_chest", "spawner", "barrel"));
        Set<String> protectedBlocks = Set.of("chest", "trapped_chest", "ender_chest", "spawner", "barrel", "shulker_box");
        // Entries already in the file are kept after the defaults unless they are protected
        // containers, duplicates, or air while hideCaveAir is false. This is how turning
        // hideCaveAir off drops a previously written air entry.
        for (String material : config.getStringList(KEY + ".hidden-blocks")) {
            if (!protectedBlocks.contains(material) && !hidden.contains(material)
                    && (!material.equals("air") || hideCaveAir)) {
                hidden.add(material);
            }
        }
        // Existing replacement entries are appended without duplicates and with no other
        // filtering, so nothing already listed there is removed.
        for (String material : config.getStringList(KEY + ".replacement-blocks")) {
            if (!replacement.contains(material)) replacement.add(material);
        }
        config.set(KEY + ".hidden-blocks", hidden);
        config.set(KEY + ".replacement-blocks", replacement);
        // An unchanged document means no write, no backup and a false result, yet install still
        // counts the world as configured.
        if (before.equals(config.saveToString())) return false;
        Files.createDirectories(file.getParent());
        // The backup is copied only when the file exists and no backup is present yet. It
        // therefore keeps the first pre-change contents, and later runs never overwrite it.
        Path backup = file.resolveSibling("paper-world.before-aegis-r17.yml");
        if (Files.exists(file) && !Files.exists(backup)) {
            Files.copy(file, backup, StandardCopyOption.COPY_ATTRIBUTES);
        }
        VpnGate.writeAtomic(config, file);
        return true;
    }

    String status() {
        return "worlds-configured-on-disk=" + configured + " changed=" + changed
                + " errors=" + errors.size() + "; full restart required after changes";
    }

    /**
     * Returns an unmodifiable copy, so callers cannot alter the internal list.
     */
    List<String> errors() { return List.copyOf(errors); }
}
