// Stand-in server: plug-in loading, ticks, console lines, and the Java API for tests.
package standin;

import ac.grim.grimac.shaded.com.github.retrooper.packetevents.PacketEvents;
import ac.grim.grimac.shaded.com.github.retrooper.packetevents.event.*;
import ac.grim.grimac.shaded.com.github.retrooper.packetevents.protocol.packettype.PacketType;
import ac.grim.grimac.shaded.com.github.retrooper.packetevents.protocol.player.*;
import ac.grim.grimac.shaded.com.github.retrooper.packetevents.util.Vector3i;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.block.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.*;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.*;

public final class StandIn {
    private static final List<String> FACES = List.of("down", "up", "north", "south", "west", "east");
    private final List<String> output = new ArrayList<>();
    private final boolean echo;
    private final Server server;
    private LuckPermsStandIn luckPerms;
    private boolean stopped;

    private StandIn(Path folder, boolean echo) throws IOException { this.echo = echo; Bukkit.setServer(server = new Server(folder.toFile(), this::emit)); }

    /** Runs in-process with plugin.yml from the classpath; the calling thread is the main thread. */
    public static StandIn start(Path serverFolder, boolean luckPerms) {
        try {
            StandIn standIn = new StandIn(serverFolder, false);
            standIn.boot(null, luckPerms);
            return standIn;
        } catch (IOException | ReflectiveOperationException error) {
            throw new IllegalStateException("The stand-in server could not start", error);
        }
    }

    /** Console: <plugin.jar> <server-folder> [--luckperms]; 20 ticks a second, the stdin lines that came in run before each; end of input stops. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) throw new IllegalArgumentException("usage: java -jar standin-server.jar <plugin.jar> <server-folder> [--luckperms]");
        StandIn standIn = new StandIn(Path.of(args[1]), true);
        standIn.boot(new File(args[0]), List.of(args).contains("--luckperms"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().forEach(lines::add);
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        for (long next = System.nanoTime(); !standIn.stopped; LockSupport.parkNanos(next - System.nanoTime())) {
            for (String line; !standIn.stopped && (line = lines.poll()) != null; ) standIn.execute(line);
            if (!standIn.stopped) standIn.server.tick();
            next = Math.max(next + 50_000_000L, System.nanoTime());
        }
        System.exit(0);
    }

    /** Runs one console line now and returns the lines printed meanwhile. */
    public String run(String line) { int from = size(); execute(line); return since(from); }

    /** Ticks in real time (one per 50 ms) until the lines printed since the call contain text or time runs out. */
    public String await(String text, long millis) {
        int from = size();
        for (long end = System.currentTimeMillis() + millis; ; LockSupport.parkNanos(50_000_000L)) {
            String printed = since(from);
            if (printed.contains(text) || System.currentTimeMillis() >= end) return printed;
            server.tick();
        }
    }

    /** Disables the plug-ins (onDisable, then their tasks are cancelled and listeners dropped). */
    public void stop() { if (!stopped) { stopped = true; server.getLogger().info("Stopping the server"); server.getPluginManager().disablePlugins(); } }

    /** Every line printed since the server started. */
    public String printed() { return since(0); }

    public Path folder() { return server.getWorldContainer().toPath(); }

    private void emit(String line) { synchronized (output) { output.add(line); if (echo) System.out.println(line); } }
    private int size() { synchronized (output) { return output.size(); } }
    private String since(int from) { synchronized (output) { return String.join("\n", output.subList(from, output.size())); } }

