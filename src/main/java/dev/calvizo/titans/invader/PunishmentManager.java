/*
 * Keeps server-wide punishments and blessings tied to invaders, saves them as pretty-printed JSON,
 * and turns them into gameplay multipliers and on/off flags. addPunishment and addReward build an
 * entry from an InvaderConfig, append it to the shared static data, save, and broadcast a chat
 * message; onServerTick drops expired entries about once a second. The getters multiply the
 * factors of every matching entry and are gated by FeatureConfig switches. load should run first,
 * because until then data is an empty default and save relies on the folder that load creates.
 */
package dev.calvizo.titans.invader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.calvizo.titans.Titans;
import dev.calvizo.titans.config.FeatureConfig;
import dev.calvizo.titans.config.Lang;
import dev.calvizo.titans.invader.InvaderConfig.PunishmentType;
import dev.calvizo.titans.util.ColorTranslator;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public final class PunishmentManager {
    /**
     * Relative path, so it resolves against the working directory of the server process.
     */
    private static final String DATA_FILE = "config/titans/punishment_data.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Shared state read by every getter; load swaps in a whole new object, so a list view taken
     * before a load keeps showing the old entries.
     */
    private static PunishmentData data = new PunishmentData();

    private static final long EXPIRY_CHECK_INTERVAL_MS = 1_000L;

    /**
     * Starts at 0, so the first tick after startup always runs the purge.
     */
    private static long lastExpiryCheckMs = 0L;

    private PunishmentManager() {}

    public static class PunishmentData {
        public List<ActivePunishment> activePunishments = new ArrayList<>();
        public List<ActiveReward> activeRewards = new ArrayList<>();
    }

    /**
     * The types list decides which multipliers the getters apply, while the two disable flags
     * block spawns whatever types holds; addPunishment overwrites every default factor here from
     * the config.
     */
    public static class ActivePunishment {
        public String invaderName;
        public List<PunishmentType> types = new ArrayList<>();
        public long expiryTimestamp;

        public double sellPriceMultiplier = 0.5;
        public double legendarySpawnMultiplier = 0.5;
        public double shinySpawnMultiplier = 0.5;
        public double expMultiplier = 0.5;
        public double shopPriceMultiplier = 1.5;
        public double catchRateMultiplier = 0.5;
        public double titanStatMultiplier = 1.2;
        public double battleLossMultiplier = 2.0;
        public boolean disableShinySpawns = false;
        public boolean disableLegendarySpawns = false;
    }

    /**
     * A reward has no types list, so each getter applies all of its factors without checking a
     * type.
     */
    public static class ActiveReward {
        public String invaderName;
        public long expiryTimestamp;

        public double sellPriceMultiplier = 1.5;
        public double legendarySpawnMultiplier = 2.0;
        public double shinySpawnMultiplier = 2.0;
        public double expMultiplier = 1.5;
        public double shopPriceMultiplier = 0.75;
        public double catchRateMultiplier = 1.5;
        public double titanStatMultiplier = 0.8;
        public double battleLossMultiplier = 0.5;
    }

    /**
     * Reads the file if it exists, otherwise creates the folder and writes the current empty data;
     * any failure is logged and data stays as it was.
     */
    public static void load() {
        Path path = Path.of(DATA_FILE);
        try {
            if (Files.exists(path)) {
                try (BufferedReader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    PunishmentData loaded = GSON.fromJson(r, PunishmentData.class);
                    // Gson returns null for an empty file; keeping the old data avoids a null
                    // field that every getter would trip over.
                    if (loaded != null) data = loaded;
                }
            } else {
                // Files.writeString does not create parent folders, so save works only after this
                // step.
                Files.createDirectories(path.getParent());
                save();
            }
        } catch (Exception e) {
            Titans.LOGGER.error("[Titans] Failed to load punishment data", e);
        }
    }

    /**
     * Rewrites the whole file from data each time, with CREATE and TRUNCATE_EXISTING; it is
     * synchronized so two writers cannot interleave their output.
     */
    public static synchronized void save() {
        try {
            Files.writeString(
                Path.of(DATA_FILE),
                GSON.toJson(data),
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING
            );
        } catch (IOException e) {
            Titans.LOGGER.error("[Titans] Failed to save punishment data", e);
        }
    }

    public static synchronized void addPunishment(InvaderConfig cfg) {
        if (!FeatureConfig.punishments) return;

        // Removes any earlier punishment with the same name, ignoring case, so a repeated failure
        // replaces the entry instead of stacking a second factor; rewards are left in place.
        clearForInvader(cfg.name);
        ActivePunishment p = new ActivePunishment();
        p.invaderName = cfg.name;

        p.types.addAll(cfg.punishment.activePunishments);

        // The 60L factor makes the sum long arithmetic, for example 30 minutes gives now plus
        // 1,800,000 ms.
        p.expiryTimestamp = System.currentTimeMillis() + (cfg.punishment.durationMinutes * 60L * 1000L);

        p.sellPriceMultiplier = cfg.punishment.sellPriceMultiplier;
        p.legendarySpawnMultiplier = cfg.punishment.legendarySpawnMultiplier;
        p.shinySpawnMultiplier = cfg.punishment.shinySpawnMultiplier;
        p.expMultiplier = cfg.punishment.expMultiplier;
        p.shopPriceMultiplier = cfg.punishment.shopPriceMultiplier;
        p.catchRateMultiplier = cfg.punishment.catchRateMultiplier;
        p.titanStatMultiplier = cfg.punishment.titanStatMultiplier;
        p.battleLossMultiplier = cfg.punishment.battleLossMultiplier;
        p.disableShinySpawns = cfg.punishment.disableShinySpawns;
        p.disableLegendarySpawns = cfg.punishment.disableLegendarySpawns;

        data.activePunishments.add(p);
        // Saved before the broadcast, so the new entry is on disk even if the message step throws.
        save();

        // The {effects} placeholder gets the display names of the listed types, joined by commas.
        String effectList = getFriendlyNames(p.types);
        String duration = cfg.punishment.durationMinutes + "m";
        Titans.server().getPlayerList().broadcastSystemMessage(
            ColorTranslator.translateToComponent(Lang.format("punishments.activated", "&c&l[PUNISHMENT] &7Due to the failure to defeat &e{invader}&7, the following effects are active for &c{duration}&7: &f{effects}", Map.of(
                "invader", cfg.name, "duration", duration, "effects", effectList
            ))),
            false
        );
    }

    public static synchronized void addReward(InvaderConfig cfg) {
        if (!FeatureConfig.rewardSystem) return;

        // This clears only punishments for the name, so an older reward for the same invader stays
        // active and its factors multiply with the new one.
        clearForInvader(cfg.name);
        ActiveReward r = new ActiveReward();
        r.invaderName = cfg.name;
        // The length comes from cfg.punishment.durationMinutes, the same setting that punishments
        // use.
        r.expiryTimestamp = System.currentTimeMillis() + (cfg.punishment.durationMinutes * 60L * 1000L);

        r.sellPriceMultiplier = cfg.defenseRewards.sellPriceMultiplier;
        r.legendarySpawnMultiplier = cfg.defenseRewards.legendarySpawnMultiplier;
        r.shinySpawnMultiplier = cfg.defenseRewards.shinySpawnMultiplier;
        r.expMultiplier = cfg.defenseRewards.expMultiplier;
        r.shopPriceMultiplier = cfg.defenseRewards.shopPriceMultiplier;
        r.catchRateMultiplier = cfg.defenseRewards.catchRateMultiplier;
        r.titanStatMultiplier = cfg.defenseRewards.titanStatMultiplier;
        r.battleLossMultiplier = cfg.defenseRewards.battleLossMultiplier;

        data.activeRewards.add(r);
        save();

        String duration = cfg.punishment.durationMinutes + "m";
        Titans.server().getPlayerList().broadcastSystemMessage(
            ColorTranslator.translateToComponent(Lang.format("punishments.blessing", "&a&l[BLESSING] &7Victory against &e{invader} &7has granted global stat boosts for &a{duration}&7!", Map.of(
                "invader", cfg.name, "duration", duration
            ))),
            false
        );
    }

    private static String getFriendlyNames(List<PunishmentType> types) {
        // An entry with no types still gets a readable label in the broadcast.
        if (types == null || types.isEmpty()) return "General Scarcity";
        List<String> names = new ArrayList<>();
        for (PunishmentType t : types) {
            names.add(t.getDisplayName());
        }
        return String.join(", ", names);
    }

    public static double getExpMultiplier() {
        if (!FeatureConfig.punishments && !FeatureConfig.rewardSystem) return 1.0;
        // Effects compound by product. Two reduced-exp punishments at 0.5 and one reward at 1.5
        // give 0.5 × 0.5 × 1.5 = 0.375. Punishments count while their switch is on, rewards
        // while either switch is, as in every multiplier below.
        double mult = 1.0;
        for (ActivePunishment p : data.activePunishments) {
            if (FeatureConfig.punishments && p.types.contains(PunishmentType.REDUCED_EXP_GAIN)) mult *= p.expMultiplier;
        }
        for (ActiveReward r : data.activeRewards) mult *= r.expMultiplier;
        return mult;
    }

    public static synchronized void clearForInvader(String name) {
        // Matching ignores case, so "Golem" also clears an entry stored as "golem".
        data.activePunishments.removeIf(p -> p.invaderName.equalsIgnoreCase(name));
        save();
    }

    public static synchronized void clearAllPunishments() {
        // Rewards are kept; use clearRewards(null) to drop them.
        data.activePunishments.clear();
        save();
    }

    /**
     * Drops the blessings (activeRewards) of the named invader, or every blessing when name is
     * null.
     */
    public static synchronized void clearRewards(String name) {
        data.activeRewards.removeIf(r -> name == null || r.invaderName.equalsIgnoreCase(name));
        save();
    }

    public static List<ActivePunishment> getActivePunishments() {
        // Read-only view over the live list: callers see later additions and purges but cannot
        // change the list.
        return Collections.unmodifiableList(data.activePunishments);
    }

    public static List<ActiveReward> getActiveRewards() {
        return Collections.unmodifiableList(data.activeRewards);
    }

    public static void onServerTick(MinecraftServer server) {
        long now = System.currentTimeMillis();
        // Expired entries are only purged once per interval, not every tick
        if (now - lastExpiryCheckMs < EXPIRY_CHECK_INTERVAL_MS) return;
        lastExpiryCheckMs = now;
        boolean changed = false;
        // The >= test removes an entry in the same check that reaches its expiry millisecond;
        // removeIf reports whether anything went, which decides the save.
        if (data.activePunishments.removeIf(p -> now >= p.expiryTimestamp)) changed = true;
        if (data.activeRewards.removeIf(r -> now >= r.expiryTimestamp)) changed = true;
        // Writes only when something expired, so quiet ticks do no disk I/O.
        if (changed) save();
    }

    public static double getSellPriceMultiplier() {
        if (!FeatureConfig.punishments && !FeatureConfig.rewardSystem) return 1.0;
        double mult = 1.0;
        for (ActivePunishment p : data.activePunishments) {
            // A single LOWERED_SELL_PRICES punishment at 0.5 plus a reward at 1.5 gives 0.5 × 1.5
            // = 0.75, a net loss.
            if (FeatureConfig.punishments && p.types.contains(PunishmentType.LOWERED_SELL_PRICES)) mult *= p.sellPriceMultiplier;
        }
        for (ActiveReward r : data.activeRewards) mult *= r.sellPriceMultiplier;
        return mult;
    }

    public static double getLegendarySpawnMultiplier() {
        if (!FeatureConfig.punishments && !FeatureConfig.rewardSystem) return 1.0;
        double mult = 1.0;
        // The block check runs inside the same loop, so a 0.0 result can come back before later
        // punishments and any rewards are multiplied in.
        for (ActivePunishment p : data.activePunishments) {
            if (FeatureConfig.punishments && p.types.contains(PunishmentType.DELAYED_LEGENDARY_SPAWNS)) {
                mult *= p.legendarySpawnMultiplier;
            }
            // A hard block overrides every multiplier, rewards included
            if (FeatureConfig.punishments && (p.types.contains(PunishmentType.NO_LEGENDARY_SPAWNS) || p.disableLegendarySpawns)) {
                return 0.0D;
            }
        }
        // With one DELAYED_LEGENDARY_SPAWNS punishment at 0.5 and one reward at 2.0, the result is
        // 0.5 × 2.0 = 1.0.
        for (ActiveReward r : data.activeRewards) mult *= r.legendarySpawnMultiplier;
        return mult;
    }

    public static double getShinySpawnMultiplier() {
        if (!FeatureConfig.punishments && !FeatureConfig.rewardSystem) return 1.0;
        double mult = 1.0;
        for (ActivePunishment p : data.activePunishments) {
            if (FeatureConfig.punishments && p.types.contains(PunishmentType.DELAYED_SHINY_SPAWNS)) {
                mult *= p.shinySpawnMultiplier;
            }
            // The same hard block as legendary spawns: NO_SHINY_SPAWNS or disableShinySpawns on
            // any entry gives 0.0.
            if (FeatureConfig.punishments && (p.types.contains(PunishmentType.NO_SHINY_SPAWNS) || p.disableShinySpawns)) {
                return 0.0D;
            }
        }
        for (ActiveReward r : data.activeRewards) mult *= r.shinySpawnMultiplier;
        return mult;
    }

    public static double getShopPriceMultiplier() {
        if (!FeatureConfig.punishments && !FeatureConfig.rewardSystem) return 1.0;
        double mult = 1.0;
        for (ActivePunishment p : data.activePunishments) {
            // Values above 1 raise prices, so a punishment at 1.5 and a reward at 0.75 give 1.5 ×
            // 0.75 = 1.125.
            if (FeatureConfig.punishments && p.types.contains(PunishmentType.INCREASED_SHOP_PRICES)) mult *= p.shopPriceMultiplier;
        }
        for (ActiveReward r : data.activeRewards) mult *= r.shopPriceMultiplier;
        return mult;
    }

    public static double getCatchRateMultiplier() {
        if (!FeatureConfig.punishments && !FeatureConfig.rewardSystem) return 1.0;
        double mult = 1.0;
        for (ActivePunishment p : data.activePunishments) {
            if (FeatureConfig.punishments && p.types.contains(PunishmentType.REDUCED_CATCH_RATE)) mult *= p.catchRateMultiplier;
        }
        for (ActiveReward r : data.activeRewards) mult *= r.catchRateMultiplier;
        return mult;
    }

    public static double getTitanStatMultiplier() {
        if (!FeatureConfig.punishments && !FeatureConfig.rewardSystem) return 1.0;
        double mult = 1.0;
        for (ActivePunishment p : data.activePunishments) {
            // Here values above 1 strengthen titans, so a punishment raises this factor and a
            // reward at 0.8 lowers it.
            if (FeatureConfig.punishments && p.types.contains(PunishmentType.INCREASED_TITAN_STATS)) mult *= p.titanStatMultiplier;
        }
        for (ActiveReward r : data.activeRewards) mult *= r.titanStatMultiplier;
        return mult;
    }

    public static double getBattleLossMultiplier() {
        if (!FeatureConfig.punishments && !FeatureConfig.rewardSystem) return 1.0;
        double mult = 1.0;
        for (ActivePunishment p : data.activePunishments) {
            // A punishment at 2.0 and a reward at 0.5 cancel out to 1.0.
            if (FeatureConfig.punishments && p.types.contains(PunishmentType.INCREASED_BATTLE_LOSS_PENALTY)) mult *= p.battleLossMultiplier;
        }
        for (ActiveReward r : data.activeRewards) mult *= r.battleLossMultiplier;
        return mult;
    }

    /**
     * True as soon as one entry lists the type; rewards play no part and the reward switch does
     * not matter.
     */
    public static boolean isEvolutionBlocked() {
        if (!FeatureConfig.punishments) return false;
        for (ActivePunishment p : data.activePunishments) {
            if (p.types.contains(PunishmentType.BLOCKED_EVOLUTION)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMiningFatigueActive() {
        // Only the punishments switch matters; with it off this returns false even while entries
        // remain stored.
        if (!FeatureConfig.punishments) return false;
        for (ActivePunishment p : data.activePunishments) {
            if (p.types.contains(PunishmentType.GLOBAL_MINING_FATIGUE)) return true;
        }
        return false;
    }

    public static boolean isFlyingBlocked() {
        // The same first-match test as the other flags: any entry listing NO_MOUNT_FLYING blocks
        // flying until it expires or is cleared.
        if (!FeatureConfig.punishments) return false;
        for (ActivePunishment p : data.activePunishments) {
            if (p.types.contains(PunishmentType.NO_MOUNT_FLYING)) {
                return true;
            }
        }
        return false;
    }
}
