/*
 * Serves as the mod entry point. The constructor loads language and feature settings, wires
 * listener objects onto both the Pixelmon and NeoForge event buses, and loads the boss, invader,
 * progression, economy and party configs before any server exists. Per-server data such as player
 * stats, multipliers, shop and parties loads when a server starts and is written back when it
 * stops, after boss spawns are cleared. Each server tick drives a periodic stats decay, the boss
 * and invader schedulers, punishments and the autosave pass. Commands are added on the dispatcher
 * event, and a static accessor exposes the running server.
 */
package dev.calvizo.titans;

import com.pixelmonmod.pixelmon.Pixelmon;

import dev.calvizo.titans.battle.TitanBattleRules;
import dev.calvizo.titans.boss.BossSpawner;
import dev.calvizo.titans.boss.TitanBossManager;
import dev.calvizo.titans.command.BossTimerCommand;
import dev.calvizo.titans.command.JoinCommand;
import dev.calvizo.titans.command.PartyCommand;
import dev.calvizo.titans.command.TitanAdminCommand;
import dev.calvizo.titans.command.TitanEconomyCommand;
import dev.calvizo.titans.command.TitanLeaderboardCommand;
import dev.calvizo.titans.command.TitanPlayerCommand;
import dev.calvizo.titans.command.TitanReloadCommand;
import dev.calvizo.titans.command.TitanSpawnCommand;
import dev.calvizo.titans.command.TitanXPCommand;
import dev.calvizo.titans.command.TitansTeleportCommand;
import dev.calvizo.titans.conditions.ConditionManager;
import dev.calvizo.titans.config.AnnouncementConfig;
import dev.calvizo.titans.config.EconConfig;
import dev.calvizo.titans.config.EngineConfig;
import dev.calvizo.titans.config.FeatureConfig;
import dev.calvizo.titans.config.Lang;
import dev.calvizo.titans.config.RankConfig;
import dev.calvizo.titans.config.ShopConfig;
import dev.calvizo.titans.damage.DamageService;
import dev.calvizo.titans.invader.InvaderLeaderboardService;
import dev.calvizo.titans.invader.InvaderManager;
import dev.calvizo.titans.invader.InvaderScheduler;
import dev.calvizo.titans.invader.InvasionEventManager;
import dev.calvizo.titans.invader.PanicManager;
import dev.calvizo.titans.invader.PunishmentListeners;
import dev.calvizo.titans.invader.PunishmentManager;
import dev.calvizo.titans.listener.ConditionListeners;
import dev.calvizo.titans.listener.DynamaxListener;
import dev.calvizo.titans.network.TitansNetwork;
import dev.calvizo.titans.party.PartyConfig;
import dev.calvizo.titans.party.PartyManager;
import dev.calvizo.titans.party.PartyStorage;
import dev.calvizo.titans.scheduler.BossScheduler;
import dev.calvizo.titans.shop.ShopManager;
import dev.calvizo.titans.stats.BestiaryManager;
import dev.calvizo.titans.stats.BountyManager;
import dev.calvizo.titans.stats.MasteryManager;
import dev.calvizo.titans.stats.MultiplierService;
import dev.calvizo.titans.stats.PlayerStatsService;
import dev.calvizo.titans.webhook.WebhookConfig;
import dev.calvizo.titans.webhook.WebhookManager;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(Titans.MOD_ID)
public class Titans {
    public static final String MOD_ID = "titans";
    public static final Logger LOGGER = LogManager.getLogger(MOD_ID);

    /**
     * Set by the constructor so static callers can reach the mod object through getInstance; it
     * stays null until the mod is constructed.
     */
    private static Titans instance;
    /**
     * Counts server ticks since the last decay pass; it is static and never reset on server stop,
     * so a count in progress carries over to a later server in the same process.
     */
    private static int decayCheckTimer = 0;
    /**
     * Decay period in ticks; at the normal 20 ticks per second, 72000 ticks is one hour.
     */
    private static final int DECAY_CHECK_INTERVAL = 72000;

