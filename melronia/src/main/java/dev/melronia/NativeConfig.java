package dev.melronia;

import java.io.File;

/** Prepares the R17 guard's configuration before the engine loads. */
final class NativeConfig {
    /** Saves the bundled r17-guard.yml (creating the data folder) when it is absent. */
    static void install(AegisPlugin plugin) {
        if (!new File(plugin.getDataFolder(), "r17-guard.yml").exists()) plugin.saveResource("r17-guard.yml", false);
    }
}
