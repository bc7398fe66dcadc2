/*
 * Loads boss-spawn rules from a line-based YAML file into a static list, counts matching gameplay
 * events per rule, and spawns a boss when a rule's count reaches its amount. load chooses the file
 * (copying a legacy one or writing an example), reads the enabled flag, then parses lines into
 * SpawnCondition objects; reload just calls it. recordEvent and recordEventOnce match each event
 * against the rules in file order and keep counts in a map shared by all players. On the first met
 * rule they call tryTrigger, which rolls chances and calls BossSpawner, then notify
 * InvaderScheduler and zero the count. Until load runs the list is empty and no event matches.
 */
package dev.calvizo.titans.conditions;

import dev.calvizo.titans.Titans;
import dev.calvizo.titans.boss.BossSpawner;
import dev.calvizo.titans.config.FeatureConfig;
import dev.calvizo.titans.invader.InvaderScheduler;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

public final class ConditionManager {

    /**
     * Private constructor, since all state and methods are static.
     */
    private ConditionManager() {
    }

    /**
     * Current config path; it wins over LEGACY_FILE when both exist, and a legacy file is copied
     * here.
     */
    private static final Path FILE = Path.of("config/titans/conditions.yml");
    private static final Path LEGACY_FILE = Path.of("config/titans/conditional_spawns.yml");
    /**
     * Rules in file order, rebuilt by each load; matching follows this order, so an earlier rule
     * that is met stops later ones for that event.
     */
    private static final List<SpawnCondition> CONDITIONS = new ArrayList<>();
    /**
     * False only when the file's enabled flag reads false; reset to true at the start of every
     * load and checked by spawnsEnabled.
     */
    private static boolean CONFIG_ENABLED = true;

    /**
     * Progress per condition id, shared by every player and event source; zeroed when a condition
     * is met and cleared on load. Rules that share an id share one counter.
     */
    private static final Map<String, Integer> GLOBAL_COUNTS = new ConcurrentHashMap<>();

    private static final Map<String, Integer> LAST_TRIGGER_TICK = new ConcurrentHashMap<>();

    private static final Random RNG = new Random();

    public static final class BossEntry {
        public String boss;
        public double chance = 100.0;
    }

    /**
     * Rebuilds all state from disk. State is cleared first so a failed read leaves no stale rules,
     * then the file is chosen or the example written, the enabled flag is read, and only then are
     * rules parsed. If no file exists and the example cannot be written, the method returns with
     * zero rules.
     */
    public static void load() {
        CONDITIONS.clear();
        GLOBAL_COUNTS.clear();
        LAST_TRIGGER_TICK.clear();
        CONFIG_ENABLED = true;

        Path source = selectConfigFile();
        if (source == null) {
            try {
                Files.createDirectories(FILE.getParent());
                // selectConfigFile found neither file, so FILE is absent here; the example text
                // becomes both the file and this load's rules.
                Files.writeString(FILE, ExampleConditions.YAML, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE);
                source = FILE;
                Titans.LOGGER.info("[Titans] Created example conditions.yml");
            } catch (IOException e) {
                Titans.LOGGER.error("[Titans] Failed to create default conditions.yml", e);
            }
        }
        if (source == null) {
            return; // no config yet
        }
        // A disabled file is never parsed, so CONDITIONS also stays empty.
        if (!isConfigEnabled(source)) {
            CONFIG_ENABLED = false;
            Titans.LOGGER.info("[Titans] Conditional spawns disabled by {}.", source);
            return;
        }

        // All lines are collected first so parseSimpleYaml sees the whole file in one pass.
        try (BufferedReader br = Files.newBufferedReader(source, StandardCharsets.UTF_8)) {
            var lines = br.lines().toList();
            parseSimpleYaml(lines);
        } catch (IOException e) {
            Titans.LOGGER.error("[Titans] Failed to read {}", source, e);
        }

        Titans.LOGGER.info("[Titans] Loaded {} conditional spawn rule(s) from {}", CONDITIONS.size(), source);
        // log detailed loaded conditions for debugging
        for (SpawnCondition c : CONDITIONS) {
            Titans.LOGGER.info(
                    "[Titans] Condition loaded: id={} type={} target={} species={} typeName={} amount={} bosses={}",
                    c.id, c.type, c.target, c.species, c.typeName, c.amount,
                    (c.bosses != null ? c.bosses.size() : 0));
        }
    }

    /**
     * Same as load, so all progress counts are dropped and partly met conditions start again from
     * zero.
     */
    public static void reload() {
        load();
    }