    /** Loads the LuckPerms stand-in when asked, then the plug-in (from the jar, or the classpath when null); onLoad, onEnable. */
    private void boot(File jar, boolean withLuckPerms) throws IOException, ReflectiveOperationException {
        List<JavaPlugin> plugins = new ArrayList<>();
        if (withLuckPerms) plugins.add(luckPerms = load(new LuckPermsStandIn(), new PluginDescriptionFile("LuckPerms", "5.4", LuckPermsStandIn.class.getName())));
        ClassLoader parent = StandIn.class.getClassLoader();
        ClassLoader classes = jar == null ? parent : new URLClassLoader(new URL[] {jar.toURI().toURL()}, parent);
        URL yml = need(jar == null ? parent.getResource("plugin.yml") : ((URLClassLoader) classes).findResource("plugin.yml"), "no plugin.yml in " + (jar == null ? "the classpath" : jar));
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) { description = new PluginDescriptionFile(in); }
        plugins.add(load((JavaPlugin) Class.forName(description.getMain(), true, classes).getDeclaredConstructor().newInstance(), description));
        for (JavaPlugin plugin : plugins) try { plugin.onLoad(); } catch (RuntimeException | LinkageError error) { server.getLogger().log(Level.SEVERE, "Error loading " + plugin.getName(), error); }
        plugins.forEach(server.getPluginManager()::enablePlugin);
        server.getLogger().info("Done: the stand-in server is running.");
    }

    private <T extends JavaPlugin> T load(T plugin, PluginDescriptionFile description) {
        plugin.init(server, description, new File(server.getWorldContainer(), "plugins/" + description.getName()));
        server.getPluginManager().add(plugin);
        description.getCommands().forEach((name, properties) -> server.register(new PluginCommand(name, plugin, String.valueOf(properties.getOrDefault("usage", "/<command>")))));
        return plugin;
    }

    /** Runs one console line on the calling (main) thread; a bad line prints why. */
    private void execute(String raw) {
        String line = raw.strip(), typed = line.startsWith("/") ? line.substring(1) : line;
        if (line.isEmpty()) return;
        String[] a = line.split("\\s+");
        try {
            if (server.dispatchCommand(server.getConsoleSender(), typed)) return;
            Player p = List.of("quit op perm as move look teleport gamemode fly effect ping attack click break place interact dig useon".split(" ")).contains(a[0]) ? player(a[1]) : null;
            Location at = p == null ? null : p.getLocation();
            switch (a[0]) {
                case "join" -> join(a[1], a.length > 2 ? a[2] : "127.0.0.1");
                case "quit" -> server.disconnect(p);
                case "op" -> p.setOp(true);
                case "perm" -> p.grant(a[2]);
                case "as" -> {
                    String command = rest(raw, 2).strip();
                    if (!server.dispatchCommand(p, command.startsWith("/") ? command.substring(1) : command)) p.sendMessage("Unknown command. Type \"/help\" for help.");
                }
                case "tab" -> tab(a[1].equals("console") ? server.getConsoleSender() : player(a[1]), rest(raw, 2));
                case "group" -> {
                    if (luckPerms == null) throw new IllegalStateException("the LuckPerms stand-in is not loaded (--luckperms)");
                    luckPerms.group(server.getOfflinePlayer(a[1]).getUniqueId(), a[2]);
                }
                case "move" -> {
                    p.setOnGround(a.length < 6 || !a[5].equals("air"));
                    move(p, new Location(at.getWorld(), num(a[2]), num(a[3]), num(a[4]), at.getYaw(), at.getPitch()));
                }
                case "look" -> move(p, new Location(at.getWorld(), at.getX(), at.getY(), at.getZ(), (float) num(a[2]), (float) num(a[3])));
                case "teleport" -> teleport(p, new Location(a.length > 5 ? world(a[5]) : at.getWorld(), num(a[2]), num(a[3]), num(a[4]), at.getYaw(), at.getPitch()));
                case "gamemode" -> p.setGameMode(GameMode.valueOf(a[2].toUpperCase(Locale.ROOT)));
                case "fly" -> { p.setAllowFlight(a[2].equals("on")); p.setFlying(a[2].equals("on")); }
                case "effect" -> {
                    if (!a[2].equalsIgnoreCase("speed")) throw new IllegalArgumentException("only the speed effect is known");
                    if (Integer.parseInt(a[3]) < 0) p.removePotionEffect(PotionEffectType.SPEED);
                    else p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, Integer.MAX_VALUE, Integer.parseInt(a[3])));
                }
                case "ping" -> p.setPing(Integer.parseInt(a[2]));
                case "attack" -> {
                    Player target = player(a[2]);
                    EntityDamageEvent.DamageCause cause = a.length > 3 && a[3].equals("sweep") ? EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK : EntityDamageEvent.DamageCause.ENTITY_ATTACK;
                    if (call(new EntityDamageByEntityEvent(p, target, cause)) && call(new PlayerVelocityEvent(target))) {
                        packet(new PacketSendEvent(user(target), PacketType.Play.Server.ENTITY_VELOCITY, target.getEntityId()));
                    }
                }
                case "click" -> {
                    InventoryView view = p.getOpenInventory();
                    // A Bukkit player always has a view open, at least their own inventory, so
                    // getOpenInventory never gives null there. When it gives null here, the stub
                    // clicks in a new 27-slot chest instead.
                    call(new InventoryClickEvent(view != null ? view : new InventoryView(server.createInventory(null, 27, "Chest"), p)));
                }
                case "break" -> { Block block = block(p.getWorld(), a); if (call(new BlockBreakEvent(block, p))) block.setType(Material.AIR); }
                case "place" -> { Block block = block(p.getWorld(), a); Material type = material(a[5]); if (call(new BlockPlaceEvent(block, p))) block.setType(type); }
                case "interact" -> call(new PlayerInteractEvent(p, block(p.getWorld(), a)));
                case "block" -> world(a.length > 5 ? a[5] : "world").getBlockAt(integer(a[1]), integer(a[2]), integer(a[3])).setType(material(a[4]));
                case "loadworld" -> call(new WorldLoadEvent(server.loadWorld(a[1], a.length < 3 ? World.Environment.NORMAL
                        : a[2].equals("nether") ? World.Environment.NETHER : a[2].equals("end") ? World.Environment.THE_END : World.Environment.NORMAL)));
                case "dig" -> packet(new PacketReceiveEvent(user(p), PacketType.Play.Client.PLAYER_DIGGING, DiggingAction.START_DIGGING, position(a)));
                case "useon" -> {
                    String face = a[5].toLowerCase(Locale.ROOT);
                    packet(new PacketReceiveEvent(user(p), PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT, position(a), FACES.contains(face) ? FACES.indexOf(face) : Integer.parseInt(face)));
                }
                case "tick" -> { for (int n = Integer.parseInt(a[1]); n > 0; n--) server.tick(); }
                case "stop" -> stop();
                default -> server.print("[console]", "Unknown command: " + a[0]);
            }
        } catch (RuntimeException | IOException | InterruptedException error) {
            server.print("[console]", "Could not run '" + line + "': " + error);
        }
    }

    /** Pre-login on another thread (this one waits), then join when allowed; IP-banned addresses are refused first. */
    private void join(String name, String ip) throws IOException, InterruptedException {
        if (server.getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        InetAddress address = InetAddress.getByName(ip);
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, address, Server.offlineId(name));
        // A banned address here skips AsyncPlayerPreLoginEvent entirely, and no PlayerLoginEvent
        // is ever called. A Bukkit server fires the pre-login event before its ban check and
        // PlayerLoginEvent after it.
        if (server.getIPBans().contains(address.getHostAddress())) login.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, "You are banned from this server (IP).");
        else { Thread thread = new Thread(() -> server.getPluginManager().callEvent(login)); thread.start(); thread.join(); }
        // Every joined player gets remote port 50000, so two players from one address report the
        // same socket address, unlike real client connections.
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) server.print("[refused " + name + "]", login.getKickMessage());
        else call(new PlayerJoinEvent(server.connect(name, new InetSocketAddress(address, 50000))));
    }

    private void move(Player player, Location to) { if (call(new PlayerMoveEvent(player, player.getLocation(), to))) player.teleport(to); }

    /** PlayerTeleportEvent, then PlayerChangedWorldEvent when the world changes, then the position packet. */
    private void teleport(Player player, Location to) {
        Location from = player.getLocation();
        if (!call(new PlayerTeleportEvent(player, from, to))) return;
        player.teleport(to);
        if (to.getWorld() != from.getWorld()) call(new PlayerChangedWorldEvent(player));
        packet(new PacketSendEvent(user(player), PacketType.Play.Server.PLAYER_POSITION_AND_LOOK));
    }

    private void tab(CommandSender sender, String typed) {
        String[] words = (typed.startsWith("/") ? typed.substring(1) : typed).split(" ", -1);
        PluginCommand command = server.getPluginCommand(words[0]);
        if (command == null) throw new IllegalArgumentException("no command " + words[0]);
        server.print("[tab]", String.join(", ", command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length))));
    }

    private boolean call(Event event) {
        server.getPluginManager().callEvent(event);
        boolean cancelled = event instanceof Cancellable c && c.isCancelled();
        if (cancelled) server.print("[cancelled]", event.getClass().getSimpleName());
        return !cancelled;
    }

    private void packet(ProtocolPacketEvent event) {
        PacketEvents.getAPI().getEventManager().callEvent(event);
        if (event.isCancelled()) server.print("[cancelled]", String.valueOf(event.getPacketType()));
    }

    private Player player(String name) { return need(server.getPlayerExact(name), name + " is not online"); }
    private World world(String name) { return need(server.getWorld(name), "no world " + name); }
    private static <T> T need(T value, String why) { if (value == null) throw new IllegalArgumentException(why); return value; }
    private static String rest(String raw, int n) { return raw.stripLeading().split(" +", n + 1)[n]; }
    private static User user(Player player) { return new User(player.getUniqueId(), player.getEntityId()); }
    private static Block block(World world, String[] a) { return world.getBlockAt(integer(a[2]), integer(a[3]), integer(a[4])); }
    private static Vector3i position(String[] a) { return new Vector3i(integer(a[2]), integer(a[3]), integer(a[4])); }
    private static Material material(String name) { return Material.valueOf(name.toUpperCase(Locale.ROOT)); }
    private static double num(String text) { return Double.parseDouble(text); }
    private static int integer(String text) { return (int) Math.floor(Double.parseDouble(text)); }
}
