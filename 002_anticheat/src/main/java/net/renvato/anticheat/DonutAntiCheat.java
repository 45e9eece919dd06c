package net.renvato.anticheat;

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
import org.bukkit.plugin.java.JavaPlugin;

public final class DonutAntiCheat extends JavaPlugin {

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
        // Assigned before any manager is built, so get() already returns this plugin while the
        // constructors below run.
        instance = this;
        // Writes the bundled config.yml only if none exists yet, so ConfigManager can read values
        // on first start.
        saveDefaultConfig();
        this.configManager = new ConfigManager(this);
        this.playerDataManager = new PlayerDataManager();
        this.banManager = new BanManager(this);
        this.offenseManager = new OffenseManager(this);
        this.discordWebhook = new DiscordWebhook(this);
        this.luckPermsHook = new LuckPermsHook(this);
        this.punishmentManager = new PunishmentManager(this);
        this.violationManager = new ViolationManager(this);

        // Listeners and commands are registered only after every manager field is assigned, so the
        // accessors they call never return null.
        registerListeners();
        registerCommands();

        // The decay period is read once here; reload() does not reschedule it.
        this.violationManager.startDecayTask();
        getLogger().info("DonutAntiCheat enabled - keeping your server fair and fun.");
    }

    @Override
    public void onDisable() {
        // Null if onEnable failed before the ban manager was created.
        if (banManager != null) {
            banManager.save();
        }
        getLogger().info("DonutAntiCheat disabled.");
    }

    private void registerListeners() {
        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(new MovementListener(this), this);
        pm.registerEvents(new CombatListener(this), this);
        pm.registerEvents(new InventoryListener(this), this);
        pm.registerEvents(new WorldListener(this), this);
        pm.registerEvents(new ConnectionListener(this), this);
        pm.registerEvents(new GUIListener(this), this);
    }

    private void registerCommands() {
        RenvaToCommand dacCmd = new RenvaToCommand(this);
        // getCommand returns null when the command is not declared in plugin.yml; that command is
        // then skipped.
        PluginCommand main = getCommand("renvato");
        if (main != null) {
            main.setExecutor(dacCmd);
            main.setTabCompleter(dacCmd);
        }

        PluginCommand sus = getCommand("sus");
        if (sus != null) {
            sus.setExecutor(new SusCommand(this));
        }

        OffendCommand offend = new OffendCommand(this);
        PluginCommand off = getCommand("offend");
        if (off != null) {
            off.setExecutor(offend);
            off.setTabCompleter(offend);
        }
    }

    public void reload() {
        // Re-reads the file first so ConfigManager picks up the fresh values.
        reloadConfig();
        configManager.reload();
    }

    /**
     * Returns null before onEnable has run.
     */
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
