/*
 * Keeps a static, case-insensitive registry of invader configurations read from JSON files in one
 * config directory, keyed by each file's name without its extension. loadAll empties the registry,
 * makes sure the directory exists, and writes five built-in example files when no .json file is
 * present. It then parses every .json file with Gson into InvaderConfig, logging and skipping any
 * file that fails. getIds, hasInvader and getInvader only read the shared map, so loadAll must run
 * before they return anything, and during a reload they can briefly see an empty or partly filled
 * registry.
 */
package dev.calvizo.titans.invader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.calvizo.titans.Titans;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Static-only holder of the invader registry; the private constructor below keeps it from being
 * instantiated.
 */
public final class InvaderManager {

    /**
     * Relative path, so Path.of resolves it against the process working directory, not against any
     * mod or jar location.
     */
    private static final String DIR = "config/titans/invaders";
    /**
     * Keys are lowercased with Locale.ROOT on every put and lookup, and ConcurrentHashMap allows
     * lookups from other threads while loadAll writes; it also rejects null values, which is why a
     * null parse result is skipped.
     */
    private static final Map<String, InvaderConfig> INVADERS = new ConcurrentHashMap<>();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private InvaderManager() {}

    /**
     * Rebuilds the registry from disk and can be called again to reload; an IOException in
     * directory setup, listing or example writing is logged and ends the load, while a bad single
     * file only skips that file.
     */
    public static void loadAll() {
        // Clearing first lets configs whose files were deleted disappear on reload, at the cost of
        // lookups missing entries until the loop below puts them back.
        INVADERS.clear();
        try {
            Path dir = Path.of(DIR);
            // Creates missing parent folders and does nothing if the directory already exists; if
            // the path exists as a regular file it throws, and the load stops at the outer catch.
            Files.createDirectories(dir);

            boolean noJson;
            // The stream from Files.list holds an open directory handle, so try-with-resources
            // closes it before the directory is listed again.
            try (Stream<Path> listing = Files.list(dir)) {
                // The check is a case-sensitive suffix match on names, so a folder holding only
                // "notes.txt" or "A.JSON" still counts as empty and gets the examples.
                noJson = listing.noneMatch(p -> p.getFileName().toString().endsWith(".json"));
            }
            // Examples are written only when no .json name exists, so deleting every invader file
            // and reloading restores all five, while keeping even one file stops seeding.
            if (noJson) {
                // The file name becomes the id, so this example registers as "invader_rayquaza";
                // renaming the file changes the id used by lookups.
                writeExample(dir.resolve("invader_rayquaza.json"), ExampleInvaderJson.RAYQUAZA);
                writeExample(dir.resolve("invader_arceus.json"), ExampleInvaderJson.ARCEUS);
                writeExample(dir.resolve("invader_darkrai.json"), ExampleInvaderJson.DARKRAI);
                writeExample(dir.resolve("invader_kyogre.json"), ExampleInvaderJson.KYOGRE);
                writeExample(dir.resolve("invader_groudon.json"), ExampleInvaderJson.GROUDON);
            }

            // The "*.json" glob picks the files to parse, and DirectoryStream gives no iteration
            // order, so files load in whatever order the file system lists them.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.json")) {
                for (Path file : stream) {
                    // Each file gets its own reader and try block, so an unreadable or malformed
                    // file is logged and the loop moves on to the next one.
                    try (BufferedReader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                        // Gson returns null for an empty file, and keys that match no field of
                        // InvaderConfig are ignored.
                        InvaderConfig cfg = GSON.fromJson(r, InvaderConfig.class);
                        // Skips the null from an empty file; putting null into the
                        // ConcurrentHashMap would throw and the file would be logged as failed.
                        if (cfg == null) continue;
                        // Cuts at the last dot, so "Invader_Kyogre.json" gives "Invader_Kyogre"
                        // and then the key "invader_kyogre".
                        String id = stripExt(file.getFileName().toString());
                        // Two files whose names differ only in case, such as "Boss.json" and
                        // "boss.json" on a case-sensitive disk, share one key, and the one read
                        // later replaces the first.
                        INVADERS.put(id.toLowerCase(Locale.ROOT), cfg);
                    } catch (Exception e) {
                        Titans.LOGGER.error("[Titans] Failed to parse invader {}", file, e);
                    }
                }
            }

            // Reports the map size, which leaves out skipped files and counts case-colliding names
            // once.
            Titans.LOGGER.info("[Titans] Loaded {} invader configs", INVADERS.size());
        } catch (IOException e) {
            Titans.LOGGER.error("[Titans] Failed loading invaders", e);
        }
    }

    /**
     * Writes the text as UTF-8, creating the file or truncating an existing one; callers only
     * reach it when no .json file was found, so no parsed invader file gets overwritten.
     */
    private static void writeExample(Path file, String json) throws IOException {
        Files.writeString(file, json, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * The returned view wraps the live key set, so it shows later reloads and cannot be changed by
     * callers; every id in it is lowercase.
     */
    public static Set<String> getIds() {
        return Collections.unmodifiableSet(INVADERS.keySet());
    }

    /**
     * Lowercases with Locale.ROOT like loadAll, so "Invader_Darkrai" matches the key
     * "invader_darkrai"; a null id throws NullPointerException.
     */
    public static boolean hasInvader(String id) {
        return INVADERS.containsKey(id.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns null for an unknown id after the same lowercasing, so callers that did not check
     * hasInvader must handle null.
     */
    public static InvaderConfig getInvader(String id) {
        return INVADERS.get(id.toLowerCase(Locale.ROOT));
    }

    /**
     * Removes text from the last dot on, so "a.b.json" gives "a.b" and a name without a dot is
     * returned unchanged.
     */
    private static String stripExt(String s) {
        int i = s.lastIndexOf('.');
        return (i == -1) ? s : s.substring(0, i);
    }

    // ─── Default invader configs written when the directory has no JSON files ───

    static final class ExampleInvaderJson {

        /**
         * Gson binds each key here by name to an InvaderConfig field, so renaming a field in that
         * class without changing this text silently drops the value. This is the fullest example,
         * setting every top-level key that also appears in the other four, plus a shield list
         * mixing a shieldHp entry with a multiplier entry.
         */
        static final String RAYQUAZA = 
"{\n" +
"  \"name\": \"Sky Ruler Rayquaza\",\n" +
"  \"species\": \"rayquaza\",\n" +
"  \"palette\": \"shiny\",\n" +
"  \"form\": \"none\",\n" +
"  \"teleportable\": true,\n" +
"  \"teleportPos\": {\n" +
"    \"world\": \"minecraft:overworld\",\n" +
"    \"x\": 100.0, \"y\": 200.0, \"z\": 100.0,\n" +
"    \"yaw\": 0.0, \"pitch\": 0.0\n" +
"  },\n" +
"  \"maxPlayer\": 50,\n" +
"  \"bossDespawn\": 30,\n" +
"  \"playerJoinCooldown\": 60,\n" +
"  \"maxJoinDistance\": 150,\n" +
"  \"xpPerDmg\": 2.5,\n" +
"  \"lastHitXp\": 500,\n" +
"  \"topDamageXp\": 1000,\n" +
"  \"requireRank\": false,\n" +
"  \"minRank\": \"pro\",\n" +
"  \"levelCap\": 200,\n" +
"  \"raiseToLevelCap\": true,\n" +
"  \"bossStats\": {\n" +
"    \"growth\": 300,\n" +
"    \"level\": 200,\n" +
"    \"hp\": 150000,\n" +
"    \"attack\": 600,\n" +
"    \"defence\": 400,\n" +
"    \"speed\": 500,\n" +
"    \"specialAttack\": 600,\n" +
"    \"specialDefence\": 400,\n" +
"    \"ability\": \"Air Lock\",\n" +
"    \"shieldNumber\": 2,\n" +
"    \"shieldRandom\": false,\n" +
"    \"shields\": [\n" +
"      {\n" +
"        \"hpThreshold\": 75,\n" +
"        \"type\": \"Dragon\",\n" +
"        \"shieldHp\": 20000,\n" +
"        \"breakable\": true\n" +
"      },\n" +
"      {\n" +
"        \"hpThreshold\": 30,\n" +
"        \"type\": \"Sky\",\n" +
"        \"multiplier\": 0.2,\n" +
"        \"breakable\": false\n" +
"      }\n" +
"    ],\n" +
"    \"moves\": [\"Dragon Ascent\", \"Extreme Speed\", \"Dragon Dance\", \"Outrage\"]\n" +
"  },\n" +
"  \"useRewardTiers\": false,\n" +
"  \"rewardTier\": \"legendary_tier\",\n" +
"  \"hidePokemons\": false,\n" +
"  \"kickOnDynamax\": true,\n" +
"  \"rewardList\": [\n" +
"    {\n" +
"      \"condition\": \"LAST_HIT\",\n" +
"      \"rewards\": [{ \"probability\": 100.0, \"commands\": [\"give {player} diamond 10\"] }]\n" +
"    },\n" +
"    {\n" +
"      \"condition\": \"TOP_DAMAGE\",\n" +
"      \"rewards\": [{ \"probability\": 100.0, \"commands\": [\"give {player} netherite_ingot 5\"] }]\n" +
"    }\n" +
"  ],\n" +
"  \"banHeldItems\": [\"focus_sash\", \"focus_band\"],\n" +
"  \"banAbilities\": [\"Wonder Guard\"],\n" +
"  \"banMoves\": [\"Sheer Cold\", \"Guillotine\", \"Horn Drill\", \"Fissure\"],\n" +
"  \"banPokemons\": [\"Shedinja\"],\n" +
"  \"battleClauses\": [\"Sleep Clause\", \"Species Clause\"],\n" +
"  \"overrideOverlayText\": [\"&6&lThe Sky Ruler is here!\", \"&ePrepare for judgment.\"],\n" +
"  \"useSprite\": true,\n" +
"  \"showScoreboard\": true,\n" +
"  \"fee\": { \"enabled\": false, \"amount\": 0 },\n" +
"  \"cooldown\": { \"enabled\": true, \"seconds\": 7200 },\n" +
"  \"spawnConditions\": [\n" +
"    { \"id\": \"capture_1_legendary\", \"type\": \"CAPTURE\", \"target\": \"LEGENDARY\", \"chance\": 25.0 }\n" +
"  ],\n" +
"  \"atmosphere\": {\n" +
"    \"weather\": \"THUNDER\",\n" +
"    \"time\": \"none\",\n" +
"    \"spawnSound\": \"minecraft:entity.ender_dragon.growl\",\n" +
"    \"victorySound\": \"minecraft:ui.toast.challenge_complete\",\n" +
"    \"failureSound\": \"minecraft:entity.wither.spawn\"\n" +
"  },\n" +
"  \"scaling\": { \"enabled\": true, \"hpPerPlayer\": 15000, \"statsPerPlayer\": 0.05 },\n" +
"  \"announcements\": {\n" +
"    \"enableChat\": true,\n" +
"    \"enableTitle\": true,\n" +
"    \"chat\": [\n" +
"      \"&8&m-----------------------------------------\",\n" +
"      \"&d&l[INVADER] &6The skies turn black as a primal force descends!\",\n" +
"      \"&eSky Ruler Rayquaza &fhas invaded the server!\",\n" +
"      \"&7Defeat it within 30 minutes or face the silence of the skies.\",\n" +
"      \"&8&m-----------------------------------------\"\n" +
"    ],\n" +
"    \"title\": {\n" +
"      \"main\": \"&d&lRAYQUAZA INVADES\",\n" +
"      \"sub\": \"&eThe Sky Ruler has arrived!\",\n" +
"      \"fadeIn\": 20, \"stay\": 100, \"fadeOut\": 20\n" +
"    }\n" +
"  },\n" +
"  \"punishment\": {\n" +
"    \"enabled\": true,\n" +
"    \"thresholdPercent\": 10,\n" +
"    \"durationMinutes\": 60,\n" +
"    \"activePunishments\": [\"DELAYED_LEGENDARY_SPAWNS\", \"NO_SHINY_SPAWNS\", \"NO_MOUNT_FLYING\"],\n" +
"    \"legendarySpawnMultiplier\": 0.1,\n" +
"    \"shinySpawnMultiplier\": 0.0,\n" +
"    \"expMultiplier\": 0.5,\n" +
"    \"shopPriceMultiplier\": 2.0,\n" +
"    \"catchRateMultiplier\": 0.5,\n" +
"    \"titanStatMultiplier\": 1.5,\n" +
"    \"battleLossMultiplier\": 3.0\n" +
"  },\n" +
"  \"defenseRewards\": {\n" +
"    \"enabled\": true,\n" +
"    \"sellPriceMultiplier\": 2.0,\n" +
"    \"legendarySpawnMultiplier\": 3.0,\n" +
"    \"shinySpawnMultiplier\": 5.0,\n" +
"    \"expMultiplier\": 2.0,\n" +
"    \"shopPriceMultiplier\": 0.5,\n" +
"    \"catchRateMultiplier\": 2.0,\n" +
"    \"titanStatMultiplier\": 0.7,\n" +
"    \"battleLossMultiplier\": 0.2\n" +
"  }\n" +
"}\n";

        /**
         * Leaves out several keys the first example sets, such as minRank, rewardTier and
         * showScoreboard, so those fields keep whatever default InvaderConfig gives them. Its
         * cooldown object has enabled false and no seconds value.
         */
        static final String ARCEUS =
"{\n" +
"  \"name\": \"Divine Invader Arceus\",\n" +
"  \"species\": \"arceus\",\n" +
"  \"palette\": \"shiny\",\n" +
"  \"form\": \"none\",\n" +
"  \"teleportable\": true,\n" +
"  \"teleportPos\": { \"world\": \"minecraft:overworld\", \"x\": 0.0, \"y\": 250.0, \"z\": 0.0, \"yaw\": 0.0, \"pitch\": 0.0 },\n" +
"  \"maxPlayer\": 100,\n" +
"  \"bossDespawn\": 60,\n" +
"  \"playerJoinCooldown\": 0,\n" +
"  \"maxJoinDistance\": 500,\n" +
"  \"xpPerDmg\": 5.0,\n" +
"  \"lastHitXp\": 1000,\n" +
"  \"topDamageXp\": 2500,\n" +
"  \"requireRank\": false,\n" +
"  \"levelCap\": 500,\n" +
"  \"raiseToLevelCap\": true,\n" +
"  \"bossStats\": {\n" +
"    \"growth\": 400,\n" +
"    \"level\": 300,\n" +
"    \"hp\": 500000,\n" +
"    \"attack\": 500, \"defence\": 500, \"speed\": 500, \"specialAttack\": 500, \"specialDefence\": 500,\n" +
"    \"ability\": \"Multitype\",\n" +
"    \"shieldNumber\": 3,\n" +
"    \"shieldRandom\": false,\n" +
"    \"shields\": [\n" +
"      { \"hpThreshold\": 90, \"type\": \"Divine\", \"multiplier\": 0.05, \"breakable\": false }\n" +
"    ],\n" +
"    \"moves\": [\"Judgment\", \"Recover\", \"Extreme Speed\", \"Cosmic Power\"]\n" +
"  },\n" +
"  \"useRewardTiers\": false,\n" +
"  \"hidePokemons\": true,\n" +
"  \"kickOnDynamax\": true,\n" +
"  \"rewardList\": [\n" +
"    {\n" +
"      \"condition\": \"LAST_HIT\",\n" +
"      \"rewards\": [{ \"probability\": 100.0, \"commands\": [\"give {player} nether_star 1\"] }]\n" +
"    }\n" +
"  ],\n" +
"  \"banPokemons\": [\"Rayquaza\", \"Mewtwo\", \"Giratina\", \"Dialga\", \"Palkia\"],\n" +
"  \"banHeldItems\": [\"focus_sash\", \"focus_band\", \"air_balloon\"],\n" +
"  \"fee\": { \"enabled\": true, \"amount\": 10000 },\n" +
"  \"cooldown\": { \"enabled\": false },\n" +
"  \"spawnConditions\": [\n" +
"    { \"id\": \"defeat_1_boss\", \"type\": \"DEFEAT\", \"target\": \"BOSS\", \"chance\": 10.0 }\n" +
"  ],\n" +
"  \"atmosphere\": {\n" +
"    \"weather\": \"CLEAR\",\n" +
"    \"time\": \"DAY\",\n" +
"    \"spawnSound\": \"minecraft:entity.evoker.prepare_summon\",\n" +
"    \"victorySound\": \"minecraft:ui.toast.challenge_complete\",\n" +
"    \"failureSound\": \"minecraft:entity.lightning_bolt.thunder\"\n" +
"  },\n" +
"  \"scaling\": { \"enabled\": true, \"hpPerPlayer\": 50000, \"statsPerPlayer\": 0.1 },\n" +
"  \"announcements\": {\n" +
"    \"enableChat\": true,\n" +
"    \"enableTitle\": true,\n" +
"    \"chat\": [\n" +
"      \"&4&l&m-----------------------------------------\",\n" +
"      \"&c&l[EMERGENCY] &fThe creator has deemed this world unworthy!\",\n" +
"      \"&f&lDivine Invader Arceus &7has appeared to reset the balance!\",\n" +
"      \"&cFailure to defeat it will result in a divine era of scarcity.\",\n" +
"      \"&4&l&m-----------------------------------------\"\n" +
"    ],\n" +
"    \"title\": { \"main\": \"&f&lDIVINE JUDGMENT\", \"sub\": \"&cArceus has descended!\" }\n" +
"  },\n" +
"  \"punishment\": {\n" +
"    \"enabled\": true,\n" +
"    \"thresholdPercent\": 0,\n" +
"    \"durationMinutes\": 180,\n" +
"    \"activePunishments\": [\"REDUCED_EXP_GAIN\", \"LOWERED_SELL_PRICES\", \"NO_LEGENDARY_SPAWNS\", \"BLOCKED_EVOLUTION\", \"GLOBAL_MINING_FATIGUE\"],\n" +
"    \"expMultiplier\": 0.1,\n" +
"    \"sellPriceMultiplier\": 0.1,\n" +
"    \"legendarySpawnMultiplier\": 0.0\n" +
"  },\n" +
"  \"defenseRewards\": {\n" +
"    \"enabled\": true,\n" +
"    \"expMultiplier\": 4.0,\n" +
"    \"sellPriceMultiplier\": 3.0,\n" +
"    \"catchRateMultiplier\": 5.0\n" +
"  }\n" +
"}\n";

        /**
         * Its teleportPos has no yaw or pitch and the file has no levelCap, reward-tier or
         * ban-list keys besides an empty banMoves, so those values come from InvaderConfig
         * defaults. rewardList is an empty array rather than absent, so it parses to an empty list
         * instead of the field's default.
         */
        static final String DARKRAI =
"{\n" +
"  \"name\": \"Nightmare King Darkrai\",\n" +
"  \"species\": \"darkrai\",\n" +
"  \"palette\": \"shiny\",\n" +
"  \"form\": \"none\",\n" +
"  \"teleportable\": true,\n" +
"  \"teleportPos\": { \"world\": \"minecraft:overworld\", \"x\": 500.0, \"y\": 64.0, \"z\": 500.0 },\n" +
"  \"maxPlayer\": 20,\n" +
"  \"bossDespawn\": 20,\n" +
"  \"playerJoinCooldown\": 300,\n" +
"  \"maxJoinDistance\": 50,\n" +
"  \"xpPerDmg\": 1.5,\n" +
"  \"bossStats\": {\n" +
"    \"growth\": 120,\n" +
"    \"level\": 150,\n" +
"    \"hp\": 80000,\n" +
"    \"attack\": 200, \"defence\": 200, \"speed\": 400, \"specialAttack\": 500, \"specialDefence\": 200,\n" +
"    \"ability\": \"Bad Dreams\",\n" +
"    \"moves\": [\"Dark Void\", \"Dream Eater\", \"Dark Pulse\", \"Nasty Plot\"]\n" +
"  },\n" +
"  \"rewardList\": [],\n" +
"  \"banMoves\": [],\n" +
"  \"spawnConditions\": [\n" +
"    { \"id\": \"capture_10_any\", \"type\": \"CAPTURE\", \"target\": \"ANY\", \"chance\": 5.0 }\n" +
"  ],\n" +
"  \"atmosphere\": {\n" +
"    \"weather\": \"none\",\n" +
"    \"time\": \"MIDNIGHT\",\n" +
"    \"spawnSound\": \"minecraft:entity.warden.heartbeat\",\n" +
"    \"victorySound\": \"minecraft:ui.toast.challenge_complete\",\n" +
"    \"failureSound\": \"minecraft:entity.warden.death\"\n" +
"  },\n" +
"  \"scaling\": { \"enabled\": true, \"hpPerPlayer\": 10000, \"statsPerPlayer\": 0.03 },\n" +
"  \"announcements\": {\n" +
"    \"enableChat\": true,\n" +
"    \"enableTitle\": true,\n" +
"    \"chat\": [\n" +
"      \"&5&m-----------------------------------------\",\n" +
"      \"&d&l[INVADER] &8A cold shadow creeps over the world...\",\n" +
"      \"&5Nightmare King Darkrai &fhas emerged from the void!\",\n" +
"      \"&7The server is being pulled into a never-ending nightmare.\",\n" +
"      \"&5&m-----------------------------------------\"\n" +
"    ],\n" +
"    \"title\": { \"main\": \"&5&lNIGHTMARE BEGINS\", \"sub\": \"&8Darkrai is watching...\" }\n" +
"  },\n" +
"  \"punishment\": {\n" +
"    \"enabled\": true,\n" +
"    \"thresholdPercent\": 5,\n" +
"    \"durationMinutes\": 45,\n" +
"    \"activePunishments\": [\"NO_SHINY_SPAWNS\", \"INCREASED_BATTLE_LOSS_PENALTY\"],\n" +
"    \"shinySpawnMultiplier\": 0.0,\n" +
"    \"battleLossMultiplier\": 5.0\n" +
"  },\n" +
"  \"defenseRewards\": {\n" +
"    \"enabled\": true,\n" +
"    \"shinySpawnMultiplier\": 10.0\n" +
"  }\n" +
"}\n";

        /**
         * Its spawn condition adds a typeName key next to target, which Gson binds only if the
         * condition class has a field of that name. Punishment and defenseRewards each list one
         * multiplier, leaving the others at their defaults.
         */
        static final String KYOGRE =
"{\n" +
"  \"name\": \"Abyssal Kyogre\",\n" +
"  \"species\": \"kyogre\",\n" +
"  \"palette\": \"shiny\",\n" +
"  \"form\": \"none\",\n" +
"  \"teleportable\": true,\n" +
"  \"teleportPos\": { \"world\": \"minecraft:overworld\", \"x\": -1000.0, \"y\": 50.0, \"z\": -1000.0 },\n" +
"  \"maxPlayer\": 40,\n" +
"  \"bossDespawn\": 40,\n" +
"  \"playerJoinCooldown\": 30,\n" +
"  \"maxJoinDistance\": 200,\n" +
"  \"xpPerDmg\": 2.0,\n" +
"  \"bossStats\": {\n" +
"    \"growth\": 250,\n" +
"    \"level\": 210,\n" +
"    \"hp\": 200000,\n" +
"    \"attack\": 300, \"defence\": 400, \"speed\": 300, \"specialAttack\": 600, \"specialDefence\": 500,\n" +
"    \"ability\": \"Drizzle\",\n" +
"    \"moves\": [\"Origin Pulse\", \"Ice Beam\", \"Thunder\", \"Calm Mind\"]\n" +
"  },\n" +
"  \"rewardList\": [],\n" +
"  \"spawnConditions\": [\n" +
"    { \"id\": \"defeat_5_fire\", \"type\": \"DEFEAT\", \"target\": \"TYPE\", \"typeName\": \"FIRE\", \"chance\": 20.0 }\n" +
"  ],\n" +
"  \"atmosphere\": {\n" +
"    \"weather\": \"RAIN\",\n" +
"    \"time\": \"none\",\n" +
"    \"spawnSound\": \"minecraft:entity.elder_guardian.curse\",\n" +
"    \"victorySound\": \"minecraft:ui.toast.challenge_complete\",\n" +
"    \"failureSound\": \"minecraft:entity.ghast.scream\"\n" +
"  },\n" +
"  \"scaling\": { \"enabled\": true, \"hpPerPlayer\": 20000, \"statsPerPlayer\": 0.04 },\n" +
"  \"announcements\": {\n" +
"    \"enableChat\": true,\n" +
"    \"enableTitle\": true,\n" +
"    \"chat\": [\n" +
"      \"&b&m-----------------------------------------\",\n" +
"      \"&d&l[INVADER] &1The ocean level is rising rapidly!\",\n" +
"      \"&1Abyssal Kyogre &fhas surfaced to reclaim the land!\",\n" +
"      \"&7The world is drowning. Defeat it or lose everything.\",\n" +
"      \"&b&m-----------------------------------------\"\n" +
"    ],\n" +
"    \"title\": { \"main\": \"&1&lTHE ABYSS RISES\", \"sub\": \"&bKyogre has appeared!\" }\n" +
"  },\n" +
"  \"punishment\": {\n" +
"    \"enabled\": true,\n" +
"    \"thresholdPercent\": 0,\n" +
"    \"durationMinutes\": 90,\n" +
"    \"activePunishments\": [\"LOWERED_SELL_PRICES\"],\n" +
"    \"sellPriceMultiplier\": 0.2\n" +
"  },\n" +
"  \"defenseRewards\": {\n" +
"    \"enabled\": true,\n" +
"    \"sellPriceMultiplier\": 3.0\n" +
"  }\n" +
"}\n";

        /**
         * Built like the previous example but with its own stats, sounds, spawn condition and
         * multipliers; its atmosphere puts weather and time on one line, which makes no difference
         * to the JSON parser.
         */
        static final String GROUDON =
"{\n" +
"  \"name\": \"Magma Overlord Groudon\",\n" +
"  \"species\": \"groudon\",\n" +
"  \"palette\": \"shiny\",\n" +
"  \"form\": \"none\",\n" +
"  \"teleportable\": true,\n" +
"  \"teleportPos\": { \"world\": \"minecraft:overworld\", \"x\": 1000.0, \"y\": 60.0, \"z\": 1000.0 },\n" +
"  \"maxPlayer\": 40,\n" +
"  \"bossDespawn\": 40,\n" +
"  \"playerJoinCooldown\": 30,\n" +
"  \"maxJoinDistance\": 200,\n" +
"  \"xpPerDmg\": 2.0,\n" +
"  \"bossStats\": {\n" +
"    \"growth\": 250,\n" +
"    \"level\": 210,\n" +
"    \"hp\": 200000,\n" +
"    \"attack\": 600, \"defence\": 500, \"speed\": 300, \"specialAttack\": 300, \"specialDefence\": 400,\n" +
"    \"ability\": \"Drought\",\n" +
"    \"moves\": [\"Precipice Blades\", \"Fire Punch\", \"Stone Edge\", \"Swords Dance\"]\n" +
"  },\n" +
"  \"rewardList\": [],\n" +
"  \"spawnConditions\": [\n" +
"    { \"id\": \"capture_15_electric\", \"type\": \"CAPTURE\", \"target\": \"TYPE\", \"typeName\": \"ELECTRIC\", \"chance\": 15.0 }\n" +
"  ],\n" +
"  \"atmosphere\": {\n" +
"    \"weather\": \"CLEAR\", \"time\": \"DAY\",\n" +
"    \"spawnSound\": \"minecraft:entity.ravager.roar\",\n" +
"    \"victorySound\": \"minecraft:ui.toast.challenge_complete\",\n" +
"    \"failureSound\": \"minecraft:entity.ender_dragon.death\"\n" +
"  },\n" +
"  \"scaling\": { \"enabled\": true, \"hpPerPlayer\": 20000, \"statsPerPlayer\": 0.04 },\n" +
"  \"announcements\": {\n" +
"    \"enableChat\": true,\n" +
"    \"enableTitle\": true,\n" +
"    \"chat\": [\n" +
"      \"&6&m-----------------------------------------\",\n" +
"      \"&d&l[INVADER] &cThe ground trembles with volcanic rage!\",\n" +
"      \"&cMagma Overlord Groudon &fhas emerged to scorch the earth!\",\n" +
"      \"&7The world is burning. Extinguish the threat now.\",\n" +
"      \"&6&m-----------------------------------------\"\n" +
"    ],\n" +
"    \"title\": { \"main\": \"&c&lSCORCHED EARTH\", \"sub\": \"&6Groudon has awakened!\" }\n" +
"  },\n" +
"  \"punishment\": {\n" +
"    \"enabled\": true,\n" +
"    \"thresholdPercent\": 0,\n" +
"    \"durationMinutes\": 90,\n" +
"    \"activePunishments\": [\"REDUCED_EXP_GAIN\"],\n" +
"    \"expMultiplier\": 0.2\n" +
"  },\n" +
"  \"defenseRewards\": {\n" +
"    \"enabled\": true,\n" +
"    \"expMultiplier\": 3.0\n" +
"  }\n" +
"}\n";
    }
}
