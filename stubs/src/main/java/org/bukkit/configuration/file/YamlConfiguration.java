// Stand-in for the Bukkit API: YAML configuration, read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.logging.*;
import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    /** Loads the file; a missing file gives an empty configuration, a bad one is logged and gives one too. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(file);
        } catch (NoSuchFileException missing) {
            // An absent file reads as empty.
        } catch (IOException | InvalidConfigurationException error) {
            Logger log = Bukkit.getServer() == null ? Logger.getLogger(YamlConfiguration.class.getName()) : Bukkit.getLogger();
            log.log(Level.SEVERE, "Cannot load " + file, error);
        }
        return configuration;
    }

    @Override public String saveToString() {
        Map<String, Object> map = toMap();
        if (map.isEmpty()) return "";
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(options).dump(map);
    }

    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        try {
            // Comments in the text are dropped here, on load and so on save, unlike Bukkit, which
            // keeps them by default.
            data = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException error) {
            throw new InvalidConfigurationException(error.getMessage(), error);
        }
        if (data != null && !(data instanceof Map)) throw new InvalidConfigurationException("Top level is not a map", null);
        replaceWith(of(data == null ? Map.of() : (Map<?, ?>) data));
    }
}
