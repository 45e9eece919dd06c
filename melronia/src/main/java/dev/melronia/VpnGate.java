/*
 * Screens incoming logins against a VPN/proxy reputation service and refuses blocked or, by
 * policy, unverifiable connections. Settings and the service built from them travel together in a
 * volatile Snapshot, so a reload swaps both in one write and a login thread that reads the field
 * once sees a matching pair. reload parses anti-vpn.yml strictly, builds a new service, publishes
 * it and closes the previous one. Admin commands change settings by editing the file through edit,
 * which validates, writes atomically and then reloads. Block and failure counters and the log
 * throttles belong to the gate, so they survive reloads.
 */
package dev.melronia;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/** Login-time VPN/proxy policy; waits for the provider at most the configured timeout plus a small margin. */
final class VpnGate implements Listener, AutoCloseable {
    record Settings(boolean enabled, boolean allowFailure, boolean logBlocks, boolean webhookBlocks,
                    String blockedMessage, String unavailableMessage, VpnReputation.Policy policy) {
        static Settings from(YamlConfiguration c) {
            // Checked up front because getBoolean with a default silently returns the default for
            // a non-boolean value, which would hide a typo such as a quoted "yes".
            for (String key : List.of("enabled", "block-vpn", "block-proxy", "block-tor", "allow-on-lookup-failure", "log-blocks", "webhook-blocks"))
                if (c.contains(key) && !(c.get(key) instanceof Boolean)) throw new IllegalArgumentException(key + " must be true or false.");
            int timeout = number(c, "timeout-ms", 2_000, 100, 10_000);
            int cache = number(c, "cache-seconds", 600, 1, 86_400);
            int error = number(c, "error-cache-seconds", 10, 1, 300);
            // Durations stay in seconds here and are turned into milliseconds when the policy is
            // built, e.g. cache-seconds 600 becomes 600000.
            int max = number(c, "max-cache-entries", 2048, 1, 8192);
            if (c.contains("allowed-ips") && !c.isList("allowed-ips")) throw new IllegalArgumentException("allowed-ips must be a list.");
            if (c.contains("api-key") && !(c.get("api-key") instanceof String)) throw new IllegalArgumentException("api-key must be text.");
            String blocked = text(c, "messages.blocked", "&6&lMelroNia\n&cVPN / Proxy Connection Blocked\n\n&7Disable your VPN or proxy and reconnect.");
            String unavailable = text(c, "messages.unavailable", "&6&lMelroNia\n&eConnection Verification Unavailable\n\n&7Please try again shortly.");
            return new Settings(c.getBoolean("enabled", true), c.getBoolean("allow-on-lookup-failure", true),
                    c.getBoolean("log-blocks", true), c.getBoolean("webhook-blocks", true), blocked, unavailable,
                    new VpnReputation.Policy(c.getBoolean("block-vpn", true), c.getBoolean("block-proxy", true),
                            c.getBoolean("block-tor", true), timeout, cache * 1_000L, error * 1_000L, max,
                            new HashSet<>(c.getStringList("allowed-ips")), c.getString("api-key", "")));
        }
        /**
         * Accepts any Number with an integral value inside the range: 2000.0 passes as 2000,
         * 2000.5 fails because its double and int values differ, and 50 fails for timeout-ms
         * because it is below 100; an absent key yields the fallback.
         */
        private static int number(YamlConfiguration c, String key, int fallback, int min, int max) {
            Object raw = c.get(key); if (raw == null) return fallback;
            if (raw instanceof Number n && n.doubleValue() == n.intValue() && n.intValue() >= min && n.intValue() <= max) return n.intValue();
            throw new IllegalArgumentException(key + " must be an integer from " + min + " to " + max + ".");
        }
        /**
         * Non-string, blank or longer-than-2000-character values are rejected rather than replaced
         * by the fallback, which applies only when the key is absent.
         */
        private static String text(YamlConfiguration c, String key, String fallback) {
            Object raw = c.get(key); if (raw == null) return fallback;
            if (raw instanceof String s && !s.isBlank() && s.length() <= 2_000) return s;
            throw new IllegalArgumentException(key + " must be nonempty text.");
        }
    }
    private record Snapshot(Settings settings, VpnReputation service) {}

    private final AegisPlugin plugin;
    private final File configFile;
    /**
     * Null only after close; readers copy it into a local once so a concurrent reload cannot mix
     * settings from one snapshot with a service from another.
     */
    private volatile Snapshot current;
    private final AtomicLong blocks = new AtomicLong(), unchecked = new AtomicLong();
    /**
     * Starting at half of Long.MIN_VALUE makes the first notice check pass without the subtraction
     * overflowing, which starting at Long.MIN_VALUE itself would do.
     */
    private final AtomicLong lastNotice = new AtomicLong(Long.MIN_VALUE / 2);
    private final AtomicLong lastFailureNotice = new AtomicLong(Long.MIN_VALUE / 2);

