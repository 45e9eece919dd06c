/*
 * Handles /renvato for holders of renvato.admin: a lowercased first argument selects reload, ban
 * history, unban or live stats, and anything unrecognised, including no argument at all, prints
 * help. Results come from the ban manager, player data and config messages read through the
 * plugin. Configured message templates get %prefix% and %player% replaced before being sent. Tab
 * completion offers subcommands first, then online player names.
 */
package net.renvato.anticheat.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.renvato.anticheat.DonutAntiCheat;
import net.renvato.anticheat.config.CheckConfig;
import net.renvato.anticheat.data.CheckState;
import net.renvato.anticheat.data.PlayerData;
import net.renvato.anticheat.gui.BanHistoryGUI;
import net.renvato.anticheat.util.ChatUtil;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class RenvaToCommand implements CommandExecutor, TabCompleter {

    /**
     * Only feeds tab completion; dispatch is done by the switch in onCommand. "vl" and "check"
     * appear here even though help lists neither.
     */
    private static final List<String> SUBCOMMANDS = List.of("reload", "check", "banhistory", "unban", "stats", "vl");

    private final DonutAntiCheat plugin;

    public RenvaToCommand(DonutAntiCheat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check runs before anything else, so tab-completed subcommands still do
        // nothing without renvato.admin.
        if (!sender.hasPermission("renvato.admin")) {
            sender.sendMessage(ChatUtil.component("&cYou do not have permission to use this command."));
            return true;
        }
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        // Lowercasing makes "/renvato RELOAD" match; only the subcommand is lowercased, and the
        // player name in args[1] is passed through unchanged.
        switch (args[0].toLowerCase()) {
            case "reload" -> {
                plugin.reload();
                sender.sendMessage(ChatUtil.component(plugin.configManager()
                    .message("reload", "%prefix%&aConfiguration reloaded.")
                    .replace("%prefix%", plugin.configManager().prefix())));
            }
            case "banhistory" -> handleBanHistory(sender, args);
            case "unban" -> handleUnban(sender, args);
            case "stats" -> handleStats(sender, args);
            // Both aliases go through handleCheck, which simply shows the same live stats.
            case "vl", "check" -> handleCheck(sender, args);
            default -> sendHelp(sender);
        }
        return true;
    }

    private void handleBanHistory(CommandSender sender, String[] args) {
        // A GUI needs an inventory to open in, so console senders are refused before the player
        // argument is even checked.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatUtil.component("&cThis command can only be used in-game."));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(ChatUtil.component("&cUsage: /renvato banhistory <player>"));
            return;
        }
        // The name lookup returns an OfflinePlayer even for a name that never joined; such a UUID
        // just has an empty history and gets the "not-banned" message.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        var history = plugin.banManager().historyOf(target.getUniqueId());
        if (history.isEmpty()) {
            sender.sendMessage(ChatUtil.component(plugin.configManager()
                .message("not-banned", "%prefix%&c%player% is not banned.")
                .replace("%prefix%", plugin.configManager().prefix())
                .replace("%player%", args[1])));
            return;
        }
        player.openInventory(BanHistoryGUI.build(target, history));
    }

    private void handleUnban(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatUtil.component("&cUsage: /renvato unban <player>"));
            return;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        // pardon's boolean picks the message: true gives key "unbanned", false gives "not-banned";
        // each key has its own default template used when the config has no entry.
        boolean removed = plugin.banManager().pardon(target.getUniqueId());
        String key = removed ? "unbanned" : "not-banned";
        String def = removed ? "%prefix%&a%player% has been unbanned." : "%prefix%&c%player% is not banned.";
        sender.sendMessage(ChatUtil.component(plugin.configManager()
            .message(key, def)
            .replace("%prefix%", plugin.configManager().prefix())
            .replace("%player%", args[1])));
    }

    private void handleStats(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatUtil.component("&cUsage: /renvato stats <player>"));
            return;
        }
        // Only an exact online name matches; an offline player is rejected because stats come from
        // in-memory player data.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(ChatUtil.component("&cPlayer must be online to view live stats."));
            return;
        }
        PlayerData data = plugin.playerDataManager().get(target.getUniqueId());
        sender.sendMessage(ChatUtil.component("&8&m----&r &6&lDonut&eSMP &6&lAnalytics &7- &f" + target.getName() + " &8&m----"));
        sender.sendMessage(ChatUtil.component("&7Total violations: &f" + data.totalViolations()));
        for (Map.Entry<String, CheckState> entry : data.checkStates().entrySet()) {
            // Checks whose level has decayed to zero or below are hidden, so a player with no
            // active flags shows only the total line.
            if (entry.getValue().violationLevel() <= 0) continue;
            CheckConfig config = plugin.configManager().check(entry.getKey());
            // Falls back to the raw check key when the config has no entry for it; for example a
            // state keyed "speed" with no CheckConfig prints "speed: 4 VL".
            sender.sendMessage(ChatUtil.component("  &7" + (config != null ? config.displayName() : entry.getKey()) + ": &c" + entry.getValue().violationLevel() + " VL"));
        }
    }

    private void handleCheck(CommandSender sender, String[] args) {
        handleStats(sender, args);
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatUtil.component("&8&m----&r &6&lDonut&eSMP &6&lAntiCheat &7- &f" + plugin.configManager().serverName() + " &8&m----"));
        sender.sendMessage(ChatUtil.component("&6/renvato reload &7- reload configuration"));
        sender.sendMessage(ChatUtil.component("&6/renvato banhistory <player> &7- view ban history GUI"));
        sender.sendMessage(ChatUtil.component("&6/renvato unban <player> &7- pardon active ban"));
        sender.sendMessage(ChatUtil.component("&6/renvato stats <player> &7- view violation analytics"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // With one argument, subcommands are filtered by lowercased prefix: "st" yields [stats].
        // Every subcommand is offered regardless of permission.
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            return SUBCOMMANDS.stream().filter(s -> s.startsWith(partial)).collect(Collectors.toList());
        }
        // The second argument gets every online name unfiltered for subcommands that take a
        // player; reload takes none, so it falls through to an empty list.
        if (args.length == 2 && List.of("banhistory", "unban", "stats", "vl", "check").contains(args[0].toLowerCase())) {
            List<String> names = new ArrayList<>();
            for (Player online : Bukkit.getOnlinePlayers()) names.add(online.getName());
            return names;
        }
        return List.of();
    }
}