    // Called by your hooks when an event occurs
    public static void recordEvent(MinecraftServer server,
            ConditionType type,
            TargetType target,
            @Nullable String species,
            @Nullable String typeName,
            boolean legendary,
            boolean boss) {
        // Defensive: ignore events entirely if spawns are disabled
        if (!spawnsEnabled())
            return;

        // Track which condition ids have already been incremented for this single event
        Set<String> updatedIds = new HashSet<>();

        // Conditions are checked in file order. One whose type or target was missing or invalid
        // in the file keeps it null, so it never matches a real event.
        for (SpawnCondition c : CONDITIONS) {
            // Only the type must equal the event's; the rule's own target then picks which of
            // species, typeName, legendary and boss is tested.
            if (c.type != type || c.target == null)
                continue;

            boolean matches = switch (c.target) {
                case ANY -> true;
                // Case-insensitive on both sides; a null event species or a rule with no species
                // never matches. Example: rule pikachu and event Pikachu match.
                case SPECIES -> c.getSpecies() != null && species != null && c.getSpecies().equalsIgnoreCase(species);
                case TYPE -> c.getTypeName() != null && typeName != null
                        && c.getTypeName().equalsIgnoreCase(typeName);
                case LEGENDARY -> legendary;
                case BOSS -> boss;
            };

            if (!matches)
                continue;

            // ensure we increment a given condition at most once per event
            if (!updatedIds.add(c.id))
                continue;

            // An unseen id starts from 0. Example: with amount 5, four matches store 4 and the
            // fifth makes cur 5, which meets it. A rule with no amount key keeps the int default
            // 0, so its first match meets it.
            int cur = GLOBAL_COUNTS.getOrDefault(c.id, 0) + 1;
            GLOBAL_COUNTS.put(c.id, cur);

            Titans.LOGGER.debug("[Titans] Condition {} count now {}/{} (species={}, type={}, legendary={}, boss={})",
                    c.id, cur, c.amount, species, typeName, legendary, boss);

            // The spawn attempt comes before the scheduler notice, and the counter is zeroed
            // whether or not a boss actually spawned.
            if (cur >= c.amount) {
                Titans.LOGGER.info("[Titans] Condition {} met. Attempting to trigger spawn...", c.id);
                // First: attempt the configured condition trigger
                tryTrigger(server, c);

                // Second: notify invader scheduler
                InvaderScheduler.onConditionMet(server, c, species, typeName, legendary, boss);

                // reset global count so progress doesn't accumulate indefinitely
                GLOBAL_COUNTS.put(c.id, 0);
                break; // if one condition matches, don't process other conditions for this same
                       // event
            }
        }
    }

    // Caller provides a set that will contain condition-ids which
    // have already been incremented for the current event (shared by caller).
    public static void recordEventOnce(MinecraftServer server,
            ConditionType type,
            TargetType target,
            @Nullable String species,
            @Nullable String typeName,
            boolean legendary,
            boolean boss,
            Set<String> already) {
        // Same matching and triggering as recordEvent, except the dedupe set belongs to the
        // caller: an id added by an earlier call with the same set is skipped, and ids are added
        // even when their condition is not yet met.
        if (!spawnsEnabled())
            return;

        for (SpawnCondition c : CONDITIONS) {
            if (c.type != type || c.target == null)
                continue;

            boolean matches = switch (c.target) {
                case ANY -> true;
                case SPECIES -> c.getSpecies() != null && species != null && c.getSpecies().equalsIgnoreCase(species);
                case TYPE -> c.getTypeName() != null && typeName != null
                        && c.getTypeName().equalsIgnoreCase(typeName);
                case LEGENDARY -> legendary;
                case BOSS -> boss;
            };

            if (!matches)
                continue;

            // Prevent this condition from incrementing twice for the same physical event
            if (!already.add(c.id))
                continue;

            int cur = GLOBAL_COUNTS.getOrDefault(c.id, 0) + 1;
            GLOBAL_COUNTS.put(c.id, cur);

            Titans.LOGGER.debug("[Titans] Condition {} count now {}/{} (species={}, type={}, legendary={}, boss={})",
                    c.id, cur, c.amount, species, typeName, legendary, boss);

            if (cur >= c.amount) {
                Titans.LOGGER.info("[Titans] Condition {} met. Attempting to trigger spawn...", c.id);
                tryTrigger(server, c);
                InvaderScheduler.onConditionMet(server, c, species, typeName, legendary, boss);

                // reset
                GLOBAL_COUNTS.put(c.id, 0);
                // Stops at the first met rule; later rules keep their counts for this event and
                // their ids are not added to already.
                break;
            }
        }
    }

