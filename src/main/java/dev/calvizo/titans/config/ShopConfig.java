/*
 * Loads shop items and the confirmation threshold from config/titans/shop.yml into static state,
 * first writing a default document if the file is missing. load() parses the YAML, clears ITEMS,
 * builds one ShopItem per entry with per-key fallbacks, and logs the count. getItems() returns the
 * live list, so changes after a reload are visible to every holder.
 */
package dev.calvizo.titans.config;

import dev.calvizo.titans.Titans;

import info.pixelmon.repack.org.spongepowered.yaml.internal.snakeyaml.Yaml;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Manages the shop.yml configuration. Provides data structures for shop items
 * including pricing, limits, custom GUI properties, rank restrictions, and reset intervals.
 */
public final class ShopConfig {

    /**
     * Represents a single item in the Titans Shop configuration.
     */
    public static class ShopItem {
        /**
         * Has no fallback in load(), so an entry without id leaves this null.
         */
        public String id;
        public String category = "General";
        /**
         * Empty string is the value used when no rank is configured.
         */
        public String requiredRankId = "";
        public String displayItem;
        public boolean enchanted = false;
        public String name;
        public List<String> lore = new ArrayList<>();
        public long price;
        /**
         * load() supplies -1 when player_limit is absent, as it does for global_limit.
         */
        public int playerLimit;
        public int globalLimit;
        /**
         * Per the default file's comments, -1 means never reset and 86400 is 24 hours.
         */
        public long resetIntervalSeconds;
        public List<String> commands = new ArrayList<>();
    }

    private static final Path CONFIG_PATH = Path.of("config", "titans", "shop.yml");
    /**
     * Private, but getItems() exposes the same instance, which is cleared and refilled on each
     * load.
     */
    private static final List<ShopItem> ITEMS = new ArrayList<>();
    /**
     * Replaced on load; keeps 5000 if the key is absent, or its previous value if the file parses
     * to null.
     */
    public static long confirmationThreshold = 5000;

    private ShopConfig() {
    }

    public static void load() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());

            // Only creates the file when absent; existing edits are preserved.
            if (!Files.exists(CONFIG_PATH)) {
                Files.writeString(CONFIG_PATH, DEFAULT_YAML);
            }

            try (InputStream in = Files.newInputStream(CONFIG_PATH)) {
                Yaml yaml = new Yaml();
                // An empty file gives null, leaving ITEMS empty and confirmationThreshold
                // unchanged.
                Map<String, Object> data = yaml.load(in);

                // Cleared first so reloading does not duplicate items.
                ITEMS.clear();
                if (data != null) {
                    confirmationThreshold = ((Number) data.getOrDefault("confirmation_threshold", 5000)).longValue();
                    if (data.containsKey("items")) {
                        List<Map<String, Object>> itemsList = (List<Map<String, Object>>) data.get("items");
                        // Items are appended one at a time; an exception in one entry keeps those
                        // already added and drops the rest.
                        for (Map<String, Object> map : itemsList) {
                            ShopItem item = new ShopItem();
                            item.id = (String) map.get("id");
                            item.category = (String) map.getOrDefault("category", "General");
                            item.requiredRankId = (String) map.getOrDefault("required_rank_id", "");
                            item.displayItem = (String) map.getOrDefault("display_item", "minecraft:stone");
                            // Requires a YAML boolean; a quoted "true" is a String and the cast
                            // throws.
                            item.enchanted = (Boolean) map.getOrDefault("enchanted", false);
                            item.name = (String) map.getOrDefault("name", "Unknown Item");
                            // getOrDefault only applies the empty list when the key is absent; a
                            // key present with no value yields null.
                            item.lore = (List<String>) map.getOrDefault("lore", new ArrayList<String>());
                            // Going through Number accepts Integer or Long; e.g. price: 500
                            // becomes 500L, and a missing price becomes 0.
                            item.price = ((Number) map.getOrDefault("price", 0)).longValue();
                            item.playerLimit = ((Number) map.getOrDefault("player_limit", -1)).intValue();
                            item.globalLimit = ((Number) map.getOrDefault("global_limit", -1)).intValue();
                            item.resetIntervalSeconds = ((Number) map.getOrDefault("reset_interval_seconds", -1)).longValue();
                            item.commands = (List<String>) map.getOrDefault("commands", new ArrayList<String>());
                            ITEMS.add(item);
                        }
                    }
                }
            }
            Titans.LOGGER.info("[Titans] Loaded {} shop items.", ITEMS.size());
        } catch (Exception e) {
            // Any failure, including a bad cast, is logged instead of propagated.
            Titans.LOGGER.error("[Titans] Failed to load shop.yml", e);
        }
    }

    public static List<ShopItem> getItems() {
        // Returns the shared mutable list, not a copy.
        return ITEMS;
    }

    /**
     * Used only when shop.yml does not exist yet.
     */
    private static final String DEFAULT_YAML = """
            # Titans Shop Configuration
            # Use {player} in commands as a placeholder.
            # reset_interval_seconds: -1 means never resets. 86400 is 24 hours.
            
            # Price threshold to trigger a confirmation GUI
            confirmation_threshold: 5000
            
            items:
              - id: "example_orb"
                category: "Special"
                display_item: "pixelmon:blue_orb"
                enchanted: true
                name: "&#36D1DC:#5B86E5:bPrimal Tide Orb"
                lore:
                  - "&7A mysterious orb pulsing with"
                  - "&7ancient oceanic energy."
                  - ""
                price: 500
                player_limit: 1
                global_limit: 10
                reset_interval_seconds: 86400
                commands:
                  - "give {player} pixelmon:blue_orb 1"
                  - "msg {player} &aYou purchased a Primal Tide Orb!"
            
              - id: "damage_booster_1hr"
                category: "Boosters"
                display_item: "minecraft:blaze_powder"
                name: "&#FF4B2B:#FF416C:bTitan Damage Booster (1hr)"
                lore:
                  - "&7Infuse your team with power!"
                  - "&fEffect: &e+20% Damage to Titans"
                  - "&fDuration: &a60 Minutes"
                  - ""
                price: 1000
                player_limit: -1
                global_limit: -1
                reset_interval_seconds: -1
                commands:
                  - "titans admin multiplier player {player} 1.2 60"
                  - "msg {player} &6&l[!] &aYour 1.2x Damage Booster has been activated for 60 minutes!"
            """;
}
