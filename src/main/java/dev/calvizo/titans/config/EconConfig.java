/*
 * Loads economy settings from config/titans/econ.yml into public static fields read elsewhere:
 * starting and minimum payment amounts, switches for paying and gifting, and the currency's
 * display name and color code. load creates the directory, writes the default YAML if the file is
 * absent, then reads it. Each missing key falls back to its built-in value.
 */
package dev.calvizo.titans.config;

import dev.calvizo.titans.Titans;

import info.pixelmon.repack.org.spongepowered.yaml.internal.snakeyaml.Yaml;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public final class EconConfig {
    private EconConfig() {}

    private static final Path CONFIG_PATH = Path.of("config", "titans", "econ.yml");

    public static long startingBalance = 0;
    public static boolean payEnabled = true;
    public static boolean giftingEnabled = true;
    public static long minPayAmount = 1;
    public static String shardName = "Titan Shards";
    public static String shardColor = "&6";

    private static final String DEFAULT_YAML = """
            # Economy Configuration
            starting_balance: 0
            pay_enabled: true
            gifting_enabled: true
            min_pay_amount: 1
            shard_name: "Titan Shards"
            shard_color: "&6"
            """;

    public static void load() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            if (!Files.exists(CONFIG_PATH)) {
                Files.writeString(CONFIG_PATH, DEFAULT_YAML);
                // Logged only when the file is first created; the load message below follows every
                // successful read.
                Titans.LOGGER.info("[Titans] Created default econ.yml");
            }

            // An empty file gives null data and leaves every field as it was; a value of the wrong
            // type ends the load in the catch below.
            try (InputStream in = Files.newInputStream(CONFIG_PATH)) {
                Map<String, Object> data = new Yaml().load(in);
                if (data != null) {
                    // Numbers are widened with longValue, so amounts beyond int range fit, and a
                    // fractional value such as 2.5 truncates to 2.
                    startingBalance = ((Number) data.getOrDefault("starting_balance", 0)).longValue();
                    payEnabled = (Boolean) data.getOrDefault("pay_enabled", true);
                    giftingEnabled = (Boolean) data.getOrDefault("gifting_enabled", true);
                    minPayAmount = ((Number) data.getOrDefault("min_pay_amount", 1)).longValue();
                    shardName = (String) data.getOrDefault("shard_name", "Titan Shards");
                    shardColor = (String) data.getOrDefault("shard_color", "&6");
                }
            }
            Titans.LOGGER.info("[Titans] Loaded econ.yml");
        } catch (Exception e) {
            Titans.LOGGER.error("[Titans] Failed to load econ.yml", e);
        }
    }
}
