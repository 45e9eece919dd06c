/*
 * Detects block and entity interactions aimed beyond a player's reach, or through solid blocks,
 * cancels them, and can kick repeat offenders. Client dig and place packets and Bukkit interact
 * and attack events are scored by each player's RemoteInteractionRules, which a once-per-tick task
 * feeds with eye poses. Kick candidates go into a bounded queue that the same tick task drains on
 * the server thread. Teleports, knockback, explosions, lag and nearby block changes reset the
 * rules with a grace window, so movement the server caused is not read as cheating.
 */
package dev.melronia;

import ac.grim.grimac.shaded.com.github.retrooper.packetevents.PacketEvents;
import ac.grim.grimac.shaded.com.github.retrooper.packetevents.event.PacketListenerAbstract;
import ac.grim.grimac.shaded.com.github.retrooper.packetevents.event.PacketListenerPriority;
import ac.grim.grimac.shaded.com.github.retrooper.packetevents.event.PacketReceiveEvent;
import ac.grim.grimac.shaded.com.github.retrooper.packetevents.event.PacketSendEvent;
import ac.grim.grimac.shaded.com.github.retrooper.packetevents.protocol.packettype.PacketType;
import ac.grim.grimac.shaded.com.github.retrooper.packetevents.protocol.player.DiggingAction;
import ac.grim.grimac.shaded.com.github.retrooper.packetevents.util.Vector3i;
import ac.grim.grimac.shaded.com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerBlockPlacement;
import ac.grim.grimac.shaded.com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import ac.grim.grimac.shaded.com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityVelocity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Must be built only after the plugin's data folder is usable, since the constructor loads config
 * and registers listeners; close() undoes each registration.
 */
final class NativeGuard implements Listener, AutoCloseable {
    /**
     * Snapshot of a cancelled action that asked for a kick; time is the System.nanoTime() value of
     * the decision and is used to drop stale entries.
     */
    private record Pending(UUID id, RemoteInteractionRules.Kind kind, RemoteInteractionRules.Bounds target, RemoteInteractionRules.Decision decision, long time) {}
    private final AegisPlugin plugin;
    /**
     * Per-player rule state keyed by UUID, filled on join and emptied on quit; packet threads and
     * the server thread both read it.
     */
    private final ConcurrentMap<UUID, Tracked> players = new ConcurrentHashMap<>();
    /**
     * Fixed at 256 entries; when it is full, enqueue drops the action instead of blocking the
     * packet thread.
     */
    private final ArrayBlockingQueue<Pending> actions = new ArrayBlockingQueue<>(256);
    private final AegisAntiXray xray = new AegisAntiXray();
    /**
     * Counters reported only through status(); overload counts every time a cap or time budget
     * caused a check to be skipped or an entry to be dropped.
     */
    private final AtomicLong blocked = new AtomicLong(), kicks = new AtomicLong(), overload = new AtomicLong();
    private final AtomicLong decoderErrors = new AtomicLong();
    private volatile YamlConfiguration config;
    private volatile RemoteInteractionRules.Settings policy;
    private volatile boolean enabled, kickAction, walls;
    /**
     * task holds the scheduler id, with -1 meaning not scheduled; cursor, lastTick and
     * visibilityNanos are touched only by tick and the event handlers on the server thread.
     */
    private PacketListenerAbstract packets; private int task = -1, cursor; private long lastTick, visibilityNanos;

