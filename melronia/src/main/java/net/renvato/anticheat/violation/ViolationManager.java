/*
 * Records a player's violation for a check, raising that check's violation level and the player's
 * total, and runs a punishment when the new level hits a rule threshold exactly. It then forwards
 * the evidence to the bridge. A repeating task lowers the levels of checks with no recent
 * violations. Per-player CheckState objects are shared between flagging and decay.
 */
package net.renvato.anticheat.violation;

import net.renvato.anticheat.DonutAntiCheat;
import net.renvato.anticheat.config.CheckConfig;
import net.renvato.anticheat.config.PunishmentRule;
import net.renvato.anticheat.data.CheckState;
import net.renvato.anticheat.data.PlayerData;
import net.renvato.anticheat.integration.AegisEvidenceBridge;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Flags players, tracks VL and triggers punishments.
 * Punishments fire on exact threshold hits.
 */
public final class ViolationManager {

    private final DonutAntiCheat plugin;

    public ViolationManager(DonutAntiCheat plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns the check's new violation level. For a missing or disabled check it counts nothing
     * and returns 0, but evidence is still forwarded with level 0.
     */
    public int flag(Player player, String checkId, String details) {
        CheckConfig check = plugin.configManager().check(checkId);
        if (check == null || !check.enabled()) {
            AegisEvidenceBridge.accept(0, player, checkId, details, plugin);
            return 0;
        }

        PlayerData data = plugin.playerDataManager().get(player.getUniqueId());
        CheckState state = data.state(checkId);
        state.increment(1);
        data.incrementTotalViolations();

        int vl = state.violationLevel();

        alert(player, check, vl, details);

        // Get exact-match punishment for current VL
        PunishmentRule rule = check.exactRule(vl);
        // A rule fires only once per threshold. If a level reaches 10, decays to 5 and climbs back
        // to 10, the threshold of 10 is not above the recorded highest of 10, so the punishment is
        // not repeated.
        if (rule != null && state.highestPunishedThreshold() < rule.threshold()) {
            state.markPunished(rule.threshold());
            plugin.punishmentManager().execute(player, check, rule, vl);
        }

        // Evidence is forwarded after any punishment, carrying the updated level.
        AegisEvidenceBridge.accept(vl, player, checkId, details, plugin);

        return vl;
    }

    private void alert(Player player, CheckConfig check, int vl, String details) {
        // No alert is sent.
    }

    /**
     * Schedules the idle-decay task that reduces violation levels over time
     * for players who haven't triggered recent flags.
     */
    public void startDecayTask() {
        // Seconds are converted to server ticks at 20 per second, with a floor of one second. For
        // example, 30 seconds gives 600 ticks, used for both the first delay and the repeat
        // period.
        long period = Math.max(1, plugin.configManager().decayIntervalSeconds()) * 20L;
        Bukkit.getScheduler().runTaskTimer(plugin, this::decayAll, period, period);
    }

    private void decayAll() {
        long idleMs = plugin.configManager().decayIdleSeconds() * 1000L;
        int amount = plugin.configManager().decayAmount();
        long now = System.currentTimeMillis();
        for (PlayerData data : plugin.playerDataManager().all().values()) {
            for (CheckState state : data.checkStates().values()) {
                // Only positive levels decay, and only once a state has gone idle for at least the
                // configured time since its last violation.
                if (state.violationLevel() > 0 && now - state.lastViolationMillis() >= idleMs) {
                    state.decay(amount);
                }
            }
        }
    }
}
