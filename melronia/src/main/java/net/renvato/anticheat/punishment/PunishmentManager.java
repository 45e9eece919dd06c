package net.renvato.anticheat.punishment;

import java.util.Locale;

import net.renvato.anticheat.DonutAntiCheat;
import net.renvato.anticheat.config.CheckConfig;
import net.renvato.anticheat.config.ConfigManager;
import net.renvato.anticheat.config.PunishmentRule;
import net.renvato.anticheat.util.ChatUtil;

import org.bukkit.entity.Player;

/**
 * Applies the punishment rule a player has reached: WARN, KICK or BAN.
 */
public final class PunishmentManager {

    /** Shown as "Banned by" on the sensor's own bans. */
    private static final String SENSOR_NAME = "DonutAntiCheat";

    private final DonutAntiCheat plugin;

    public PunishmentManager(DonutAntiCheat plugin) {
        this.plugin = plugin;
    }

    // ── Execution ─────────────────────────────────────────────────────────
    public void execute(Player player, CheckConfig check, PunishmentRule rule, int vl) {
        ConfigManager cfg = plugin.configManager();
        switch (rule.action().toUpperCase(Locale.ROOT)) {
            case "WARN" -> player.sendMessage(ChatUtil.component(fill(cfg.message("warn",
                "%prefix%&cWarning: &7unfair advantage detected &8(&e%check%&8, VL &e%vl%&8)"), check, rule, vl)));
            case "KICK" -> player.kickPlayer(ChatUtil.multiline(fill(cfg.message("kick",
                "&6&l%server%\n\n&cYou were kicked for &e%reason%&c.\n&7Check: &f%check%"), check, rule, vl)));
            case "BAN" -> plugin.banManager().ban(player, check.displayName(), rule.reason(), rule.duration(), SENSOR_NAME);
            // Unknown actions do nothing.
            default -> { }
        }
    }

    private String fill(String template, CheckConfig check, PunishmentRule rule, int vl) {
        ConfigManager cfg = plugin.configManager();
        return template.replace("%prefix%", cfg.prefix())
            .replace("%server%", cfg.serverName())
            .replace("%check%", check.displayName())
            .replace("%reason%", rule.reason())
            .replace("%vl%", String.valueOf(vl));
    }
}
