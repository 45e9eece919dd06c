/*
 * Reads config.yml into cached fields and maps when the manager is built. It covers global
 * settings, violation-level labels, webhook options, offend reasons and per-check configs. Any
 * missing key falls back to a default written inline. reload() empties the four collections and
 * runs the same load, so the getters reflect the config as plugin.getConfig() returns it at that
 * moment. message() is the exception: it reads the config on every call instead of caching.
 */
package net.renvato.anticheat.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.renvato.anticheat.DonutAntiCheat;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Loads and caches all values from config.yml.
 * Call reload() to hot-reload.
 */
public final class ConfigManager {

    private final DonutAntiCheat plugin;

    // ── Global ────────────────────────────────────────────────────────────
    private String  prefix;
    private String  serverName;
    private String  appealLink;
    private boolean alertsEnabled;
    /**
     * The three decay values are only stored and exposed here. They default to 60 idle seconds, an
     * amount of 1 and a 10-second interval.
     */
    private int     decayIdleSeconds;
    private int     decayAmount;
    private int     decayIntervalSeconds;
    private String  banIdPrefix;

    // ── Discord ───────────────────────────────────────────────────────────
    private boolean             discordEnabled;
    private String              discordWebhookUrl;
    private String              discordUsername;
    private String              discordAvatarUrl;
    /**
     * Event names are stored lowercased; an event that is not listed counts as enabled.
     */
    private final Map<String, Boolean> discordEvents = new LinkedHashMap<>();

    // ── Offend reasons ────────────────────────────────────────────────────
    private final List<String> offendReasons = new ArrayList<>();

    // ── Violation levels ──────────────────────────────────────────────────
    // Map: floor-level → (label, colour prefix)
    private final Map<Integer, ViolationLevelInfo> violationLevels = new LinkedHashMap<>();

    // ── Checks ────────────────────────────────────────────────────────────
    // Map: "category.checkname" → CheckConfig
    private final Map<String, CheckConfig> checks = new LinkedHashMap<>();

    /**
     * Loading happens in the constructor, so every getter has a value as soon as the manager
     * exists.
     */
    public ConfigManager(DonutAntiCheat plugin) {
        this.plugin = plugin;
        load();
    }

    public void reload() {
        // load() only adds to the collections, so without these clears, checks or levels removed
        // from the file would survive a reload. Scalar fields are simply overwritten.
        violationLevels.clear();
        checks.clear();
        discordEvents.clear();
        offendReasons.clear();
        load();
    }

    // ── Load ──────────────────────────────────────────────────────────────
    private void load() {
        FileConfiguration cfg = plugin.getConfig();

        // ── Settings ──────────────────────────────────────────────────────
        ConfigurationSection s = cfg.getConfigurationSection("settings");
        // Every setting falls back to its default when the whole settings section is missing.
        prefix               = s != null ? s.getString("prefix", "&8[MelroNia] &r") : "&8[MelroNia] &r";
        serverName           = s != null ? s.getString("server-name", "MelroNia") : "MelroNia";
        appealLink           = s != null ? s.getString("appeal-link", "https://appeal.example") : "https://appeal.example";
        // The && form means alerts default to true only when the settings section exists but lacks
        // the key; a missing section turns alerts off.
        alertsEnabled        = s != null && s.getBoolean("alerts-enabled", true);
        decayIdleSeconds     = s != null ? s.getInt("decay-idle-seconds", 60) : 60;
        decayAmount          = s != null ? s.getInt("decay-amount", 1) : 1;
        decayIntervalSeconds = s != null ? s.getInt("decay-interval-seconds", 10) : 10;
        banIdPrefix          = s != null ? s.getString("ban-id-prefix", "kdr") : "kdr";

        // ── Violation levels ──────────────────────────────────────────────
        ConfigurationSection vl = cfg.getConfigurationSection("violation-levels");
        if (vl != null) {
            for (String key : vl.getKeys(false)) {
                ConfigurationSection level = vl.getConfigurationSection(key);
                if (level == null) continue;
                // Level keys must be integers such as "0", "5" or "10"; any other key throws
                // NumberFormatException and stops the load.
                int floor = Integer.parseInt(key);
                String lbl = level.getString("label", "Unknown");
                String col = level.getString("color", "&7");
                violationLevels.put(floor, new ViolationLevelInfo(floor, lbl, col));
            }
        }

        // ── Discord ───────────────────────────────────────────────────────
        ConfigurationSection d = cfg.getConfigurationSection("discord");
        // Webhooks stay off unless a discord section exists and sets enabled to true.
        discordEnabled    = d != null && d.getBoolean("enabled", false);
        discordWebhookUrl = d != null ? d.getString("webhook-url", "") : "";
        discordUsername   = d != null ? d.getString("username", "MelroNia") : "MelroNia";
        discordAvatarUrl  = d != null ? d.getString("avatar-url", "") : "";
        ConfigurationSection de = d != null ? d.getConfigurationSection("events") : null;
        if (de != null) {
            for (String ev : de.getKeys(false)) {
                // Lowercasing here pairs with the lowercasing in discordEventEnabled, so the event
                // lookup ignores case.
                discordEvents.put(ev.toLowerCase(), de.getBoolean(ev, true));
            }
        }

        // ── Offend reasons ────────────────────────────────────────────────
        offendReasons.addAll(cfg.getStringList("offend-reasons"));

        // ── Checks ────────────────────────────────────────────────────────
        ConfigurationSection checksSection = cfg.getConfigurationSection("checks");
        if (checksSection != null) {
            for (String category : checksSection.getKeys(false)) {
                ConfigurationSection catSec = checksSection.getConfigurationSection(category);
                if (catSec == null) continue;
                for (String checkName : catSec.getKeys(false)) {
                    ConfigurationSection cs = catSec.getConfigurationSection(checkName);
                    if (cs == null) continue;
                    // A check's id joins its category and its own key, for example "combat" and
                    // "reach" become "combat.reach". That is the key callers pass to check().
                    String id = category + "." + checkName;
                    CheckConfig cc = buildCheckConfig(id, cs);
                    checks.put(id, cc);
                }
            }
        }
    }

