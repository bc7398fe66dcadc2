/*
 * Keeps per-player, per-boss combat statistics in memory and persists them as pretty-printed JSON
 * at a fixed relative path. load replaces the shared data object from disk, or creates the
 * directory and writes an empty file. recordDamage and recordKill update records in memory only,
 * so their changes reach disk only when save is called. Both recording methods do nothing while
 * the bestiary feature flag is off.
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

public final class BestiaryManager {

    private static final String FILE = "config/titans/bestiary_data.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Replaced wholesale by load, so maps obtained through getPlayerRecords before a reload no
     * longer belong to the live data.
     */
    private static BestiaryData data = new BestiaryData();

    private BestiaryManager() {}

    public static class BestiaryData {
        // Player UUID -> Boss ID -> Stats
        public Map<UUID, Map<String, BossRecord>> players = new ConcurrentHashMap<>();
    }

    public static class BossRecord {
        public int killCount = 0;
        public long maxDamageDealt = 0;
        public long totalDamageDealt = 0;
        public long firstDiscovered = 0; // epoch milliseconds, 0 if not yet discovered
    }

    public static void load() {
        Path path = Path.of(FILE);
        try {
            if (Files.exists(path)) {
                try (BufferedReader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    BestiaryData loaded = GSON.fromJson(r, BestiaryData.class);
                    // Gson returns null for an empty file; the current data is then kept rather
                    // than replaced.
                    if (loaded != null) {
                        data = loaded;
                    }
                }
            } else {
                // A missing file is created right away as an empty structure, so later saves have
                // a directory to write into.
                Files.createDirectories(path.getParent());
                save();
            }
        } catch (Exception e) {
            Titans.LOGGER.error("[Titans] Failed to load bestiary data", e);
        }
    }

    public static synchronized void save() {
        try {
            Files.writeString(Path.of(FILE), GSON.toJson(data),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            Titans.LOGGER.error("[Titans] Failed to save bestiary data", e);
        }
    }

    public static void recordDamage(UUID playerId, String bossId, long damage) {
        if (!dev.calvizo.titans.config.FeatureConfig.bestiary) return;
        // Both map levels are created on first contact, so a player's first hit on a boss creates
        // its record and stamps firstDiscovered.
        BossRecord record = data.players
                .computeIfAbsent(playerId, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(bossId, k -> new BossRecord());

        if (record.firstDiscovered == 0) {
            record.firstDiscovered = System.currentTimeMillis();
        }
        record.totalDamageDealt += damage;
        // maxDamageDealt keeps the single largest hit: hits of 40 then 25 leave a max of 40 and a
        // total of 65.
        if (damage > record.maxDamageDealt) {
            record.maxDamageDealt = damage;
        }
    }

    public static void recordKill(UUID playerId, String bossId) {
        if (!dev.calvizo.titans.config.FeatureConfig.bestiary) return;
        BossRecord record = data.players
                .computeIfAbsent(playerId, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(bossId, k -> new BossRecord());

        if (record.firstDiscovered == 0) {
            record.firstDiscovered = System.currentTimeMillis();
        }
        record.killCount++;
    }

    public static Map<String, BossRecord> getPlayerRecords(UUID playerId) {
        // An unknown player gets a new empty map that is not stored, so writes to it are lost.
        return data.players.getOrDefault(playerId, new ConcurrentHashMap<>());
    }
}
