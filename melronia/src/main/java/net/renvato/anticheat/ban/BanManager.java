/*
 * Keeps every ban for each player UUID in memory, filled from bans.yml when the manager is built
 * and written back in full after each ban or pardon. A ban parses its duration, creates an entry
 * with a random ID, appends it to the player's history and saves. It then kicks the player if they
 * are online, showing the text from buildBanScreen, and posts a webhook message. No separate
 * banned flag exists: isBanned, activeBan and bannedPlayers all work it out from the stored
 * entries. A pardon marks an entry rather than removing it, so history keeps every ban.
 */
package net.renvato.anticheat.ban;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.renvato.anticheat.DonutAntiCheat;
import net.renvato.anticheat.config.ConfigManager;
import net.renvato.anticheat.util.ChatUtil;
import net.renvato.anticheat.util.TimeUtil;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Manages unique ban IDs, history, and the ban screen.
 */
public final class BanManager {

    /**
     * Each of the six random ID characters is drawn evenly from these 36 symbols, giving 36^6 =
     * 2,176,782,336 possible suffixes per prefix.
     */
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private final SecureRandom random = new SecureRandom();

    private final DonutAntiCheat plugin;
    /**
     * The data file is read once, in the constructor, and save() overwrites all of it.
     */
    private final File           file;

    // playerUUID → list of all bans (in the order they were added)
    private final Map<UUID, List<BanEntry>> history = new ConcurrentHashMap<>();

    /**
     * Loading here means the history is filled before any query or ban can run.
     */
    public BanManager(DonutAntiCheat plugin) {
        this.plugin = plugin;
        this.file   = new File(plugin.getDataFolder(), "bans.yml");
        load();
    }

    // ── Ban Operations ────────────────────────────────────────────────────

    public BanEntry ban(OfflinePlayer target, String checkName, String reason,
                        String durationRaw, String bannedBy) {
        // A negative parse result means a permanent ban, stored as an expiry of -1. Otherwise the
        // expiry is an absolute epoch-millisecond time; for example, 3,600,000 ms gives now + one
        // hour.
        long durationMs = TimeUtil.parseDurationMillis(durationRaw);
        long expiresAt  = durationMs < 0 ? -1 : System.currentTimeMillis() + durationMs;
        String banId    = generateBanId();

        BanEntry entry = new BanEntry(
            banId, target.getUniqueId(), safeName(target),
            checkName, reason, bannedBy, System.currentTimeMillis(), expiresAt
        );

        // Appending keeps each player's list in the order bans were issued, and earlier bans stay
        // in place.
        history.computeIfAbsent(target.getUniqueId(), k -> new ArrayList<>()).add(entry);
        // Saving comes before the kick and the webhook, so the ban is on disk even if a later step
        // throws.
        save();

        // Kick if online
        if (target.isOnline() && target instanceof Player p) {
            // The kick message is the same screen a banned player sees, built with the new entry's
            // time remaining.
            p.kickPlayer(buildBanScreen(entry));
        }

        // Discord webhook
        String group = plugin.luckPermsHook().primaryGroup(target);
        // The group appears in parentheses only when the permissions hook returns one. The
        // duration shows the raw text as typed, or "permanent" when the entry has no expiry.
        String desc  = "**Player:** " + safeName(target) + (group != null ? " (" + group + ")" : "") + "\n"
                     + "**Check:** " + checkName + "\n"
                     + "**Reason:** " + reason + "\n"
                     + "**Duration:** " + (entry.isPermanent() ? "permanent" : durationRaw) + "\n"
                     + "**Banned by:** " + bannedBy + "\n"
                     + "**Ban ID:** #" + banId;
        plugin.discordWebhook().send("bans", "Player Banned", desc, 0xC0392B);

        return entry;
    }

    public boolean isBanned(UUID uuid) {
        // A player counts as banned exactly when some entry passes BanEntry's own isActive test.
        return activeBan(uuid) != null;
    }

    public BanEntry activeBan(UUID uuid) {
        List<BanEntry> list = history.get(uuid);
        if (list == null) return null;
        // Several active entries can exist, and the one with the latest timestamp wins. For
        // example, with an expired ban at t=100 and active bans at t=200 and t=300, the t=300
        // entry is returned; with no active entry the result is null.
        return list.stream().filter(BanEntry::isActive).max(Comparator.comparingLong(BanEntry::timestamp)).orElse(null);
    }

    public List<BanEntry> historyOf(UUID uuid) {
        // The result is a new list sorted newest first; an unknown UUID gives an empty list.
        return history.getOrDefault(uuid, List.of()).stream()
            .sorted(Comparator.comparingLong(BanEntry::timestamp).reversed())
            .toList();
    }

    public boolean pardon(UUID uuid) {
        // Only the newest active ban is pardoned. If an older entry is still active, isBanned
        // stays true after this returns.
        BanEntry active = activeBan(uuid);
        if (active == null) return false;
        active.setPardoned(true);
        save();
        return true;
    }

