/*
 * Parses the /aegis admin subcommands and their tab completion, turning each into calls on the
 * owning AegisGrimAddon, on NativeSession or on the owner's history, and replying through one
 * prefixed chat formatter. handle lower-cases the first argument and dispatches it through a
 * single switch. It reports every IllegalArgumentException or IOException to the sender as a chat
 * message instead of letting it escape. Player arguments resolve through target, numeric arguments
 * through bounded, and free text through reason. onTabComplete offers subcommand names, fixed
 * option words or online player names, filtered by the typed prefix.
 */
package dev.melronia;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

final class AegisAdminCommands implements TabCompleter {
    /**
     * help shows these in this order and tab completion offers them for the first argument. Adding
     * a name here adds no behaviour; that needs a matching case in handle.
     */
    static final List<String> COMMANDS = List.of(
            "help", "status", "engine", "player", "baninfo", "history", "listbans",
            "ban", "unban", "reset", "ipcheck", "warn", "kick", "alerts",
            "exempt", "exemptions", "pause", "resume", "health", "stats",
            "export", "clearhistory", "webhook", "reload", "unbanip",
            "vpn", "guard", "xray");
    private final AegisGrimAddon owner;

    AegisAdminCommands(AegisGrimAddon owner) { this.owner = owner; }

    /**
     * Colour codes are translated over the prefix and the message together, so any & sequence
     * inside message text, such as a name or reason, is also rendered as formatting.
     */
    void say(CommandSender sender, String message) {
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
                "&6&lMelroNia &8» &f" + message));
    }

    /**
     * Name resolution is delegated to owner.known. A null result becomes an
     * IllegalArgumentException, and handle shows its text to the sender.
     */
    UUID target(String name) {
        UUID id = owner.known(name);
        if (id == null) {
            throw new IllegalArgumentException("Unknown player. Use a known name or UUID.");
        }
        return id;
    }

    /**
     * Accepts only whole numbers in 1..maximum, and a non-number and an out-of-range value end in
     * the same message. For example, bounded("0", 50) and bounded("x", 50) both throw, while
     * bounded("50", 50) returns 50.
     */
    private static long bounded(String raw, int maximum) {
        try {
            long value = Long.parseLong(raw);
            if (value >= 1 && value <= maximum) {
                return value;
            }
        } catch (NumberFormatException ignored) { }
        throw new IllegalArgumentException("Seconds must be between 1 and " + maximum + ".");
    }

    /**
     * Resolution goes through target first, so an unknown name and an offline known player get
     * different messages. Only a player who is online on this server is returned.
     */
    private Player online(String name) {
        Player player = Bukkit.getPlayer(target(name));
        if (player == null) {
            throw new IllegalArgumentException("That player is offline.");
        }
        return player;
    }

    /**
     * Joins everything after the subcommand and player name: ["warn", "Name", "flying", "again"]
     * gives "flying again". Control characters and the section sign are then stripped, so the text
     * cannot carry raw colour codes. With fewer than three arguments the fixed default is used.
     */
    static String reason(String[] args) {
        return args.length < 3 ? "Staff warning" : String.join(" ",
                Arrays.copyOfRange(args, 2, args.length))
                .replaceAll("[\\p{Cntrl}§]", "");
    }

    /**
     * Returns false only for an unrecognised subcommand. Every handled path, including argument
     * errors, replies and returns true.
     */
    boolean handle(CommandSender sender, String[] args) {
        // No arguments behaves like help. Locale.ROOT keeps the matching independent of the
        // server's default locale.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        try {
            switch (sub) {
                // The whole argument array, subcommand included, is handed over unchanged.
                case "vpn" -> owner.vpnCommand(sender, args);

                case "help" -> {
                    say(sender, "Commands: " + String.join(", ", COMMANDS));
                    say(sender, "Player tools: /aegis player|baninfo <player>, history <player> [1..50], listbans [page]");
                    say(sender, "Staff actions: warn|kick <player> [reason], exempt <player> <seconds|off>, pause [seconds], resume");
                    say(sender, "Monitoring: alerts <on|off>, health, stats, export [player], clearhistory <player>");
                    say(sender, "Connections: /aegis vpn <status|on|off|check|allow|unallow|clearcache>");
                }
                case "player", "baninfo" -> {
                    if (args.length < 2) throw new IllegalArgumentException("Usage: /aegis " + sub + " <player|uuid>");
                    UUID id = target(args[1]);
                    say(sender, owner.profile(id));
                    // Only player adds live details; baninfo stops after the profile line. The
                    // world and position line is skipped when the location or its world is null.
                    if (sub.equals("player")) {
                        Player player = Bukkit.getPlayer(id);
                        if (player != null) {
                            say(sender, "Online=true Ping=" + BukkitCompatibility.ping(player)
                                    + "ms Mode=" + player.getGameMode()
                                    + " Eligible=" + NativeSession.eligible(id));
                            Location location = player.getLocation();
                            if (location != null && location.getWorld() != null) {
                                say(sender, "World=" + location.getWorld().getName()
                                        + " Position=" + String.format(Locale.ROOT, "%.2f, %.2f, %.2f",
                                        location.getX(), location.getY(), location.getZ()));
                            }
                        } else {
                            say(sender, "Online=false");
                        }
                    }
                }
                case "history" -> {
                    if (args.length < 2) throw new IllegalArgumentException("Usage: /aegis history <player|uuid> [1..50]");
                    // Defaults to the 10 most recent entries, and an explicit count must be in
                    // 1..50.
                    List<ConfirmedHistory.Entry> entries = owner.history().latest(target(args[1]),
                            args.length > 2 ? (int) bounded(args[2], 50) : 10);
                    if (entries.isEmpty()) say(sender, "No confirmed events recorded.");
                    for (ConfirmedHistory.Entry entry : entries) {
                        say(sender, Instant.ofEpochMilli(entry.time()) + " "
                                + entry.type() + " " + entry.reason());
                    }
                }
                case "listbans" -> {
                    // Each page holds ten entries. Page 3 gives start 20, so with 25 bans entries
                    // 20..24 are shown. Page 4 (start 30) reports an empty page instead of
                    // reaching subList with a bad range.
                    int page = args.length > 1 ? (int) bounded(args[1], 100_000) : 1;
                    List<UUID> bans = owner.activeBans();
                    int start = (page - 1) * 10;
                    if (start >= bans.size()) {
                        say(sender, "No active UUID bans on this page.");
                        return true;
                    }
                    say(sender, "Active UUID bans: " + bans.size() + "; page " + page);
                    for (UUID id : bans.subList(start, Math.min(start + 10, bans.size()))) {
                        say(sender, owner.profile(id));
                    }
                }
                case "warn", "kick" -> {
                    if (args.length < 2) throw new IllegalArgumentException("Usage: /aegis " + sub + " <online-player> [reason]");
                    // Offline or unknown players are rejected before any action runs, and the
                    // reason is rebuilt from args for whichever action applies.
                    Player player = online(args[1]);
                    if (sub.equals("warn")) owner.staffWarn(player, reason(args));
                    else owner.staffKick(player, reason(args));
                    say(sender, "Staff " + sub + " applied to " + player.getName() + ".");
                }
                case "alerts" -> {
                    // Alert toggles are keyed by the player's UUID, so the console and any other
                    // non-player sender are refused.
                    if (!(sender instanceof Player player)) {
                        throw new IllegalArgumentException("Console already receives confirmed detections.");
                    }
                    if (args.length < 2 || !List.of("on", "off").contains(args[1].toLowerCase(Locale.ROOT))) {
                        throw new IllegalArgumentException("Usage: /aegis alerts <on|off>");
                    }
                    // The reply reports the state returned by owner.alerts, not the word the
                    // sender typed.
                    say(sender, "Confirmed alerts " + (owner.alerts(player.getUniqueId(), args[1].equalsIgnoreCase("on")) ? "on" : "off") + ".");
                }
                case "exempt" -> {
                    if (args.length < 3) throw new IllegalArgumentException("Usage: /aegis exempt <player|uuid> <seconds|off>");
                    UUID id = target(args[1]);
                    // off stores 0 as the until value. Otherwise until is an absolute
                    // epoch-millisecond time: 90 seconds gives now + 90000. The 86400 cap limits
                    // one exemption to a day.
                    long until = args[2].equalsIgnoreCase("off") ? 0L
                            : System.currentTimeMillis() + bounded(args[2], 86_400) * 1000L;
                    NativeSession.manualExempt(id, until);
                    say(sender, "Manual sanction exemption "
                            + (until == 0L ? "removed" : "set until " + Instant.ofEpochMilli(until))
                            + ". Native detector compensation remains active.");
                }
                case "exemptions" -> {
                    // The total count is shown, but at most 20 entries are listed, ordered by UUID
                    // rather than by expiry.
                    Map<UUID, Long> map = NativeSession.manualExemptions();
                    say(sender, "Active manual exemptions: " + map.size());
                    map.entrySet().stream().sorted(Map.Entry.comparingByKey()).limit(20)
                            .forEach(entry -> say(sender, entry.getKey() + " until "
                                    + Instant.ofEpochMilli(entry.getValue())));
                }
                case "pause" -> {
                    // Defaults to 60 seconds and accepts at most 3600. owner.pause receives an
                    // absolute deadline, not a duration.
                    long seconds = args.length > 1 ? bounded(args[1], 3_600) : 60L;
                    owner.pause(System.currentTimeMillis() + seconds * 1000L);
                    say(sender, "Automatic alerts and sanctions paused for "
                            + seconds + " seconds. Packet guards remain active.");
                }
                case "resume" -> {
                    owner.resume();
                    say(sender, "Automatic sanctions resumed; native punishment counters cleared.");
                }
                case "health" -> {
                    double[] tps = BukkitCompatibility.tps();
                    Runtime runtime = Runtime.getRuntime();
                    // A null TPS array prints unknown; otherwise only its first element is shown.
                    // Heap is bytes in use divided by 1 MiB with integer division, so 536870912
                    // bytes gives 512.
                    say(sender, "TPS=" + (tps == null ? "unknown" : String.format(Locale.ROOT, "%.2f", tps[0]))
                            + " Online=" + Bukkit.getOnlinePlayers().size()
                            + " Whole-server heap=" + ((runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)) + " MiB"
                            + "; sanctionsPaused=" + owner.reviewPaused(System.currentTimeMillis()));
                }
                // The 512 is a fixed label in the text and is not read from the history.
                case "stats" -> say(sender, "Retained confirmed events=" + owner.history().size()
                        + "/512; active UUID bans=" + owner.activeBans().size()
                        + "; pending actions=" + owner.pendingReviews()
                        + "; Core tracked=" + owner.nativeTracked());
                case "clearhistory" -> {
                    if (args.length < 2) throw new IllegalArgumentException("Usage: /aegis clearhistory <player|uuid>");
                    owner.history().clear(target(args[1]));
                    say(sender, "Confirmed-event history cleared. Ban escalation is unchanged.");
                }
                case "export" -> {
                    // Without a player argument the filter is null. That null is passed straight
                    // to latest, and the file is named confirmed-recent-<millis>.csv. An unknown
                    // name aborts before any directory or file is touched.
                    UUID filter = args.length > 1 ? target(args[1]) : null;
                    Path dir = owner.folder().toPath().resolve("exports");
                    // Creating the directory and writing the file can throw IOException, which
                    // handle reports as an operation that could not be completed.
                    Files.createDirectories(dir);
                    Path file = dir.resolve("confirmed-"
                            + (filter == null ? "recent" : filter) + "-"
                            + System.currentTimeMillis() + ".csv");
                    StringBuilder csv = new StringBuilder("time,uuid,name,event,reason\n");
                    // Every field goes through cell, so commas, quotes and line breaks inside
                    // names or reasons stay within their quoted field.
                    for (ConfirmedHistory.Entry entry : owner.history().latest(filter, 50)) {
                        csv.append(cell(Instant.ofEpochMilli(entry.time()).toString())).append(',')
                                .append(cell(entry.player().toString())).append(',')
                                .append(cell(entry.name())).append(',')
                                .append(cell(entry.type())).append(',')
                                .append(cell(entry.reason())).append('\n');
                    }
                    Files.writeString(file, csv, StandardCharsets.UTF_8);
                    say(sender, "Exported up to 50 recent confirmed events: exports/" + file.getFileName());
                }

                default -> { return false; }
            }
            return true;
        } catch (IllegalArgumentException error) {
            // NumberFormatException is a subclass of IllegalArgumentException, so a parse failure
            // that reached this point would also end up here as a chat message.
            say(sender, error.getMessage());
            return true;
        } catch (IOException error) {
            say(sender, "Operation could not be completed: " + error.getMessage());
            return true;
        }
    }

    /**
     * Wraps each value in double quotes and doubles any embedded quotes. A value starting with =,
     * +, - or @ gets a leading apostrophe so spreadsheet programs read it as text: =1+1 becomes
     * "'=1+1".
     */
    private static String cell(String raw) {
        if (!raw.isEmpty() && "=+-@".indexOf(raw.charAt(0)) >= 0) {
            raw = "'" + raw;
        }
        return "\"" + raw.replace("\"", "\"\"") + "\"";
    }

    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        // Either permission is enough; a sender holding neither gets no suggestions.
        if (!sender.hasPermission("melronia.admin")
                && !sender.hasPermission("aegisgrim.admin")) return List.of();
        ArrayList<String> values = new ArrayList<>();
        // With one argument or none, the candidates are the subcommand names. The second argument
        // gets fixed words for vpn and alerts, or online player names for the listed subcommands.
        // Any later argument gets nothing.
        if (args.length <= 1) values.addAll(COMMANDS);
        else if (args.length == 2 && args[0].equalsIgnoreCase("vpn"))
            values.addAll(List.of("status", "on", "off", "check", "allow", "unallow", "clearcache"));
        else if (args.length == 2 && args[0].equalsIgnoreCase("alerts"))
            values.addAll(List.of("on", "off"));
        else if (args.length == 2 && List.of("player", "baninfo", "history", "ban", "unban", "reset",
                "ipcheck", "warn", "kick", "exempt", "export", "clearhistory")
                .contains(args[0].toLowerCase(Locale.ROOT))) {
            Collection<? extends Player> onlinePlayers = Bukkit.getOnlinePlayers();
            if (onlinePlayers != null)
                for (Player player : onlinePlayers) values.add(player.getName());
        }
        // Matching is case-insensitive on the last argument, and the result is sorted; typing "ex"
        // as the first argument leaves exempt, exemptions and export.
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix))
                .sorted().toList();
    }
}
