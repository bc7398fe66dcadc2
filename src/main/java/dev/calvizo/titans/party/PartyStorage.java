/*
 * Keeps party snapshots in a concurrent map keyed by leader UUID, and reads and writes them as one
 * JSON object whose keys are UUID strings. save writes the JSON to a temporary file in the same
 * directory and then moves it over the target, atomically when the file system allows it; load
 * first deletes temporary files that earlier runs left behind. maybeAutosave limits saves to one
 * per 60 seconds using lastAutosave, which save also updates.
 */
package dev.calvizo.titans.party;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.calvizo.titans.Titans;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PartyStorage {
    private static final String FILE = "config/titans/parties.json";
    private static final Path FILE_PATH = Path.of(FILE);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * ConcurrentHashMap rejects null keys and values, which is why put and load skip them.
     */
    private static final Map<UUID, PartyData> STORED = new ConcurrentHashMap<>();
    private static final long AUTOSAVE_INTERVAL_MS = 60_000;
    /**
     * Starting at 0 lets the first maybeAutosave save at once, unless a save has already run.
     */
    private static long lastAutosave = 0L;

    private PartyStorage() {
    }

    /**
     * Plain public fields that Gson fills by name; a JSON entry with no members key keeps the
     * empty set from the initializer.
     */
    public static final class PartyData {
        public UUID leader;
        public String name;
        public Set<UUID> members = new HashSet<>();
        public long totalDamage;
        public boolean lockedInBossFight;
    }

    public static void load() {
        // Deletes temporary files from interrupted saves before reading.
        cleanupTempFiles();
        Path path = Path.of(FILE);
        try {
            if (Files.exists(path)) {
                try (BufferedReader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    Type type = new TypeToken<Map<String, PartyData>>() {
                    }.getType();
                    Map<String, PartyData> raw = GSON.fromJson(r, type);
                    // The map is cleared only after parsing succeeds, so malformed JSON leaves the
                    // current entries in place.
                    STORED.clear();
                    if (raw != null) {
                        for (Map.Entry<String, PartyData> e : raw.entrySet()) {
                            try {
                                // Keys that are not valid UUIDs, and null values, are skipped
                                // without logging.
                                UUID leader = UUID.fromString(e.getKey());
                                if (e.getValue() != null) STORED.put(leader, e.getValue());
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            } else {
                // With no file yet, this creates the directory and writes the current map, which
                // is "{}" when it is empty.
                Files.createDirectories(path.getParent());
                save();
            }
            Titans.LOGGER.info("[Titans] Loaded {} stored parties", STORED.size());
        } catch (Exception e) {
            Titans.LOGGER.error("[Titans] Failed to load parties", e);
        }
    }

    public static void save() {
        // The timestamp is set before writing, so even a failed save pushes back the next autosave
        // by a full interval.
        lastAutosave = System.currentTimeMillis();
        Path target = Path.of(FILE);
        Path parent = target.getParent();
        Path tempFile = null;
        try {
            Map<String, PartyData> serializable = new LinkedHashMap<>();
            for (Map.Entry<UUID, PartyData> e : STORED.entrySet()) serializable.put(e.getKey().toString(), e.getValue());
            if (parent != null && !Files.exists(parent)) Files.createDirectories(parent);
            // Created in the target's own directory so the move is a rename on one file system;
            // the "parties" prefix and ".json.tmp" suffix match the cleanup glob.
            tempFile = Files.createTempFile(parent, "parties", ".json.tmp");
            Files.writeString(tempFile, GSON.toJson(serializable), StandardCharsets.UTF_8);
            try {
                // Clearing tempFile after the move keeps the finally block from deleting the file
                // that is now the target.
                Files.move(tempFile, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                tempFile = null;
            } catch (AtomicMoveNotSupportedException e) {
                // Fallback for file systems without atomic moves; the replacement is then not
                // atomic.
                Files.move(tempFile, target, StandardCopyOption.REPLACE_EXISTING);
                tempFile = null;
            }
        } catch (IOException e) {
            Titans.LOGGER.error("[Titans] Failed to save parties", e);
        } finally {
            // Deletes the temporary file only when writing or moving failed.
            if (tempFile != null) {
                try {
                    Files.deleteIfExists(tempFile);
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void cleanupTempFiles() {
        Path parent = Path.of("config", "titans");
        if (!Files.exists(parent)) return;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(parent, "parties*.json.tmp")) {
            for (Path entry : stream) Files.deleteIfExists(entry);
        } catch (IOException e) {
            Titans.LOGGER.error("[Titans] Failed to cleanup party temp files", e);
        }
    }

    public static void maybeAutosave() {
        long now = System.currentTimeMillis();
        // With the last save at 10,000 ms, a call at 65,000 ms does nothing (55,000 < 60,000),
        // while a call at 70,000 ms saves.
        if (now - lastAutosave >= AUTOSAVE_INTERVAL_MS) {
            save();
            lastAutosave = now;
        }
    }

    public static void ensureDirectory() {
        try {Path parent = FILE_PATH.getParent();
            if (parent != null && !Files.exists(parent)) {
                Files.createDirectories(parent);
                Titans.LOGGER.info("[Titans] Created party storage directory: {}", parent);
            }
        } catch (IOException e) {
            Titans.LOGGER.error("[Titans] Failed to create party storage directory", e);
        }
    }

    public static Map<UUID, PartyData> getAll() {
        // A live read-only view, so it reflects later put and remove calls.
        return Collections.unmodifiableMap(STORED);
    }

    public static void put(PartyData data) {
        // Null data, or data without a leader, is ignored; a second put for the same leader
        // replaces the first.
        if (data == null || data.leader == null) return;
        STORED.put(data.leader, data);
    }

    public static void remove(UUID leader) {
        if (leader == null) return;
        STORED.remove(leader);
    }
}
