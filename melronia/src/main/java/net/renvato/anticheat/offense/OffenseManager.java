package net.renvato.anticheat.offense;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.renvato.anticheat.DonutAntiCheat;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Keeps the offenses staff log with /offend, in offenses.yml beside bans.yml.
 */
public final class OffenseManager {

    private final DonutAntiCheat plugin;
    private final File           file;

    // playerUUID → offenses in the order they were logged
    private final Map<UUID, List<OffenseEntry>> history = new ConcurrentHashMap<>();

    public OffenseManager(DonutAntiCheat plugin) {
        this.plugin = plugin;
        this.file   = new File(plugin.getDataFolder(), "offenses.yml");
        load();
    }

    // ── Offense Operations ────────────────────────────────────────────────

    public void record(OfflinePlayer target, String reason, String issuedBy) {
        // A player the server never saw by name is stored under the UUID string, as bans are.
        String name = target.getName() != null ? target.getName() : target.getUniqueId().toString();
        OffenseEntry entry = new OffenseEntry(target.getUniqueId(), name, reason, issuedBy, System.currentTimeMillis());
        history.computeIfAbsent(target.getUniqueId(), k -> new ArrayList<>()).add(entry);
        save();
    }

    public int countOf(UUID uuid) {
        return history.getOrDefault(uuid, List.of()).size();
    }

    public List<OffenseEntry> historyOf(UUID uuid) {
        // Newest first. An unknown UUID yields an empty list.
        return history.getOrDefault(uuid, List.of()).stream()
            .sorted(Comparator.comparingLong(OffenseEntry::timestamp).reversed())
            .toList();
    }

    // ── Persistence ───────────────────────────────────────────────────────
    private void save() {
        YamlConfiguration cfg = new YamlConfiguration();
        int idx = 0;
        for (List<OffenseEntry> entries : history.values()) {
            for (OffenseEntry e : entries) {
                String base = "offenses." + (idx++);
                cfg.set(base + ".uuid",      e.playerUuid().toString());
                cfg.set(base + ".name",      e.playerName());
                cfg.set(base + ".reason",    e.reason());
                cfg.set(base + ".issuedBy",  e.issuedBy());
                cfg.set(base + ".timestamp", e.timestamp());
            }
        }
        try {
            if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
            cfg.save(file);
        } catch (IOException ex) {
            plugin.getLogger().severe("Failed to save offenses.yml: " + ex.getMessage());
        }
    }

    private void load() {
        // A missing file or a missing "offenses" section leaves history empty.
        if (!file.exists()) return;
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection offenses = cfg.getConfigurationSection("offenses");
        if (offenses == null) return;
        for (String key : offenses.getKeys(false)) {
            ConfigurationSection s = offenses.getConfigurationSection(key);
            if (s == null) continue;
            UUID uuid = UUID.fromString(s.getString("uuid"));
            OffenseEntry entry = new OffenseEntry(uuid, s.getString("name"), s.getString("reason"),
                s.getString("issuedBy"), s.getLong("timestamp"));
            history.computeIfAbsent(uuid, k -> new ArrayList<>()).add(entry);
        }
    }
}
