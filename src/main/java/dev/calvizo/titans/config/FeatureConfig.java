/*
 * Keeps one public static boolean per subsystem and syncs them with config/titans/features.yml.
 * The FEATURES table ties each flag's field name to its YAML key, a section heading and extra
 * aliases, and all reads and writes go through reflection on those names. load resets every flag,
 * applies an optional global default, then sets each flag from the file, accepting any spelling
 * that normalizes to a known name. The file is rewritten from the current values if it is absent
 * or lacks any flag. Callers query or flip flags by any accepted name through isEnabled,
 * setEnabled and toggle; each change saves the whole file.
 */
package dev.calvizo.titans.config;

import dev.calvizo.titans.Titans;

import info.pixelmon.repack.org.spongepowered.yaml.internal.snakeyaml.Yaml;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;

/**
 * Toggleable subsystem gates. Defaults to enabled unless features.yml turns
 * a system off.
 */
public final class FeatureConfig {
    private static final Path CONFIG_PATH = Path.of("config", "titans", "features.yml");

    public static boolean adminCommands = true;
    public static boolean playerCommands = true;
    public static boolean economy = true;
    public static boolean leaderboards = true;
    public static boolean damageLogs = true;
    public static boolean bossTimers = true;
    public static boolean bossTeleport = true;
    public static boolean bossSpawning = true;
    public static boolean manualBossSpawns = true;
    public static boolean bossScheduler = true;
    public static boolean bossJoin = true;
    public static boolean battleRules = true;
    public static boolean invaders = true;
    public static boolean invaderScheduler = true;
    public static boolean invaderStatus = true;
    public static boolean invaderLeaderboards = true;
    public static boolean invasionEvents = true;
    public static boolean panicSystem = true;
    public static boolean punishments = true;
    public static boolean rewardSystem = true;
    public static boolean partySystem = true;
    public static boolean partyInvites = true;
    public static boolean partyChat = true;
    public static boolean rankSystem = true;
    public static boolean mastery = true;
    public static boolean shopSystem = true;
    public static boolean bestiary = true;
    public static boolean bounties = true;
    public static boolean multipliers = true;
    public static boolean webhooks = true;
    public static boolean supportTracking = true;
    public static boolean bossShields = true;
    public static boolean fieldEffects = true;
    public static boolean corruption = true;
    public static boolean cinematics = true;
    public static boolean minions = true;
    public static boolean hazards = true;
    public static boolean phases = true;
    public static boolean pylons = true;
    public static boolean spawnConditions = true;
    public static boolean qolRadar = true;
    public static boolean qolHealthMilestones = true;
    public static boolean qolDynamicBossBars = true;
    public static boolean qolDespawnWarnings = true;
    public static boolean qolClickableInvites = true;
    public static boolean qolSharedBounties = true;
    public static boolean qolDamageHolograms = true;
    public static boolean qolLootLog = true;
    public static boolean qolRankCelebration = true;
    public static boolean qolBountyReminders = true;

    private FeatureConfig() {}

    /**
     * fieldName must match a public static boolean of this class exactly, since getField looks it
     * up by that name and a mismatch throws NoSuchFieldException. section only groups keys in the
     * written file, while aliases are extra spellings accepted on reading and lookup.
     */
    private record FeatureEntry(String fieldName, String yamlKey, String section, String... aliases) {}

