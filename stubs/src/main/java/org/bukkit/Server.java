// Stand-in for the Bukkit API: the server with its players, worlds, plug-ins and bans.
package org.bukkit;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;
import java.util.logging.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.*;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A concrete class with its own driving methods such as connect, tick and loadWorld, whereas in
 * Bukkit Server is an interface the server software implements.
 */
public class Server {
    private record Offline(UUID getUniqueId, String getName, boolean hasPlayedBefore) implements OfflinePlayer {
        @Override public Player getPlayer() { return Bukkit.getPlayer(getUniqueId); }
        @Override public boolean isOnline() { return getPlayer() != null; }
    }

    private final File folder;
    private final Consumer<String> out;
    private final Logger logger = Logger.getAnonymousLogger();
    private final Thread mainThread = Thread.currentThread();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<UUID, Player> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final Map<UUID, String> known = new ConcurrentHashMap<>();
    private final Set<String> ipBans = ConcurrentHashMap.newKeySet();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final long[] tickTimes = new long[100];
    private int ticks;
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public void sendMessage(String message) { print("[console]", message); }
        @Override public boolean hasPermission(String node) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };

    /** Stand-in: a server in the folder that prints each output line to out; the calling thread is the main thread. */
    public Server(File folder, Consumer<String> out) throws IOException {
        this.folder = folder; this.out = out;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                StringWriter text = new StringWriter().append(new SimpleFormatter().formatMessage(record));
                if (record.getThrown() != null) record.getThrown().printStackTrace(new PrintWriter(text.append('\n')));
                print("[" + record.getLevel().getName() + "]", text.toString().stripTrailing());
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        for (World.Environment kind : World.Environment.values()) loadWorld(kind == World.Environment.NORMAL ? "world" : "world_" + kind.name().toLowerCase(Locale.ROOT), kind);
        if (Files.exists(userCache())) for (String line : Files.readAllLines(userCache())) known.put(UUID.fromString(line.substring(0, 36)), line.substring(37));
    }

    /** Stand-in: the id of an offline-mode player. */
    public static UUID offlineId(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    /** Stand-in: prints text line by line after the prefix, colour codes stripped. */
    public void print(String prefix, String text) {
        for (String line : ChatColor.stripColor(String.valueOf(text)).split("\n")) out.accept(line.isEmpty() ? prefix : prefix + " " + line);
    }

    public void tick() { tickTimes[ticks++ % 100] = System.nanoTime(); scheduler.tick(); }

    /** Stand-in: adds the world and creates its folder. */
    public World loadWorld(String name, World.Environment environment) throws IOException {
        worlds.add(new World(name, environment, Files.createDirectories(new File(folder, name).toPath()).toFile()));
        return getWorld(name);
    }

    /** Stand-in: a player comes online at world 0.5 64 0.5 and is remembered in usercache.txt. */
    public Player connect(String name, InetSocketAddress address) throws IOException {
        UUID id = offlineId(name);
        Player player = new Player(id, name, address, new Location(getWorld("world"), 0.5, 64, 0.5), known.containsKey(id));
        players.put(id, player);
        if (!name.equals(known.put(id, name))) Files.write(userCache(), known.entrySet().stream().map(e -> e.getKey() + " " + e.getValue()).toList());
        return player;
    }

    /** Stand-in: fires PlayerQuitEvent and removes the player. */
    public void disconnect(Player player) { if (player.isOnline()) { pluginManager.callEvent(new PlayerQuitEvent(player)); players.remove(player.getUniqueId()); } }

    public void register(PluginCommand command) { commands.put(command.getName().toLowerCase(Locale.ROOT), command); }

    private Path userCache() { return new File(folder, "usercache.txt").toPath(); }

    public String getName() { return "StandIn"; }
    public String getVersion() { return "stand-in (MC: 1.21.4)"; }
    public Logger getLogger() { return logger; }
    public File getWorldContainer() { return folder; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    public List<World> getWorlds() { return List.copyOf(worlds); }
    public World getWorld(String name) { return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null); }
    /**
     * The holder is not passed on to the inventory, unlike Bukkit, whose inventory keeps it for
     * getHolder.
     */
    public Inventory createInventory(InventoryHolder holder, int size, String title) { return new Inventory(size, title, InventoryType.CHEST); }
    /**
     * Bans are kept in memory only, unlike a real server, which saves them to banned-ips.json.
     */
    public void banIP(String address) { ipBans.add(address); }
    public void unbanIP(String address) { ipBans.remove(address); }
    public Set<String> getIPBans() { return Set.copyOf(ipBans); }
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
    /**
     * Prints once and returns the online player count, where Bukkit sends to each permitted
     * recipient and counts them.
     */
    public int broadcastMessage(String message) { print("[broadcast]", message); return players.size(); }
    /**
     * A snapshot copy, unlike Bukkit's live, unmodifiable view of online players.
     */
    public Collection<? extends Player> getOnlinePlayers() { synchronized (players) { return List.copyOf(players.values()); } }
    public Player getPlayer(UUID id) { return players.get(id); }
    public Player getPlayerExact(String name) { return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }

    public Player getPlayer(String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT)))
                .min(Comparator.comparingInt(p -> p.getName().length())).orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        String name = known.get(id);
        return getPlayer(id) != null ? getPlayer(id) : new Offline(id, name, name != null);
    }

    /** The online player, else a known one, else one under the name asked for who never played. */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) return online;
        for (Map.Entry<UUID, String> entry : known.entrySet()) if (entry.getValue().equalsIgnoreCase(name)) return new Offline(entry.getKey(), entry.getValue(), true);
        return new Offline(offlineId(name), name, false);
    }

    /** Runs a command line (no leading '/'); false when no plug-in declares the command. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        // Only commands added through register are found; built-in server commands are not
        // dispatched, unlike Bukkit.
        String[] words = line.split(" ");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) return false;
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException error) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + line + "' in " + command.getPlugin().getName(), error);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /**
     * One value three times, where Paper gives 1, 5 and 15 minute averages; 100 ticks 50 ms apart
     * give 99 intervals over 4.95 s, so 20.
     */
    public double[] getTPS() {
        int count = Math.min(ticks, 100);
        double tps = count < 2 ? 20 : Math.min(20, (count - 1) * 1e9 / Math.max(1, tickTimes[(ticks - 1) % 100] - tickTimes[(ticks - count) % 100]));
        return new double[] {tps, tps, tps};
    }
}
