/*
 * Reads and writes the boss scheduler settings in config/titans/scheduler.yml. load writes a
 * default file when none exists and parses it with SnakeYAML into a map. fromMap then converts
 * that map, and on any error load returns a disabled, empty config. save writes a hand-built YAML
 * string back. fromMap and toYaml both drop boss entries without an id or with a non-positive
 * chance and keep the interval at 0.1 minutes or more, so a save and reload keeps the same list
 * that BossScheduler weights.
 */
package dev.calvizo.titans.scheduler;

import dev.calvizo.titans.Titans;

import info.pixelmon.repack.org.spongepowered.yaml.internal.snakeyaml.Yaml;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class SchedulerConfig {

    /**
     * Relative path, resolved against the process's working directory.
     */
    private static final Path FILE = Path.of("config", "titans", "scheduler.yml");

    /**
     * Field defaults stand whenever a key is missing or of the wrong type.
     */
    public boolean enabled = false;
    public double intervalMinutes = 30.0;
    public List<BossEntry> bosses = new ArrayList<>();

    /**
     * One weighted choice; chance is a relative weight that BossScheduler divides by the sum of
     * all chances, so the values need not total 100.
     */
    public static final class BossEntry {
        public String id;
        public double chance;

        @Override
        public String toString() {
            return "BossEntry{boss='" + id + "', chance=" + chance + "}";
        }
    }

    private SchedulerConfig() {}

    public static SchedulerConfig load() {
        try {
            if (!Files.exists(FILE)) {
                Files.createDirectories(FILE.getParent());
                // The default is written and then read back through the same path below; its
                // enabled: false keeps the scheduler off until the file is edited.
                Files.writeString(FILE, defaultYaml());
                Titans.LOGGER.info("[Titans] Generated default scheduler.yml");
            }

            try (InputStream in = Files.newInputStream(FILE)) {
                Yaml yaml = new Yaml();
                // An empty file yields null, which fromMap turns into defaults; a top level that
                // is not a mapping fails the cast and lands in the catch.
                Map<String, Object> data = yaml.load(in);
                return fromMap(data);
            }

        } catch (Exception e) {
            Titans.LOGGER.error("[Titans] Failed to load scheduler.yml", e);
            // Any read, parse or cast failure gives a fresh instance, so enabled is false and the
            // list is empty.
            return new SchedulerConfig();
        }
    }

    private static SchedulerConfig fromMap(Map<String, Object> m) {
        SchedulerConfig cfg = new SchedulerConfig();
        if (m == null) return cfg;

        Object enabledObj = m.get("enabled");
        cfg.enabled = readBoolean(enabledObj, false);

        Object intervalObj = m.get("interval_minutes");
        // A quoted or otherwise non-numeric interval is ignored and leaves 30.0; numbers below 0.1
        // are raised to 0.1.
        if (intervalObj instanceof Number n)
            cfg.intervalMinutes = Math.max(0.1, n.doubleValue());

        Object bossesObj = m.get("bosses");
        if (bossesObj instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> map) {
                    BossEntry e = new BossEntry();
                    // A missing id stays null, while a numeric id becomes its text form.
                    e.id = Objects.toString(map.get("id"), null);

                    Object c = map.get("chance");
                    if (c instanceof Number n)
                        e.chance = n.doubleValue();

                    // A missing chance stays 0 and is dropped along with a null id; duplicate ids
                    // are kept as separate entries, so their weights add up.
                    if (e.id != null && e.chance > 0)
                        cfg.bosses.add(e);
                }
            }
        }

        return cfg;
    }

    public static void save(SchedulerConfig cfg) {
        if (cfg == null) return;

        try {
            Files.createDirectories(FILE.getParent());
            // Rewrites the whole file from the fields, so comments and unknown keys in a
            // hand-edited file are not kept.
            Files.writeString(FILE, toYaml(cfg), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Titans.LOGGER.error("[Titans] Failed to save scheduler.yml", e);
        }
    }

    /**
     * Accepts YAML booleans, numbers (nonzero is true, but intValue truncates, so 0.5 reads false)
     * and the listed words in any case with surrounding spaces; anything else returns fallback.
     */
    private static boolean readBoolean(Object raw, boolean fallback) {
        if (raw instanceof Boolean b) return b;
        if (raw instanceof Number n) return n.intValue() != 0;
        if (raw instanceof String s) {
            String value = s.trim().toLowerCase(Locale.ROOT);
            if (value.equals("true") || value.equals("yes") || value.equals("on") || value.equals("1") || value.equals("enabled")) return true;
            if (value.equals("false") || value.equals("no") || value.equals("off") || value.equals("0") || value.equals("disabled")) return false;
        }
        return fallback;
    }

    private static String toYaml(SchedulerConfig cfg) {
        StringBuilder out = new StringBuilder();
        out.append("enabled: ").append(cfg.enabled).append('\n');
        out.append("interval_minutes: ").append(Math.max(0.1, cfg.intervalMinutes)).append("\n\n");
        out.append("bosses:\n");
        for (BossEntry boss : cfg.bosses) {
            // Applies fromMap's filter and also skips blank ids.
            if (boss == null || boss.id == null || boss.id.isBlank() || boss.chance <= 0) continue;
            // Double quotes inside the id are escaped with a backslash to keep the quoted scalar
            // intact.
            out.append("  - id: \"").append(boss.id.replace("\"", "\\\"")).append("\"\n");
            out.append("    chance: ").append(boss.chance).append('\n');
        }
        return out.toString();
    }

    private static String defaultYaml() {
        // The text block drops its common indentation, so the keys start at column 0.
        return """
        enabled: false
        interval_minutes: 20.5

        bosses:
          - id: "example_togedemaru"
            chance: 30.0
          - id: "example_giratina"
            chance: 10.0
          - id: "example_metagross"
            chance: 25.0
          - id: "example_charizard"
            chance: 35.0
        """;
    }
}
