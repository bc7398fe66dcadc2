/*
 * Reads the cap on damage reduction from config/titans/engine.yml and exposes it through two
 * getters. The class keeps both the text as written and the fraction parsed from it. load creates
 * the file with "85%" when it is absent. If the key is missing or null, the previous values stay;
 * before any load these are "85%" and 0.85.
 */
package dev.calvizo.titans.config;

import dev.calvizo.titans.Titans;

import info.pixelmon.repack.org.spongepowered.yaml.internal.snakeyaml.Yaml;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public final class EngineConfig {
    private static final Path CONFIG_PATH = Path.of("config", "titans", "engine.yml");
    private static String maxDamageReduction = "85%";
    /**
     * load keeps this in step with maxDamageReduction, storing the fraction exactly as parsed, so
     * "150%" yields 1.5 and "-10%" yields -0.1.
     */
    private static double maxDamageReductionDouble = 0.85;

    private static final String DEFAULT_YAML = """
            # Engine Configuration
            # The maximum percentage that damage can be reduced by the scaling engine.
            # Example: "85%" means damage will always be at least 15% of the original.
            max_damage_reduction: "85%"
            """;

    private EngineConfig() {
    }

    public static void load() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            if (!Files.exists(CONFIG_PATH)) {
                Files.writeString(CONFIG_PATH, DEFAULT_YAML);
                Titans.LOGGER.info("[Titans] Created default engine.yml");
            }

            try (InputStream in = Files.newInputStream(CONFIG_PATH)) {
                Map<String, Object> data = new Yaml().load(in);
                if (data != null && data.containsKey("max_damage_reduction")) {
                    Object raw = data.get("max_damage_reduction");
                    if (raw != null) {
                        // toString lets a bare YAML number such as 85 be handled like the string
                        // "85%". An unparsable value still leaves the raw text here while the
                        // fraction becomes 0.85, so the log line shows both.
                        maxDamageReduction = raw.toString();
                        maxDamageReductionDouble = parsePercent(maxDamageReduction);
                    }
                }
            }
            // Also logged when the key was absent, then reporting the values carried over.
            Titans.LOGGER.info("[Titans] Loaded engine.yml (max_damage_reduction = {} -> {}x)", 
                    maxDamageReduction, maxDamageReductionDouble);
        } catch (Exception e) {
            Titans.LOGGER.error("[Titans] Failed to load engine.yml", e);
        }
    }

    /**
     * Turns a percent string into a fraction. "85%", " 85 % " and "85" all give 0.85, while "0.85"
     * gives 0.0085. Text that is no number gives the default 0.85.
     */
    private static double parsePercent(String s) {
        try {
            String clean = s.replace("%", "").trim();
            return Double.parseDouble(clean) / 100.0;
        } catch (Exception e) {
            return 0.85;
        }
    }

    public static String getMaxDamageReduction() {
        return maxDamageReduction;
    }

    public static double getMaxDamageReductionDouble() {
        return maxDamageReductionDouble;
    }
}
