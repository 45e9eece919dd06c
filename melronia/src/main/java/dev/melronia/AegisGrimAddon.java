package dev.melronia;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.renvato.anticheat.DonutAntiCheat;
import net.renvato.anticheat.ban.BanEntry;
import net.renvato.anticheat.ban.BanManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * The Aegis addon: owns /aegis, reviews the sensor's evidence once per tick on the main thread and
 * records what the R17 guard and the connection gate did. One instance, built by install.
 */
public final class AegisGrimAddon implements CommandExecutor {
    private record Evidence(UUID id, String check, int vl) {}
    private static volatile AegisGrimAddon instance;
    private final AegisPlugin plugin;
    private final ConfirmedHistory history = new ConfirmedHistory();
    private final AegisAdminCommands admin = new AegisAdminCommands(this);
    /** Filled by acceptDonut on any thread, drained by review on the main thread. */
    private final Queue<Evidence> queue = new ConcurrentLinkedQueue<>();
    /** Main thread only: staff with confirmed alerts on, and confirmed events per player. */
    private final Set<UUID> alerts = new HashSet<>();
    private final Map<UUID, Integer> punishments = new HashMap<>();
    private final BukkitTask task;
    private volatile DonutAntiCheat donut;
    private volatile long pausedUntil;

    private AegisGrimAddon(AegisPlugin plugin) {
        this.plugin = plugin;
        PluginCommand command = plugin.getCommand("aegis");
        command.setExecutor(this); command.setTabCompleter(admin);
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::review, 1L, 1L);
    }

    public static void install(AegisPlugin plugin) { instance = new AegisGrimAddon(plugin); }
    public static void connectDonut(DonutAntiCheat donut) { AegisGrimAddon a = instance; if (a != null) a.donut = donut; }
    public static void configureBranding() { AegisGrimAddon a = instance; if (a != null) a.plugin.getLogger().info("MelroNia branding active; logo: " + new File(a.plugin.getDataFolder(), "aegis-logo.png")); }
    public static void shutdown() { AegisGrimAddon a = instance; if (a != null) { a.task.cancel(); instance = null; } }
    /** Reached through AegisEvidenceBridge by reflection, on any thread: queues the evidence. */
    public static void acceptDonut(UUID id, String check, int vl, Object donut) { AegisGrimAddon a = instance; if (a != null) a.queue.add(new Evidence(id, check, vl)); }
    public static boolean remoteActionSanctionsPaused() { AegisGrimAddon a = instance; return a != null && a.reviewPaused(System.currentTimeMillis()); }
    public static void remoteInteractionKicked(Player player, String evidence) {
        AegisGrimAddon a = instance; if (a == null) return;
        a.confirm(player.getUniqueId(), player.getName(), "R17", evidence);
        a.donut.discordWebhook().send("guard", "Remote Interaction Kick", "**Player:** " + player.getName() + "\n**Evidence:** " + evidence, 0xC0392B);
    }
    /** Called on the async pre-login thread; the work runs on the main thread. */
    public static void connectionBlocked(String player, String reason) {
        AegisGrimAddon a = instance; if (a == null) return;
        Bukkit.getScheduler().runTask(a.plugin, () -> {
            a.confirm(Bukkit.getOfflinePlayer(player).getUniqueId(), player, "connection", reason);
            a.donut.discordWebhook().send("connections", "Connection Blocked", "**Player:** " + player + "\n**Reason:** " + reason, 0xE67E22);
        });
    }

    /** Drops evidence for exempt or paused players; the rest, offline ones too, becomes a confirmed event. */
    private void review() {
        for (Evidence e; (e = queue.poll()) != null; ) {
            if (!NativeSession.eligible(e.id())) continue;
            punishments.merge(e.id(), 1, Integer::sum);
            confirm(e.id(), name(e.id()), e.check(), "VL " + e.vl());
        }
    }

    /** Keeps the event and shows it to the console and to staff with confirmed alerts on. */
    private void confirm(UUID id, String name, String type, String reason) {
        record(id, name, type, reason);
        String text = "Confirmed " + type + " for " + name + ": " + reason;
        admin.say(Bukkit.getConsoleSender(), text);
        for (UUID staff : alerts) { Player player = Bukkit.getPlayer(staff); if (player != null) admin.say(player, text); }
    }

    // Members for AegisAdminCommands.
    /** A UUID, an online name, or a player the server has seen; else null. */
    UUID known(String name) {
        try { return UUID.fromString(name); } catch (IllegalArgumentException notUuid) { }
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online.getUniqueId();
        OfflinePlayer seen = Bukkit.getOfflinePlayer(name);
        return seen.hasPlayedBefore() ? seen.getUniqueId() : null;
    }
    String profile(UUID id) {
        BanManager bans = donut.banManager(); BanEntry active = bans.activeBan(id);
        return name(id) + " (" + id + "): bans=" + bans.historyOf(id).size() + " active=" + (active == null ? "none" : "#" + active.banId())
                + " confirmed events=" + punishments.getOrDefault(id, 0);
    }
    ConfirmedHistory history() { return history; }
    List<UUID> activeBans() { return donut.banManager().bannedPlayers(); }
    void staffWarn(Player player, String reason) { admin.say(player, "&cStaff warning: &f" + reason); record(player.getUniqueId(), player.getName(), "warn", reason); }
    void staffKick(Player player, String reason) { record(player.getUniqueId(), player.getName(), "kick", reason); player.kickPlayer(ChatColor.translateAlternateColorCodes('&', "&6&lMelroNia\n&cKicked by staff: &f" + reason)); }
    private void record(UUID id, String name, String type, String reason) { history.add(new ConfirmedHistory.Entry(System.currentTimeMillis(), id, name, type, reason)); }
    /** Returns the new state. */
    boolean alerts(UUID id, boolean on) { if (on) alerts.add(id); else alerts.remove(id); return alerts.contains(id); }
    /** Pauses automatic sanctions until the deadline in epoch milliseconds. */
    void pause(long deadline) { pausedUntil = deadline; }
    void resume() { pausedUntil = 0L; punishments.clear(); }
    boolean reviewPaused(long now) { return now < pausedUntil; }
    int pendingReviews() { return queue.size(); }
    int nativeTracked() { NativeGuard guard = plugin.guard(); return guard == null ? 0 : guard.tracked(); }
    File folder() { return plugin.getDataFolder(); }
    void vpnCommand(CommandSender sender, String[] args) throws IOException {
        VpnGate gate = plugin.vpn();
        if (gate == null) admin.say(sender, "Connection screening is unavailable; correct anti-vpn.yml and use /aegis reload.");
        else gate.command(sender, args);
    }

    private static String name(UUID id) { String name = Bukkit.getOfflinePlayer(id).getName(); return name == null ? "unknown" : name; }
    private UUID target(String[] args, String usage) {
        if (args.length < 2) throw new IllegalArgumentException("Usage: /aegis " + usage);
        return admin.target(args[1]);
    }
    /** 1 day, 7 days, 30 days, then permanent, by the number of earlier bans. */
    static String banLength(int earlier) { return earlier == 0 ? "1d" : earlier == 1 ? "7d" : earlier == 2 ? "30d" : "permanent"; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("melronia.admin") && !sender.hasPermission("aegisgrim.admin")) { admin.say(sender, "&cYou need melronia.admin to use /aegis."); return true; }
        NativeGuard guard = plugin.guard();
        if (guard != null && guard.command(sender, args)) return true;
        if (admin.handle(sender, args)) return true;
        try {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "status" -> {
                    admin.say(sender, "Aegis review " + (reviewPaused(System.currentTimeMillis()) ? "paused" : "active") + "; pending=" + queue.size() + "; retained events=" + history.size());
                    admin.say(sender, plugin.vpn() == null ? "VPN/proxy screening unavailable" : plugin.vpn().status());
                    admin.say(sender, guard == null ? "R17 remote-action guard unavailable" : guard.status());
                    admin.say(sender, "Donut sensor " + (donut == null ? "not connected" : "connected; checks=" + donut.configManager().checks().size() + "; active bans=" + activeBans().size()));
                }
                case "engine" -> admin.say(sender, "Engine " + plugin.getDescription().getName() + " " + plugin.getDescription().getVersion()
                        + " on " + Bukkit.getName() + " " + Bukkit.getVersion() + "; tracked players=" + Bukkit.getOnlinePlayers().size());
                case "ban" -> {
                    UUID id = target(args, "ban <player|uuid> [reason]");
                    OfflinePlayer player = Bukkit.getOfflinePlayer(id);
                    String length = banLength(donut.banManager().historyOf(id).size());
                    // The address is read before BanManager.ban kicks the player.
                    Player online = Bukkit.getPlayer(id);
                    InetSocketAddress address = online == null ? null : online.getAddress();
                    String reason = args.length > 2 ? AegisAdminCommands.reason(args) : "Staff ban";
                    BanEntry entry = donut.banManager().ban(player, "staff", reason, length, sender.getName());
                    if (address != null) Bukkit.banIP(address.getAddress().getHostAddress());
                    admin.say(sender, "Banned " + name(id) + " for " + length + " (#" + entry.banId() + ")" + (address == null ? "" : "; IP banned") + ".");
                }
                case "unban" -> {
                    UUID id = target(args, "unban <player|uuid>");
                    admin.say(sender, donut.banManager().pardon(id) ? "Unbanned " + name(id) + "." : name(id) + " has no active ban.");
                }
                case "reset" -> {
                    UUID id = target(args, "reset <player|uuid>");
                    donut.playerDataManager().remove(id); punishments.remove(id);
                    admin.say(sender, "Sensor levels and punishment counter cleared for " + name(id) + ".");
                }
                case "ipcheck" -> {
                    Player player = Bukkit.getPlayer(target(args, "ipcheck <online-player>"));
                    if (player == null) throw new IllegalArgumentException("That player is offline.");
                    String ip = player.getAddress().getAddress().getHostAddress();
                    List<String> shared = new ArrayList<>();
                    for (Player other : Bukkit.getOnlinePlayers())
                        if (!other.getUniqueId().equals(player.getUniqueId()) && ip.equals(other.getAddress().getAddress().getHostAddress())) shared.add(other.getName());
                    admin.say(sender, player.getName() + " IP=" + ip + " IP-banned=" + Bukkit.getIPBans().contains(ip) + " same IP online=" + (shared.isEmpty() ? "none" : String.join(", ", shared)));
                }
                case "webhook" -> {
                    if (!donut.configManager().discordEnabled() || donut.configManager().discordWebhookUrl().isBlank()) {
                        admin.say(sender, "Discord webhook is off; set discord.enabled and discord.webhook-url in donut.yml.");
                    } else {
                        donut.discordWebhook().send("test", "Webhook Test", "Test message from /aegis webhook by " + sender.getName(), 0x3498DB);
                        admin.say(sender, "Test embed sent to the Discord webhook.");
                    }
                }
                case "reload" -> {
                    List<String> failed = new ArrayList<>();
                    try { plugin.reloadConnectionGuard(); } catch (IOException error) { failed.add("anti-vpn.yml (" + error.getMessage() + ")"); }
                    if (guard == null) failed.add("r17-guard.yml (the guard did not start)");
                    else try { guard.reload(); } catch (IOException error) { failed.add("r17-guard.yml (" + error.getMessage() + ")"); }
                    try { donut.reload(); } catch (RuntimeException error) { failed.add("donut.yml (" + error.getMessage() + ")"); }
                    admin.say(sender, failed.isEmpty() ? "Reloaded anti-vpn.yml, r17-guard.yml and donut.yml." : "Reload failed: " + String.join("; ", failed));
                }
                case "unbanip" -> {
                    if (args.length < 2) throw new IllegalArgumentException("Usage: /aegis unbanip <ip>");
                    if (!Bukkit.getIPBans().contains(args[1])) throw new IllegalArgumentException("That IP is not banned.");
                    Bukkit.unbanIP(args[1]);
                    admin.say(sender, "IP " + args[1] + " unbanned.");
                }
                default -> { return false; }
            }
        } catch (IllegalArgumentException error) { admin.say(sender, error.getMessage()); }
        return true;
    }
}
