/*
 * Loads boss definitions from JSON files in a fixed config directory into a static registry keyed
 * by file name, where lookups ignore case. loadAll clears the registry and, when the directory
 * holds no .json name, writes six seed files. It then parses each *.json file with Gson into a
 * TitanBossConfig, logging and skipping files that fail. reload runs that load and returns a
 * snapshot of the parsed configs, while getIds, hasBoss and getBoss read the shared map at any
 * time. The seed text lives in the nested ExampleBossJson holder and is only written to disk,
 * never parsed directly.
 */
package dev.calvizo.titans.boss;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.calvizo.titans.Titans;
import dev.calvizo.titans.config.TitanBossConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Static-only registry: all state lives in the static map below, so every caller in the process
 * shares one set of loaded bosses.
 */
public final class TitanBossManager {

    /**
     * A relative path, so it resolves against the working directory of the running process;
     * loadAll creates it, with any missing parents, on each load.
     */
    private static final String DIR = "config/titans/titans";
    /**
     * Keys are lowercased file names without their extension, and values are the parsed configs.
     * ConcurrentHashMap lets lookups run from other threads while loadAll fills it. It rejects
     * null keys and values, and the null check in loadAll keeps null configs out of put.
     */
    private static final Map<String, TitanBossConfig> BOSSES = new ConcurrentHashMap<>();
    /**
     * Gson instances are thread-safe, so this single instance can serve every load.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Blocks instantiation, since every member is static.
     */
    private TitanBossManager() {}

    /* ======================================================
     * Load / Reload
     * ====================================================== */

