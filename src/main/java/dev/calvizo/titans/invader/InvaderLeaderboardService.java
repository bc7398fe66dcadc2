/*
 * Keeps a running total of damage each player has dealt to invaders, along with each player's last
 * known name, and stores both in one pretty-printed JSON file. The data lives in one static
 * in-memory instance: load replaces it from disk, addDamage changes it and saves straight away,
 * and the getters read it. Call load before anything else, or the first addDamage will write out
 * an empty board plus that one entry over the file.
 */
package dev.calvizo.titans.invader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.calvizo.titans.Titans;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public final class InvaderLeaderboardService {
    
    /**
     * A relative path, so it is resolved against the server's working directory.
     */
    private static final String DATA_FILE = "config/titans/invader_leaderboard.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    
    public static class LeaderboardData {
        public Map<UUID, Long> playerTotalDamage = new ConcurrentHashMap<>();
        public Map<UUID, String> playerNames = new ConcurrentHashMap<>(); // Cache names
    }
    
    /**
     * Swapped out wholesale by load and never copied, so every reader sees the newest instance.
     */
    private static LeaderboardData data = new LeaderboardData();

    private InvaderLeaderboardService() {}

    public static void load() {
        Path path = Path.of(DATA_FILE);
        try {
            if (Files.exists(path)) {
                try (BufferedReader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    LeaderboardData loaded = GSON.fromJson(r, LeaderboardData.class);
                    // Gson returns null for an empty file, in which case the data already in
                    // memory stays.
                    if (loaded != null) data = loaded;
                }
            } else {
                // On first run this creates the folder and writes an empty board, so later saves
                // have a directory to write into.
                Files.createDirectories(path.getParent());
                save();
            }
        } catch (Exception e) {
            Titans.LOGGER.error("[Titans] Failed to load invader leaderboard data", e);
            // The unreadable file is kept beside it, as lang.yml's is, before a save replaces it.
            try {
                Files.copy(path, path.resolveSibling("invader_leaderboard.json.broken." + System.currentTimeMillis()));
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Shares the class lock with addDamage, so two full-file writes never interleave.
     */
    public static synchronized void save() {
        try {
            Files.writeString(Path.of(DATA_FILE), GSON.toJson(data), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            Titans.LOGGER.error("[Titans] Failed to save invader leaderboard data", e);
        }
    }
    
    /**
     * Adds to any total already held, so hits of 300 and then 200 leave 500, and the stored name
     * becomes whichever name came last. Each call rewrites the whole file.
     */
    public static synchronized void addDamage(UUID playerId, String playerName, long damage) {
        data.playerTotalDamage.merge(playerId, damage, Long::sum);
        data.playerNames.put(playerId, playerName);
        save();
    }
    
    public static Map<UUID, Long> getTopDamage(int limit) {
        // Sorts totals from high to low and collects them into a LinkedHashMap so that the order
        // survives. The merge function never runs, because UUID keys are already unique.
        return data.playerTotalDamage.entrySet().stream()
            .sorted(Map.Entry.<UUID, Long>comparingByValue().reversed())
            .limit(limit)
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
    }
    
    public static String getPlayerName(UUID playerId) {
        // Players who have never added damage get the fallback "Unknown".
        return data.playerNames.getOrDefault(playerId, "Unknown");
    }
}