    /**
     * Order matters: buildYaml writes keys in this order and prints a heading whenever the section
     * changes, so the entries of one section must stay adjacent or the heading appears twice.
     */
    private static final List<FeatureEntry> FEATURES = List.of(
            new FeatureEntry("adminCommands", "admin_commands", "Command Surfaces"),
            new FeatureEntry("playerCommands", "player_commands", "Command Surfaces"),
            new FeatureEntry("economy", "economy", "Command Surfaces"),
            new FeatureEntry("leaderboards", "leaderboards", "Command Surfaces"),
            new FeatureEntry("damageLogs", "damage_logs", "Command Surfaces"),
            new FeatureEntry("bossTimers", "boss_timers", "Command Surfaces"),
            new FeatureEntry("bossTeleport", "boss_teleport", "Command Surfaces"),

            new FeatureEntry("bossSpawning", "boss_spawning", "Core Systems",
                    "boss_spawn", "boss_spawns", "titan_spawning", "titan_spawns", "titan_bosses", "world_bosses"),
            new FeatureEntry("manualBossSpawns", "manual_boss_spawns", "Core Systems",
                    "manual_spawns", "manual_boss_spawn", "boss_spawn_command", "admin_spawns"),
            new FeatureEntry("bossScheduler", "boss_scheduler", "Core Systems",
                    "scheduler", "boss_schedule", "scheduled_spawns", "titan_scheduler"),
            new FeatureEntry("bossJoin", "boss_join", "Core Systems"),
            new FeatureEntry("battleRules", "battle_rules", "Core Systems"),
            new FeatureEntry("invaders", "invaders", "Core Systems", "invader_spawning", "invader_spawns"),
            new FeatureEntry("invaderScheduler", "invader_scheduler", "Core Systems",
                    "invader_schedule", "scheduled_invaders"),
            new FeatureEntry("invaderStatus", "invader_status", "Core Systems"),
            new FeatureEntry("invaderLeaderboards", "invader_leaderboards", "Core Systems"),
            new FeatureEntry("invasionEvents", "invasion_events", "Core Systems"),
            new FeatureEntry("panicSystem", "panic_system", "Core Systems"),
            new FeatureEntry("punishments", "punishments", "Core Systems"),
            new FeatureEntry("rewardSystem", "reward_system", "Core Systems"),
            new FeatureEntry("partySystem", "party_system", "Core Systems"),
            new FeatureEntry("partyInvites", "party_invites", "Core Systems"),
            new FeatureEntry("partyChat", "party_chat", "Core Systems"),
            new FeatureEntry("rankSystem", "rank_system", "Core Systems"),
            new FeatureEntry("mastery", "mastery", "Core Systems"),
            new FeatureEntry("shopSystem", "shop_system", "Core Systems"),
            new FeatureEntry("bestiary", "bestiary", "Core Systems"),
            new FeatureEntry("bounties", "bounties", "Core Systems"),
            new FeatureEntry("multipliers", "multipliers", "Core Systems"),
            new FeatureEntry("webhooks", "webhooks", "Core Systems"),
            new FeatureEntry("supportTracking", "support_tracking", "Core Systems"),

            new FeatureEntry("bossShields", "boss_shields", "Boss Mechanics"),
            new FeatureEntry("fieldEffects", "field_effects", "Boss Mechanics"),
            new FeatureEntry("corruption", "corruption", "Boss Mechanics"),
            new FeatureEntry("cinematics", "cinematics", "Boss Mechanics"),
            new FeatureEntry("minions", "minions", "Boss Mechanics"),
            new FeatureEntry("hazards", "hazards", "Boss Mechanics"),
            new FeatureEntry("phases", "phases", "Boss Mechanics"),
            new FeatureEntry("pylons", "pylons", "Boss Mechanics"),
            new FeatureEntry("spawnConditions", "spawn_conditions", "Boss Mechanics",
                    "conditional_spawns", "condition_spawns", "conditions", "spawn_condition"),

            new FeatureEntry("qolRadar", "qol_radar", "Quality of Life"),
            new FeatureEntry("qolHealthMilestones", "qol_health_milestones", "Quality of Life"),
            new FeatureEntry("qolDynamicBossBars", "qol_dynamic_boss_bars", "Quality of Life"),
            new FeatureEntry("qolDespawnWarnings", "qol_despawn_warnings", "Quality of Life"),
            new FeatureEntry("qolClickableInvites", "qol_clickable_invites", "Quality of Life"),
            new FeatureEntry("qolSharedBounties", "qol_shared_bounties", "Quality of Life"),
            new FeatureEntry("qolDamageHolograms", "qol_damage_holograms", "Quality of Life"),
            new FeatureEntry("qolLootLog", "qol_loot_log", "Quality of Life"),
            new FeatureEntry("qolRankCelebration", "qol_rank_celebration", "Quality of Life"),
            new FeatureEntry("qolBountyReminders", "qol_bounty_reminders", "Quality of Life")
    );

    public static void load() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            // Resetting to true first means a missing file is saved with every flag on, and a
            // reload starts from a known state rather than from values changed at runtime.
            resetDefaults(true);
            if (!Files.exists(CONFIG_PATH)) {
                save();
                Titans.LOGGER.info("[Titans] Created default features.yml");
                return;
            }

            Map<String, Object> data;
            try (InputStream in = Files.newInputStream(CONFIG_PATH)) {
                data = new Yaml().load(in);
            }