    /**
     * Makes two separate rolls in [0, 100) from the overworld random: first a gate on the rule's
     * chance, then a weighted pick over its bosses.
     */
    private static void tryTrigger(MinecraftServer server, SpawnCondition c) {
        if (!spawnsEnabled())
            return;
        // An empty boss list is only warned about; the caller still zeroes the counter, so the
        // progress is spent.
        if (c.bosses == null || c.bosses.isEmpty()) {
            Titans.LOGGER.warn("[Titans] Condition {} met but has no bosses configured.", c.id);
            return;
        }

        RandomSource rng = server.overworld().getRandom();
        // roll once to see if we should proceed at all based on c.chance
        double rollCheck = rng.nextDouble() * 100.0;
        // A rule chance of 0 or below skips this gate, and so does the field default 0.0 when the
        // chance key is missing. Example: chance 30 with roll 45.2 stops here; roll 12.7 proceeds.
        if (c.chance > 0.0 && rollCheck > c.chance) {
            Titans.LOGGER.debug("[Titans] Condition {} passed but failed chance roll: rolled {} vs chance {}", c.id,
                    rollCheck, c.chance);
            return;
        }

        // Single roll determines which boss (weighted pick)
        double roll = rng.nextDouble() * 100.0;
        // Walks options in file order, adding each weight to the sum. Example: weights 60 and 40
        // with roll 75 fail at 60 and pass at 100, so the second boss spawns. A boss without a
        // chance line adds 0 to the sum.
        double cumulative = 0.0;
        for (SpawnCondition.BossOption opt : c.bosses) {
            cumulative += opt.chance;
            if (roll <= cumulative) {
                Titans.LOGGER.info("[Titans] Triggering condition {} -> boss {} (roll={} cumulative={})", c.id,
                        opt.boss, roll, cumulative);
                BossSpawner.spawnBossFromCondition(server, opt.boss);
                return;
            }
        }

        // fallback in case of rounding or configuration with total != 100
        SpawnCondition.BossOption first = c.bosses.get(0);
        Titans.LOGGER.info("[Titans] Triggering condition {} -> boss {} (fallback)", c.id, first.boss);

        // Spawn without a player
        BossSpawner.spawnBossFromCondition(server, first.boss);
    }

    /**
     * All three must hold; the FeatureConfig flags are read on every call, so changing them takes
     * effect without a reload.
     */
    private static boolean spawnsEnabled() {
        return CONFIG_ENABLED && FeatureConfig.bossSpawning && FeatureConfig.spawnConditions;
    }

    /**
     * Tries the current file first, then a legacy file copied to the current path, then the legacy
     * file itself if copying fails. It returns null only when neither exists, so load writes the
     * example.
     */
    private static Path selectConfigFile() {
        if (Files.exists(FILE)) {
            if (Files.exists(LEGACY_FILE)) {
                Titans.LOGGER.warn("[Titans] Ignoring legacy conditional spawn config {} because {} exists.",
                        LEGACY_FILE, FILE);
            }
            return FILE;
        }
        if (Files.exists(LEGACY_FILE)) {
            try {
                Files.createDirectories(FILE.getParent());
                // Copy, not move: the legacy file stays, so later loads take the first branch and
                // log the ignore warning.
                Files.copy(LEGACY_FILE, FILE, StandardCopyOption.COPY_ATTRIBUTES);
                Titans.LOGGER.warn("[Titans] Migrated legacy conditional spawn config {} to {}.",
                        LEGACY_FILE, FILE);
                return FILE;
            } catch (IOException e) {
                Titans.LOGGER.error("[Titans] Failed to migrate legacy conditional spawn config {}; using it for this load only.",
                        LEGACY_FILE, e);
                return LEGACY_FILE;
            }
        }
        return null;
    }

