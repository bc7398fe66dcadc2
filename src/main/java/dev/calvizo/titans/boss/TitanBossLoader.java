/*
 * Reads boss definitions from JSON files in titans/titans under the FML config directory and turns
 * each into a TitanBossConfig with Gson. If that folder does not exist, it is created and seeded
 * with one example file, which the same pass then reads back. A file that fails to parse is logged
 * and skipped, so one bad file does not stop the rest from loading.
 */
package dev.calvizo.titans.boss;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;

import dev.calvizo.titans.Titans;
import dev.calvizo.titans.config.TitanBossConfig;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

public class TitanBossLoader {

    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .create();

    private static final Path CONFIG_DIR = FMLPaths.CONFIGDIR.get()
            .resolve("titans")
            .resolve("titans");

    // =========================
    // Load Bosses
    // =========================
    public static List<TitanBossConfig> loadBossConfigs() {
        List<TitanBossConfig> bosses = new ArrayList<>();

        try {
            if (!Files.exists(CONFIG_DIR)) {
                Files.createDirectories(CONFIG_DIR);
                generateExampleConfig(CONFIG_DIR.resolve("example_boss.json"));
            }

            // Only files ending in .json are read; DirectoryStream gives no fixed order, so the
            // order of the returned list can differ between systems.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(CONFIG_DIR, "*.json")) {
                for (Path file : stream) {
                    try (Reader reader = Files.newBufferedReader(file)) {
                        TitanBossConfig cfg = GSON.fromJson(reader, TitanBossConfig.class);
                        // Gson returns null for an empty file, which is skipped here rather than
                        // added.
                        if (cfg != null) {
                            bosses.add(cfg);
                        }
                    } catch (Exception e) {
                        // Catching Exception per file keeps parse and mapping errors local to that
                        // file.
                        Titans.LOGGER.error("Failed to load boss config: {}", file.getFileName(), e);
                    }
                }
            }

        } catch (IOException e) {
            // Only failures creating or listing the folder land here; any configs read before the
            // failure are still returned.
            Titans.LOGGER.error("Error loading boss configs", e);
        }

        return bosses;
    }

    // =========================
    // Example Generator
    // =========================
    public static void generateExampleConfig(Path file) {

        // Only name, species, form, palette, stats, fee and cooldown are set; every other field
        // keeps its TitanBossConfig default.
        TitanBossConfig example = new TitanBossConfig();

        example.name = "Togedemaru";
        example.species = "togedemaru";
        example.form = "none";
        example.palette = "shiny";

        example.bossStats = new TitanBossConfig.BossStats();
        example.bossStats.level = 101;
        example.bossStats.hp = 6000;

        example.fee = new TitanBossConfig.Fee();
        example.fee.enabled = false;
        example.fee.amount = 5000;

        example.cooldown = new TitanBossConfig.Cooldown();
        example.cooldown.enabled = false;
        example.cooldown.seconds = 3600;

        try (Writer writer = Files.newBufferedWriter(file)) {
            GSON.toJson(example, writer);
        } catch (JsonIOException | IOException e) {
            Titans.LOGGER.error("Failed to generate example boss config", e);
        }
    }
}
