/*
 * Reads the Discord webhook settings and message templates from config/titans/webhook.yml, writing
 * DEFAULT_YAML there first if the file is absent. load parses the YAML into nested maps, then
 * fromMap copies each recognised key onto a fresh instance whose field initialisers already hold
 * the defaults, so a missing section or key keeps its default. Any failure while creating, reading
 * or parsing the file makes load log the error and return an all-default instance; this includes a
 * section that is not a mapping.
 */
package dev.calvizo.titans.webhook;

import dev.calvizo.titans.Titans;

import info.pixelmon.repack.org.spongepowered.yaml.internal.snakeyaml.Yaml;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Config for Discord webhooks in config/titans/webhook.yml.
 */
public final class WebhookConfig {

    /**
     * Relative path, so it is resolved against the working directory of the process.
     */
    private static final Path FILE = Path.of("config", "titans", "webhook.yml");

    /**
     * Written verbatim on first run. Each \\n here becomes \n in the file, and YAML turns that
     * into a real newline inside a double-quoted string. The values match the field initialisers
     * below, so a fresh file and a failed load give the same messages.
     */
    private static final String DEFAULT_YAML =
            "webhook:\n" +
                    "  url: \"\"\n" +
                    "  enabled: false\n\n" +
                    "boss:\n" +
                    "  spawn:\n" +
                    "    title: \":dragon: A Titan has spawned!\"\n" +
                    "    description: \"**Name:** {boss_name}\\n**Species:** {species}\\n**Level:** {level}\\n**HP:** {hp}\\n**Location:** {world} {x}, {y}, {z}\\n⚠ Recommended Party: {recommended_party}+ players\"\n\n" +
                    "  defeat:\n" +
                    "    title: \":trophy: Titan Defeated!\"\n" +
                    "    description: \"**Boss:** {boss_name}\\n**Top Damage:** {top_damage}\\n**Best Support:** {top_support}\\n**First Hit:** {first_hit}\\n**Last Hit:** {last_hit}\\n**Total Participants:** {participants}\"\n\n" +
                    "  despawn:\n" +
                    "    title: \":x: Titan Despawned!\"\n" +
                    "    description: \"Boss {boss_name} despawned after {duration} minutes.\"\n\n" +
                    "reward:\n" +
                    "  title: \":gift: Rewards Distributed!\"\n" +
                    "  description: \"**Boss:** {boss_name}\\n**Player:** {player}\\n**Participants:**\\n{reward_list}\"\n";

    /**
     * Empty by default, and with enabled false, WebhookService skips sending until both are set.
     */
    public String webhookUrl = "";
    public boolean enabled = false;

    /**
     * Titles are not passed through normalizeNewlines, so a literal backslash-n in a title stays
     * as two characters.
     */
    public String bossSpawnTitle = ":dragon: A Titan has spawned!";
    public String bossSpawnDescription =
            "**Name:** {boss_name}\n" +
                    "**Species:** {species}\n" +
                    "**Level:** {level}\n" +
                    "**HP:** {hp}\n" +
                    "**Location:** {world} {x}, {y}, {z}\n" +
                    "⚠ Recommended Party: {recommended_party}+ players";

    public String bossDefeatTitle = ":trophy: Titan Defeated!";
    public String bossDefeatDescription =
            "**Boss:** {boss_name}\n" +
                    "**Top Damage:** {top_damage}\n" +
                    "**Best Support:** {top_support}\n" +
                    "**First Hit:** {first_hit}\n" +
                    "**Last Hit:** {last_hit}\n" +
                    "**Total Participants:** {participants}";

    public String bossDespawnTitle = ":x: Titan Despawned!";
    public String bossDespawnDescription = "Boss {boss_name} despawned after {duration} minutes.";

    public String rewardTitle = ":gift: Rewards Distributed!";
    public String rewardDescription =
            "**Boss:** {boss_name}\n" +
                    "**Player:** {player}\n" +
                    "**Participants:**\n" +
                    "{reward_list}";

    private WebhookConfig() {}