    /**
     * Only lines before the conditions: header are checked for an enabled: key, and the first one
     * found decides. Any value other than false in any case counts as enabled, as does a missing
     * key or a read error. Example: enabled: "FALSE" disables once val strips the quotes.
     */
    private static boolean isConfigEnabled(Path path) {
        if (path == null || !Files.exists(path)) {
            return true;
        }
        try {
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String s = line;
                // Everything after a # is dropped, including a # inside a quoted value.
                int comment = s.indexOf('#');
                if (comment >= 0) {
                    s = s.substring(0, comment);
                }
                s = s.trim();
                if (s.isEmpty()) {
                    continue;
                }
                if (s.equalsIgnoreCase("conditions:")) {
                    return true;
                }
                if (s.toLowerCase(Locale.ROOT).startsWith("enabled:")) {
                    String value = val(s.substring("enabled:".length()));
                    return !value.equalsIgnoreCase("false");
                }
            }
        } catch (IOException e) {
            Titans.LOGGER.error("[Titans] Failed to read conditional spawn enabled flag from {}", path, e);
        }
        return true;
    }

    private static RandomSource getRandom(MinecraftServer server) {
        return server.overworld().getRandom();
    }

    private static boolean roll(double chance) {
        if (chance <= 0.0)
            return false;
        if (chance >= 100.0)
            return true;
        return RNG.nextDouble() * 100.0 < chance;
    }

    private static ServerPlayer pickAnyOnline(MinecraftServer server) {
        var list = server.getPlayerList().getPlayers();
        if (list == null || list.isEmpty())
            return null;
        var r = new Random();
        return list.get(r.nextInt(list.size()));
    }

    /**
     * Line-based reader, not a general YAML parser: indentation is dropped by stripLeading, so
     * structure comes from key prefixes alone. Lines before conditions: are skipped, and each '-
     * id:' line starts a new rule and flushes the previous one into CONDITIONS.
     */
    private static void parseSimpleYaml(List<String> lines) {
        List<String> raw = new ArrayList<>();
        for (String src : lines) {
            String s = src;
            int h = s.indexOf('#');
            if (h >= 0)
                s = s.substring(0, h);
            // Removing carriage returns lets CRLF files parse like LF files.
            s = s.replace("\r", "");
            if (!s.trim().isEmpty())
                raw.add(s);
        }

        boolean inConditions = false;
        boolean inBosses = false;
        SpawnCondition current = null;
        List<SpawnCondition.BossOption> currentBosses = null;

        for (String line : raw) {
            String t = line.stripLeading();

            if (!inConditions) {
                if (t.startsWith("conditions:"))
                    inConditions = true;
                continue;
            }

            // Only a '- id:' line can open a rule; a list item that starts with another key parses
            // to a key like '- type' and is ignored.
            if (t.startsWith("- id:")) {
                // start of a new list item
                if (current != null) {
                    current.bosses = currentBosses == null ? new ArrayList<>() : currentBosses;
                    CONDITIONS.add(current);
                }
                current = new SpawnCondition();
                currentBosses = new ArrayList<>();
                inBosses = false;
                // parse the rest of this line as key: value (id: value)
                parseKeyValIntoCondition(t.substring(2).trim(), current);
                continue;
            }

            // if we don't have an active condition yet, skip unrelated lines
            if (current == null)
                continue;

            // detect bosses block start
            if (t.startsWith("bosses:")) {
                // From here every line up to the next '- id:' is treated as boss data, so rule
                // keys placed after bosses: are not applied.
                inBosses = true;
                continue;
            }

            // when inside bosses block, expect either "- boss: <name>" or a nested boss
            // map with "boss:" and "chance:"
            if (inBosses) {
                if (t.startsWith("- boss:")) {
                    SpawnCondition.BossOption b = new SpawnCondition.BossOption();
                    // A new option keeps the BossOption default weight 0.0 until a following
                    // chance: line sets it.
                    b.boss = val(t.substring("- boss:".length()));
                    currentBosses.add(b);
                    continue;
                }
                if (t.startsWith("boss:")) {
                    // attach to last added boss option if present
                    if (!currentBosses.isEmpty()) {
                        currentBosses.get(currentBosses.size() - 1).boss = val(t.substring("boss:".length()));
                    }
                    continue;
                }
                // A chance: line applies to the most recent boss; one before any '- boss:' line,
                // or one with an unparseable number, is ignored.
                if (t.startsWith("chance:") && !currentBosses.isEmpty()) {
                    try {
                        currentBosses.get(currentBosses.size() - 1).chance = Double
                                .parseDouble(val(t.substring("chance:".length())));
                    } catch (Exception ignored) {
                    }
                    continue;
                }
                // unknown line inside bosses block -> ignore
                continue;
            }

            // key: value at top-level of the current condition
            parseKeyValIntoCondition(t, current);
        }

        // Flushes the last rule, which has no following '- id:' line to do it.
        if (current != null) {
            current.bosses = currentBosses == null ? new ArrayList<>() : currentBosses;
            CONDITIONS.add(current);
        }
    }

    /**
     * Trims, removes one pair of matching outer quotes and trims again. Example: ' "foo " '
     * becomes foo, while mismatched quotes such as "foo' stay. Null gives an empty string.
     */
    private static String val(String s) {
        if (s == null)
            return "";
        String v = s.trim();
        if ((v.startsWith("\"") && v.endsWith("\"")) || (v.startsWith("'") && v.endsWith("'"))) {
            v = v.substring(1, v.length() - 1).trim();
        }
        return v;
    }

    private static int countLeadingSpaces(String s) {
        int i = 0;
        while (i < s.length() && s.charAt(i) == ' ')
            i++;
        return i;
    }

    /**
     * Splits at the first colon; a line with no colon or starting with one is ignored. Unknown
     * keys and unparseable values leave the field as it was, so an invalid type or target stays
     * null and the rule never matches an event.
     */
    private static void parseKeyValIntoCondition(String line, SpawnCondition current) {
        if (current == null || line == null)
            return;
        int idx = line.indexOf(':');
        if (idx <= 0)
            return;
        String key = line.substring(0, idx).trim();
        String value = val(line.substring(idx + 1));
        switch (key.toLowerCase(Locale.ROOT)) {
            case "id" -> current.id = value.trim();
            case "type" -> {
                try {
                    current.type = ConditionType.valueOf(value.trim().toUpperCase(Locale.ROOT));
                } catch (Exception ignored) {
                }
            }
            case "target" -> {
                try {
                    current.target = TargetType.valueOf(value.trim().toUpperCase(Locale.ROOT));
                } catch (Exception ignored) {
                }
            }
            // Species is stored lowercase and type_name uppercase, the same forms SpawnCondition's
            // getters return.
            case "species" -> current.species = value.trim().toLowerCase(Locale.ROOT);
            case "type_name" -> current.typeName = value.trim().toUpperCase(Locale.ROOT);
            case "amount" -> {
                try {
                    // Clamped to at least 1. Example: amount: 0 or -3 both give 1, while amount:
                    // abc leaves the previous value.
                    current.amount = Math.max(1, Integer.parseInt(value.trim()));
                } catch (Exception ignored) {
                }
            }
            case "chance" -> {
                try {
                    current.chance = Double.parseDouble(value.trim());
                } catch (Exception ignored) {
                }
            }
            default -> {
                /* ignore unknown keys here */ }
        }
    }

    /**
     * Text written as conditions.yml when no config exists; it shows the format parseSimpleYaml
     * reads, with enabled placed before conditions: as isConfigEnabled needs.
     */
    static final class ExampleConditions {
        static final String YAML = """
                enabled: true

                conditions:
                  - id: defeat_5_any
                    type: DEFEAT
                    target: ANY
                    amount: 5
                    chance: 100.0
                    bosses:
                      - boss: example_togedemaru
                        chance: 100.0

                  - id: defeat_5_fire
                    type: DEFEAT
                    target: TYPE
                    type_name: FIRE
                    amount: 5
                    chance: 100.0
                    bosses:
                      - boss: example_charizard
                        chance: 100.0

                  - id: capture_10_any
                    type: CAPTURE
                    target: ANY
                    amount: 10
                    chance: 100.0
                    bosses:
                      - boss: example_metagross
                        chance: 100.0

                  - id: capture_15_electric
                    type: CAPTURE
                    target: TYPE
                    type_name: ELECTRIC
                    amount: 15
                    chance: 100.0
                    bosses:
                      - boss: example_giratina
                        chance: 100.0

                  - id: capture_10_pikachu
                    type: CAPTURE
                    target: SPECIES
                    species: pikachu
                    amount: 10
                    chance: 100.0
                    bosses:
                      - boss: example_charizard
                        chance: 100.0

                  - id: kill_10_pikachu
                    type: KILL
                    target: SPECIES
                    species: pikachu
                    amount: 10
                    chance: 100.0
                    bosses:
                      - boss: example_metagross
                        chance: 100.0

                  - id: capture_1_legendary
                    type: CAPTURE
                    target: LEGENDARY
                    amount: 1
                    chance: 100.0
                    bosses:
                      - boss: example_giratina
                        chance: 100.0

                  - id: defeat_1_legendary
                    type: DEFEAT
                    target: LEGENDARY
                    amount: 1
                    chance: 100.0
                    bosses:
                      - boss: example_charizard
                        chance: 100.0

                  - id: kill_1_boss
                    type: KILL
                    target: BOSS
                    amount: 1
                    chance: 100.0
                    bosses:
                      - boss: example_garchomp
                        chance: 100.0

                  - id: defeat_1_boss
                    type: DEFEAT
                    target: BOSS
                    amount: 1
                    chance: 100.0
                    bosses:
                      - boss: example_togedemaru
                        chance: 100.0
                """;
    }

}
