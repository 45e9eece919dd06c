// Stand-in for the Bukkit API: configuration values addressed by dotted paths.
package org.bukkit.configuration;

import java.util.*;

/**
 * A concrete class holding its own map, whereas Bukkit's ConfigurationSection is an interface.
 */
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Builds a section from nested maps; map values become sections. */
    protected static ConfigurationSection of(Map<?, ?> map) {
        ConfigurationSection section = new ConfigurationSection();
        map.forEach((key, value) -> section.values.put(String.valueOf(key), value instanceof Map<?, ?> m ? of(m) : value));
        return section;
    }

    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof ConfigurationSection s ? s.toMap() : value));
        return map;
    }

    protected void replaceWith(ConfigurationSection other) { values.clear(); values.putAll(other.values); }

    public Object get(String path) {
        // An empty path is looked up as a key, unlike Bukkit, whose get returns the section itself
        // for it.
        String[] keys = path.split("\\.");
        ConfigurationSection section = this;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.values.get(keys[i]) instanceof ConfigurationSection next)) return null;
            section = next;
        }
        return section.values.get(keys[keys.length - 1]);
    }

    /** Sets a value, creating sections along the path; null removes it. */
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        ConfigurationSection section = this;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = section.values.get(keys[i]);
            if (!(next instanceof ConfigurationSection)) {
                if (value == null) return;
                next = new ConfigurationSection();
                section.values.put(keys[i], next);
            }
            section = (ConfigurationSection) next;
        }
        String key = keys[keys.length - 1];
        if (value == null) section.values.remove(key);
        else section.values.put(key, value instanceof Map<?, ?> m ? of(m) : value);
    }

    public boolean contains(String path) { return get(path) != null; }
    public boolean isList(String path) { return get(path) instanceof List; }
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection s ? s : null; }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection s) for (String sub : s.getKeys(true)) keys.add(key + "." + sub);
        });
        return keys;
    }

    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }
    /**
     * The one-argument getters here fall back to 0, false or null, unlike Bukkit, whose getters
     * first use a default set on the root configuration.
     */
    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path) { return getLong(path, 0L); }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path) { return getDouble(path, 0.0); }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> raw) {
            for (Object item : raw) if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) list.add(String.valueOf(item));
        }
        return list;
    }
}