    /**
     * Fails with IOException when the file is missing and cannot be restored, or when it is
     * malformed or invalid.
     */
    VpnGate(AegisPlugin plugin) throws IOException {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "anti-vpn.yml");
        reload();
    }

    /** Builds a gate from explicit settings and reputation service without reading the config file. */
    VpnGate(AegisPlugin plugin, File configFile, Settings settings, VpnReputation reputation) {
        this.plugin = plugin;
        this.configFile = configFile;
        this.current = new Snapshot(settings, reputation);
    }

    /**
     * Synchronized with edit and close so two reloads cannot interleave and close the wrong
     * service.
     */
    synchronized void reload() throws IOException {
        // Restores the bundled default only when the file is missing; an existing file is never
        // overwritten.
        if (!configFile.exists()) plugin.saveResource("anti-vpn.yml", false);
        Settings settings;
        // Validation errors become IOException so callers handle bad YAML and bad values the same
        // way, keeping the message.
        try { settings = Settings.from(readStrict(configFile)); }
        catch (IllegalArgumentException exception) { throw new IOException(exception.getMessage(), exception); }
        // The replacement is fully built before publishing, so a failure above leaves the current
        // snapshot in place.
        Snapshot replacement = new Snapshot(settings, new VpnReputation(settings.policy(), new VpnReputation.HttpLookup()));
        Snapshot previous = current; current = replacement;
        if (previous != null) previous.service().close();
    }

    /**
     * Unlike loadConfiguration, this surfaces malformed YAML as an IOException instead of quietly
     * returning an empty configuration.
     */
    static YamlConfiguration readStrict(File file) throws IOException {
        YamlConfiguration configuration = new YamlConfiguration();
        try { configuration.load(file); return configuration; }
        catch (InvalidConfigurationException exception) { throw new IOException("Invalid YAML in " + file.getName(), exception); }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void preLogin(AsyncPlayerPreLoginEvent event) {
        // Runs at HIGHEST priority and skips logins another handler already refused, avoiding a
        // provider lookup for them.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        Snapshot snapshot = current; if (snapshot == null || !snapshot.settings().enabled()) return;
        VpnReputation.Decision decision;
        // Blocks this async login thread for at most the configured timeout plus 250 ms, e.g. 2000
        // ms waits 2250 ms; a slow or failed lookup becomes UNKNOWN rather than an error.
        try { decision = snapshot.service().screen(event.getAddress()).get(snapshot.settings().policy().timeoutMillis() + 250L, TimeUnit.MILLISECONDS); }
        catch (InterruptedException exception) { Thread.currentThread().interrupt(); decision = VpnReputation.Decision.unknown("Lookup interrupted"); }
        catch (ExecutionException | TimeoutException exception) { decision = VpnReputation.Decision.unknown("Lookup timed out or unavailable"); }
        if (decision.outcome() == VpnReputation.Outcome.BLOCKED) {
            blocks.incrementAndGet();
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, message(snapshot.settings().blockedMessage().replace("{reason}", decision.reason())));
            // Every block is counted and refused, but the log line and webhook fire at most about
            // once per second across all players.
            if (notice(lastNotice)) {
                // Characters outside letters, digits and underscore become ? before the name
                // reaches the log or webhook.
                String player = event.getName().replaceAll("[^A-Za-z0-9_]", "?");
                if (snapshot.settings().logBlocks() && plugin != null) plugin.getLogger().info("MelroNia blocked a VPN/proxy connection: " + player + " (" + decision.reason() + ")");
                if (snapshot.settings().webhookBlocks()) AegisGrimAddon.connectionBlocked(player, decision.reason());
            }
        } else if (decision.outcome() == VpnReputation.Outcome.UNKNOWN) {
            unchecked.incrementAndGet();
            // Unverifiable logins are counted every time and refused only when
            // allow-on-lookup-failure is false; any other outcome lets the login through.
            if (!snapshot.settings().allowFailure()) event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, message(snapshot.settings().unavailableMessage()));
            if (plugin != null && notice(lastFailureNotice)) plugin.getLogger().warning("MelroNia connection verification unavailable; failure policy="
                    + (snapshot.settings().allowFailure() ? "allow" : "refuse") + ". Check /aegis vpn status and anti-vpn.yml.");
        }
    }

    /**
     * Uses milliseconds from nanoTime and succeeds only if more than 1000 ms have passed and this
     * thread wins the compare-and-set, e.g. previous 5000 and now 5600 gives false, now 6001 gives
     * true and stores 6001; of two racing threads only one succeeds.
     */
    private static boolean notice(AtomicLong timestamp) {
        long now = System.nanoTime() / 1_000_000L, previous = timestamp.get();
        return now - previous > 1_000L && timestamp.compareAndSet(previous, now);
    }

    String status() {
        Snapshot snapshot = current; if (snapshot == null) return "VPN/proxy screening unavailable";
        VpnReputation.Health health = snapshot.service().health();
        return "VPN/proxy screening=" + (snapshot.settings().enabled() ? "enabled" : "disabled")
                + "; blocks=" + blocks.get() + "; unchecked joins=" + unchecked.get()
                + "; provider queries=" + health.queries() + "; cache hits=" + health.cacheHits()
                + "; cached IPs=" + health.cachedIps() + "; lookup failures=" + health.failures()
                + "; pending=" + health.pendingIps()
                + "; API key=" + (snapshot.settings().policy().apiKey().isBlank() ? "not set (100 queries/day)" : "configured")
                + "; on lookup failure=" + (snapshot.settings().allowFailure() ? "allow" : "refuse");
    }

    void command(CommandSender sender, String[] args) throws IOException {
        // The operation comes from args[1], so with no operation argument the command reports
        // status.
        String operation = args.length < 2 ? "status" : args[1].toLowerCase(Locale.ROOT);
        switch (operation) {
            case "status" -> say(sender, status());
            // Toggling rewrites the file and reloads, so the change persists and replaces the
            // reputation service.
            case "on", "off" -> { edit(c -> c.set("enabled", operation.equals("on"))); say(sender, "VPN/proxy screening " + (operation.equals("on") ? "enabled." : "disabled.")); }
            case "allow", "unallow" -> {
                if (args.length != 3) throw new IllegalArgumentException("Usage: /aegis vpn " + operation + " <IP>");
                String ip = VpnReputation.literal(args[2]).getHostAddress();
                // Both the new address and existing entries are normalised to host-address form,
                // so different spellings of one IP match; the LinkedHashSet also drops duplicates
                // while keeping file order.
                edit(c -> { Set<String> ips = new LinkedHashSet<>(); for (String existing : c.getStringList("allowed-ips")) ips.add(VpnReputation.literal(existing).getHostAddress());
                    if (operation.equals("allow")) ips.add(ip); else ips.remove(ip); c.set("allowed-ips", new ArrayList<>(ips)); });
                say(sender, operation.equals("allow") ? "IP added to the connection allowlist." : "IP removed from the connection allowlist.");
            }
            case "clearcache" -> { current.service().clearCache(); say(sender, "Connection reputation cache cleared."); }
            case "check" -> {
                if (args.length != 3) throw new IllegalArgumentException("Usage: /aegis vpn check <IP|online-player>");
                // An argument that is not a literal IP is tried as an exact online player name.
                InetAddress address; try { address = VpnReputation.literal(args[2]); } catch (IllegalArgumentException exception) {
                    Player online = Bukkit.getPlayerExact(args[2]);
                    if (online == null || online.getAddress() == null) throw new IllegalArgumentException("Supply a literal IP or an online player.");
                    address = online.getAddress().getAddress(); }
                String literal = address.getHostAddress(); say(sender, "Checking connection reputation...");
                // The lookup finishes off the main thread, so the reply is scheduled back onto the
                // server thread and skipped if the plugin was disabled meanwhile.
                current.service().screen(address).whenComplete((decision, exception) -> { if (!plugin.isEnabled()) return; Bukkit.getScheduler().runTask(plugin, () -> say(sender,
                        literal + ": " + (exception == null ? decision.outcome() + " (" + decision.reason() + ")" : "lookup unavailable"))); });
            }
            default -> throw new IllegalArgumentException("Usage: /aegis vpn <status|on|off|check|allow|unallow|clearcache>");
        }
    }

    /**
     * Rereads the file rather than editing in-memory settings and validates the result before
     * writing, so a rejected edit leaves the file untouched; the nested reload reenters the same
     * lock.
     */
    private synchronized void edit(Consumer<YamlConfiguration> mutation) throws IOException {
        YamlConfiguration editable = readStrict(configFile);
        mutation.accept(editable);
        try { Settings.from(editable); } catch (IllegalArgumentException exception) { throw new IOException(exception.getMessage(), exception); }
        writeAtomic(editable, configFile.toPath());
        reload();
    }

    /**
     * Writes a .tmp sibling and then renames it over the target, so a crash mid-write leaves the
     * old file intact; without atomic move support it falls back to a plain replacing move.
     */
    static void writeAtomic(YamlConfiguration configuration, Path target) throws IOException {
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        configuration.save(temporary.toFile());
        try { Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
        catch (AtomicMoveNotSupportedException exception) { Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING); }
    }

    /**
     * Trims surrounding whitespace before turning &-codes into colour codes.
     */
    private static String message(String text) { return ChatColor.translateAlternateColorCodes('&', text.strip()); }
    private static void say(CommandSender sender, String message) { sender.sendMessage(message("&6&lMelroNia &8» &f" + message)); }
    /**
     * Clearing the snapshot makes preLogin skip screening and status report screening unavailable
     * before the service is closed.
     */
    @Override public synchronized void close() { Snapshot previous = current; current = null; if (previous != null) previous.service().close(); }
}