    private CheckConfig buildCheckConfig(String id, ConfigurationSection cs) {
        String displayName = cs.getString("display-name", id);
        // A check without an enabled key is on by default.
        boolean enabled    = cs.getBoolean("enabled", true);

        // Read all numeric settings as Doubles
        Map<String, Double> settings = new LinkedHashMap<>();
        for (String key : cs.getKeys(false)) {
            // The reserved keys are skipped, so only the check's own numbers reach its settings
            // map.
            if (key.equals("display-name") || key.equals("enabled") || key.equals("punishments")) continue;
            Object val = cs.get(key);
            // Only numeric values are kept, widened to double, so 3 becomes 3.0. Strings, booleans
            // and lists are dropped, and setting() falls back to its default for them.
            if (val instanceof Number n) settings.put(key, n.doubleValue());
        }

        // Punishment levels
        List<PunishmentRule> rules = new ArrayList<>();
        ConfigurationSection pSec = cs.getConfigurationSection("punishments");
        if (pSec != null) {
            for (String levelKey : pSec.getKeys(false)) {
                ConfigurationSection level = pSec.getConfigurationSection(levelKey);
                if (level == null) continue;
                // Punishment keys are violation counts and must parse as integers. "05" and "5"
                // both become 5, and CheckConfig's map then keeps only the later rule.
                int threshold = Integer.parseInt(levelKey);
                String action = level.getString("action", "WARN");
                String dur    = level.getString("duration", "permanent");
                String reason = level.getString("reason", "Unfair Advantage");
                rules.add(new PunishmentRule(threshold, action, dur, reason));
            }
        }

        return new CheckConfig(id, displayName, enabled, settings, rules);
    }

    // ── Getters ───────────────────────────────────────────────────────────
    public String  prefix()               { return prefix; }
    public String  serverName()           { return serverName; }
    public String  appealLink()           { return appealLink; }
    public boolean alertsEnabled()        { return alertsEnabled; }
    public int     decayIdleSeconds()     { return decayIdleSeconds; }
    public int     decayAmount()          { return decayAmount; }
    public int     decayIntervalSeconds() { return decayIntervalSeconds; }
    public String  banIdPrefix()          { return banIdPrefix; }
    public boolean discordEnabled()       { return discordEnabled; }
    public String  discordWebhookUrl()    { return discordWebhookUrl; }
    public String  discordUsername()      { return discordUsername; }
    public String  discordAvatarUrl()     { return discordAvatarUrl; }

    public boolean discordEventEnabled(String event) {
        return discordEvents.getOrDefault(event.toLowerCase(), true);
    }

    /**
     * Returns the live internal list, not a copy. reload() clears and refills this same list, so a
     * caller holding it sees the new contents.
     */
    public List<String> offendReasons()   { return offendReasons; }

    public CheckConfig check(String id)   { return checks.get(id); }
    /**
     * Like offendReasons, this is the internal map, which reload() empties and fills again.
     */
    public Map<String, CheckConfig> checks() { return checks; }

    public ViolationLevelInfo levelInfo(int violations) {
        // An exact floor match is returned first. Otherwise the loop picks the highest floor not
        // above the count: with floors 0, 5 and 10, a count of 7 gives the level-5 entry.
        ViolationLevelInfo exact = violationLevels.get(violations);
        if (exact != null) return exact;
        // Find the highest floor that violations >= floor
        ViolationLevelInfo best = null;
        for (ViolationLevelInfo info : violationLevels.values()) {
            if (info.level() <= violations) {
                if (best == null || info.level() > best.level()) best = info;
            }
        }
        // A count below every configured floor, or an empty level map, gets a new "Unknown" level
        // with the same fallback colour used for levels without one.
        return best != null ? best : new ViolationLevelInfo(violations, "Unknown", "&7");
    }

    public String message(String key, String fallback) {
        // This reads the config on every call, so each key is looked up under "messages." and the
        // caller's fallback applies when it is absent.
        return plugin.getConfig().getString("messages." + key, fallback);
    }
}
