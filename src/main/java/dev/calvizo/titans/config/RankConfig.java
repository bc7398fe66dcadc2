/*
 * Loads player ranks and mastery settings from config/titans/ranks.yml into static fields, first
 * writing the built-in default document if the file does not exist. load() parses the YAML, clears
 * RANKS, rebuilds it and the two mastery fields, then sorts RANKS by xpRequired ascending.
 * getRanks() hands out that same live list, so callers see whatever the latest load produced.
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
 * Manages the ranks.yml configuration for player progression. Dynamically
 * loaded based on the server's respective YAML setup inside config/titans.
 */
public final class RankConfig {

    /**
     * Relative path, so it resolves against the server process's working directory.
     */
    private static final Path CONFIG_PATH = Path.of("config", "titans", "ranks.yml");

    /**
     * Plain holder for one rank; commands stays an empty list unless the entry has a commands key.
     */
    public static class TitanRank {
        public String id;
        public String name;
        public long xpRequired;
        public List<String> commands = new ArrayList<>();

        public TitanRank(String id, String name, long xpRequired) {
            this.id = id;
            this.name = name;
            this.xpRequired = xpRequired;
        }
    }

    /**
     * The list instance is never replaced, only cleared and refilled, so references obtained
     * earlier stay valid across reloads.
     */
    public static final List<TitanRank> RANKS = new ArrayList<>();
    /**
     * Falls back to 50000 when mastery_xp_per_level is absent; if the file parses to null, the
     * previous value is kept.
     */
    public static long masteryXpPerLevel = 50000;
    public static List<String> masteryCommands = new ArrayList<>();

    private RankConfig() {
    }

    public static void load() {
        try {
            // No-op when the directory already exists.
            Files.createDirectories(CONFIG_PATH.getParent());

            // An existing file is never overwritten, so admin edits survive restarts.
            if (!Files.exists(CONFIG_PATH)) {
                Files.writeString(CONFIG_PATH, DEFAULT_YAML);
            }

            try (InputStream in = Files.newInputStream(CONFIG_PATH)) {
                Yaml yaml = new Yaml();
                // An empty file yields null here, which leaves RANKS empty and the mastery fields
                // untouched.
                Map<String, Object> data = yaml.load(in);

                // Cleared before parsing so a reload does not duplicate ranks.
                RANKS.clear();

                if (data != null) {
                    // Casting to Number accepts both Integer and Long from the parser; a
                    // non-numeric value throws and lands in the catch below.
                    masteryXpPerLevel = ((Number) data.getOrDefault("mastery_xp_per_level", 50000)).longValue();
                    masteryCommands = (List<String>) data.getOrDefault("mastery_commands", new ArrayList<>());

                    if (data.containsKey("ranks")) {
                        List<Map<String, Object>> ranksList = (List<Map<String, Object>>) data.get("ranks");
                        // Ranks are added as they are read; if one entry throws, the entries
                        // before it stay in RANKS and the rest are skipped.
                        for (Map<String, Object> map : ranksList) {
                            String id = (String) map.get("id");
                            String name = (String) map.get("name");
                            // A rank without xp_required makes this cast yield null and the
                            // unboxing throw; e.g. xp_required: 1000 becomes 1000L.
                            long xp = ((Number) map.get("xp_required")).longValue();

                            TitanRank rank = new TitanRank(id, name, xp);
                            if (map.containsKey("commands")) {
                                // Takes the parsed list object directly in place of the default
                                // empty list.
                                rank.commands = (List<String>) map.get("commands");
                            }
                            RANKS.add(rank);
                        }
                    }
                }

                // Sort by XP required ascending
                RANKS.sort((a, b) -> Long.compare(a.xpRequired, b.xpRequired));
            }
            Titans.LOGGER.info("[Titans] Loaded {} ranks and mastery settings.", RANKS.size());
        } catch (Exception e) {
            // Catching Exception means a malformed file never stops startup; state is left
            // wherever parsing stopped.
            Titans.LOGGER.error("[Titans] Failed to load ranks.yml", e);
        }
    }

    /**
     * Gets the sorted list of ranks.
     */
    public static List<TitanRank> getRanks() {
        // Returns the mutable shared list sorted by the last load, not a copy.
        return RANKS;
    }

    /**
     * Written to disk only when ranks.yml is missing; the four ranks are listed in ascending xp
     * order, though load() sorts regardless.
     */
    private static final String DEFAULT_YAML = """
            # Titans Rank Configuration
            # Players start at the rank with the lowest XP requirement (usually 0).
            # When a player reaches the XP requirement, they unlock that rank.

            # After all named ranks are achieved, players earn Mastery levels.
            mastery_xp_per_level: 50000
            mastery_commands:
              - "msg {player} &6&lMASTERY UP! &7You reached a new Mastery level!"
              - "titans shards admin give {player} 1000"

            ranks:
              - id: "novice"
                name: "&#AFAFAFNovice"
                xp_required: 0
                commands:
                  - "msg {player} &7You are now a Titan Novice!"

              - id: "warrior"
                name: "&#36D1DC:#5B86E5:lTitan Warrior"
                xp_required: 1000
                commands:
                  - "msg {player} &b&lRANK UP! &7You have achieved the rank of &bTitan Warrior&7!"
                  - "give {player} minecraft:diamond 1"

              - id: "veteran"
                name: "&#FF4B2B:#FF416C:lTitan Veteran"
                xp_required: 5000
                commands:
                  - "msg {player} &c&lRANK UP! &7You are now a &cTitan Veteran&7!"
                  - "titans shards admin give {player} 500"

              - id: "legend"
                name: "&#FFD700:#FFA500:lTITAN LEGEND"
                xp_required: 25000
                commands:
                  - "msg {player} &6&lLEGENDARY! &7You have reached the ultimate rank: &6TITAN LEGEND&7!"
                  - "titans admin multiplier player {player} 1.5"
            """;
}
