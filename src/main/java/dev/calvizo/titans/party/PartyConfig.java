/*
 * Loads the party size limit from a YAML file, first writing a default file with a limit of 4 if
 * none exists. The value lives in a static field that load overwrites; getMaxPartyMembers returns
 * 4 until a load reads a usable value.
 */
package dev.calvizo.titans.party;

import dev.calvizo.titans.Titans;

import info.pixelmon.repack.org.spongepowered.yaml.internal.snakeyaml.Yaml;

import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class PartyConfig {

    private static final Path CONFIG_PATH = Path.of("config", "titans", "party_config.yml");

    /**
     * Stays at its current value when the key is missing, the value cannot be parsed, or loading
     * fails.
     */
    private static int maxPartyMembers = 4;

    private PartyConfig() {}

    public static void load() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());

            if (!Files.exists(CONFIG_PATH)) {
                Map<String, Object> defaultConfig = new HashMap<>();
                defaultConfig.put("max_party_members", 4);


                try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
                    new Yaml().dump(defaultConfig, writer);
                }

                Titans.LOGGER.info("[Titans] Created default party_config.yml");
            }

            try (InputStream in = Files.newInputStream(CONFIG_PATH)) {
                Map<String, Object> data = new Yaml().load(in);
                // An empty YAML document loads as null, which keeps the current limit.
                if (data != null && data.containsKey("max_party_members")) {
                    Object raw = data.get("max_party_members");
                    if (raw instanceof Number n) {
                        // Clamped to at least 1 and truncated, e.g. 0 or -3 gives 1 and 5.9 gives
                        // 5.
                        maxPartyMembers = Math.max(1, n.intValue());
                    } else if (raw instanceof String s) {
                        try {
                            // Numeric strings are trimmed first, so " 6 " gives 6; non-numeric
                            // text is ignored and the previous value stays.
                            maxPartyMembers = Math.max(1, Integer.parseInt(s.trim()));
                        } catch (NumberFormatException ignored) {}
                    }
                }
            }

            Titans.LOGGER.info("[Titans] Loaded party_config.yml (max members = {})", maxPartyMembers);
        } catch (Exception e) {
            Titans.LOGGER.error("[Titans] Failed to load party_config.yml", e);
        }
    }

    public static int getMaxPartyMembers() {
        return maxPartyMembers;
    }
}
