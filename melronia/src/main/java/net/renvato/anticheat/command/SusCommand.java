/*
 * Lists online players who currently have flags, for holders of renvato.sus. For each player it
 * finds the single check with the highest violation level, skips players whose highest level is
 * not positive, sorts the rest from highest level down, and colours and labels each line through
 * the configured level info. A permission group from the LuckPerms hook is appended when one
 * exists.
 */
package net.renvato.anticheat.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.renvato.anticheat.DonutAntiCheat;
import net.renvato.anticheat.config.CheckConfig;
import net.renvato.anticheat.config.ViolationLevelInfo;
import net.renvato.anticheat.data.CheckState;
import net.renvato.anticheat.data.PlayerData;
import net.renvato.anticheat.util.ChatUtil;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class SusCommand implements CommandExecutor {

    private final DonutAntiCheat plugin;

    public SusCommand(DonutAntiCheat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("renvato.sus")) {
            sender.sendMessage(ChatUtil.component("&cYou do not have permission to use this command."));
            return true;
        }
        List<Entry> entries = new ArrayList<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            PlayerData data = plugin.playerDataManager().get(online.getUniqueId());
            String topCheck = null;
            // Starting at 0 with a strict comparison means only positive levels are ever chosen,
            // and on a tie the check seen first in the map's iteration order wins; for example
            // {Speed: 3, Reach: 7} gives Reach with 7.
            int topLevel = 0;
            for (Map.Entry<String, CheckState> checkEntry : data.checkStates().entrySet()) {
                if (checkEntry.getValue().violationLevel() > topLevel) {
                    topLevel = checkEntry.getValue().violationLevel();
                    topCheck = checkEntry.getKey();
                }
            }
            // A player with no positive level leaves topCheck null and is skipped here, so the
            // config lookup below never receives null.
            if (topLevel <= 0) continue;
            CheckConfig config = plugin.configManager().check(topCheck);
            String checkName = config != null ? config.displayName() : topCheck;
            entries.add(new Entry(online, checkName, topLevel));
        }

        sender.sendMessage(ChatUtil.component("&8&m----&r &6&lDonut&eSMP &6&lSuspicious Players &7- &f" + plugin.configManager().serverName() + " &8&m----"));
        if (entries.isEmpty()) {
            sender.sendMessage(ChatUtil.component("&7No suspicious activity right now. &8(all clear)"));
            return true;
        }
        // The comparator swaps its arguments to sort by descending level, so the highest-level
        // player prints first.
        entries.sort((a, b) -> Integer.compare(b.vl(), a.vl()));
        for (Entry entry : entries) {
            ViolationLevelInfo level = plugin.configManager().levelInfo(entry.vl());
            String rank = rankSuffix(entry.player().getUniqueId());
            sender.sendMessage(ChatUtil.component("&8» " + level.color() + entry.player().getName() + rank + " &7- " + entry.checkLabel() + " &7(x" + level.color() + entry.vl() + "&7) &8[" + level.label() + "&8]"));
        }
        return true;
    }

    /**
     * Looks the player up by UUID so the same OfflinePlayer-based hook call used by /offend can be
     * reused for online players; an empty string is returned when there is no group.
     */
    private String rankSuffix(UUID uuid) {
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        String rank = plugin.luckPermsHook().primaryGroup(offline);
        return rank != null ? " &8(&d" + rank + "&8)" : "";
    }

    /**
     * Holds the display name already resolved from config together with the level, so sorting and
     * printing need no further lookups.
     */
    private record Entry(Player player, String checkLabel, int vl) {}
}
