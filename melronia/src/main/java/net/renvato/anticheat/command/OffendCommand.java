/*
 * Lets staff with renvato.offend log a manual offense or list a player's offense history. Logging
 * checks that the target has joined before, maps the free-text reason onto a configured preset
 * where possible, records it through the offense manager, then notifies the issuer, other online
 * alert-holders and the "offenses" Discord webhook channel. History is read back from the same
 * offense manager. Tab completion offers "history", player names and preset reasons.
 */
package net.renvato.anticheat.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.renvato.anticheat.DonutAntiCheat;
import net.renvato.anticheat.offense.OffenseEntry;
import net.renvato.anticheat.util.ChatUtil;
import net.renvato.anticheat.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class OffendCommand implements CommandExecutor, TabCompleter {

    private final DonutAntiCheat plugin;

    public OffendCommand(DonutAntiCheat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("renvato.offend")) {
            sender.sendMessage(ChatUtil.component("&cYou do not have permission to use this command."));
            return true;
        }
        // "history" is tested before the general argument check, so "/offend history Steve" lists
        // Steve's offenses instead of logging an offense against a player named "history".
        if (args.length >= 2 && args[0].equalsIgnoreCase("history")) {
            handleHistory(sender, args[1]);
            return true;
        }
        if (args.length < 2) {
            sendUsage(sender);
            return true;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        // The name lookup keeps the typed name even for a player who never joined, so the target is
        // rejected when it has never played and is not online; either one alone is enough to proceed.
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            sender.sendMessage(ChatUtil.component("&cThat player has never joined this server."));
            return true;
        }
        // Every argument after the name is joined with spaces to form the reason, so "/offend
        // Steve x ray" gives "x ray".
        String reason = resolveReason(String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
        String staffName = sender.getName();
        plugin.offenseManager().record(target, reason, staffName);
        String serverName = plugin.configManager().serverName();

        sender.sendMessage(ChatUtil.component(plugin.configManager().prefix() + "&e" + target.getName() + " &7has been logged for &c" + reason + " &7by &f" + staffName + "&7."));
        for (Player staff : Bukkit.getOnlinePlayers()) {
            // The issuer already got the confirmation above, so staff matching the issuer's name
            // case-insensitively are skipped to avoid a duplicate.
            if (staff.hasPermission("renvato.alerts") && !staff.getName().equalsIgnoreCase(staffName)) {
                staff.sendMessage(ChatUtil.component(plugin.configManager().prefix() + "&d" + staffName + " &7logged an offense against &e" + target.getName() + " &7(&c" + reason + "&7) on &6" + serverName + "&7."));
            }
        }
        // rank is only added in parentheses when the hook returns a non-null group; otherwise the
        // player line carries just the name.
        String rank = plugin.luckPermsHook().primaryGroup(target);
        // countOf is read after record on the line above, so the total already includes the
        // offense just logged.
        String description = "**Player:** " + target.getName() + (rank != null ? " (" + rank + ")" : "") + "\n**Reason:** " + reason + "\n**Logged by:** " + staffName + "\n**Total offenses:** " + plugin.offenseManager().countOf(target.getUniqueId());
        plugin.discordWebhook().send("offenses", "Offense Logged - " + serverName, description, 0xE67E22);
        return true;
    }

    private void handleHistory(CommandSender sender, String targetName) {
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        List<OffenseEntry> entries = plugin.offenseManager().historyOf(target.getUniqueId());
        if (entries.isEmpty()) {
            // Uses the typed name rather than the resolved player's name, so output keeps the
            // sender's spelling.
            sender.sendMessage(ChatUtil.component("&7" + targetName + " has no logged offenses."));
            return;
        }
        sender.sendMessage(ChatUtil.component("&8&m----&r &6&lOffense History &7- &f" + targetName + " &8&m----"));
        for (OffenseEntry entry : entries) {
            sender.sendMessage(ChatUtil.component("&8» &c" + entry.reason() + " &7by &f" + entry.issuedBy() + " &8(" + TimeUtil.formatAgo(entry.timestamp()) + ")"));
        }
    }

    /**
     * Returns the configured preset's own spelling when the trimmed input matches one
     * case-insensitively, which keeps logged reasons consistent: input "x-ray " with preset
     * "X-Ray" is stored as "X-Ray". Unmatched text is stored trimmed, as typed.
     */
    private String resolveReason(String input) {
        for (String offendReason : plugin.configManager().offendReasons()) {
            if (offendReason.equalsIgnoreCase(input.trim())) return offendReason;
        }
        return input.trim();
    }

    private void sendUsage(CommandSender sender) {
        sender.sendMessage(ChatUtil.component("&cUsage: /offend <player> <reason>"));
        sender.sendMessage(ChatUtil.component("&cUsage: /offend history <player>"));
        List<String> reasons = plugin.configManager().offendReasons();
        if (!reasons.isEmpty()) sender.sendMessage(ChatUtil.component("&7Preset reasons: &f" + String.join("&7, &f", reasons)));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> options = new ArrayList<>(List.of("history"));
            for (Player online : Bukkit.getOnlinePlayers()) options.add(online.getName());
            String partial = args[0].toLowerCase();
            // Both the options and the partial are lowercased, so "he" matches a player named
            // "Henry" as well as "history".
            return options.stream().filter(s -> s.toLowerCase().startsWith(partial)).collect(Collectors.toList());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("history")) {
            List<String> names = new ArrayList<>();
            for (Player online : Bukkit.getOnlinePlayers()) names.add(online.getName());
            return names;
        }
        if (args.length == 2) {
            // Preset reasons are offered unfiltered for the reason's first word only; later words
            // get no suggestions.
            return plugin.configManager().offendReasons();
        }
        return List.of();
    }
}
