/*
 * Spawns invaders by two routes: a timed random roll checked on every server tick, and a roll
 * triggered when a spawn condition reports a matching event. The timed route keeps nextAttemptTick
 * in shared state, which resetTimer sets and onServerTick and getTicksUntilNext read. Both routes
 * turn configured chances into probabilities through normalizeChance, scale them by panic heat,
 * cap them at 1, and hand the chosen id to InvaderSpawner. Call load before ticking so the file's
 * intervals and lists are in place.
 */
package dev.calvizo.titans.invader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.calvizo.titans.Titans;
import dev.calvizo.titans.boss.BossSpawner;
import dev.calvizo.titans.conditions.SpawnCondition;
import dev.calvizo.titans.conditions.TargetType;
import dev.calvizo.titans.config.FeatureConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class InvaderScheduler {
    
    private static final String CONFIG_FILE = "config/titans/scheduler_invaders.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * One generator serves both the interval picks and the spawn rolls.
     */
    private static final Random RNG = new Random();
    
    private static InvaderSchedulerConfig config = new InvaderSchedulerConfig();
    /**
     * A value of 0 means nothing is scheduled yet.
     */
    private static long nextAttemptTick = 0;

    private InvaderScheduler() {}

    public static void load() {
        Path path = Path.of(CONFIG_FILE);
        try {
            if (Files.exists(path)) {
                try (BufferedReader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    InvaderSchedulerConfig loaded = GSON.fromJson(r, InvaderSchedulerConfig.class);
                    if (loaded != null) config = loaded;
                }
            } else {
                Files.createDirectories(path.getParent());
                save();
            }
            // At mod start there is no server yet, so this counts from tick 0; a reload counts from
            // the running server's tick. onServerTick reschedules only while the value is still 0.
            resetTimer(Titans.server());
        } catch (Exception e) {
            Titans.LOGGER.error("[Titans] Failed to load invader scheduler config", e);
        }
    }

    public static synchronized void save() {
        try {
            Files.writeString(Path.of(CONFIG_FILE), GSON.toJson(config), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            Titans.LOGGER.error("[Titans] Failed to save invader scheduler config", e);
        }
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        // All four switches must be on before the timed roll runs at all.
        if (!FeatureConfig.bossSpawning) return;
        if (!FeatureConfig.invaders) return;
        if (!FeatureConfig.invaderScheduler) return;
        if (!config.enabled) return;
        
        MinecraftServer server = event.getServer();
        long tick = server.getTickCount();

        if (nextAttemptTick == 0) {
            resetTimer(server);
        }
        
        // Until the scheduled tick arrives, nothing happens and the timer is left alone.
        if (tick < nextAttemptTick) return;

        // Reset timer for next attempt
        resetTimer(server);

        // Both 50 and 0.5 become 0.5.
        double chance = normalizeChance(config.spawnChance);
        if (config.scaleChanceWithPanic) {
            // Panic scaling here depends only on the config flag, not on the current heat level.
            chance *= PanicManager.getHeatMultiplier();
        }
        // The cap applies after scaling, so 0.5 with a multiplier of 3 becomes 1.0 and the roll
        // always succeeds.
        chance = Math.min(1.0, chance);

        if (RNG.nextDouble() <= chance) {
            List<String> pool = new ArrayList<>(InvaderManager.getIds());
            
            // Apply lists
            pool.removeIf(id -> {
                // A non-empty whitelist keeps only the ids it lists. The blacklist is checked as
                // well, so an id on both lists is dropped.
                if (!config.whitelistInvaders.isEmpty() && !config.whitelistInvaders.contains(id)) return true;
                if (config.blacklistInvaders.contains(id)) return true;
                return false;
            });

            // The timer was already reset above, so an empty pool costs a full interval before the
            // next try.
            if (pool.isEmpty()) return;

            String pick = pool.get(RNG.nextInt(pool.size()));
            
            InvaderSpawner.spawnInvader(server, pick, BossSpawner.SpawnSource.SCHEDULER);
            Titans.LOGGER.info("[Titans] Scheduler spawned invader: {}", pick);
        }
    }

    private static void resetTimer(MinecraftServer server) {
        int range = config.maxIntervalMinutes - config.minIntervalMinutes;
        // With 60 and 180 the wait is a whole number of minutes from 60 to 180. If max is less
        // than or equal to min, the wait is always min.
        int mins = config.minIntervalMinutes + (range > 0 ? RNG.nextInt(range + 1) : 0);
        long currentTick = (server != null) ? server.getTickCount() : 0;
        // 20 ticks a second, so 60 minutes comes to 72000 ticks. The long literals keep the
        // product from overflowing an int.
        nextAttemptTick = currentTick + (mins * 60L * 20L);
    }

    /**
     * Needs the spawnConditions switch as well as the timed-route switches. It walks invaders in
     * getIds order and stops at the first roll that succeeds, so one event spawns at most one
     * invader.
     */
    public static void onConditionMet(MinecraftServer server,
                                      SpawnCondition sc,
                                      String species,
                                      String typeName,
                                      boolean legendary,
                                      boolean boss) {
        if (!FeatureConfig.bossSpawning) return;
        if (!FeatureConfig.invaders) return;
        if (!FeatureConfig.invaderScheduler) return;
        if (!FeatureConfig.spawnConditions) return;
        if (!config.enabled) return;

        for (String id : InvaderManager.getIds()) {
            InvaderConfig cfg = InvaderManager.getInvader(id);
            if (cfg == null) continue;
            
            for (SpawnCondition configured : cfg.spawnConditions) {
                // Type and target must both match exactly before the species or type details are
                // checked.
                if (configured.type != sc.type) continue;
                if (configured.target != sc.target) continue;

                boolean match = false;
                // ANY matches on its own. Species and type names compare case-insensitively, and a
                // null name never matches.
                if (sc.target == TargetType.ANY) match = true;
                else if (sc.target == TargetType.SPECIES && species != null && species.equalsIgnoreCase(configured.getSpecies())) match = true;
                else if (sc.target == TargetType.TYPE && typeName != null && typeName.equalsIgnoreCase(configured.getTypeName())) match = true;
                else if (sc.target == TargetType.LEGENDARY && legendary) match = true;
                else if (sc.target == TargetType.BOSS && boss) match = true;

                if (match) {
                    // Unlike the timed route, heat scaling here ignores scaleChanceWithPanic and
                    // applies whenever heat is above 0.
                    double heatMult = PanicManager.getHeatLevel() > 0
                            ? PanicManager.getHeatMultiplier()
                            : 1.0;
                    double eventMult = InvasionEventManager.getSpawnChanceMultiplier(id);
                    // A configured 20 becomes 0.2. With heat 1.5 and event 2 that gives 0.6,
                    // capped at 1.0.
                    double finalChance = Math.min(1.0, normalizeChance(configured.chance) * heatMult * eventMult);

                    if (RNG.nextDouble() <= finalChance) {
                        InvaderSpawner.spawnInvader(server, id, BossSpawner.SpawnSource.CONDITION);
                        Titans.LOGGER.info("[Titans] Condition met spawned invader: {}", id);
                        return;
                    }
                }
            }
        }
    }

    public static long getTicksUntilNext(MinecraftServer server) {
        // Clamped to 0 when the attempt is overdue or not yet scheduled.
        return Math.max(0, nextAttemptTick - server.getTickCount());
    }

    private static double normalizeChance(double chance) {
        // Zero or negative means never.
        if (chance <= 0.0) return 0.0;
        // Values above 1 are treated as percentages
        if (chance > 1.0) {
            return Math.min(1.0, chance / 100.0);
        }
        return chance;
    }
}
