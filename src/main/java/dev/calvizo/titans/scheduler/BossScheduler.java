/*
 * Runs a timed, weighted-random boss spawn from NeoForge's post-tick server event. loadConfig
 * reads SchedulerConfig and builds a cumulative weight table from its boss list. onServerTick
 * first arms a countdown of intervalTicks. When the countdown expires it sets the next deadline,
 * then rolls a boss and spawns it only when no boss is active and the overworld has players. The
 * static state is shared with toggle and ticksUntilNext, and a nextAttemptTick of -1 means
 * unarmed, so the next tick re-arms from the current tick. Until loadConfig runs, CONFIG is null
 * and every tick returns early.
 */
package dev.calvizo.titans.scheduler;

import dev.calvizo.titans.Titans;
import dev.calvizo.titans.boss.BossSpawner;
import dev.calvizo.titans.boss.TitanBossManager;
import dev.calvizo.titans.config.FeatureConfig;
import dev.calvizo.titans.config.TitanBossConfig;

import java.util.List;
import java.util.Random;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class BossScheduler {

    private static SchedulerConfig CONFIG;
    /**
     * Absolute server tick count at which the next attempt fires; any negative value means the
     * timer is not armed yet.
     */
    private static long nextAttemptTick = 0;

    private static final Random RNG = new Random();

    /**
     * cumulative[i] holds the sum of chances of entries 0..i, e.g. chances 30, 10, 25, 35 give 30,
     * 40, 65, 100 and a totalWeight of 100.
     */
    private static double[] cumulative;
    /**
     * Same list as CONFIG.bosses, so index i here lines up with cumulative[i].
     */
    private static List<SchedulerConfig.BossEntry> bosses;
    private static double totalWeight;

    /* ----------------------------
       CONFIG LOAD
       ---------------------------- */
    public static void loadConfig() {
        CONFIG = SchedulerConfig.load();
        // Disarming makes a changed interval apply from the next tick instead of waiting out an
        // old deadline.
        nextAttemptTick = -1;
        prepareWeights();
    }

    private static void prepareWeights() {
        // With no entries the table is cleared and totalWeight is 0, which makes onServerTick
        // return before touching the timer.
        if (CONFIG == null || CONFIG.bosses.isEmpty()) {
            cumulative = null;
            bosses = null;
            totalWeight = 0;
            return;
        }

        bosses = CONFIG.bosses;
        cumulative = new double[bosses.size()];

        double sum = 0;
        for (int i = 0; i < bosses.size(); i++) {
            sum += bosses.get(i).chance;
            cumulative[i] = sum;
        }
        totalWeight = sum;
    }

    /* ----------------------------
       MAIN TICK
       ---------------------------- */
    public static void onServerTick(ServerTickEvent.Post event) {
        // Any disabled switch disarms the timer, so re-enabling starts a fresh full interval
        // rather than firing at once on a stale deadline.
        if (!FeatureConfig.bossSpawning || !FeatureConfig.bossScheduler || CONFIG == null || !CONFIG.enabled)
            {
                nextAttemptTick = -1;
                return;
            }   
        if (bosses == null || totalWeight <= 0)
            return;

        long tick = event.getServer().getTickCount();

        // Initialize first attempt
        if (nextAttemptTick < 0) {
            // The arming tick only sets the deadline and spawns nothing; 30 minutes puts it 36000
            // ticks ahead.
            scheduleNextAttempt(tick);
            Titans.LOGGER.debug(
                "[Titans] Scheduler armed; first boss attempt in {} minute(s).",
                CONFIG.intervalMinutes
            );
            return;
        }

        // Not time yet
        if (tick < nextAttemptTick)
            return;

        // Attempt happens now, schedule the next attempt.
        scheduleNextAttempt(tick);

        // 1 ACTIVE BOSS RULE
        if (!BossSpawner.getActiveBosses().isEmpty()) {
            // Skipped attempts are not retried early, because the deadline was already moved a
            // full interval ahead; the same holds for every return below.
            Titans.LOGGER.debug("[Titans] Skipped boss spawn attempt (active boss already present).");
            return;
        }

        // Choose boss
        SchedulerConfig.BossEntry pick = pickBoss();
        if (pick == null)
            return;

        MinecraftServer server = event.getServer();
        // Only players in the overworld count here; players in other dimensions don't prevent the
        // skip.
        ServerLevel level = server.overworld();

        if (level.players().isEmpty()) {
            Titans.LOGGER.debug("[Titans] Skipped scheduled boss {} (no players online)", pick.id);
            return;
        }

        // An id with no loaded boss config is logged as a warning and nothing is spawned.
        TitanBossConfig cfg = TitanBossManager.getBoss(pick.id);
        if (cfg == null) {
            Titans.LOGGER.warn("[Titans] Scheduler tried unknown boss id: {}", pick.id);
            return;
        }
        BossSpawner.TitanBoss spawned = BossSpawner.spawnBossFromScheduler(server, pick.id);
        // A null result from the spawner is not logged; only a successful spawn is.
        if (spawned != null) {
            Titans.LOGGER.info("[Titans] Scheduler spawned boss {}", pick.id);
        }
    }

    /* ----------------------------
       WEIGHT PICKER
       ---------------------------- */
    private static SchedulerConfig.BossEntry pickBoss() {
        if (bosses == null || bosses.isEmpty())
            return null;

        // r is uniform in [0, totalWeight), and the first entry whose running sum exceeds r wins,
        // so each entry's odds are chance/total; with 30, 10, 25, 35 and r = 52, the sums 30 and
        // 40 are not above it and 65 is, so the third entry is picked.
        double r = RNG.nextDouble() * totalWeight;

        for (int i = 0; i < cumulative.length; i++) {
            if (r < cumulative[i])
                return bosses.get(i);
        }
        return null;
    }

    /**
     * Flips and persists the flag, and disarms so that an enabled scheduler starts a full interval
     * on its next tick; does nothing before loadConfig.
     */
    public static void toggle() {
        if (CONFIG == null)
            return;
        CONFIG.enabled = !CONFIG.enabled;
        nextAttemptTick = -1;
        SchedulerConfig.save(CONFIG);
    }

    public static boolean isEnabled() {
        return FeatureConfig.bossSpawning
                && FeatureConfig.bossScheduler
                && CONFIG != null
                && CONFIG.enabled;
    }

    /**
     * Returns -1 when disabled, the full interval when not yet armed, and otherwise the ticks
     * remaining, clamped at 0 once overdue.
     */
    public static long ticksUntilNext(MinecraftServer server) {
        if (!isEnabled())
            return -1;

        if (nextAttemptTick < 0)
            return Math.max(0, intervalTicks());

        long now = server.getTickCount();
        return Math.max(0, nextAttemptTick - now);
    }

    private static void scheduleNextAttempt(long currentTick) {
        nextAttemptTick = currentTick + intervalTicks();
    }

    private static long intervalTicks() {
        // Minutes are floored at 0.1 and default to 30 without a config, then turned into ticks at
        // 20 per second: 20.5 minutes gives 24600 ticks and 0.1 gives 120.
        double minutes = CONFIG == null ? 30.0 : Math.max(0.1, CONFIG.intervalMinutes);
        return Math.max(1L, (long) (minutes * 60.0 * 20.0));
    }

}
