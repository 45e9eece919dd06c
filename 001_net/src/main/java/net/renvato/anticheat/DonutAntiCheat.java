package net.renvato.anticheat;

import dev.melronia.SensorPlugin;

import net.renvato.anticheat.ban.BanManager;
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

import org.bukkit.plugin.PluginManager;

/**
 * MelroNia main plugin class.
 *
 * Lifecycle:
 *  • onEnable  → load config, create managers, register listeners, start decay task
 *  • onDisable → save bans
 */
public final class DonutAntiCheat extends SensorPlugin {

    /**
     * Stays null until onEnable runs, so get() returns null before the plugin is enabled.
     */
    private static DonutAntiCheat instance;

    // ── Subsystems (reachable through the accessors below) ───────────────
    private ConfigManager      configManager;
    private PlayerDataManager  playerDataManager;
    private ViolationManager   violationManager;
    private PunishmentManager  punishmentManager;
    private BanManager         banManager;
    private OffenseManager     offenseManager;
    private DiscordWebhook     discordWebhook;
    private LuckPermsHook      luckPermsHook;

    @Override
    public void onEnable() {
        // Set first so that get() already returns this plugin while the managers below are being
        // constructed.
        instance = this;

        // Save default config if not present
        saveDefaultConfig();

        // Initialise config first, then the other managers
        this.configManager      = new ConfigManager(this);
        // ConfigManager is built before every other manager because they read settings through
        // configManager(). Later managers that read earlier ones in their constructors would get
        // null from those accessors if the order changed.
        this.playerDataManager  = new PlayerDataManager();
        this.banManager         = new BanManager(this);
        this.offenseManager     = new OffenseManager(this);
        this.discordWebhook     = new DiscordWebhook(this);
        this.luckPermsHook      = new LuckPermsHook(this);
        this.punishmentManager  = new PunishmentManager(this);
        this.violationManager   = new ViolationManager(this);

        // Register event listeners
        registerListeners();

        // Start violation decay task
        violationManager.startDecayTask();

        getLogger().info("MelroNia enabled - keeping your server fair and fun.");
    }

    @Override
    public void onDisable() {
        // Flush ban data to disk
        if (banManager != null) banManager.save();
        getLogger().info("MelroNia disabled.");
    }

    // ── Listener Registration ─────────────────────────────────────────────
    private void registerListeners() {
        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(new MovementListener(this),    this);
        pm.registerEvents(new CombatListener(this),      this);
        pm.registerEvents(new InventoryListener(this),   this);
        pm.registerEvents(new WorldListener(this),       this);
        pm.registerEvents(new ConnectionListener(this),  this);
        pm.registerEvents(new GUIListener(this),         this);
    }

    // ── Reload ────────────────────────────────────────────────────────────
    public void reload() {
        // Must run before configManager.reload(), which reads plugin.getConfig(); reversing them
        // would re-cache the old file contents.
        reloadConfig();
        configManager.reload();
    }

    // ── Static Accessor ───────────────────────────────────────────────────
    public static DonutAntiCheat get() { return instance; }

    // ── Getters ───────────────────────────────────────────────────────────
    public ConfigManager     configManager()     { return configManager; }
    public PlayerDataManager playerDataManager() { return playerDataManager; }
    public ViolationManager  violationManager()  { return violationManager; }
    public PunishmentManager punishmentManager() { return punishmentManager; }
    public BanManager        banManager()        { return banManager; }
    public OffenseManager    offenseManager()    { return offenseManager; }
    public DiscordWebhook    discordWebhook()    { return discordWebhook; }
    public LuckPermsHook     luckPermsHook()     { return luckPermsHook; }
}
