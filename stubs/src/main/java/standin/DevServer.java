// Stand-in for the host's part: loads the mod as NeoForge would, runs a stand-in server and reads console lines.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;
import com.pixelmonmod.pixelmon.Pixelmon;
import com.pixelmonmod.pixelmon.api.battles.BattleEndCause;
import com.pixelmonmod.pixelmon.api.battles.BattleResults;
import com.pixelmonmod.pixelmon.api.battles.attack.AttackRegistry;
import com.pixelmonmod.pixelmon.api.events.BeatWildPixelmonEvent;
import com.pixelmonmod.pixelmon.api.events.CaptureEvent;
import com.pixelmonmod.pixelmon.api.events.DynamaxEvent;
import com.pixelmonmod.pixelmon.api.events.EvolveEvent;
import com.pixelmonmod.pixelmon.api.events.ExperienceGainEvent;
import com.pixelmonmod.pixelmon.api.events.PixelmonFaintEvent;
import com.pixelmonmod.pixelmon.api.events.RidePokemonEvent;
import com.pixelmonmod.pixelmon.api.events.battles.AttackEvent;
import com.pixelmonmod.pixelmon.api.events.battles.BattleStatStageModifyBattleEvent;
import com.pixelmonmod.pixelmon.api.events.spawning.LegendarySpawnEvent;
import com.pixelmonmod.pixelmon.api.events.spawning.SpawnEvent;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;
import com.pixelmonmod.pixelmon.api.pokemon.catching.CaptureValues;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies;
import com.pixelmonmod.pixelmon.api.spawning.archetypes.entities.pokemon.SpawnActionPokemon;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.api.storage.StorageProxy;
import com.pixelmonmod.pixelmon.battles.BattleRegistry;
import com.pixelmonmod.pixelmon.battles.attacks.Attack;
import com.pixelmonmod.pixelmon.battles.controller.BattleController;
import com.pixelmonmod.pixelmon.battles.controller.participants.BattleParticipant;
import com.pixelmonmod.pixelmon.battles.controller.participants.PixelmonWrapper;
import com.pixelmonmod.pixelmon.battles.controller.participants.WildPixelmonParticipant;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;
import com.pixelmonmod.pixelmon.entities.pokeballs.PokeBallEntity;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipFile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;

/**
 * Does the host's part and no more: builds the mod bus, constructs the mod's {@code @Mod} class,
 * posts the loader's and the server's lifecycle events, registers the {@code @EventBusSubscriber}
 * classes found by a scan of the mod's classes, then reads lines from standard input until end of
 * input or {@code stop}. The working directory is the server's (config/ lands there).
 */
public final class DevServer {
    /** Packages of the stand-ins, which the mod jar leaves out and the scan skips. */
    private static final List<String> STANDIN_PACKAGES = List.of("standin.", "net.", "com.", "info.", "org.");

    private final IEventBus modBus = BusBuilder.builder().build();
    private MinecraftServer server;
    /** Who typed lines act as: a player, or null for the console. */
    private ServerPlayer acting;

