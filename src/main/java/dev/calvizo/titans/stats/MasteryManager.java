/*
 * Stores each player's mastery points and the levels bought in three perk lines, persisted as
 * JSON, and turns those levels into multipliers. addPoints credits earned points and spendPoints
 * converts unspent points into one perk level; both save immediately. The three multiplier getters
 * scale linearly with perk level. While the mastery feature flag is off, no stored state is read
 * or changed: the getters return 1.0 and getMastery returns a fresh, unsaved record.
 */
package dev.calvizo.titans.stats;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.calvizo.titans.Titans;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MasteryManager {

    private static final String FILE = "config/titans/mastery_data.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static MasteryData data = new MasteryData();

    private MasteryManager() {}

    public static class MasteryData {
        public Map<UUID, PlayerMastery> players = new ConcurrentHashMap<>();
    }

    public static class PlayerMastery {
        public int unspentPoints = 0;
        public int totalPointsEarned = 0;
        
        // Skill Lines
        public int offensivePower = 0; // adds % damage
        public int defensivePower = 0; // reduces incoming damage
        public int utilityLoot = 0;    // adds % loot drops
    }

    public static void load() {
        Path path = Path.of(FILE);
        try {
            if (Files.exists(path)) {
                try (BufferedReader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    MasteryData loaded = GSON.fromJson(r, MasteryData.class);
                    if (loaded != null) {
                        data = loaded;
                    }
                }
            } else {
                Files.createDirectories(path.getParent());
                save();
            }
        } catch (Exception e) {
            Titans.LOGGER.error("[Titans] Failed to load mastery data", e);
        }
    }

    public static synchronized void save() {
        try {
            Files.writeString(Path.of(FILE), GSON.toJson(data),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            Titans.LOGGER.error("[Titans] Failed to save mastery data", e);
        }
    }

    public static PlayerMastery getMastery(UUID playerId) {
        // The fresh object is not stored, so changes made to it while the feature is off are
        // discarded.
        if (!dev.calvizo.titans.config.FeatureConfig.mastery) return new PlayerMastery(); // return dummy
        // Creates and stores a zeroed record on first access; it reaches disk with the next save.
        return data.players.computeIfAbsent(playerId, k -> new PlayerMastery());
    }

    public static void addPoints(UUID playerId, int amount) {
        if (!dev.calvizo.titans.config.FeatureConfig.mastery) return;
        PlayerMastery m = getMastery(playerId);
        m.unspentPoints += amount;
        // totalPointsEarned only grows, while unspentPoints drops when perks are bought, so the
        // two differ by the points spent.
        m.totalPointsEarned += amount;
        save();
    }

    public static boolean spendPoints(UUID playerId, String perk, int cost) {
        if (!dev.calvizo.titans.config.FeatureConfig.mastery) return false;
        PlayerMastery m = getMastery(playerId);
        // Spending requires enough unspent points: with 3 unspent and a cost of 2, one level is
        // bought and 1 point remains.
        if (m.unspentPoints >= cost) {
            // Perk names match without regard to case; an unknown perk spends nothing.
            if (perk.equalsIgnoreCase("offensive")) m.offensivePower++;
            else if (perk.equalsIgnoreCase("defensive")) m.defensivePower++;
            else if (perk.equalsIgnoreCase("utility")) m.utilityLoot++;
            else return false;
            // Points are deducted only after a known perk has been raised, since the else branch
            // above returns before reaching here.
            m.unspentPoints -= cost;
            save();
            return true;
        }
        return false;
    }

    public static double getOffensiveMultiplier(UUID playerId) {
        if (!dev.calvizo.titans.config.FeatureConfig.mastery) return 1.0;
        // Three offensive levels give 1.0 + 3 × 0.05 = 1.15.
        return 1.0 + (getMastery(playerId).offensivePower * 0.05); // 5% per point
    }

    public static double getDefensiveMultiplier(UUID playerId) {
        if (!dev.calvizo.titans.config.FeatureConfig.mastery) return 1.0;
        // Five defensive levels give 1.0 − 5 × 0.03 = 0.85.
        return 1.0 - (getMastery(playerId).defensivePower * 0.03); // 3% per point
    }

    public static double getLootDropMultiplier(UUID playerId) {
        if (!dev.calvizo.titans.config.FeatureConfig.mastery) return 1.0;
        // Two utility levels give 1.0 + 2 × 0.10 = 1.20.
        return 1.0 + (getMastery(playerId).utilityLoot * 0.10); // 10% per point
    }
}