    /**
     * Loads the config, creating a default file if it does not exist.
     *
     * @return the loaded config
     */
    public static WebhookConfig load() {
        try {
            ensureExists();
            try (InputStream in = Files.newInputStream(FILE)) {
                Yaml yaml = new Yaml();
                // The generic load casts the root to a Map. An empty file yields null, which
                // fromMap turns into defaults; a scalar or list root throws ClassCastException and
                // lands in the catch below.
                Map<String, Object> data = yaml.load(in);
                return fromMap(data);
            }
        } catch (Exception e) {
            // Catching Exception also covers failed section casts in fromMap, so a malformed file
            // never throws to the caller. The file itself is left on disk unchanged.
            Titans.LOGGER.error("[Titans] Failed to load webhook.yml, using defaults", e);
            return new WebhookConfig();
        }
    }

    private static void ensureExists() throws IOException {
        // Only a missing file is generated. An existing one is never overwritten, even if it is
        // empty, so user edits survive reloads.
        if (Files.notExists(FILE)) {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, DEFAULT_YAML);
            Titans.LOGGER.info("[Titans] Generated default webhook.yml");
        }
    }

    @SuppressWarnings("unchecked")
    private static WebhookConfig fromMap(Map<String, Object> m) {
        WebhookConfig cfg = new WebhookConfig();
        if (m == null) return cfg;

        // A section that is present but not a mapping, e.g. webhook: "x", throws
        // ClassCastException here. The whole load then falls back to defaults, not just this
        // section.
        Map<String, Object> webhook = (Map<String, Object>) m.get("webhook");
        if (webhook != null) {
            cfg.webhookUrl = getStr(webhook, "url", cfg.webhookUrl);
            cfg.enabled = getBool(webhook, "enabled", cfg.enabled);
        }

        Map<String, Object> boss = (Map<String, Object>) m.get("boss");
        if (boss != null) {
            Map<String, Object> spawn = (Map<String, Object>) boss.get("spawn");
            if (spawn != null) {
                cfg.bossSpawnTitle = getStr(spawn, "title", cfg.bossSpawnTitle);
                // Descriptions are normalised because YAML leaves backslash-n literal in
                // single-quoted and plain values; double-quoted values are already converted by
                // the parser.
                cfg.bossSpawnDescription = normalizeNewlines(getStr(spawn, "description", cfg.bossSpawnDescription));
            }

            Map<String, Object> defeat = (Map<String, Object>) boss.get("defeat");
            if (defeat != null) {
                cfg.bossDefeatTitle = getStr(defeat, "title", cfg.bossDefeatTitle);
                cfg.bossDefeatDescription = normalizeNewlines(getStr(defeat, "description", cfg.bossDefeatDescription));
            }

            Map<String, Object> despawn = (Map<String, Object>) boss.get("despawn");
            if (despawn != null) {
                cfg.bossDespawnTitle = getStr(despawn, "title", cfg.bossDespawnTitle);
                cfg.bossDespawnDescription = normalizeNewlines(getStr(despawn, "description", cfg.bossDespawnDescription));
            }
        }

        Map<String, Object> reward = (Map<String, Object>) m.get("reward");
        if (reward != null) {
            cfg.rewardTitle = getStr(reward, "title", cfg.rewardTitle);
            cfg.rewardDescription = normalizeNewlines(getStr(reward, "description", cfg.rewardDescription));
        }

        return cfg;
    }

    private static String getStr(Map<String, Object> m, String key, String def) {
        Object v = m.get(key);
        // Only actual strings are taken; a number or boolean such as title: 5 falls back to the
        // default instead of being converted.
        return (v instanceof String s) ? s : def;
    }

    /**
     * Takes YAML booleans directly. Text is trimmed and lowercased first, so true/yes/on and
     * false/no/off are accepted, e.g. " On " gives true. Anything else, including a missing key,
     * returns def.
     */
    private static boolean getBool(Map<String, Object> m, String key, boolean def) {
        Object v = m.get(key);
        if (v instanceof Boolean b) return b;
        if (v instanceof String s) {
            String ls = s.trim().toLowerCase();
            if (ls.equals("true") || ls.equals("yes") || ls.equals("on")) return true;
            if (ls.equals("false") || ls.equals("no") || ls.equals("off")) return false;
        }
        return def;
    }

    /**
     * Converts literal sequences like "\\n" to real newline characters.
     *
     * @param s string
     * @return normalized string
     */
    private static String normalizeNewlines(String s) {
        if (s == null) return "";
        return s.replace("\\n", "\n");
    }
}
