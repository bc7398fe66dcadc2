/*
 * Tracks shop purchase counts, both global and per player, and checks each item's limits and timed
 * resets against them. The counts live in one static PurchaseData that load replaces from
 * config/titans/shop_data.json using Gson, and that save writes back as pretty-printed JSON.
 * canPurchase first applies any resets that are due and then compares the counts with the item's
 * limits. recordPurchase increments both counts and saves at once. canPurchase, recordPurchase,
 * the getters and save synchronize on the class.
 */
package dev.calvizo.titans.shop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.calvizo.titans.Titans;
import dev.calvizo.titans.config.ShopConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ShopManager {
    /**
     * Relative path, resolved against the working directory.
     */
    private static final String DATA_FILE = "config/titans/shop_data.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Starts empty and is replaced wholesale by load; with no file on disk, all counts read as 0.
     */
    private static PurchaseData data = new PurchaseData();

    private ShopManager() {
    }

    /**
     * Gson maps these field names to the JSON keys; player keys are UUID strings.
     */
    public static class PurchaseData {
        // ItemId -> Total Purchases
        public Map<String, Integer> globalPurchases = new HashMap<>();
        // ItemId -> Last Reset Timestamp
        public Map<String, Long> globalLastResets = new HashMap<>();

        // PlayerUuid -> ItemId -> Purchase Count
        public Map<String, Map<String, Integer>> playerPurchases = new HashMap<>();
        // PlayerUuid -> ItemId -> Last Reset Timestamp
        public Map<String, Map<String, Long>> playerLastResets = new HashMap<>();
    }

    public static void load() {
        Path path = Path.of(DATA_FILE);
        try {
            // On first run this creates the directory, which save relies on, and writes an empty
            // data file.
            if (!Files.exists(path)) {
                Files.createDirectories(path.getParent());
                save();
                return;
            }

            try (BufferedReader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                PurchaseData loaded = GSON.fromJson(r, PurchaseData.class);
                // A null result, as from an empty file, keeps the current data; a failed read is
                // logged and also keeps it.
                if (loaded != null) {
                    data = loaded;
                }
            }
        } catch (Exception e) {
            Titans.LOGGER.error("[Titans] Failed to load shop data", e);
        }
    }

    public static synchronized void save() {
        try {
            Files.writeString(
                Path.of(DATA_FILE),
                GSON.toJson(data),
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            Titans.LOGGER.error("[Titans] Failed to save shop data", e);
        }
    }

    public static synchronized boolean canPurchase(UUID playerId, ShopConfig.ShopItem item) {
        // Resets are applied first so that an expired window counts as zero; they change memory
        // only and reach disk at the next save.
        checkResets(playerId, item);

        // A limit of -1 means unlimited; otherwise a count equal to the limit blocks, e.g. limit 5
        // with 5 purchases returns false.
        if (item.globalLimit != -1) {
            int current = data.globalPurchases.getOrDefault(item.id, 0);
            if (current >= item.globalLimit) {
                return false;
            }
        }

        if (item.playerLimit != -1) {
            // The default map lets a player with no record read 0 without adding an entry.
            Map<String, Integer> playerMap = data.playerPurchases.getOrDefault(playerId.toString(), new HashMap<>());
            int current = playerMap.getOrDefault(item.id, 0);
            if (current >= item.playerLimit) {
                return false;
            }
        }

        return true;
    }

    public static synchronized void recordPurchase(UUID playerId, ShopConfig.ShopItem item) {
        // Global
        data.globalPurchases.put(item.id, data.globalPurchases.getOrDefault(item.id, 0) + 1);

        // Player
        Map<String, Integer> playerMap = data.playerPurchases.computeIfAbsent(playerId.toString(), k -> new HashMap<>());
        playerMap.put(item.id, playerMap.getOrDefault(item.id, 0) + 1);

        save();
    }

    public static synchronized int getGlobalCount(String itemId) {
        // Reads the stored count as is, with no reset check.
        return data.globalPurchases.getOrDefault(itemId, 0);
    }

    public static synchronized int getPlayerCount(UUID playerId, String itemId) {
        Map<String, Integer> playerMap = data.playerPurchases.get(playerId.toString());
        // A player with no record reads 0 and no entry is created.
        return playerMap == null ? 0 : playerMap.getOrDefault(itemId, 0);
    }

    private static void checkResets(UUID playerId, ShopConfig.ShopItem item) {
        // A zero or negative interval turns resets off, so counts only ever grow.
        if (item.resetIntervalSeconds <= 0) {
            return;
        }

        long now = System.currentTimeMillis();
        // Seconds become milliseconds; 3600 gives 3,600,000.
        long intervalMs = item.resetIntervalSeconds * 1000L;

        // Global Reset
        long globalLast = data.globalLastResets.getOrDefault(item.id, 0L);
        // A missing timestamp reads 0, so the first check of an item always resets it and starts
        // its window at that moment.
        if (now - globalLast >= intervalMs) {
            data.globalPurchases.put(item.id, 0);
            data.globalLastResets.put(item.id, now);
        }

        // Player Reset
        Map<String, Long> playerResetMap = data.playerLastResets.computeIfAbsent(playerId.toString(), k -> new HashMap<>());
        long playerLast = playerResetMap.getOrDefault(item.id, 0L);
        if (now - playerLast >= intervalMs) {
            Map<String, Integer> playerPurchaseMap = data.playerPurchases.computeIfAbsent(playerId.toString(), k -> new HashMap<>());
            playerPurchaseMap.put(item.id, 0);
            playerResetMap.put(item.id, now);
        }
    }
}