    public static void loadAll() {
        // Because the map is cleared before any file is read, a lookup made while the load runs
        // can miss bosses that were present before. If the directory step throws, the map stays
        // empty or partly filled. This clear is also why deleted or renamed files drop out of the
        // registry on the next load.
        BOSSES.clear();
        try {
            Path dir = Path.of(DIR);
            // createDirectories creates missing parents and does nothing when the directory
            // already exists, so a first run on a fresh install reaches the seeding step.
            Files.createDirectories(dir);

            // Seed examples if none exist
            boolean hasJson;
            // Files.list keeps a directory handle open, hence the try-with-resources.
            try (Stream<Path> files = Files.list(dir)) {
                // This is a plain, case-sensitive suffix check. A file named BOSS.JSON therefore
                // does not count and would not stop the seeding.
                hasJson = files.anyMatch(p -> p.getFileName().toString().endsWith(".json"));
            }
            // Seeding happens only when no .json name at all is present, so once any file exists,
            // a deleted example is never written again. The six writes run in order. If one
            // throws, the outer catch logs it, and both the remaining writes and the parse loop
            // are skipped for this load.
            if (!hasJson) {
                // Each seed is resolved inside the boss directory, so the scan below picks it up
                // in this same call.
                writeExample(dir.resolve("example_togedemaru.json"), ExampleBossJson.EXAMPLE_TOGEDEMARU);
                writeExample(dir.resolve("example_charizard.json"), ExampleBossJson.EXAMPLE_CHARIZARD);
                writeExample(dir.resolve("example_garchomp.json"), ExampleBossJson.EXAMPLE_GARCHOMP);
                writeExample(dir.resolve("example_metagross.json"), ExampleBossJson.EXAMPLE_METAGROSS);
                writeExample(dir.resolve("example_giratina.json"), ExampleBossJson.EXAMPLE_GIRATINA);
                // The file name drops the constant's _PRIME suffix, so this seed is registered
                // under the id example_eternatus.
                writeExample(dir.resolve("example_eternatus.json"), ExampleBossJson.EXAMPLE_ETERNATUS_PRIME);
            }

            // The glob limits the scan to names ending in .json. Iteration order is not defined,
            // which matters only when two files lowercase to the same id.
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.json")) {
                // Files are handled one at a time, and each load rebuilds the map from scratch.
                for (Path p : ds) {
                    // Each file gets its own try, so one unreadable or malformed file is logged
                    // and the loop moves on to the next. Reading as UTF-8 matches the charset
                    // writeExample uses, which keeps non-ASCII text intact, such as the em dash in
                    // the last seed.
                    try (BufferedReader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                        // Gson maps JSON keys onto TitanBossConfig fields by reflection. Keys the
                        // class does not declare are ignored, and keys a file omits are not filled
                        // in by the parse, as with maxPlayer in two of the seeds.
                        final TitanBossConfig cfg = GSON.fromJson(r, TitanBossConfig.class);
                        // Gson returns null for input that is empty, so such a file is skipped
                        // silently rather than logged, and no null reaches the map.
                        if (cfg == null) continue;
                        // The id comes from the file name, not from the name field inside the
                        // JSON. Example: Example_Boss.json becomes Example_Boss here and
                        // example_boss below, and a.b.json keeps its inner dot and becomes a.b.
                        final String id = stripExt(p.getFileName().toString());
                        // Lowercasing with Locale.ROOT avoids locale-specific case rules and
                        // matches the lowering in hasBoss and getBoss. Two files whose names
                        // differ only in case share one key. Whichever the stream yields last
                        // replaces the other, with no log line.
                        BOSSES.put(id.toLowerCase(Locale.ROOT), cfg);
                    } catch (Exception e) {
                        // The catch takes Exception, not only IOException, so Gson's runtime
                        // errors for bad syntax or mismatched types are contained here as well.
                        Titans.LOGGER.error("[Titans] Failed to parse {}", p, e);
                    }
                }
            }
            // The count covers only files that parsed to a non-null config, so it can be lower
            // than the number of .json files present.
            Titans.LOGGER.info("[Titans] Loaded {} boss configs", BOSSES.size());

        } catch (IOException e) {
            // Reached when creating, listing or opening the directory fails, or when a seed write
            // fails; parse errors in single files are handled in the inner catch and never get
            // here.
            Titans.LOGGER.error("[Titans] Failed loading bosses", e);
        }
    }

    /**
     * CREATE with TRUNCATE_EXISTING overwrites any file already at the path. loadAll calls this
     * only when the directory holds no .json name, so existing configs are not touched.
     */
    private static void writeExample(Path file, String json) throws IOException {
        Files.writeString(file, json, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        Titans.LOGGER.info("[Titans] Wrote example boss: {}", file);
    }

    /**
     * Runs a full load, then copies the current values into a new list, so later reloads do not
     * change the list the caller holds.
     */
    public static List<TitanBossConfig> reload() {
        loadAll();
        // Order follows the map's iteration and is not tied to file names or to the order the
        // files were read.
        return new ArrayList<>(BOSSES.values());
    }

    public static Set<String> getIds() {
        // Returns a read-only view, not a copy: it reflects later loads, and its keys are already
        // lowercase. Any attempt to modify it throws UnsupportedOperationException.
        return Collections.unmodifiableSet(BOSSES.keySet());
    }

    public static boolean hasBoss(String id) {
        // The argument is lowercased the same way as the stored keys, so lookups ignore case; for
        // example, Example_Charizard finds example_charizard. A null id throws
        // NullPointerException from toLowerCase.
        return BOSSES.containsKey(id.toLowerCase(Locale.ROOT));
    }

    public static TitanBossConfig getBoss(String id) {
        // Follows the same case-insensitive key rule as hasBoss, and returns null when no file
        // with that id was loaded.
        return BOSSES.get(id.toLowerCase(Locale.ROOT));
    }

    /**
     * Cuts at the last dot only. A name with no dot comes back unchanged, and a name whose only
     * dot is its first character, such as .json, becomes an empty id.
     */
    private static String stripExt(String s) {
        int i = s.lastIndexOf('.');
        return i == -1 ? s : s.substring(0, i);
    }

    /**
     * Holds the seed files as text blocks. Each closing delimiter sits at the same indentation as
     * the opening brace, so Java strips that shared leading whitespace. Each written file
     * therefore starts at column zero and ends with a newline.
     */
    static final class ExampleBossJson {

        /**
         * This seed omits maxPlayer, which the next four set, so that field is left as the parse
         * leaves it. Reward commands carry a {player} placeholder, and some reward groups add rank
         * or threshold keys beside the condition.
         */
        static final String EXAMPLE_TOGEDEMARU = """
        {
          "name": "Togedemaru",
          "bossDespawn": 30,
          "form": "none",
          "palette": "shiny",
          "species": "togedemaru",
          "teleportable": true,
          "teleportPos": { "world": "minecraft:overworld", "x": 246, "y": 63, "z": -1193, "yaw": 0, "pitch": 0 },
          "playerJoinCooldown": 30,
          "maxJoinDistance": 80,
          "fee": { "enabled": false, "amount": 5000 },
          "cooldown": { "enabled": false, "seconds": 3600 },
          "bossStats": {
            "growth": 118,
            "level": 101,
            "hp": 6000,
            "attack": 90,
            "defence": 150,
            "speed": 1,
            "specialAttack": 120,
            "specialDefence": 100,
            "ability": "Lightning Rod",
            "shieldNumber": 1,
            "shieldRandom": true,
            "shields": [
              { "hpThreshold": 75, "type": "ELECTRIC", "multiplier": 0.25, "breakable": false },
              { "hpThreshold": 30, "type": "STEEL", "multiplier": 0.10, "breakable": true, "shieldHp": 1000 }
            ],
            "moves": [ "Spiky Shield", "Electric Terrain", "Discharge", "Thunder Shock", "Super Fang" ]
          },
          "kickOnDynamax": false,
          "rewardList": [
            {
              "condition": "LAST_HIT",
              "rewards": [
                {
                  "probability": 100.0,
                  "commands": [
                    "minecraft:give {player} pixelmon:xl_exp_candy 2",
                    "eco give {player} 5000"
                  ]
                }
              ]
            },
            {
              "condition": "FIRST_HIT",
              "rewards": [
                {
                  "probability": 100.0,
                  "commands": [
                    "minecraft:give {player} pixelmon:rare_candy 1",
                    "eco give {player} 1000"
                  ]
                }
              ]
            },
            {
              "condition": "TOP_DAMAGE",
              "rank": "1-3",
              "rewards": [
                {
                  "probability": 100.0,
                  "commands": [
                    "minecraft:give {player} pixelmon:xl_exp_candy 3",
                    "eco give {player} 10000"
                  ]
                }
              ]
            },
            {
              "condition": "PARTICIPATION",
              "rewards": [
                {
                  "probability": 100.0,
                  "commands": [
                    "minecraft:give {player} pixelmon:medium_exp_candy 1"
                  ]
                }
              ]
            },
            {
              "condition": "MIN_DAMAGE",
              "threshold": 1000,
              "rewards": [
                {
                  "probability": 100.0,
                  "commands": [
                    "eco give {player} 2500"
                  ]
                }
              ]
            },
            {
              "condition": "RANDOM_LUCK",
              "rewards": [
                {
                  "probability": 10.0,
                  "commands": [
                    "pcrates givekey LegendaryCrate {player} 1"
                  ]
                }
              ]
            },
            {
              "condition": "GLOBAL_BROADCAST",
              "rewards": [
                {
                  "probability": 100.0,
                  "commands": [
                    "broadcast &6A Titan boss has been defeated by brave trainers!"
                  ]
                }
              ]
            }
          ],
          "banHeldItems": [ "rocky_helmet" ],
          "banAbilities": [ "Imposter", "Aftermath" ],
          "banMoves": [ "Endeavor", "Pain Split", "Perish Song", "Infestation", "Nature's Madness", "Super Fang", "Sheer Cold", "Leech Seed", "Whirlpool", "Horn Drill", "Power Swap", "Guard Swap", "Spiky Shield", "Imprison", "Destiny Bond", "Poison Gas", "Roar", "Whirlwind", "Spore", "Stun Spore", "Toxic", "Yawn" ],
          "banPokemons": [ "Rayquaza" ]
        }
        """;

        /**
         * Same layout as the first seed, but with maxPlayer set and reward entries written on
         * single lines, which Gson reads the same as the expanded form.
         */
        static final String EXAMPLE_CHARIZARD = """
        {
          "name": "Charizard",
          "maxPlayer": 25,
          "bossDespawn": 30,
          "form": "gmax",
          "palette": "shiny",
          "species": "charizard",
          "teleportable": true,
          "teleportPos": { "world": "minecraft:overworld", "x": 100, "y": 65, "z": 200, "yaw": 0, "pitch": 0 },
          "playerJoinCooldown": 30,
          "maxJoinDistance": 80,
          "fee": { "enabled": false, "amount": 7500 },
          "cooldown": { "enabled": false, "seconds": 3600 },
          "bossStats": {
            "growth": 120,
            "level": 100,
            "hp": 7000,
            "attack": 130,
            "defence": 90,
            "speed": 120,
            "specialAttack": 180,
            "specialDefence": 100,
            "ability": "Solar Power",
            "shieldNumber": 2,
            "shieldRandom": true,
            "shields": [
              { "hpThreshold": 60, "type": "FIRE", "multiplier": 0.50, "breakable": false },
              { "hpThreshold": 30, "type": "STEEL", "multiplier": 0.10, "breakable": true, "shieldHp": 1500 }
            ],
            "moves": [ "Flamethrower", "Heat Wave", "Hurricane", "Solar Beam" ]
          },
          "kickOnDynamax": false,
          "rewardList": [
            {
              "condition": "LAST_HIT",
              "rewards": [
                { "probability": 100.0, "commands": [ "minecraft:give {player} pixelmon:xl_exp_candy 2", "eco give {player} 6000" ] }
              ]
            },
            {
              "condition": "FIRST_HIT",
              "rewards": [
                { "probability": 100.0, "commands": [ "minecraft:give {player} pixelmon:rare_candy 1", "eco give {player} 1500" ] }
              ]
            },
            {
              "condition": "TOP_DAMAGE",
              "rank": "1-3",
              "rewards": [
                { "probability": 100.0, "commands": [ "minecraft:give {player} pixelmon:xl_exp_candy 3", "eco give {player} 12000" ] }
              ]
            },
            {
              "condition": "PARTICIPATION",
              "rewards": [
                { "probability": 100.0, "commands": [ "minecraft:give {player} pixelmon:medium_exp_candy 1" ] }
              ]
            },
            {
              "condition": "MIN_DAMAGE",
              "threshold": 1500,
              "rewards": [
                { "probability": 100.0, "commands": [ "eco give {player} 3000" ] }
              ]
            },
            {
              "condition": "RANDOM_LUCK",
              "rewards": [
                { "probability": 8.0, "commands": [ "pcrates givekey LegendaryCrate {player} 1" ] }
              ]
            },
            {
              "condition": "GLOBAL_BROADCAST",
              "rewards": [
                { "probability": 100.0, "commands": [ "broadcast &6A Titan boss has been defeated by brave trainers!" ] }
              ]
            }
          ],
          "banHeldItems": [ "rocky_helmet" ],
          "banAbilities": [ "Imposter", "Aftermath" ],
          "banMoves": [ "Endeavor", "Pain Split", "Perish Song", "Infestation", "Nature's Madness", "Super Fang", "Sheer Cold", "Leech Seed", "Whirlpool", "Horn Drill", "Power Swap", "Guard Swap", "Spiky Shield", "Imprison", "Destiny Bond", "Poison Gas", "Roar", "Whirlwind", "Spore", "Stun Spore", "Toxic", "Yawn" ],
          "banPokemons": [ "Rayquaza" ]
        }
        """;

        /**
         * As in every seed, the non-breakable shield has no shieldHp, and the breakable one
         * carries it.
         */
        static final String EXAMPLE_GARCHOMP = """
        {
          "name": "Garchomp",
          "maxPlayer": 20,
          "bossDespawn": 30,
          "form": "mega",
          "palette": "default",
          "species": "garchomp",
          "teleportable": true,
          "teleportPos": { "world": "minecraft:overworld", "x": -200, "y": 70, "z": -150, "yaw": 0, "pitch": 0 },
          "playerJoinCooldown": 30,
          "maxJoinDistance": 80,
          "fee": { "enabled": false, "amount": 7500 },
          "cooldown": { "enabled": false, "seconds": 3600 },
          "bossStats": {
            "growth": 130,
            "level": 100,
            "hp": 8000,
            "attack": 170,
            "defence": 120,
            "speed": 102,
            "specialAttack": 90,
            "specialDefence": 100,
            "ability": "Sand Force",
            "shieldNumber": 2,
            "shieldRandom": true,
            "shields": [
              { "hpThreshold": 60, "type": "ROCK", "multiplier": 0.30, "breakable": false },
              { "hpThreshold": 25, "type": "GROUND", "multiplier": 0.10, "breakable": true, "shieldHp": 2500 }
            ],
            "moves": [ "Earthquake", "Dragon Claw", "Stone Edge", "Crunch" ]
          },
          "kickOnDynamax": false,
          "rewardList": [
            {
              "condition": "LAST_HIT",
              "rewards": [
                { "probability": 100.0, "commands": [ "minecraft:give {player} pixelmon:xl_exp_candy 2", "eco give {player} 6500" ] }
              ]
            },
            {
              "condition": "FIRST_HIT",
              "rewards": [
                { "probability": 100.0, "commands": [ "minecraft:give {player} pixelmon:rare_candy 1", "eco give {player} 1500" ] }
              ]
            },
            {
              "condition": "TOP_DAMAGE",
              "rank": "1-3",
              "rewards": [
                { "probability": 100.0, "commands": [ "minecraft:give {player} pixelmon:xl_exp_candy 3", "eco give {player} 13000" ] }
              ]
            },
            {
              "condition": "PARTICIPATION",
              "rewards": [
                { "probability": 100.0, "commands": [ "minecraft:give {player} pixelmon:medium_exp_candy 1" ] }
              ]
            },
            {
              "condition": "MIN_DAMAGE",
              "threshold": 1800,
              "rewards": [
                { "probability": 100.0, "commands": [ "eco give {player} 3500" ] }
              ]
            },
            {
              "condition": "RANDOM_LUCK",
              "rewards": [
                { "probability": 10.0, "commands": [ "pcrates givekey LegendaryCrate {player} 1" ] }
              ]
            },
            {
              "condition": "GLOBAL_BROADCAST",
              "rewards": [
                { "probability": 100.0, "commands": [ "broadcast &6A Titan boss has been defeated by brave trainers!" ] }
              ]
            }
          ],
          "banHeldItems": [ "rocky_helmet" ],
          "banAbilities": [ "Imposter", "Aftermath" ],
          "banMoves": [ "Endeavor", "Pain Split", "Perish Song", "Infestation", "Nature's Madness", "Super Fang", "Sheer Cold", "Leech Seed", "Whirlpool", "Horn Drill", "Power Swap", "Guard Swap", "Spiky Shield", "Imprison", "Destiny Bond", "Poison Gas", "Roar", "Whirlwind", "Spore", "Stun Spore", "Toxic", "Yawn" ],
          "banPokemons": [ "Rayquaza" ]
        }
        """;

        /**
         * The only seed with a SURVIVAL reward group; the other condition strings match those in
         * the first seed.
         */
        static final String EXAMPLE_METAGROSS = """
        {
          "name": "Metagross",
          "maxPlayer": 25,
          "bossDespawn": 30,
          "form": "mega",
          "palette": "default",
          "species": "metagross",
          "teleportable": true,
          "teleportPos": { "world": "minecraft:overworld", "x": 300, "y": 64, "z": -500, "yaw": 0, "pitch": 0 },
          "playerJoinCooldown": 30,
          "maxJoinDistance": 80,
          "fee": { "enabled": false, "amount": 7500 },
          "cooldown": { "enabled": false, "seconds": 3600 },
          "bossStats": {
            "growth": 120,
            "level": 100,
            "hp": 8500,
            "attack": 160,
            "defence": 150,
            "speed": 90,
            "specialAttack": 100,
            "specialDefence": 120,
            "ability": "Tough Claws",
            "shieldNumber": 2,
            "shieldRandom": true,
            "shields": [
              { "hpThreshold": 50, "type": "STEEL", "multiplier": 0.25, "breakable": false },
              { "hpThreshold": 20, "type": "PSYCHIC", "multiplier": 0.10, "breakable": true, "shieldHp": 3000 }
            ],
            "moves": [ "Meteor Mash", "Zen Headbutt", "Earthquake", "Bullet Punch" ]
          },
          "kickOnDynamax": false,
          "rewardList": [
            {
              "condition": "LAST_HIT",
              "rewards": [
                { "probability": 100.0, "commands": [ "minecraft:give {player} pixelmon:xl_exp_candy 2", "eco give {player} 7000" ] }
              ]
            },
            {
              "condition": "FIRST_HIT",
              "rewards": [
                { "probability": 100.0, "commands": [ "minecraft:give {player} pixelmon:rare_candy 1", "eco give {player} 1500" ] }
              ]
            },
            {
              "condition": "TOP_DAMAGE",
              "rank": "1-3",
              "rewards": [
                { "probability": 100.0, "commands": [ "minecraft:give {player} pixelmon:xl_exp_candy 3", "eco give {player} 13500" ] }
              ]
            },
            {
              "condition": "PARTICIPATION",
              "rewards": [
                { "probability": 100.0, "commands": [ "minecraft:give {player} pixelmon:medium_exp_candy 1" ] }
              ]
            },
            {
              "condition": "MIN_DAMAGE",
              "threshold": 2000,
              "rewards": [
                { "probability": 100.0, "commands": [ "eco give {player} 4000" ] }
              ]
            },
            {
              "condition": "SURVIVAL",
              "rewards": [
                { "probability": 100.0, "commands": [ "minecraft:give {player} pixelmon:max_revive 1" ] }
              ]
            },
            {
              "condition": "RANDOM_LUCK",
              "rewards": [
                { "probability": 10.0, "commands": [ "pcrates givekey LegendaryCrate {player} 1" ] }
              ]
            },
            {
              "condition": "GLOBAL_BROADCAST",
              "rewards": [
                { "probability": 100.0, "commands": [ "broadcast &6A Titan boss has been defeated by brave trainers!" ] }
              ]
            }
          ],
          "banHeldItems": [ "rocky_helmet" ],
          "banAbilities": [ "Imposter", "Aftermath" ],
          "banMoves": [ "Endeavor", "Pain Split", "Perish Song", "Infestation", "Nature's Madness", "Super Fang", "Sheer Cold", "Leech Seed", "Whirlpool", "Horn Drill", "Power Swap", "Guard Swap", "Spiky Shield", "Imprison", "Destiny Bond", "Poison Gas", "Roar", "Whirlwind", "Spore", "Stun Spore", "Toxic", "Yawn" ],
          "banPokemons": [ "Rayquaza" ]
        }
        """;

        /**
         * Carries a fractional probability of 7.5 and sets bossDespawn to 45 where the earlier
         * seeds use 30.
         */
        static final String EXAMPLE_GIRATINA = """
        {
          "name": "Giratina",
          "maxPlayer": 40,
          "bossDespawn": 45,
          "form": "origin",
          "palette": "shiny",
          "species": "giratina",
          "teleportable": true,
          "teleportPos": { "world": "minecraft:overworld", "x": -800, "y": 70, "z": 1000, "yaw": 0, "pitch": 0 },
          "playerJoinCooldown": 30,
          "maxJoinDistance": 80,
          "fee": { "enabled": false, "amount": 7500 },
          "cooldown": { "enabled": false, "seconds": 3600 },
          "bossStats": {
            "growth": 150,
            "level": 100,
            "hp": 12000,
            "attack": 150,
            "defence": 120,
            "speed": 90,
            "specialAttack": 150,
            "specialDefence": 120,
            "ability": "Levitate",
            "shieldNumber": 2,
            "shieldRandom": true,
            "shields": [
              { "hpThreshold": 70, "type": "GHOST", "multiplier": 0.40, "breakable": false },
              { "hpThreshold": 30, "type": "DRAGON", "multiplier": 0.10, "breakable": true, "shieldHp": 4000 }
            ],
            "moves": [ "Shadow Force", "Dragon Pulse", "Aura Sphere", "Earth Power" ]
          },
          "kickOnDynamax": false,
          "rewardList": [
            {
              "condition": "LAST_HIT",
              "rewards": [
                { "probability": 100.0, "commands": [ "minecraft:give {player} pixelmon:xl_exp_candy 3", "eco give {player} 9000" ] }
              ]
            },
            {
              "condition": "FIRST_HIT",
              "rewards": [
                { "probability": 100.0, "commands": [ "minecraft:give {player} pixelmon:rare_candy 2", "eco give {player} 2500" ] }
              ]
            },
            {
              "condition": "TOP_DAMAGE",
              "rank": "1-3",
              "rewards": [
                { "probability": 100.0, "commands": [ "minecraft:give {player} pixelmon:xl_exp_candy 4", "eco give {player} 18000" ] }
              ]
            },
            {
              "condition": "PARTICIPATION",
              "rewards": [
                { "probability": 100.0, "commands": [ "minecraft:give {player} pixelmon:medium_exp_candy 2" ] }
              ]
            },
            {
              "condition": "MIN_DAMAGE",
              "threshold": 2500,
              "rewards": [
                { "probability": 100.0, "commands": [ "eco give {player} 5000" ] }
              ]
            },
            {
              "condition": "RANDOM_LUCK",
              "rewards": [
                { "probability": 7.5, "commands": [ "pcrates givekey LegendaryCrate {player} 1" ] }
              ]
            },
            {
              "condition": "GLOBAL_BROADCAST",
              "rewards": [
                { "probability": 100.0, "commands": [ "broadcast &6A Titan boss has been defeated by brave trainers!" ] }
              ]
            }
          ],
          "banHeldItems": [ "rocky_helmet" ],
          "banAbilities": [ "Imposter", "Aftermath" ],
          "banMoves": [ "Endeavor", "Pain Split", "Perish Song", "Infestation", "Nature's Madness", "Super Fang", "Sheer Cold", "Leech Seed", "Whirlpool", "Horn Drill", "Power Swap", "Guard Swap", "Spiky Shield", "Imprison", "Destiny Bond", "Poison Gas", "Roar", "Whirlwind", "Spore", "Stun Spore", "Toxic", "Yawn" ],
          "banPokemons": [ "Rayquaza" ]
        }
        """;

        /**
         * Unlike the others, shieldRandom is false, with four shields whose hpThreshold values
         * fall from 90 to 20, and its reward groups use party-based condition strings instead of
         * the per-player ones. Its broadcast text contains an em dash, which survives because both
         * the write and the read use UTF-8.
         */
        static final String EXAMPLE_ETERNATUS_PRIME = """
        {
          "name": "Eternatus Prime",
          "bossDespawn": 60,
          "form": "eternamax",
          "palette": "default",
          "species": "eternatus",
          "teleportable": true,
          "teleportPos": { "world": "minecraft:overworld", "x": 1024, "y": 120, "z": -2048, "yaw": 0, "pitch": 0 },
          "playerJoinCooldown": 60,
          "maxJoinDistance": 120,
          "fee": { "enabled": false, "amount": 50000 },
          "cooldown": { "enabled": false, "seconds": 14400 },
          "bossStats": {
            "growth": 160,
            "level": 150,
            "hp": 25000,
            "attack": 250,
            "defence": 200,
            "speed": 110,
            "specialAttack": 300,
            "specialDefence": 250,
            "ability": "Pressure",
            "shieldNumber": 4,
            "shieldRandom": false,
            "shields": [
              { "hpThreshold": 90, "type": "POISON", "multiplier": 0.25, "breakable": false },
              { "hpThreshold": 70, "type": "DRAGON", "multiplier": 0.20, "breakable": true, "shieldHp": 3000 },
              { "hpThreshold": 45, "type": "FLYING", "multiplier": 0.15, "breakable": true, "shieldHp": 4000 },
              { "hpThreshold": 20, "type": "DARK", "multiplier": 0.10, "breakable": false }
            ],
            "moves": [ "Dynamax Cannon", "Sludge Bomb", "Dragon Pulse", "Recover", "Flamethrower" ]
          },
          "kickOnDynamax": false,

          "rewardList": [
            {
              "condition": "TOP_PARTY_DAMAGE",
              "rewards": [
                {
                  "probability": 100.0,
                  "commands": [
                    "minecraft:give {player} pixelmon:xl_exp_candy 8",
                    "eco give {player} 50000",
                    "broadcast &5&lThe top party has conquered &dEternatus Prime&5 — reality trembles!"
                  ]
                }
              ]
            },
            {
              "condition": "ALL_PARTY_MEMBERS",
              "rewards": [
                {
                  "probability": 100.0,
                  "commands": [
                    "minecraft:give {player} pixelmon:rare_candy 3",
                    "eco give {player} 10000",
                    "broadcast &dAll brave souls who fought Eternatus Prime are blessed with rewards!"
                  ]
                }
              ]
            },
            {
              "condition": "PARTY_RANK_RANGE",
              "rank": "1-3",
              "rewards": [
                {
                  "probability": 100.0,
                  "commands": [
                    "minecraft:give {player} pixelmon:xl_exp_candy 4",
                    "eco give {player} 20000",
                    "broadcast &9Top-ranked parties stand victorious against Eternatus Prime!"
                  ]
                }
              ]
            },
            {
              "condition": "PARTY_LEADER_ONLY",
              "rewards": [
                {
                  "probability": 100.0,
                  "commands": [
                    "minecraft:give {player} nether_star 1",
                    "minecraft:give {player} pixelmon:dynamax_candy 5",
                    "broadcast &d&l{player} led their team through the chaos of Eternatus Prime!"
                  ]
                }
              ]
            },
            {
              "condition": "PARTY_RANDOM",
              "rewards": [
                {
                  "probability": 100.0,
                  "commands": [
                    "broadcast &c&lA mysterious energy surges — a random party receives Titan's blessing!",
                    "pcrates givekey GodlyCrate {player} 1"
                  ]
                }
              ]
            },
            {
              "condition": "GLOBAL_BROADCAST",
              "rewards": [
                {
                  "probability": 100.0,
                  "commands": [
                    "broadcast &5&lEternatus Prime has fallen! &dThe world breathes again thanks to its heroes!"
                  ]
                }
              ]
            }
          ],

          "banHeldItems": [ "rocky_helmet", "leftovers", "toxic_orb" ],
          "banAbilities": [ "Imposter", "Aftermath", "Sturdy", "Multiscale" ],
          "banMoves": [ "Endeavor", "Pain Split", "Perish Song", "Leech Seed", "Whirlpool", "Sheer Cold", "Horn Drill", "Toxic", "Yawn", "Protect", "Spiky Shield", "Imprison", "Destiny Bond" ],
          "banPokemons": [ "Rayquaza", "Arceus", "Mewtwo", "Giratina" ]
        }
        """;
    }
}
