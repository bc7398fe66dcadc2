/*
 * Loads timed invasion events from JSON files in a config folder into a shared map, then reports
 * which events are running now and how they scale an invader's spawn chance. loadAll must run
 * first. It clears the map, writes two disabled example files when the folder holds no JSON, then
 * parses each *.json into an InvasionEventConfig keyed by its lowercased file name.
 * getActiveEvents filters that map by two feature flags, each event's enabled switch and its
 * optional time window. getSpawnChanceMultiplier multiplies together the multipliers of the active
 * events that match.
 */
package dev.calvizo.titans.invader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.calvizo.titans.Titans;
import dev.calvizo.titans.config.FeatureConfig;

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
import java.util.concurrent.ConcurrentHashMap;

public final class InvasionEventManager {

    /**
     * Relative path, so it resolves against the process working directory.
     */
    private static final String DIR = "config/titans/invasion_events";

    /**
     * Keyed by lowercased file name without extension; ConcurrentHashMap lets callers iterate
     * while loadAll clears and refills it.
     */
    private static final Map<String, InvasionEventConfig> EVENTS = new ConcurrentHashMap<>();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private InvasionEventManager() {}

    /* ============================================================
     * EVENT CONFIG
     * ============================================================ */

    public static class InvasionEventConfig {
        /**
         * Gson builds instances through the no-argument constructor, so these starting values
         * remain for any key a file leaves out; a file without "enabled" stays off.
         */
        public String name = "Default Event";
        public boolean enabled = false;
        /**
         * Epoch milliseconds; zero on either bound leaves that side of the window open.
         */
        public long startTimeMillis = 0;
        public long endTimeMillis = 0;

        /**
         * Invader ids are matched as exact, case-sensitive strings, and the entry "ALL" matches
         * every invader.
         */
        public List<String> targetInvaders = new ArrayList<>();
        public double spawnChanceMultiplier = 2.0;
        public double globalDamageMultiplier = 1.0;

        public String globalWeatherLock = "none";

        public String announcementMessage = "&d[EVENT] A new era begins!";
    }

    public static void loadAll() {
        // Clearing first drops events whose files were deleted; until the puts below run, callers
        // see no events.
        EVENTS.clear();

        try {
            Path dir = Path.of(DIR);
            Files.createDirectories(dir);

            // This first pass only checks for any .json name, so the examples are written only
            // into a folder with no JSON and never overwrite user files.
            boolean hasJson = false;
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
                for (Path p : ds) {
                    if (p.getFileName().toString().endsWith(".json")) {
                        hasJson = true;
                        break;
                    }
                }
            }

            if (!hasJson) {
                // Both examples set enabled to false, so they load but stay inactive until edited.
                writeExample(dir.resolve("event_deep_sea.json"), ExampleEvents.DEEP_SEA);
                writeExample(dir.resolve("event_dragon_week.json"), ExampleEvents.DRAGON_WEEK);
            }

            // Each file is parsed inside its own try, so a malformed file is logged and skipped
            // while the rest still load.
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.json")) {
                for (Path p : ds) {
                    try (BufferedReader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                        InvasionEventConfig cfg = GSON.fromJson(r, InvasionEventConfig.class);
                        // Gson returns null for an empty file, which is skipped without a log.
                        if (cfg == null) continue;

                        // Example: Event_Dragon_Week.json becomes event_dragon_week; two files
                        // that match after lowercasing leave only the last one read.
                        String id = p.getFileName().toString()
                                .replace(".json", "")
                                .toLowerCase(Locale.ROOT);
                        EVENTS.put(id, cfg);
                    } catch (Exception e) {
                        Titans.LOGGER.error("[Titans] Failed to parse invasion event {}", p, e);
                    }
                }
            }

            Titans.LOGGER.info("[Titans] Loaded {} invasion events", EVENTS.size());

        } catch (IOException e) {
            // Reached when the folder cannot be created or listed, or an example cannot be
            // written; events put before the failure stay loaded.
            Titans.LOGGER.error("[Titans] Failed loading invasion events", e);
        }
    }

    /**
     * CREATE with TRUNCATE_EXISTING makes a new file or replaces the contents of an existing one.
     */
    private static void writeExample(Path file, String json) throws IOException {
        Files.writeString(file, json, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);
    }

    /* ============================================================
     * ACTIVE EVENT LOGIC
     * ============================================================ */

    public static List<InvasionEventConfig> getActiveEvents() {
        // Both the invader feature and the event feature must be on; otherwise no event counts as
        // active, whatever its file says.
        if (!FeatureConfig.invaders) return Collections.emptyList();
        if (!FeatureConfig.invasionEvents) return Collections.emptyList();

        long now = System.currentTimeMillis();
        List<InvasionEventConfig> active = new ArrayList<>();

        for (InvasionEventConfig event : EVENTS.values()) {
            if (!event.enabled) continue;

            boolean timeValid = true;
            // The window includes both ends: with start 1000 and end 2000, now 1000 and now 2000
            // are active and 2001 is not.
            if (event.startTimeMillis != 0 && now < event.startTimeMillis) timeValid = false;
            if (event.endTimeMillis != 0 && now > event.endTimeMillis) timeValid = false;

            if (timeValid) {
                active.add(event);
            }
        }

        return active;
    }

    public static double getSpawnChanceMultiplier(String invaderId) {
        double mult = 1.0;
        // getActiveEvents reads the clock again and builds a new list on each call.
        for (InvasionEventConfig event : getActiveEvents()) {
            // Matching events compound: active events at 5.0 and 3.0 give 15.0, and with no match
            // the result stays 1.0.
            if (event.targetInvaders.contains(invaderId) || event.targetInvaders.contains("ALL")) {
                mult *= event.spawnChanceMultiplier;
            }
        }
        return mult;
    }

    /* ============================================================
     * EXAMPLES
     * ============================================================ */

    static final class ExampleEvents {

        /**
         * Written verbatim by loadAll; its keys match InvasionEventConfig's fields.
         */
        static final String DEEP_SEA = """
{
  "name": "The Deep Sea Week",
  "enabled": false,
  "startTimeMillis": 0,
  "endTimeMillis": 0,
  "targetInvaders": ["invader_kyogre"],
  "spawnChanceMultiplier": 5.0,
  "globalDamageMultiplier": 0.8,
  "globalWeatherLock": "RAIN",
  "announcementMessage": "&b[EVENT] The oceans rise! Kyogre sightings have drastically increased."
}
""";

        static final String DRAGON_WEEK = """
{
  "name": "Era of Dragons",
  "enabled": false,
  "startTimeMillis": 0,
  "endTimeMillis": 0,
  "targetInvaders": ["invader_rayquaza"],
  "spawnChanceMultiplier": 3.0,
  "globalDamageMultiplier": 1.0,
  "globalWeatherLock": "none",
  "announcementMessage": "&c[EVENT] Dragons fill the sky. Be prepared."
}
""";
    }
}
