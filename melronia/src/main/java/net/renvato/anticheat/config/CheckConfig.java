package net.renvato.anticheat.config;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Config for a single check.
 */
public final class CheckConfig {

    /**
     * Built as category + "." + check name by ConfigManager.
     */
    private final String id;           // "category.checkname"
    private final String displayName;
    private final boolean enabled;

    // Raw threshold map — checks read what they need
    private final Map<String, Double> settings;

    // Sorted punishment levels (violation → PunishmentRule)
    private final TreeMap<Integer, PunishmentRule> punishments;

    public CheckConfig(String id, String displayName, boolean enabled,
                       Map<String, Double> settings,
                       List<PunishmentRule> punishList) {
        this.id          = id;
        this.displayName = displayName;
        this.enabled     = enabled;
        this.settings    = settings;
        this.punishments = new TreeMap<>();
        // When two rules share a threshold, the later one in punishList replaces the earlier.
        for (PunishmentRule r : punishList) punishments.put(r.threshold(), r);
    }

    public String  id()          { return id; }
    public String  displayName() { return displayName; }
    public boolean enabled()     { return enabled; }

    /** Get a numeric threshold. */
    public double setting(String key, double defaultVal) {
        // Only keys whose values were numeric in the config are present, so a non-numeric value
        // falls back to defaultVal.
        return settings.getOrDefault(key, defaultVal);
    }

    /** Find the highest threshold that the player has reached. */
    public PunishmentRule ruleFor(int violations) {
        // With thresholds 5 and 10, 7 violations gives the rule at 5 and 12 gives the rule at 10.
        // 3 gives null.
        Map.Entry<Integer, PunishmentRule> e = punishments.floorEntry(violations);
        return e == null ? null : e.getValue();
    }

    /** Returns the punishment rule exactly at this violation level. */
    public PunishmentRule exactRule(int violations) {
        // Unlike ruleFor, a level between thresholds (for example 7 with rules at 5 and 10)
        // returns null.
        return punishments.get(violations);
    }
}