    /**
     * pending is a per-player latch that allows at most one queued kick per player; world is the
     * last world UID seen, and while it is null the packet checks skip that player.
     */
    private static final class Tracked {
        final RemoteInteractionRules rules; final AtomicBoolean pending = new AtomicBoolean(); volatile UUID world;
        Tracked(RemoteInteractionRules.Settings settings) { rules = new RemoteInteractionRules(settings); }
    }
    /**
     * reload() runs first so config and policy exist before track(), grace() and the packet
     * listener read them.
     */
    NativeGuard(AegisPlugin plugin) throws IOException {
        this.plugin = plugin; reload(); Bukkit.getPluginManager().registerEvents(this, plugin);
        packets = new PacketListenerAbstract(PacketListenerPriority.LOWEST) {
            @Override public void onPacketReceive(PacketReceiveEvent p) {
                if (!enabled) return;
                UUID id = p.getUser().getUUID(); Tracked t = id == null ? null : players.get(id);
                // Untracked players, players whose world is not yet known and session-exempt
                // players pass through unchecked.
                if (t == null || t.world == null || NativeSession.exempt(id)) return; long now = System.nanoTime();
                try {
                    Vector3i block = null;
                    if (p.getPacketType() == PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT) {
                        WrapperPlayClientPlayerBlockPlacement placement = new WrapperPlayClientPlayerBlockPlacement(p);
                        // Only face values 0 through 5 count as aimed at a block; any other face
                        // leaves block null and the packet is ignored.
                        if (placement.getFaceId() >= 0 && placement.getFaceId() <= 5) block = placement.getBlockPosition();
                    } else if (p.getPacketType() == PacketType.Play.Client.PLAYER_DIGGING) {
                        WrapperPlayClientPlayerDigging digging = new WrapperPlayClientPlayerDigging(p);
                        // Only the start of digging is checked; later digging stages are not
                        // evaluated here.
                        if (digging.getAction() == DiggingAction.START_DIGGING) block = digging.getBlockPosition();
                    }
                    if (block == null) return;
                    RemoteInteractionRules.Bounds target = RemoteInteractionRules.Bounds.block(block.getX(), block.getY(), block.getZ());
                    RemoteInteractionRules.Decision decision = t.rules.evaluate(RemoteInteractionRules.Kind.BLOCK, t.world, target, now);
                    // The packet is cancelled before it reaches the server, and enqueue decides
                    // whether the decision is also strong enough to queue a kick.
                    if (decision.cancel()) { p.setCancelled(true); blocked.incrementAndGet(); enqueue(id,t,RemoteInteractionRules.Kind.BLOCK,target,decision,now); }
                } catch (RuntimeException ignored) { decoderErrors.incrementAndGet(); t.rules.reset(now,1_000_000_000L); }
            }
            @Override public void onPacketSend(PacketSendEvent p) {
                // Cancelled outgoing packets never reach the client, so they must not grant grace.
                UUID id = p.getUser().getUUID(); Tracked t = id == null ? null : players.get(id); if (t == null || p.isCancelled()) return;
                // A server-forced position gets the teleport grace, an explosion 2 s, and velocity
                // aimed at the player's own entity 1.5 s; if the velocity packet fails to decode,
                // 1 s is used instead.
                if (p.getPacketType() == PacketType.Play.Server.PLAYER_POSITION_AND_LOOK) t.rules.reset(System.nanoTime(), grace("teleport-grace-ms",2500));
                else if (p.getPacketType() == PacketType.Play.Server.EXPLOSION) t.rules.reset(System.nanoTime(), 2_000_000_000L);
                else if (p.getPacketType() == PacketType.Play.Server.ENTITY_VELOCITY) {
                    try { if (new WrapperPlayServerEntityVelocity(p).getEntityId() == p.getUser().getEntityId()) t.rules.reset(System.nanoTime(), 1_500_000_000L); }
                    catch (RuntimeException ignored) { t.rules.reset(System.nanoTime(), 1_000_000_000L); }
                }
            }
        };
        // Registered only after the anonymous listener is fully built; close() unregisters this
        // same instance.
        PacketEvents.getAPI().getEventManager().registerListener(packets);
        // Players already online when the guard starts would otherwise stay untracked until they
        // rejoin.
        for (Player player : Bukkit.getOnlinePlayers()) track(player);
        // Runs every tick starting one tick from now; the id is kept so close() can cancel it.
        task = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin,this::tick,1L,1L);
        // The same auto-configure flag is checked again in worldLoaded, so worlds loaded later
        // also get the anti-xray setup.
        if (config.getBoolean("anti-xray.auto-configure",true)) installXray();
    }
    /**
     * Reads a grace in milliseconds, clamps it to 1000..10000 and returns nanoseconds; for example
     * 2500 gives 2_500_000_000, and a configured 20000 is capped to 10_000_000_000.
     */
    private long grace(String key,int fallback) { return Math.min(10_000,Math.max(1_000,config.getInt(key,fallback)))*1_000_000L; }
    void reload() throws IOException {
        // Copies the bundled default on first run without overwriting an existing file.
        File file = new File(plugin.getDataFolder(),"r17-guard.yml"); if (!file.exists()) plugin.saveResource("r17-guard.yml",false);
        YamlConfiguration c = VpnGate.readStrict(file); String action=c.getString("action","KICK").toUpperCase(Locale.ROOT);
        if (!Set.of("KICK","CANCEL").contains(action)) throw new IOException("R17 action must be KICK or CANCEL");
        // The confirmation window is converted from milliseconds to nanoseconds, so the default
        // 4000 becomes 4_000_000_000; invalid settings are rethrown as IOException so callers
        // handle a single error type.
        RemoteInteractionRules.Settings settings; try { settings = new RemoteInteractionRules.Settings(c.getDouble("reach-allowance",1.25),c.getDouble("kick-excess",2.0),c.getInt("confirmations",3),c.getInt("max-ping-ms",200),c.getLong("confirmation-window-ms",4_000L)*1_000_000L); }
        catch (IllegalArgumentException error) { throw new IOException(error.getMessage(),error); }
        // Every check runs before any field is assigned, so a failed reload leaves the previous
        // config, policy and flags in force.
        int mode=c.getInt("anti-xray.engine-mode",3); if (mode!=2 && mode!=3) throw new IOException("Anti-Xray mode must be 2 or 3"); String message=c.getString("messages.kicked",""); if (message.isBlank()||message.length()>3000) throw new IOException("R17 kick message must be 1..3000 characters");
        // Queued kicks are discarded, and every tracked player is reconfigured and given 2 s of
        // grace so decisions made under the old settings cannot act.
        config=c; policy=settings; enabled=c.getBoolean("enabled",true); kickAction=action.equals("KICK"); walls=c.getBoolean("block-through-walls",true); actions.clear(); players.values().forEach(t-> { t.pending.set(false); t.rules.configure(settings); t.rules.reset(System.nanoTime(),2_000_000_000L); });
    }
    /**
     * Capped at 512 players; anyone beyond that is counted as overload and is never checked,
     * because check and the packet handler return early when no entry exists.
     */
    private void track(Player player) { if (players.size()>=512) { overload.incrementAndGet(); return; } Tracked t=new Tracked(policy); t.world=player.getWorld().getUID(); t.rules.reset(System.nanoTime(),grace("join-grace-ms",5000)); players.put(player.getUniqueId(),t); }
    /**
     * interval is the milliseconds since the previous tick (50 on the first tick); above 75 ms the
     * server is treated as lagging and rules get 1 s of grace. Players are sampled round-robin
     * from cursor, at most 512 per tick and only until 3 ms have passed, so large servers spread
     * sampling across ticks. A world change grants teleport grace before the new pose is recorded.
     * eligible carries every exemption (mode, flight, vehicle, gliding, riptide, permissions,
     * session) into the pose for the rules to use.
     */
    private void tick() { long now=System.nanoTime(); double interval=lastTick==0?50:(now-lastTick)/1_000_000D; lastTick=now; visibilityNanos=0; List<Player> all=new ArrayList<>(Bukkit.getOnlinePlayers()); long budget=now+3_000_000L; if (!all.isEmpty()) for (int n=0;n<Math.min(512,all.size())&&System.nanoTime()<budget;n++) { Player player=all.get(Math.floorMod(cursor++,all.size())); Tracked t=players.get(player.getUniqueId()); if (t==null) continue; boolean eligible=enabled&&(player.getGameMode()==GameMode.SURVIVAL||player.getGameMode()==GameMode.ADVENTURE)&&!player.getAllowFlight()&&!player.isFlying()&&!player.isInsideVehicle()&&!player.isGliding()&&!player.isRiptiding()&&!player.hasPermission("melronia.guard.bypass")&&!player.hasPermission("grim.exempt")&&!player.hasPermission("grim.disabled")&&!NativeSession.exempt(player.getUniqueId()); Location eye=player.getEyeLocation(); UUID world=player.getWorld().getUID(); if (t.world!=null&&!world.equals(t.world)) t.rules.reset(now,grace("teleport-grace-ms",2500)); t.world=world; if (interval>75) t.rules.reset(now,1_000_000_000L); t.rules.sample(new RemoteInteractionRules.Pose(System.nanoTime(),world,new RemoteInteractionRules.Point(eye.getX(),eye.getY(),eye.getZ()),attribute(player,Attribute.BLOCK_INTERACTION_RANGE,4.5),attribute(player,Attribute.ENTITY_INTERACTION_RANGE,3.0),BukkitCompatibility.ping(player),interval,eligible)); }
        // Drains at most 32 queued kicks, and only while under 5 ms since this tick began; the
        // rest wait for later ticks.
        for (int n=0;n<32&&System.nanoTime()<now+5_000_000L;n++) { Pending action=actions.poll(); if (action==null) break; apply(action); }
    }
    /**
     * Falls back to the given default when the attribute is missing, for example 4.5 for block
     * range and 3.0 for entity range.
     */
    private static double attribute(Player player,Attribute attribute,double fallback) { AttributeInstance instance=player.getAttribute(attribute); return instance==null?fallback:instance.getValue(); }
    /**
     * Only kick-worthy decisions are queued, and only in KICK mode, with one pending kick per
     * player at a time; a full queue releases the latch, counts overload and gives 1 s of grace.
     */
    private void enqueue(UUID id,Tracked t,RemoteInteractionRules.Kind kind,RemoteInteractionRules.Bounds target,RemoteInteractionRules.Decision decision,long now) { if (decision.kick()&&kickAction&&t.pending.compareAndSet(false,true)) { if (!actions.offer(new Pending(id,kind,target,decision,now))) { t.pending.set(false); overload.incrementAndGet(); t.rules.reset(now,1_000_000_000L); } } }
    private void apply(Pending action) {
        // The finally block always clears the pending latch, including on every early return, so
        // the player can be queued again later.
        Tracked t=players.get(action.id); if (t==null) return; try {
            long now=System.nanoTime(); Player player=Bukkit.getPlayer(action.id);
            // While the external addon pauses sanctions, each queued kick is dropped and the
            // player gets 1 s of grace.
            if (AegisGrimAddon.remoteActionSanctionsPaused()) { t.rules.reset(now,1_000_000_000L); return; }
            // Everything is checked again at apply time: entries older than 1 s, or timed in the
            // future, are dropped, as are decisions from a rules epoch that is no longer current,
            // high ping, a world change and any exemption that began after queueing.
            if (!enabled||!kickAction||player==null||!player.isOnline()||now-action.time>1_000_000_000L||now<action.time||NativeSession.exempt(action.id)||player.hasPermission("melronia.guard.bypass")||player.hasPermission("grim.exempt")||player.hasPermission("grim.disabled")||!t.rules.current(action.decision.epoch(),now)||BukkitCompatibility.ping(player)>policy.maxPing()||!player.getWorld().getUID().equals(t.world)||(player.getGameMode()!=GameMode.SURVIVAL&&player.getGameMode()!=GameMode.ADVENTURE)||player.getAllowFlight()||player.isInsideVehicle()||player.isGliding()||player.isRiptiding()) return;
            Location eye=player.getEyeLocation(); double range=attribute(player,action.kind==RemoteInteractionRules.Kind.BLOCK?Attribute.BLOCK_INTERACTION_RANGE:Attribute.ENTITY_INTERACTION_RANGE,action.kind==RemoteInteractionRules.Kind.BLOCK?4.5:3.0);
            // Reach is measured again from the current eye, and the kick goes ahead only past
            // range plus allowance plus kick excess; with the defaults for a block that is 4.5 +
            // 1.25 + 2.0 = 7.75.
            double reachDistance=action.target.distance(new RemoteInteractionRules.Point(eye.getX(),eye.getY(),eye.getZ())); if (reachDistance<=range+policy.allowance()+policy.kickExcess()) return;
            // The reference is the wall-clock milliseconds in upper-case base 36, shared by the
            // evidence line and the kick message's {reference} placeholder; after the kick, 5 s of
            // grace covers any late events.
            String reference="R17-"+Long.toUnsignedString(System.currentTimeMillis(),36).toUpperCase(Locale.ROOT); String evidence=String.format(Locale.ROOT,"%s: %s reach=%.2f limit=%.2f confirmations=%d",reference,action.kind,action.decision.distance(),action.decision.limit(),action.decision.confirmations()); kicks.incrementAndGet(); AegisGrimAddon.remoteInteractionKicked(player,evidence); player.kickPlayer(ChatColor.translateAlternateColorCodes('&',config.getString("messages.kicked","").replace("{reference}",reference))); t.rules.reset(now,5_000_000_000L);
        } finally { t.pending.set(false); }
    }
    /**
     * Bukkit-side counterpart of the packet check; it returns true when the caller should cancel
     * the event and queues a kick the same way.
     */
    private boolean check(Player player,RemoteInteractionRules.Kind kind,RemoteInteractionRules.Bounds target) { Tracked t=players.get(player.getUniqueId()); if (t==null||!enabled||NativeSession.exempt(player.getUniqueId())||player.hasPermission("melronia.guard.bypass")) return false; long now=System.nanoTime(); RemoteInteractionRules.Decision decision=t.rules.evaluate(kind,player.getWorld().getUID(),target,now); if (decision.cancel()) { blocked.incrementAndGet(); enqueue(player.getUniqueId(),t,kind,target,decision,now); return true; } return false; }
    /**
     * Wall checks share a 2 ms budget per tick, which tick resets; once it is used up, further
     * targets are treated as visible and counted as overload.
     */
    private boolean visible(Player player,RemoteInteractionRules.Bounds target,Block intended) { if (!walls) return true; if (visibilityNanos>=2_000_000L) { overload.incrementAndGet(); return true; } long started=System.nanoTime(); try { return visibleGeometry(player,target,intended,started); } finally { visibilityNanos+=System.nanoTime()-started; } }
    /**
     * Probes five points on the target: its center, two opposite inset corners at mid height, and
     * points just inside its top and bottom. Starting from the newest pose, every fourth pose from
     * the same world no more than 600 ms old is tried, up to 20 rays. Any ray that is too short or
     * longer than 10, passes through an unloaded chunk, hits nothing, hits a non-occluding block
     * or hits the intended block counts as visible. Only when no tested ray qualifies is the
     * action counted as blocked and false returned.
     */
    private boolean visibleGeometry(Player player,RemoteInteractionRules.Bounds target,Block intended,long started) { Tracked t=players.get(player.getUniqueId()); long now=System.nanoTime(); if (!walls||t==null||!t.rules.current(t.rules.epoch(),now)||player.hasPermission("melronia.guard.bypass")||NativeSession.exempt(player.getUniqueId())) return true; double centerX=(target.minX()+target.maxX())/2, centerY=(target.minY()+target.maxY())/2, centerZ=(target.minZ()+target.maxZ())/2; double[][] points={{centerX,centerY,centerZ},{target.minX()+.05,centerY,target.minZ()+.05},{target.maxX()-.05,centerY,target.maxZ()-.05},{centerX,target.maxY()-.05,centerZ},{centerX,target.minY()+.05,centerZ}}; List<RemoteInteractionRules.Pose> history=t.rules.history(); int samples=0; for (int i=history.size()-1;i>=0;i-=4) { RemoteInteractionRules.Pose pose=history.get(i); if (!pose.world().equals(player.getWorld().getUID())||now-pose.nanos()>600_000_000L) continue; Location eye=new Location(player.getWorld(),pose.eye().x(),pose.eye().y(),pose.eye().z()); for (double[] point:points) { if (++samples>20||System.nanoTime()-started+visibilityNanos>2_000_000L) return true; Vector ray=new Vector(point[0]-eye.getX(),point[1]-eye.getY(),point[2]-eye.getZ()); double distance=ray.length(); if (distance<.05||distance>10) return true; for (int step=0;step<=16;step++){double progress=step/16.0; int x=(int)Math.floor(eye.getX()+ray.getX()*progress),z=(int)Math.floor(eye.getZ()+ray.getZ()*progress); if(!player.getWorld().isChunkLoaded(x>>4,z>>4))return true;} RayTraceResult trace=player.getWorld().rayTraceBlocks(eye,ray.normalize(),distance+.02,FluidCollisionMode.NEVER,true); if (trace==null||trace.getHitBlock()==null||!trace.getHitBlock().getType().isOccluding()) return true; if (intended!=null&&trace.getHitBlock().equals(intended)) return true; } } blocked.incrementAndGet(); return false; }
    /**
     * Copies a Bukkit box into the rules' own bounds type.
     */
    private static RemoteInteractionRules.Bounds bounds(BoundingBox box) { return new RemoteInteractionRules.Bounds(box.getMinX(),box.getMinY(),box.getMinZ(),box.getMaxX(),box.getMaxY(),box.getMaxZ()); }
    /**
     * visible is evaluated only when check did not already cancel, so reach failures do not spend
     * the wall budget.
     */
    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true) public void interact(PlayerInteractEvent event) { if (event.getClickedBlock()==null) return; Block block=event.getClickedBlock(); RemoteInteractionRules.Bounds target=RemoteInteractionRules.Bounds.block(block.getX(),block.getY(),block.getZ()); if (check(event.getPlayer(),RemoteInteractionRules.Kind.BLOCK,target) || !visible(event.getPlayer(),target,block)) event.setCancelled(true); }
    /**
     * Passing null for the intended block means an entity target is visible only when a ray
     * reaches it clear or through non-occluding blocks.
     */
    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true) public void interactEntity(PlayerInteractEntityEvent event) { RemoteInteractionRules.Bounds target=bounds(event.getRightClicked().getBoundingBox()); if (check(event.getPlayer(),RemoteInteractionRules.Kind.ENTITY,target)||!visible(event.getPlayer(),target,null)) event.setCancelled(true); }
    /**
     * Only direct melee attacks by players are checked; projectiles and other damage causes pass.
     */
    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true) public void damage(EntityDamageByEntityEvent event) { if (!(event.getDamager() instanceof Player player)||event.getCause()!=EntityDamageEvent.DamageCause.ENTITY_ATTACK) return; RemoteInteractionRules.Bounds target=bounds(event.getEntity().getBoundingBox()); if (check(player,RemoteInteractionRules.Kind.ENTITY,target)||!visible(player,target,null)) event.setCancelled(true); }
    @EventHandler public void join(PlayerJoinEvent event) { track(event.getPlayer()); }
    /**
     * Removing the entry makes any queued kick for this player a no-op in apply.
     */
    @EventHandler public void quit(PlayerQuitEvent event) { players.remove(event.getPlayer().getUniqueId()); }
    /**
     * MONITOR with ignoreCancelled grants grace only for teleports that actually happen.
     */
    @EventHandler(priority=EventPriority.MONITOR,ignoreCancelled=true) public void teleport(PlayerTeleportEvent event) { reset(event.getPlayer(),grace("teleport-grace-ms",2500)); }
    @EventHandler public void respawn(PlayerRespawnEvent event) { reset(event.getPlayer(),grace("join-grace-ms",5000)); }
    @EventHandler public void world(PlayerChangedWorldEvent event) { reset(event.getPlayer(),grace("teleport-grace-ms",2500)); }
    /**
     * Knockback and plugin-set velocity move the player in ways the client did not choose, so
     * recent poses get 1.5 s of grace.
     */
    @EventHandler(priority=EventPriority.MONITOR,ignoreCancelled=true) public void velocity(PlayerVelocityEvent event) { reset(event.getPlayer(),1_500_000_000L); }
    @EventHandler(priority=EventPriority.MONITOR,ignoreCancelled=true) public void damaged(EntityDamageEvent event) { if (event.getEntity() instanceof Player player) reset(player,1_000_000_000L); }
    /**
     * Block changes can alter line of sight and positions, so nearby players get a short grace.
     */
    @EventHandler(priority=EventPriority.MONITOR,ignoreCancelled=true) public void placed(BlockPlaceEvent event) { resetNear(event.getBlock().getLocation()); }
    @EventHandler(priority=EventPriority.MONITOR,ignoreCancelled=true) public void broken(BlockBreakEvent event) { resetNear(event.getBlock().getLocation()); }
    @EventHandler(priority=EventPriority.MONITOR,ignoreCancelled=true) public void piston(BlockPistonExtendEvent event) { resetNear(event.getBlock().getLocation()); }
    @EventHandler(priority=EventPriority.MONITOR,ignoreCancelled=true) public void retract(BlockPistonRetractEvent event) { resetNear(event.getBlock().getLocation()); }
    @EventHandler public void worldLoaded(WorldLoadEvent event) { if (config.getBoolean("anti-xray.auto-configure",true)) installXray(); }
    private void reset(Player player,long grace) { Tracked t=players.get(player.getUniqueId()); if (t!=null) t.rules.reset(System.nanoTime(),grace); }
    /**
     * Gives 600 ms of grace to every player in the same world within 10 blocks, since
     * distanceSquared below 100 means a distance below 10.
     */
    private void resetNear(Location location) { for (Player player:location.getWorld().getPlayers()) if (player.getLocation().distanceSquared(location)<100) reset(player,600_000_000L); }
    /**
     * Logs how many worlds had their anti-xray settings changed, followed by each configuration
     * error reported by the installer.
     */
    private void installXray() { int changed=xray.install(Bukkit.getWorlds(),config); if (changed>0) plugin.getLogger().warning("MelroNia anti-Xray profile saved for "+changed+" world(s). Fully restart the server to apply it; /reload is insufficient."); for (String error:xray.errors()) plugin.getLogger().warning("MelroNia anti-Xray config: "+error); }
    int tracked() { return players.size(); }
    /**
     * Single status line built from the live counters and the current queue size.
     */
    String status() { return "R17 remote-action guard="+(enabled?"enabled":"disabled")+" action="+(kickAction?"KICK":"CANCEL")+" tracked="+players.size()+" blocked="+blocked+" kicks="+kicks+" pending="+actions.size()+" overload="+overload+" decodeUncertainty="+decoderErrors; }
    /**
     * Returns false only when the first argument is neither guard nor xray, so other handlers can
     * claim it; otherwise it answers the sender, with the subcommand defaulting to status and
     * reload or usage errors reported as messages.
     */
    boolean command(CommandSender sender,String[] args) { if (args.length==0||!Set.of("guard","xray").contains(args[0].toLowerCase(Locale.ROOT))) return false; if (!sender.hasPermission("melronia.admin")) { sender.sendMessage("MelroNia: no permission."); return true; } try { String sub=args.length>1?args[1].toLowerCase(Locale.ROOT):"status"; if (args[0].equalsIgnoreCase("xray")) { if (sub.equals("install")) installXray(); else if (!sub.equals("status")) throw new IllegalArgumentException("/aegis xray status|install"); sender.sendMessage("MelroNia: "+xray.status()); } else { if (sub.equals("reload")) reload(); else if (!sub.equals("status")) throw new IllegalArgumentException("/aegis guard status|reload"); sender.sendMessage("MelroNia: "+status()); sender.sendMessage("MelroNia: remote actions are observable; passive camera state and client Mods folders are not."); } } catch (IOException|IllegalArgumentException error) { sender.sendMessage("MelroNia: "+error.getMessage()); } return true; }
    /**
     * Clearing enabled first makes packet callbacks that are still in flight return early while
     * the listeners are being removed.
     */
    @Override public void close() { enabled=false; if (task!=-1) Bukkit.getScheduler().cancelTask(task); if (packets!=null) PacketEvents.getAPI().getEventManager().unregisterListener(packets); HandlerList.unregisterAll(this); players.clear(); actions.clear(); }
}