            boolean missingKey = false;
            if (data != null) {
                // The global default comes from the first of enabled, all, all_features or
                // features_enabled found, at top level or one section down. With enabled: false
                // every flag starts off, and only keys present in the file can turn them back on.
                boolean globalDefault = readBoolean(findValue(data, "enabled", "all", "all_features", "features_enabled"), true);
                resetDefaults(globalDefault);
                for (FeatureEntry entry : FEATURES) {
                    Object raw = findValue(data, aliasesFor(entry));
                    // A missing key keeps the global default but marks the file for rewriting.
                    if (raw == null) {
                        missingKey = true;
                        continue;
                    }
                    // A present but unreadable value such as "maybe" reads as true, not as the
                    // global default.
                    setField(entry.fieldName(), readBoolean(raw, true));
                }
            } else {
                missingKey = true;
            }
            // The rewrite records every flag's current value explicitly, so the effective state
            // survives even though buildYaml always emits enabled: true. For example, enabled:
            // false with boss_spawning missing is saved as boss_spawning: false. An empty file
            // (data null) is rewritten with all flags true.
            if (missingKey) {
                save();
            }
            Titans.LOGGER.info("[Titans] Loaded features.yml (boss_spawning={}, manual_boss_spawns={}, boss_scheduler={}, spawn_conditions={}, invaders={}, invader_scheduler={})",
                    bossSpawning, manualBossSpawns, bossScheduler, spawnConditions, invaders, invaderScheduler);
        } catch (Exception e) {
            Titans.LOGGER.error("[Titans] Failed to load features.yml", e);
        }
    }

    /**
     * synchronized so that two saves, such as two setEnabled calls, never write the file at the
     * same time.
     */
    public static synchronized void save() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            Files.writeString(CONFIG_PATH, buildYaml());
        } catch (Exception e) {
            Titans.LOGGER.error("[Titans] Failed to save features.yml", e);
        }
    }

    /**
     * Returns canonical field names in table order, such as bossSpawning, rather than YAML keys.
     */
    public static List<String> featureNames() {
        return FEATURES.stream().map(FeatureEntry::fieldName).toList();
    }

    public static boolean hasFeature(String featureName) {
        return resolveFeatureName(featureName) != null;
    }

    /**
     * An unknown or blank name gives false, the same as a disabled flag; hasFeature tells the two
     * cases apart.
     */
    public static boolean isEnabled(String featureName) {
        try {
            String resolved = resolveFeatureName(featureName);
            return resolved != null && getField(resolved).getBoolean(null);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Resolves any accepted spelling, so "boss-scheduler" and the alias "scheduler" both set
     * bossScheduler, then saves the whole file. false means the name was unknown or the reflective
     * write threw.
     */
    public static boolean setEnabled(String featureName, boolean enabled) {
        try {
            String resolved = resolveFeatureName(featureName);
            if (resolved == null) {
                return false;
            }
            getField(resolved).setBoolean(null, enabled);
            save();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false for an unknown name; otherwise it returns setEnabled's result, not the flag's
     * new state.
     */
    public static boolean toggle(String featureName) {
        if (!hasFeature(featureName)) {
            return false;
        }
        return setEnabled(featureName, !isEnabled(featureName));
    }

    /**
     * Callers pass the flag value itself, as in require(source, FeatureConfig.economy, "economy");
     * featureName is used only in the features.disabled message as the feature placeholder.
     */
    public static boolean require(CommandSourceStack source, boolean enabled, String featureName) {
        if (enabled) {
            return true;
        }
        source.sendFailure(Lang.component("features.disabled",
                "&cThe {feature} feature is currently disabled.",
                Map.of("feature", featureName)));
        return false;
    }

    /**
     * Class.getField finds only public fields, which is why every flag is public.
     */
    private static Field getField(String featureName) throws NoSuchFieldException {
        return FeatureConfig.class.getField(featureName);
    }

    /**
     * Compares normalized text against each entry's field name, YAML key, kebab form and aliases,
     * and returns the first entry in table order that matches. "Boss Spawning", "BOSS_SPAWNING"
     * and "titan_spawns" all resolve to bossSpawning.
     */
    private static String resolveFeatureName(String featureName) {
        if (featureName == null || featureName.isBlank()) {
            return null;
        }
        String normalized = normalizeKey(featureName);
        for (FeatureEntry entry : FEATURES) {
            if (normalizeKey(entry.fieldName()).equals(normalized)
                    || normalizeKey(entry.yamlKey()).equals(normalized)
                    || normalizeKey(toKebab(entry.yamlKey())).equals(normalized)
                    || Arrays.stream(entry.aliases()).anyMatch(alias -> normalizeKey(alias).equals(normalized))) {
                return entry.fieldName();
            }
        }
        return null;
    }

    private static void setField(String fieldName, boolean value) throws ReflectiveOperationException {
        getField(fieldName).setBoolean(null, value);
    }

    private static void resetDefaults(boolean value) throws ReflectiveOperationException {
        for (FeatureEntry entry : FEATURES) {
            setField(entry.fieldName(), value);
        }
    }

    /**
     * Numbers are truncated before the zero test, so 2 and 1.5 read as true but 0.5 reads as
     * false. Strings accept true/yes/on/1/enabled and false/no/off/0/disabled in any case;
     * anything else, including null, returns fallback.
     */
    private static boolean readBoolean(Object raw, boolean fallback) {
        if (raw instanceof Boolean bool) {
            return bool;
        }
        if (raw instanceof Number n) {
            return n.intValue() != 0;
        }
        if (raw instanceof String s) {
            String value = s.trim().toLowerCase(Locale.ROOT);
            if (value.equals("true") || value.equals("yes") || value.equals("on") || value.equals("1") || value.equals("enabled")) {
                return true;
            }
            if (value.equals("false") || value.equals("no") || value.equals("off") || value.equals("0") || value.equals("disabled")) {
                return false;
            }
        }
        return fallback;
    }

    /**
     * Checks top-level keys first, trying every alias in order, before looking inside maps one
     * level down. A flat boss_spawning therefore beats one under a Core Systems map, and among
     * several maps their iteration order decides. Only null means not found, so a key present with
     * an empty value counts as missing.
     */
    private static Object findValue(Map<String, Object> data, String... aliases) {
        if (data == null) {
            return null;
        }

        for (String alias : aliases) {
            Object raw = directValue(data, alias);
            if (raw != null) {
                return raw;
            }
        }

        for (Object value : data.values()) {
            if (value instanceof Map<?, ?> section) {
                for (String alias : aliases) {
                    Object raw = directValue(section, alias);
                    if (raw != null) {
                        return raw;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A linear scan over normalized keys, so boss-spawning, Boss Spawning and bossSpawning all
     * match boss_spawning, and the first match in iteration order wins. Non-string keys are
     * compared through String.valueOf.
     */
    private static Object directValue(Map<?, ?> data, String alias) {
        String normalized = normalizeKey(alias);
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            if (entry.getKey() != null && normalizeKey(String.valueOf(entry.getKey())).equals(normalized)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Strips hyphens, underscores and spaces, then lower-cases with Locale.ROOT so matching does
     * not depend on the server locale; null becomes the empty string.
     */
    private static String normalizeKey(String key) {
        return key == null ? "" : key.replace("-", "").replace("_", "").replace(" ", "").toLowerCase(Locale.ROOT);
    }

    private static String toKebab(String key) {
        return key == null ? "" : key.replace('_', '-');
    }

    /**
     * Builds the lookup list for one entry: YAML key, then field name, kebab key and extra
     * aliases. This order decides which key wins when a file holds several spellings of the same
     * flag.
     */
    private static String[] aliasesFor(FeatureEntry entry) {
        List<String> aliases = new ArrayList<>();
        aliases.add(entry.yamlKey());
        aliases.add(entry.fieldName());
        aliases.add(toKebab(entry.yamlKey()));
        aliases.addAll(Arrays.asList(entry.aliases()));
        return aliases.toArray(String[]::new);
    }

    /**
     * Writes a header and a fixed enabled: true line, then each flag with its current field value.
     * A heading comment starts each new section, and a blank line follows the last entry of each
     * section and of the table.
     */
    private static String buildYaml() throws ReflectiveOperationException {
        StringBuilder out = new StringBuilder();
        out.append("# Titans Feature Toggles\n");
        out.append("# Set a switch to false to completely disable that feature.\n\n");
        out.append("# Optional global default. Set enabled: false to turn every feature off unless a switch below overrides it.\n");
        out.append("enabled: true\n\n");
        String section = "";
        for (FeatureEntry entry : FEATURES) {
            if (!entry.section().equals(section)) {
                section = entry.section();
                out.append("# ").append(section).append('\n');
            }
            out.append(entry.yamlKey()).append(": ").append(getField(entry.fieldName()).getBoolean(null)).append('\n');
            boolean nextStartsNewSection = FEATURES.indexOf(entry) == FEATURES.size() - 1
                    || !FEATURES.get(FEATURES.indexOf(entry) + 1).section().equals(section);
            if (nextStartsNewSection) {
                out.append('\n');
            }
        }
        return out.toString();
    }
}
