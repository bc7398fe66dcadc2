/*
 * Holds a global multiplier and optional per-player multipliers, each with an expiry time, and
 * combines them into one factor. State lives in static fields and is written to JSON through a
 * SaveData copy whose player keys are UUID strings, converted back to UUIDs on load. Expired
 * entries are detected on read and treated as 1.0, and every setter saves right away.
 * getFinalMultiplier returns 1.0 when the multipliers feature is off, and otherwise the global
 * value times the player's.
 */
package dev.calvizo.titans.stats;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MultiplierService {

    private static final String FILE = "config/titans/multipliers.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // -1 means infinite duration
    public static class TimedMultiplier {
        public double value;
        /**
         * Absolute time in epoch milliseconds, compared with System.currentTimeMillis.
         */
        public long expiration; // milliseconds. -1 if permanent.

        public TimedMultiplier(double value, long expiration) {
            this.value = value;
            this.expiration = expiration;
        }

        public boolean isExpired() {
            // Expiry is strict: at exactly the expiration millisecond the multiplier still
            // applies.
            return expiration != -1L && System.currentTimeMillis() > expiration;
        }
    }

    private static class SaveData {
        public TimedMultiplier globalMultiplier = new TimedMultiplier(1.0, -1L);
        public Map<String, TimedMultiplier> playerMultipliers = new HashMap<>();
    }

    private static final Map<UUID, TimedMultiplier> PLAYER_MULTIPLIERS = new ConcurrentHashMap<>();
    private static TimedMultiplier globalMultiplier = new TimedMultiplier(1.0, -1L);

    private MultiplierService() {}

    public static void load() {
        Path path = Path.of(FILE);
        try {
            if (Files.exists(path)) {
                try (BufferedReader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    SaveData loadedData = null;
                    try {
                        // A file that does not parse as SaveData leaves loadedData null, so the
                        // current in-memory values are kept and the file stays as it is until a
                        // later save replaces it.
                        loadedData = GSON.fromJson(r, SaveData.class);
                    } catch (Exception e) {
                        dev.calvizo.titans.Titans.LOGGER.warn("[Titans] Detected old format in multipliers.json, resetting to default.");
                    }
                    if (loadedData != null) {
                        if (loadedData.globalMultiplier != null) {
                            globalMultiplier = loadedData.globalMultiplier;
                        }
                        // Player entries are replaced only when the file parsed; a missing global
                        // entry keeps the current global value.
                        PLAYER_MULTIPLIERS.clear();
                        if (loadedData.playerMultipliers != null) {
                            for (Map.Entry<String, TimedMultiplier> e : loadedData.playerMultipliers.entrySet()) {
                                try {
                                    // Keys that are not valid UUIDs are skipped one by one, so a
                                    // single bad entry does not drop the rest.
                                    PLAYER_MULTIPLIERS.put(UUID.fromString(e.getKey()), e.getValue());
                                } catch (Exception ex) {}
                            }
                        }
                    }
                }
            } else {
                Files.createDirectories(path.getParent());
                save();
            }
        } catch (Exception e) {
            dev.calvizo.titans.Titans.LOGGER.error("[Titans] Failed to load multipliers", e);
        }
    }

    public static void save() {
        try {
            SaveData data = new SaveData();
            data.globalMultiplier = globalMultiplier;
            for (Map.Entry<UUID, TimedMultiplier> e : PLAYER_MULTIPLIERS.entrySet()) {
                data.playerMultipliers.put(e.getKey().toString(), e.getValue());
            }
            Files.writeString(Path.of(FILE), GSON.toJson(data),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            dev.calvizo.titans.Titans.LOGGER.error("[Titans] Failed to save multipliers", e);
        }
    }

    public static double getPlayerMultiplier(UUID playerId) {
        TimedMultiplier tm = PLAYER_MULTIPLIERS.get(playerId);
        if (tm != null && !tm.isExpired()) {
            return tm.value;
        }
        // An expired entry is removed on its first read after expiry. The file keeps it until the
        // next save, and after a reload it is dropped again on read.
        if (tm != null) {
            PLAYER_MULTIPLIERS.remove(playerId);
        }
        return 1.0;
    }

    public static void setPlayerMultiplier(UUID playerId, double multiplier, int durationSeconds) {
        // Setting 1.0, or any value at or below zero, removes the player's entry, so
        // getPlayerMultiplier falls back to 1.0.
        if (multiplier <= 0.0 || multiplier == 1.0) {
            PLAYER_MULTIPLIERS.remove(playerId);
        } else {
            // The int seconds are multiplied as a long, so 3600 seconds gives now + 3,600,000 ms
            // without int overflow; zero or negative durations mean permanent.
            long expiry = durationSeconds <= 0 ? -1L : System.currentTimeMillis() + (durationSeconds * 1000L);
            PLAYER_MULTIPLIERS.put(playerId, new TimedMultiplier(multiplier, expiry));
        }
        save();
    }

    public static double getGlobalMultiplier() {
        if (globalMultiplier != null && !globalMultiplier.isExpired()) {
            return globalMultiplier.value;
        }
        // An expired global value is replaced by a permanent 1.0 in memory only; it is not saved
        // here.
        globalMultiplier = new TimedMultiplier(1.0, -1L);
        return 1.0;
    }

    public static void setGlobalMultiplier(double multiplier, int durationSeconds) {
        long expiry = durationSeconds <= 0 ? -1L : System.currentTimeMillis() + (durationSeconds * 1000L);
        // Negative inputs clamp to 0.0. Unlike in the player setter, that value is kept, and it
        // zeroes the final multiplier.
        globalMultiplier = new TimedMultiplier(Math.max(0.0, multiplier), expiry);
        save();
    }

    public static double getFinalMultiplier(@javax.annotation.Nullable UUID playerId) {
        if (!dev.calvizo.titans.config.FeatureConfig.multipliers) return 1.0;
        double mult = getGlobalMultiplier();
        if (playerId != null) {
            // Example: a global 2.0 and a player value of 1.5 give 3.0; a null player uses the
            // global value alone.
            mult *= getPlayerMultiplier(playerId);
        }
        return mult;
    }
}
