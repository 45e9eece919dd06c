/*
 * Bootstraps the anticheat: onEnable stores the static instance, writes the default config if
 * needed, builds each manager and hook with a reference back to this plugin, then registers event
 * listeners and commands and starts the violation decay task. The listeners, commands and managers
 * take this object and reach one another only through its accessors, so this class is the shared
 * registry of the plugin's state. reload() refreshes configuration without rebuilding anything
 * else. On shutdown only the ban data is saved explicitly.
 */
package net.renvato.anticheat;

import dev.melronia.SensorPlugin;

import net.renvato.anticheat.ban.BanManager;
import net.renvato.anticheat.command.RenvaToCommand;
import net.renvato.anticheat.command.OffendCommand;
import net.renvato.anticheat.command.SusCommand;
import net.renvato.anticheat.config.ConfigManager;
import net.renvato.anticheat.data.PlayerDataManager;
import net.renvato.anticheat.gui.GUIListener;
import net.renvato.anticheat.integration.DiscordWebhook;
import net.renvato.anticheat.integration.LuckPermsHook;
import net.renvato.anticheat.listener.CombatListener;
import net.renvato.anticheat.listener.ConnectionListener;
import net.renvato.anticheat.listener.InventoryListener;
import net.renvato.anticheat.listener.MovementListener;
import net.renvato.anticheat.listener.WorldListener;
import net.renvato.anticheat.offense.OffenseManager;
import net.renvato.anticheat.punishment.PunishmentManager;
import net.renvato.anticheat.violation.ViolationManager;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;

public final class DonutAntiCheat extends SensorPlugin {

    /**
     * Assigned first in onEnable, so any constructor below that calls get() already sees this
     * plugin; it is never cleared, so get() still returns it after disable.
     */
    private static DonutAntiCheat instance;

    private ConfigManager configManager;
    private PlayerDataManager playerDataManager;
    private ViolationManager violationManager;
    private PunishmentManager punishmentManager;
    private BanManager banManager;
    private OffenseManager offenseManager;
    private DiscordWebhook discordWebhook;
    private LuckPermsHook luckPermsHook;

    @Override
    public void onEnable() {
        instance = this;

        // Bukkit writes the bundled config.yml only when none exists on disk, so ConfigManager on
        // the next line always has a file to read on first start.
        saveDefaultConfig();
        this.configManager = new ConfigManager(this);
        this.playerDataManager = new PlayerDataManager();
        this.banManager = new BanManager(this);
        this.offenseManager = new OffenseManager(this);
        this.discordWebhook = new DiscordWebhook(this);
        this.luckPermsHook = new LuckPermsHook(this);
        this.punishmentManager = new PunishmentManager(this);
        // The violation manager is built last, so every other manager and hook already exists if
        // its constructor reaches them through the accessors.
        this.violationManager = new ViolationManager(this);

        registerListeners();
        registerCommands();

        // The decay task starts only after listeners are registered and every manager is built.
        violationManager.startDecayTask();

        getLogger().info("DonutAntiCheat enabled - keeping your server fair and fun.");
    }

    @Override
    public void onDisable() {
        // banManager stays null if onEnable threw before it was assigned; the check keeps a failed
        // startup from throwing again on disable.
        if (banManager != null) {
            banManager.save();
        }
        getLogger().info("DonutAntiCheat disabled.");
    }

    private void registerListeners() {
        PluginManager pluginManager = getServer().getPluginManager();
        pluginManager.registerEvents(new MovementListener(this), this);
        pluginManager.registerEvents(new CombatListener(this), this);
        pluginManager.registerEvents(new InventoryListener(this), this);
        pluginManager.registerEvents(new WorldListener(this), this);
        pluginManager.registerEvents(new ConnectionListener(this), this);
        pluginManager.registerEvents(new GUIListener(this), this);
    }

    private void registerCommands() {
        RenvaToCommand renvatoCommand = new RenvaToCommand(this);
        // Bukkit returns null for a command that plugin.yml does not declare, so each command is
        // wired only when it is declared, and a missing one is skipped silently.
        PluginCommand renvato = getCommand("renvato");
        if (renvato != null) {
            // One RenvaToCommand instance serves as both executor and tab completer, so both see
            // the same subcommand set.
            renvato.setExecutor(renvatoCommand);
            renvato.setTabCompleter(renvatoCommand);
        }

        PluginCommand sus = getCommand("sus");
        if (sus != null) {
            sus.setExecutor(new SusCommand(this));
        }

        OffendCommand offendCommand = new OffendCommand(this);
        PluginCommand offend = getCommand("offend");
        if (offend != null) {
            offend.setExecutor(offendCommand);
            offend.setTabCompleter(offendCommand);
        }
    }

    /**
     * Bukkit's reloadConfig re-reads config.yml into memory before the manager's own reload runs,
     * so the manager works from the file's current contents; managers, listeners and tasks are not
     * rebuilt.
     */
    public void reload() {
        reloadConfig();
        configManager.reload();
    }

    public static DonutAntiCheat get() {
        return instance;
    }

    public ConfigManager configManager() {
        return configManager;
    }

    public PlayerDataManager playerDataManager() {
        return playerDataManager;
    }

    public ViolationManager violationManager() {
        return violationManager;
    }

    public PunishmentManager punishmentManager() {
        return punishmentManager;
    }

    public BanManager banManager() {
        return banManager;
    }

    public OffenseManager offenseManager() {
        return offenseManager;
    }

    public DiscordWebhook discordWebhook() {
        return discordWebhook;
    }

    public LuckPermsHook luckPermsHook() {
        return luckPermsHook;
    }
}
