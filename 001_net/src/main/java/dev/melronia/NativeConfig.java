package dev.melronia;

import java.io.File;

/** Prepares the R17 guard's configuration before the engine loads. */
final class NativeConfig {
    /** Creates the data folder and saves the bundled r17-guard.yml when it is absent. */
    static void install(AegisPlugin plugin) {
        plugin.getDataFolder().mkdirs();
        if (!new File(plugin.getDataFolder(), "r17-guard.yml").exists()) plugin.saveResource("r17-guard.yml", false);
    }
}