    public List<UUID> bannedPlayers() {
        // Checks every player who has any history, so the cost grows with the number of players
        // ever banned.
        return history.keySet().stream().filter(this::isBanned).toList();
    }

    // ── Ban Screen Builder ────────────────────────────────────────────────
    public String buildBanScreen(BanEntry entry) {
        ConfigManager cfg = plugin.configManager();
        String server     = cfg.serverName();

        // Every line comes from the messages section with a built-in fallback, and its placeholder
        // is filled after lookup.
        String screenTitle = cfg.message("ban-screen.title", "&6&l%server%").replace("%server%", server);

        String mainLine = entry.isPermanent()
            ? cfg.message("ban-screen.permanent-line1", "&7You have been &c&lpermanently banned&7 from &6%server%&7.")
                   .replace("%server%", server)
            : cfg.message("ban-screen.line1", "&7You have been &c&lbanned&7 from &6%server%&7.")
                   .replace("%server%", server);

        StringBuilder sb = new StringBuilder();
        sb.append(screenTitle).append("\n\n").append(mainLine);

        // The time-left line is shown only for temporary bans. The remaining time is worked out
        // now, so the screen shows the time at the moment it is built.
        if (!entry.isPermanent()) {
            String timeLine = cfg.message("ban-screen.time-left", "&7Time Remaining: &e%time%")
                               .replace("%time%", TimeUtil.formatRemaining(entry.remainingMillis()));
            sb.append("\n\n").append(timeLine);
        }

        String banIdLine = cfg.message("ban-screen.ban-id", "&7Ban ID: &f#%banid%").replace("%banid%", entry.banId());
        sb.append("\n").append(banIdLine);

        // The layout is: title, a blank line, the main line, then the optional time line, the ban
        // ID, a blank line and the appeal line.
        String appealLine = cfg.message("ban-screen.appeal", "&7Appeal at: &b%appeal%").replace("%appeal%", cfg.appealLink());
        sb.append("\n\n").append(appealLine);

        return ChatUtil.multiline(sb.toString());
    }

    // ── ID Generation ─────────────────────────────────────────────────────
    private String generateBanId() {
        // The ID is the configured prefix plus six random characters; with the default prefix
        // "kdr" that is nine characters, such as "kdr4x9q2m".
        String prefix = plugin.configManager().banIdPrefix();
        StringBuilder sb = new StringBuilder(prefix);
        for (int i = 0; i < 6; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    private String safeName(OfflinePlayer op) {
        String name = op.getName();
        // Falls back to the UUID text when the server has no stored name for the player.
        return name != null ? name : op.getUniqueId().toString();
    }

    // ── Persistence ───────────────────────────────────────────────────────
    public void save() {
        YamlConfiguration cfg = new YamlConfiguration();
        // Keys are a running counter, bans.0, bans.1 and so on, across all players. They are
        // renumbered on every save and are not the ban IDs.
        int idx = 0;
        for (List<BanEntry> entries : history.values()) {
            for (BanEntry e : entries) {
                String base = "bans." + (idx++);
                cfg.set(base + ".banId",     e.banId());
                cfg.set(base + ".uuid",      e.playerUuid().toString());
                cfg.set(base + ".name",      e.playerName());
                cfg.set(base + ".check",     e.checkName());
                cfg.set(base + ".reason",    e.reason());
                cfg.set(base + ".bannedBy",  e.bannedBy());
                cfg.set(base + ".timestamp", e.timestamp());
                cfg.set(base + ".expiresAt", e.expiresAt());
                cfg.set(base + ".pardoned",  e.isPardoned());
            }
        }
        try {
            // The plugin data folder is created on the first save if it is missing.
            if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
            cfg.save(file);
        } catch (IOException ex) {
            // A failed write is only logged; the in-memory history stays as it is.
            plugin.getLogger().severe("Failed to save bans.yml: " + ex.getMessage());
        }
    }

    private void load() {
        // With no file yet, the history starts empty.
        if (!file.exists()) return;
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection bans = cfg.getConfigurationSection("bans");
        if (bans == null) return;
        // Key names are ignored and each entry is regrouped by its stored uuid. save() writes each
        // player's list in order, so that order comes back on load.
        for (String key : bans.getKeys(false)) {
            ConfigurationSection s = bans.getConfigurationSection(key);
            if (s == null) continue;
            UUID uuid = UUID.fromString(s.getString("uuid"));
            BanEntry entry = new BanEntry(
                s.getString("banId"), uuid, s.getString("name"), s.getString("check"),
                s.getString("reason"), s.getString("bannedBy"),
                s.getLong("timestamp"), s.getLong("expiresAt")
            );
            // Entries without a pardoned field load as not pardoned.
            entry.setPardoned(s.getBoolean("pardoned", false));
            history.computeIfAbsent(uuid, k -> new ArrayList<>()).add(entry);
        }
    }
}