    public Titans(IEventBus modEventBus) {
        instance = this;

        // ── Lang / config early load ──────────────────────────────────────
        Path langconfigDir = Path.of("config", "titans");
        // Lang and FeatureConfig load first, ahead of listener registration and the other config
        // loads below; the lang folder is a path relative to the working directory, not one
        // resolved through FMLPaths.
        Lang.load(langconfigDir);
        FeatureConfig.load();

        // setup only hears the mod bus event, while registering this instance on the NeoForge bus
        // is what makes its @SubscribeEvent methods receive server and player events.
        modEventBus.addListener(this::setup);
        modEventBus.addListener(TitansNetwork::registerPayloads);
        NeoForge.EVENT_BUS.register(this);

        // ── Battle rules + condition listeners ────────────────────────────
        TitanBattleRules battleRules = new TitanBattleRules();
        // The same TitanBattleRules object goes on both buses, so its handlers for either bus work
        // on one instance.
        Pixelmon.EVENT_BUS.register(battleRules);
        NeoForge.EVENT_BUS.register(battleRules);
        // Captures and wild defeats come on the Pixelmon bus, kills on NeoForge's.
        ConditionListeners conditionListeners = new ConditionListeners();
        Pixelmon.EVENT_BUS.register(conditionListeners);
        NeoForge.EVENT_BUS.register(conditionListeners);
        Pixelmon.EVENT_BUS.register(new DynamaxListener());
        // ── Punishment listeners ──────────────────────────────────────────
        PunishmentListeners punishmentListeners = new PunishmentListeners();
        Pixelmon.EVENT_BUS.register(punishmentListeners);
        NeoForge.EVENT_BUS.register(punishmentListeners);

        LOGGER.info("Loading Titan Boss configs...");
        // These loads run during mod construction, before any server starts, unlike the per-world
        // data loaded in onServerStarting.
        TitanBossManager.loadAll();
        InvaderManager.loadAll();
        PunishmentManager.load();
        PanicManager.load();
        InvaderLeaderboardService.load();
        InvaderScheduler.load();
        InvasionEventManager.loadAll();
        MasteryManager.load();
        BestiaryManager.load();
        BountyManager.load();
        EngineConfig.load();
        AnnouncementConfig.load();
        EconConfig.load();
        ShopConfig.load();
        RankConfig.load();
        WebhookConfig.load();
        WebhookManager.load();
        BossScheduler.loadConfig();
        ConditionManager.load();
        PartyConfig.load();
        // Runs last, after every config load above.
        BossSpawner.registerPixelmonHooks();
    }

    /**
     * Only logs; the real initialisation is done in the constructor.
     */
    private void setup(FMLCommonSetupEvent event) {
        LOGGER.info("Titans Mod setup complete.");
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // The counter reaches 72000 on the 72000th tick, resets to 0 and triggers one decay, so
        // decay runs once per full interval and not on the first tick.
        decayCheckTimer++;
        if (decayCheckTimer >= DECAY_CHECK_INTERVAL) {
            decayCheckTimer = 0;
            PlayerStatsService.applyDecay();
        }
        // The schedulers run every tick after the decay check; each gets the whole event, while
        // PunishmentManager below gets only the server.
        BossScheduler.onServerTick(event);
        InvaderScheduler.onServerTick(event);

        PunishmentManager.onServerTick(event.getServer());
        // Throttles itself to once a minute; also drives the stats and party autosaves.
        DamageService.autosaveAll();
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // Per-server data loads here, not in the constructor; PartyStorage.load runs before
        // PartyManager.loadFromStorage, keeping the storage-then-manager order.
        PlayerStatsService.load();
        MultiplierService.load();
        ShopManager.load();
        PartyStorage.load();
        PartyManager.loadFromStorage();
    }

    @SubscribeEvent
    public void onCommandRegister(RegisterCommandsEvent event) {
        // All eleven command classes add their trees to the one dispatcher handed in by the event.
        TitanPlayerCommand.register(event.getDispatcher());
        TitanAdminCommand.register(event.getDispatcher());
        TitansTeleportCommand.register(event.getDispatcher());
        TitanLeaderboardCommand.register(event.getDispatcher());
        PartyCommand.register(event.getDispatcher());
        TitanEconomyCommand.register(event.getDispatcher());
        TitanXPCommand.register(event.getDispatcher());
        TitanReloadCommand.register(event.getDispatcher());
        TitanSpawnCommand.register(event.getDispatcher());
        BossTimerCommand.register(event.getDispatcher());
        JoinCommand.register(event.getDispatcher());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Boss spawns are cleared before any save; the saves mirror the loads in onServerStarting,
        // plus the panic, leaderboard, mastery, bestiary and bounty data loaded in the
        // constructor.
        BossSpawner.clearAll();
        PlayerStatsService.save();
        MultiplierService.save(); // persist multiplier state across restarts
        ShopManager.save();
        PartyStorage.save();
        PanicManager.save();
        InvaderLeaderboardService.save();
        MasteryManager.save();
        BestiaryManager.save();
        BountyManager.save();
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The pattern match filters to server-side players and binds the cast needed by
        // TitansNetwork.forget.
        if (event.getEntity() instanceof ServerPlayer sp) {
            TitansNetwork.forget(sp);
        }
    }

    /**
     * Asks the lifecycle hooks on each call instead of caching, so the result follows whichever
     * server is currently running.
     */
    public static MinecraftServer server() {
        return ServerLifecycleHooks.getCurrentServer();
    }

    public static Titans getInstance() {
        return instance;
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}
