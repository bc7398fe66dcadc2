/*
 * Keeps one global heat level in a static PanicData and saves it as JSON in the config folder
 * after every change. load reads the file, or creates it with defaults. increaseHeat and
 * decreaseHeat clamp the level to 0..100 and save. getHeatMultiplier turns the level into a factor
 * from 1.0 at heat 0 to 2.0 at heat 100. Each method checks FeatureConfig.panicSystem; while it is
 * off, reads return neutral values and nothing is written.
 */
package dev.calvizo.titans.invader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.calvizo.titans.Titans;
import dev.calvizo.titans.config.FeatureConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public final class PanicManager {

    private static final String DATA_FILE = "config/titans/panic_data.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static PanicData data = new PanicData();

    private PanicManager() {}

    public static class PanicData {
        public int globalHeatLevel = 0;
    }

    public static void load() {
        // With the feature off, load resets to a zero-heat object instead of reading the file.
        if (!FeatureConfig.panicSystem) {
            data = new PanicData();
            return;
        }

        Path path = Path.of(DATA_FILE);
        try {
            if (Files.exists(path)) {
                try (BufferedReader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    PanicData loaded = GSON.fromJson(r, PanicData.class);
                    // An empty file yields null, which keeps the current data rather than clearing
                    // it.
                    if (loaded != null) {
                        data = loaded;
                    }
                }
            } else {
                // The folder must exist before save writes the default data.
                Files.createDirectories(path.getParent());
                save();
            }
        } catch (Exception e) {
            Titans.LOGGER.error("[Titans] Failed to load panic data", e);
        }
    }

    public static synchronized void save() {
        if (!FeatureConfig.panicSystem) return;

        try {
            Files.writeString(Path.of(DATA_FILE), GSON.toJson(data),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            Titans.LOGGER.error("[Titans] Failed to save panic data", e);
        }
    }

    public static int getHeatLevel() {
        if (!FeatureConfig.panicSystem) return 0;
        return data.globalHeatLevel;
    }

    public static synchronized void increaseHeat(int amount) {
        if (!FeatureConfig.panicSystem) return;
        // Clamps at 100: heat 95 plus 10 gives 100.
        data.globalHeatLevel = Math.min(100, data.globalHeatLevel + amount);
        save();
    }

    public static synchronized void decreaseHeat(int amount) {
        if (!FeatureConfig.panicSystem) return;
        // Clamps at 0, so heat never goes below zero.
        data.globalHeatLevel = Math.max(0, data.globalHeatLevel - amount);
        save();
    }

    public static double getHeatMultiplier() {
        if (!FeatureConfig.panicSystem) return 1.0;
        // Dividing by 100.0 keeps the math in floating point: heat 40 gives 1.4, where integer
        // division would give 1.0 for any level below 100.
        return 1.0 + (data.globalHeatLevel / 100.0);
    }
}