    public static void main(String[] args) throws Exception {
        // The host's log shows the mod's INFO lines (log4j's default shows errors only).
        System.setProperty("log4j2.level", "INFO");
        DevServer dev = new DevServer();
        dev.boot();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && dev.handle(line.stripLeading())) {
            // each line has run
        }
        dev.stop();
        // The host ends its process at stop, whatever threads the mod left running.
        System.exit(0);
    }

    /** Loads the mod and starts the server, as NeoForge does on a dedicated server. */
    public void boot() throws Exception {
        List<Class<?>> modClasses = scanModClasses();
        for (Class<?> c : modClasses) {
            // Only a public constructor taking exactly one IEventBus is used, and getConstructor
            // throws NoSuchMethodException for any other; NeoForge's loader also accepts a
            // constructor taking a ModContainer or a Dist, or no arguments.
            if (c.isAnnotationPresent(Mod.class)) c.getConstructor(IEventBus.class).newInstance(modBus);
        }
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        for (Class<?> c : modClasses) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            // Subscriber classes are registered only after the setup and payload events were
            // posted, so a MOD-bus subscriber never receives those two. NeoForge registers them
            // right after it constructs the mod, before those events. Neither the modid nor a side
            // is checked here.
            if (sub != null) (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
        }
        server = new MinecraftServer();
        ServerLifecycleHooks.setCurrentServer(server);
        NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes());
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        Out.line("server", "started");
    }

    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        Out.line("server", "stopped");
    }

    /** The mod's classes, found the way the loader finds them: every class beside its mods.toml. */
    private static List<Class<?>> scanModClasses() throws IOException, URISyntaxException {
        ClassLoader loader = DevServer.class.getClassLoader();
        URL toml = loader.getResource("META-INF/neoforge.mods.toml");
        if (toml == null) throw new IllegalStateException("no META-INF/neoforge.mods.toml on the class path");
        List<String> names = new ArrayList<>();
        if ("jar".equals(toml.getProtocol())) {
            try (ZipFile jar = new ZipFile(((JarURLConnection) toml.openConnection()).getJarFileURL().getFile())) {
                jar.stream().forEach(e -> names.add(e.getName()));
            }
        } else {
            Path root = Path.of(toml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.forEach(p -> names.add(root.relativize(p).toString().replace('\\', '/')));
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String n : names) {
            if (!n.endsWith(".class") || n.contains("-info")) continue;
            String cls = n.substring(0, n.length() - 6).replace('/', '.');
            // Classes under these prefixes are skipped wherever they come from, a mod class under
            // com., net., org. or info. included, whereas the real loader has no such package
            // filter.
            if (STANDIN_PACKAGES.stream().anyMatch(cls::startsWith)) continue;
            try {
                // Each candidate is loaded, though not initialized, so a class that cannot link is
                // skipped with a printed line. The real loader reads annotations from the class
                // bytes and loads nothing while scanning.
                classes.add(Class.forName(cls, false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                Out.line("server", "skipped " + cls + ": " + e);
            }
        }
        return classes;
    }

    /** Runs one console line; false once the server should stop. */
    public boolean handle(String line) {
        if (line.isBlank() || line.startsWith("#")) return true;
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(source(), line);
            return true;
        }
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0].toLowerCase(Locale.ROOT)) {
                case "stop" -> { return false; }
                case "login" -> acting = server.login(a[1], a.length > 2 && a[2].equalsIgnoreCase("op"));
                case "logout" -> {
                    ServerPlayer p = player(a[1]);
                    server.logout(p);
                    if (p == acting) acting = null;
                }
                case "as" -> acting = a[1].equalsIgnoreCase("console") ? null : player(a[1]);
                case "tick" -> {
                    int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                    for (int i = 0; i < n; i++) server.tickOnce();
                }
                case "tp" -> {
                    ServerLevel level = a.length > 4 ? server.getLevelByName(a[4]) : me().serverLevel();
                    me().teleportTo(level, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), 0f, 0f);
                }
                case "perm" -> PermissionAPI.setGrant(player(a[1]).getUUID(), a[2], Boolean.parseBoolean(a[3]));
                case "money" -> {
                    party().setBalance(new BigDecimal(a[1]));
                    say("balance " + party().getBalance());
                }
                case "give" -> {
                    Pokemon p = PokemonFactory.create(species(a[1]));
                    if (a.length > 2) p.setLevel(Integer.parseInt(a[2]));
                    p.setOwnerPlayerUUID(me().getUUID());
                    party().add(p);
                    say("party " + java.util.Arrays.toString(party().getAll()));
                }
                case "suggest" -> {
                    CommandDispatcher<CommandSourceStack> d = server.getCommands().getDispatcher();
                    String partial = line.substring(line.indexOf(' ') + 1).replaceFirst("^/", "");
                    List<String> texts = d.getCompletionSuggestions(d.parse(partial, source())).join()
                            .getList().stream().map(Suggestion::getText).toList();
                    say("suggestions " + texts);
                }
                case "entities" -> server.getAllLevels().forEach(l -> l.getAllEntities().forEach(e -> say(l.shortName() + " " + e.describe())));
                case "world" -> server.getAllLevels().forEach(l -> say(l.describe()));
                case "sidebar" -> server.getScoreboard().describeSidebar().forEach(this::say);
                case "bossbars" -> ServerBossEvent.liveBars().forEach(b -> say(b.describe()));
                case "menu" -> {
                    AbstractContainerMenu menu = me().containerMenu;
                    if (menu == null) say("no menu open");
                    else menu.describe().forEach(this::say);
                }
                case "click" -> {
                    AbstractContainerMenu menu = me().containerMenu;
                    if (menu == null) { say("no menu open"); return true; }
                    ClickType type = a.length > 3 ? ClickType.valueOf(a[3].toUpperCase(Locale.ROOT)) : ClickType.PICKUP;
                    menu.clicked(Integer.parseInt(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 0, type, me());
                }
                case "close" -> me().closeContainer();
                case "interact" -> {
                    // A cancelled right click answers PASS, so the game offers it to the off hand too.
                    if (!post(NeoForge.EVENT_BUS, new PlayerInteractEvent.EntityInteract(me(), InteractionHand.MAIN_HAND, entity(a[1])))) {
                        post(NeoForge.EVENT_BUS, new PlayerInteractEvent.EntityInteract(me(), InteractionHand.OFF_HAND, entity(a[1])));
                    }
                }
                case "throw" -> {
                    Pokemon sent = party().get(a.length > 2 ? Integer.parseInt(a[2]) : 0);
                    PokeBallEntity ball = new PokeBallEntity(me().level(), me(), sent == null ? null : sent.getUUID());
                    ball.moveTo(me().getX(), me().getY() + 1, me().getZ());
                    // The ball never flies: the impact event is posted at once with the target as
                    // its hit. A cancel only prints a line, since nothing here follows the post.
                    post(NeoForge.EVENT_BUS, new ProjectileImpactEvent(ball, new EntityHitResult(entity(a[1]))));
                }
                case "hurt" -> {
                    LivingEntity target = (LivingEntity) entity(a[1]);
                    boolean hurt = target.hurt(new DamageSource("player", acting), Float.parseFloat(a[2]));
                    say((hurt ? "hurt " : "not hurt ") + target.getName().getString() + " health " + target.getHealth());
                }
                case "kill" -> {
                    Entity e = entity(a[1]);
                    e.kill();
                    say((e.isAlive() ? "still alive " : "killed ") + e.getName().getString());
                }
                case "mount" -> say(me().startRiding(entity(a[1])) ? "mounted" : "not mounted");
                case "ride" -> {
                    PixelmonEntity mount = partyPokemon(Integer.parseInt(a[1])).getOrSpawnPixelmon(me().level(), me().getX(), me().getY(), me().getZ());
                    if (post(Pixelmon.EVENT_BUS, new RidePokemonEvent(me(), mount))) say(me().startRiding(mount) ? "riding" : "not riding");
                }
                case "capture" -> {
                    // A species: a new wild one; else an entity's own Pokemon (a boss, a battle clone...).
                    Pokemon p = PixelmonSpecies.get(a[1]).isPresent() ? PokemonFactory.create(species(a[1])) : ((PixelmonEntity) entity(a[1])).getPokemon();
                    CaptureValues values = new CaptureValues(45, 1.0);
                    // No catch chance is rolled. Unless StartCapture is cancelled, the Pokemon
                    // always joins the party and SuccessfulCapture follows, whereas a real throw
                    // can fail.
                    if (post(Pixelmon.EVENT_BUS, new CaptureEvent.StartCapture(me(), p, values))) {
                        p.setOwnerPlayerUUID(me().getUUID());
                        party().add(p);
                        post(Pixelmon.EVENT_BUS, new CaptureEvent.SuccessfulCapture(me(), p));
                        say("captured " + p.getDisplayName() + " " + values);
                    }
                }
                case "beat" -> {
                    PixelmonEntity wild = new PixelmonEntity(me().level(), PokemonFactory.create(species(a[1])));
                    wild.moveTo(me().getX() + 2, me().getY(), me().getZ());
                    if (a.length > 2 && a[2].equalsIgnoreCase("boss")) wild.setBossTier("boss");
                    me().serverLevel().addFreshEntity(wild);
                    WildPixelmonParticipant wpp = new WildPixelmonParticipant(wild);
                    wild.getPokemon().setHealth(0);
                    // No battle is run. The wild one is added to the level and its health is set
                    // to zero, then the event is posted and the entity is discarded, so handlers
                    // find it in the level only during the post.
                    post(Pixelmon.EVENT_BUS, new BeatWildPixelmonEvent(me(), wpp));
                    wild.discard();
                }
                case "wildspawn" -> {
                    Pokemon p = PokemonFactory.create(species(a[1]));
                    p.setShiny(a.length > 2 && a[2].equalsIgnoreCase("shiny"));
                    if (post(Pixelmon.EVENT_BUS, new SpawnEvent(new SpawnActionPokemon(p)))) spawnWild(p);
                }
                case "legendary" -> {
                    Pokemon p = PokemonFactory.create(species(a[1]));
                    if (post(Pixelmon.EVENT_BUS, new LegendarySpawnEvent.DoSpawn(new SpawnActionPokemon(p)))) spawnWild(p);
                }
                case "evolve" -> {
                    Pokemon p = partyPokemon(Integer.parseInt(a[1]));
                    if (post(Pixelmon.EVENT_BUS, new EvolveEvent.Pre(me(), p, p.getSpecies()))) say("evolved " + p.getDisplayName());
                }
                case "expgain" -> {
                    ExperienceGainEvent e = new ExperienceGainEvent(partyPokemon(0), Integer.parseInt(a[1]));
                    // Only the event is posted; the possibly changed amount is printed, but no
                    // experience is added to the Pokemon as it would be in the real game.
                    if (post(Pixelmon.EVENT_BUS, e)) say("experience " + e.getExperience());
                }
                case "attack" -> attack(a[1], a.length > 2 ? Double.parseDouble(a[2]) : 100, a.length > 3 && a[3].equalsIgnoreCase("foe"));
                case "stat" -> {
                    boolean foe = a.length > 2 && a[2].equalsIgnoreCase("foe");
                    BattleController bc = battle();
                    PixelmonWrapper target = foe ? foeWrapper(bc) : myWrapper(bc);
                    post(Pixelmon.EVENT_BUS, new BattleStatStageModifyBattleEvent.Post(bc, myWrapper(bc), target, Integer.parseInt(a[1])));
                }
                case "faint" -> {
                    PixelmonWrapper mine = myWrapper(battle());
                    mine.setHealth(0);
                    post(Pixelmon.EVENT_BUS, new PixelmonFaintEvent.Post(me(), mine.pokemon));
                }
                case "dynamax" -> say(post(Pixelmon.EVENT_BUS, new DynamaxEvent.BattleEvolve.Pre(myWrapper(battle()))) ? "dynamaxed" : "dynamax blocked");
                case "endbattle" -> {
                    BattleController bc = battle();
                    boolean win = a.length < 2 || a[1].equalsIgnoreCase("win");
                    Map<BattleParticipant, BattleResults> results = new LinkedHashMap<>();
                    for (BattleParticipant p : bc.participants()) {
                        results.put(p, (p.getEntity() == me()) == win ? BattleResults.VICTORY : BattleResults.DEFEAT);
                    }
                    bc.endBattle(BattleEndCause.NORMAL, results);
                    say("battle over " + results.values());
                }
                case "hello" -> PayloadRegistrar.receiveFromClient(me(), new dev.calvizo.titans.network.ClientHelloPayload(
                        a.length > 1 ? Integer.parseInt(a[1]) : dev.calvizo.titans.network.TitansNetwork.PROTOCOL));
                case "action" -> PayloadRegistrar.receiveFromClient(me(), new dev.calvizo.titans.network.MenuActionPayload(
                        a[1], a.length > 2 ? a[2] : "", a.length > 3 ? a[3] : ""));
                default -> say("unknown verb: " + a[0]);
            }
        } catch (RuntimeException e) {
            say("error: " + e);
            if (Boolean.getBoolean("standin.trace")) e.printStackTrace(Out.stream);
        }
        return true;
    }

    /** An attack by the acting player's Pokemon on its opponent, or by the opponent on it (foe). */
    private void attack(String move, double damage, boolean byFoe) {
        BattleController bc = battle();
        PixelmonWrapper mine = myWrapper(bc), theirs = foeWrapper(bc);
        PixelmonWrapper user = byFoe ? theirs : mine, target = byFoe ? mine : theirs;
        Attack attack = new Attack(AttackRegistry.getAttackBase(move).orElseThrow(() -> new IllegalArgumentException("unknown move " + move)));
        if (!post(Pixelmon.EVENT_BUS, new AttackEvent.Use(user, target, attack))) return;
        // The damage is the number typed, 100 by default, not one computed from the move and the
        // stats as in a real battle. Handlers may change hit.damage, and the target then loses its
        // whole-number part, floored at zero; for example, 12.9 against 20 hp leaves 8.
        AttackEvent.Damage hit = new AttackEvent.Damage(user, target, attack, damage);
        if (!post(Pixelmon.EVENT_BUS, hit)) return;
        target.setHealth(Math.max(0, target.getHealth() - (int) hit.damage));
        say(user.getPokemonName() + " used " + attack + " on " + target.getPokemonName() + " for " + (int) hit.damage
                + " (hp " + target.getHealth() + "/" + target.getMaxHealth() + ")");
    }

    /** Posts an event; true when it was not cancelled. */
    private boolean post(IEventBus bus, Event event) {
        bus.post(event);
        boolean cancelled = event instanceof ICancellableEvent c && c.isCanceled();
        if (cancelled) say(event.getClass().getSimpleName() + " cancelled");
        return !cancelled;
    }

    private void spawnWild(Pokemon p) {
        PixelmonEntity wild = new PixelmonEntity(me().level(), p);
        wild.moveTo(me().getX() + 3, me().getY(), me().getZ());
        me().serverLevel().addFreshEntity(wild);
        say("spawned " + p.getDisplayName() + (p.isShiny() ? " (shiny)" : ""));
    }

    private void say(String text) {
        Out.line("dev", text);
    }

    private CommandSourceStack source() {
        return acting == null ? server.createCommandSourceStack() : acting.createCommandSourceStack();
    }

    private ServerPlayer me() {
        if (acting == null) throw new IllegalStateException("no acting player (use login or as)");
        return acting;
    }

    private ServerPlayer player(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    private PlayerPartyStorage party() {
        return StorageProxy.getParty(me()).join();
    }

    private Pokemon partyPokemon(int slot) {
        Pokemon p = party().get(slot);
        if (p == null) throw new IllegalArgumentException("no Pokemon in slot " + slot);
        return p;
    }

    private static Species species(String name) {
        return PixelmonSpecies.get(name).orElseThrow(() -> new IllegalArgumentException("unknown species " + name));
    }

    /** An entity by UUID, UUID prefix or name, the first match over all levels. */
    private Entity entity(String key) {
        List<Entity> all = new ArrayList<>();
        server.getAllLevels().forEach(l -> all.addAll(l.getAllEntities()));
        for (Entity e : all) if (e.getUUID().toString().equalsIgnoreCase(key)) return e;
        for (Entity e : all) if (e.getUUID().toString().startsWith(key.toLowerCase(Locale.ROOT))) return e;
        for (Entity e : all) {
            if (e.getName().getString().equalsIgnoreCase(key)) return e;
            if (e instanceof PixelmonEntity pe && pe.getPokemon().getSpecies().getName().equalsIgnoreCase(key)) return e;
        }
        throw new IllegalArgumentException("no entity " + key);
    }

    private BattleController battle() {
        BattleController bc = BattleRegistry.getBattle(me());
        if (bc == null) throw new IllegalStateException(me().getScoreboardName() + " is not in a battle");
        return bc;
    }

    private PixelmonWrapper myWrapper(BattleController bc) {
        for (BattleParticipant p : bc.participants()) if (p.getEntity() == me()) return active(p);
        throw new IllegalStateException("no side of " + me().getScoreboardName());
    }

    private PixelmonWrapper foeWrapper(BattleController bc) {
        for (BattleParticipant p : bc.participants()) {
            if (p.getEntity() != me() && List.of(bc.teamOf(p)).stream().noneMatch(q -> q.getEntity() == me())) return active(p);
        }
        throw new IllegalStateException("no opponent");
    }

    private static PixelmonWrapper active(BattleParticipant p) {
        if (!p.controlledPokemon.isEmpty()) return p.controlledPokemon.get(0);
        return p.allPokemon[0];
    }
}
