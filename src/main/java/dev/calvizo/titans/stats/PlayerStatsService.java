/*
 * Keeps per-player and per-party stat records in two in-memory maps, creating a record on first
 * lookup, and persists both to one JSON file in which party keys carry a "party-" prefix. Callers
 * change records through the update methods. Cooldown, shard, XP and prestige changes call
 * maybeAutosave, which writes at most once per minute, while applyDecay and save write every time.
 * Shard methods act only while the economy flag is on, and the XP-changing methods only while the
 * rank system flag is on. Boss cooldowns are stored as absolute expiry times in epoch
 * milliseconds, and a global XP multiplier with an optional expiry scales each XP gain.
 */
package dev.calvizo.titans.stats;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.calvizo.titans.Titans;
import dev.calvizo.titans.config.EconConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages lifetime player stats and economy balances.
 * Handles loading and saving player_stats.json.
 */
public final class PlayerStatsService {

    /**
     * Relative path, so it resolves against the process working directory.
     */
    private static final String FILE = "config/titans/player_stats.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Mutable record that Gson writes field by field; the public field names are the JSON keys,
     * and the initializers give a fresh record its defaults.
     */
    public static final class Stats {
        public int bossesFought;
        public long totalDamage;
        public String lastKnownName = "Unknown";

        public int kills;
        public int firstHits;
        public int topDamageAwards;
        /**
         * get seeds this from EconConfig.startingBalance for new player records, while party
         * records created by getParty start at 0.
         */
        public long titanShards;
        
        public long titanXp;
        public int prestige;
        public String highestRankId;
        public int highestMastery;
        public Map<UUID, Long> xpContributions = new HashMap<>();
        /**
         * Maps a boss id to an absolute expiry time in epoch milliseconds.
         */
        public Map<String, Long> bossCooldowns = new HashMap<>();
        
        /**
         * Newest-first log of XP changes, trimmed to 50 entries each time an entry is added.
         */
        public List<String> xpLog = new ArrayList<>();
        /**
         * Epoch milliseconds of the last fight or damage; applyDecay compares it with a seven-day
         * window, and a new record counts as having just fought.
         */
        public long lastTitanFight = System.currentTimeMillis();
    }

    /**
     * Player records keyed by player UUID and saved under the bare UUID text.
     */
    private static final Map<UUID, Stats> STATS = new ConcurrentHashMap<>();
    /**
     * Party records keyed by the UUID passed to getParty and saved under "party-" plus that UUID.
     */
    private static final Map<UUID, Stats> PARTY_STATS = new ConcurrentHashMap<>();
    private static final long AUTOSAVE_INTERVAL_MS = 60_000;
    /**
     * Starts at 0, so the first maybeAutosave call always saves.
     */
    private static volatile long lastAutosave = 0;
    
    // Global event fields
    private static double globalXpMultiplier = 1.0;
    /**
     * Epoch milliseconds when the global XP event ends; -1 means no end, so the current multiplier
     * applies until it is replaced.
     */
    private static long globalXpEventExpiry = -1;

    private PlayerStatsService() {}

    /**
     * Removes an expired entry as a side effect, so stale bosses do not build up; like every
     * accessor here, it creates the player record if absent.
     */
    public static boolean isOnCooldown(UUID playerId, String bossId) {
        if (playerId == null || bossId == null) return false;
        Long expiry = get(playerId).bossCooldowns.get(bossId);
        if (expiry == null) return false;
        if (System.currentTimeMillis() >= expiry) {
            get(playerId).bossCooldowns.remove(bossId);
            return false;
        }
        return true;
    }

    /**
     * Whole seconds left, rounded down by integer division, so 2,500 ms left returns 2; a missing
     * or expired entry gives 0.
     */
    public static long getCooldownRemaining(UUID playerId, String bossId) {
        if (playerId == null || bossId == null) return 0;
        Long expiry = get(playerId).bossCooldowns.get(bossId);
        if (expiry == null) return 0;
        long remain = expiry - System.currentTimeMillis();
        return Math.max(0, remain / 1000);
    }

    /**
     * The long multiplier keeps large second counts from overflowing int; zero or negative
     * durations are ignored and do not clear an existing cooldown.
     */
    public static void setCooldown(UUID playerId, String bossId, int seconds) {
        if (playerId == null || bossId == null || seconds <= 0) return;
        get(playerId).bossCooldowns.put(bossId, System.currentTimeMillis() + (seconds * 1000L));
        maybeAutosave();
    }

    public static void resetCooldown(UUID playerId, String bossId) {
        if (playerId == null || bossId == null) return;
        get(playerId).bossCooldowns.remove(bossId);
        maybeAutosave();
    }

    public static void resetAllCooldowns(UUID playerId) {
        if (playerId == null) return;
        get(playerId).bossCooldowns.clear();
        maybeAutosave();
    }

    /**
     * Both maps are cleared only after the JSON parses, so a parse error keeps the data already in
     * memory. Entries with a null value or a key that is not a valid UUID are skipped one at a
     * time. When the file is absent, its directories are created and save writes the current maps.
     * Errors are logged, not thrown.
     */
    public static void load() {
        Path path = Path.of(FILE);
        try {
            if (Files.exists(path)) {
                try (BufferedReader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    Type type = new TypeToken<Map<String, Stats>>(){}.getType();
                    Map<String, Stats> raw = GSON.fromJson(r, type);
                    STATS.clear();
                    PARTY_STATS.clear();
                    if (raw != null) {
                        for (var e : raw.entrySet()) {
                            try {
                                String key = e.getKey();
                                var value = e.getValue();
                                if (value == null) continue;

                                // "party-" has six characters, so substring(6) leaves the UUID
                                // text.
                                if (key.startsWith("party-")) {
                                    UUID id = UUID.fromString(key.substring(6));
                                    PARTY_STATS.put(id, value);
                                } else {
                                    UUID id = UUID.fromString(key);
                                    STATS.put(id, value);
                                }
                            } catch (Exception ignored) {}
                        }
                    }
                }
            } else {
                Files.createDirectories(path.getParent());
                save();
            }
            Titans.LOGGER.info("[Titans] Loaded {} player stats and {} party stats", STATS.size(), PARTY_STATS.size());
        } catch (Exception e) {
            Titans.LOGGER.error("[Titans] Failed to load stats", e);
        }
    }

    /**
     * Writes players first, then parties with the prefix, and replaces the whole file; it relies
     * on the parent directory that load creates. IOException is logged, not thrown.
     */
    public static void save() {
        try {
            Map<String, Stats> serializable = new LinkedHashMap<>();
            for (var e : STATS.entrySet()) {
                serializable.put(e.getKey().toString(), e.getValue());
            }
            for (var e : PARTY_STATS.entrySet()) {
                serializable.put("party-" + e.getKey().toString(), e.getValue());
            }
            Files.writeString(Path.of(FILE), GSON.toJson(serializable), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            Titans.LOGGER.error("[Titans] Failed to save stats", e);
        }
    }

    /**
     * Throttles writes to one per AUTOSAVE_INTERVAL_MS, so changes made in between reach disk only
     * with a later save. lastAutosave moves forward even when the write failed, because save logs
     * its errors instead of throwing.
     */
    public static void maybeAutosave() {
        long now = System.currentTimeMillis();
        if (now - lastAutosave >= AUTOSAVE_INTERVAL_MS) {
            save();
            lastAutosave = now;
        }
    }

    /**
     * Never returns null for a non-null id. Read-only queries also go through here, so they create
     * records that later saves will write.
     */
    public static Stats get(UUID playerId) {
        return STATS.computeIfAbsent(playerId, k -> {
            var s = new Stats();
            s.titanShards = EconConfig.startingBalance;
            return s;
        });
    }

    /**
     * Also stamps lastTitanFight, which restarts the inactivity decay clock; this change waits for
     * the next save.
     */
    public static void addDamage(UUID playerId, long dmg) {
        if (playerId == null || dmg <= 0) return;
        get(playerId).totalDamage += dmg;
        get(playerId).lastTitanFight = System.currentTimeMillis();
    }

    public static void updateName(UUID playerId, String name) {
        if (playerId == null || name == null || name.isBlank()) return;
        get(playerId).lastKnownName = name;
    }

    public static void addBossFight(UUID playerId) {
        if (playerId == null) return;
        get(playerId).bossesFought++;
        get(playerId).lastTitanFight = System.currentTimeMillis();
    }

    public static void addKill(UUID playerId) {
        if (playerId == null) return;
        get(playerId).kills++;
    }

    public static void addFirstHit(UUID playerId) {
        if (playerId == null) return;
        get(playerId).firstHits++;
    }

    public static void addTopDamage(UUID playerId) {
        if (playerId == null) return;
        get(playerId).topDamageAwards++;
    }

    /**
     * Returns 0 while the economy flag is off, whatever balance is stored.
     */
    public static long getShards(UUID playerId) {
        if (!dev.calvizo.titans.config.FeatureConfig.economy) return 0;
        if (playerId == null) return 0;
        return get(playerId).titanShards;
    }

    /**
     * Negative amounts are clamped to 0.
     */
    public static void setShards(UUID playerId, long amount) {
        if (!dev.calvizo.titans.config.FeatureConfig.economy) return;
        if (playerId == null) return;
        get(playerId).titanShards = Math.max(0, amount);
        maybeAutosave();
    }

    public static void addShards(UUID playerId, long amount) {
        if (!dev.calvizo.titans.config.FeatureConfig.economy) return;
        if (playerId == null || amount <= 0) return;
        get(playerId).titanShards += amount;
        maybeAutosave();
    }

    /**
     * All or nothing: when the balance is below amount nothing changes and false is returned, so
     * the balance never goes negative here.
     */
    public static boolean takeShards(UUID playerId, long amount) {
        if (!dev.calvizo.titans.config.FeatureConfig.economy) return false;
        if (playerId == null || amount <= 0) return false;
        var s = get(playerId);
        if (s.titanShards < amount) return false;
        s.titanShards -= amount;
        maybeAutosave();
        return true;
    }

    public static long getXp(UUID playerId) {
        if (playerId == null) return 0;
        return get(playerId).titanXp;
    }

    public static void setXp(UUID playerId, long amount) { setXp(playerId, amount, false); }

    /**
     * With party set, the record is the party's (getParty, keyed by its leader), not the player's.
     */
    public static void setXp(UUID playerId, long amount, boolean party) {
        // Sets the value directly, clamped at 0, with no log entry and no prestige or event
        // multiplier.
        if (!dev.calvizo.titans.config.FeatureConfig.rankSystem) return;
        if (playerId == null) return;
        (party ? getParty(playerId) : get(playerId)).titanXp = Math.max(0, amount);
        maybeAutosave();
    }

    public static int getPrestige(UUID playerId) {
        if (playerId == null) return 0;
        return get(playerId).prestige;
    }

    public static void setPrestige(UUID playerId, int level) {
        if (playerId == null) return;
        get(playerId).prestige = Math.max(0, level);
        maybeAutosave();
    }

    public static void addXp(UUID playerId, long amount, String reason) { addXp(playerId, amount, reason, false); }

    /**
     * Logs the raw amount but adds it scaled by prestige and the global multiplier. Example: 100
     * XP at prestige 2 during a 2.0 event gives 1.2 * 2.0 = 2.4, so 240 is added while the log
     * reads +100.
     */
    public static void addXp(UUID playerId, long amount, String reason, boolean party) {
        if (!dev.calvizo.titans.config.FeatureConfig.rankSystem) return;
        if (playerId == null || amount <= 0) return;
        var s = party ? getParty(playerId) : get(playerId);
        
        // Inserting at index 0 keeps the newest entry first, and the trim loop then drops the
        // oldest beyond 50; the timestamp uses the JVM default time zone.
        s.xpLog.add(0, "[" + new java.text.SimpleDateFormat("MM/dd HH:mm").format(new java.util.Date()) + "] +" + amount + " XP: " + reason);
        while (s.xpLog.size() > 50) s.xpLog.remove(50);

        // 1 + (0.1 * prestige) multiplier + Global Event
        double multiplier = 1.0 + (s.prestige * 0.1);
        
        // Applies when the event has no end (-1) or has not yet ended; at the default 1.0 it
        // changes nothing.
        if (globalXpEventExpiry == -1 || System.currentTimeMillis() < globalXpEventExpiry) {
            multiplier *= globalXpMultiplier;
        }
        
        // Rounds up a real fraction only: 100 XP at prestige 1 is 110, not 111 from 110.00000000000001.
        long boosted = (long) Math.ceil(amount * multiplier - 1e-9);
        
        s.titanXp += boosted;
        maybeAutosave();
    }

    public static void takeXp(UUID playerId, long amount, String reason) { takeXp(playerId, amount, reason, false); }

    /**
     * Subtracts the exact amount with no multiplier and clamps at 0; the log shows the requested
     * amount even when less was removed.
     */
    public static void takeXp(UUID playerId, long amount, String reason, boolean party) {
        if (!dev.calvizo.titans.config.FeatureConfig.rankSystem) return;
        if (playerId == null || amount <= 0) return;
        var s = party ? getParty(playerId) : get(playerId);
        s.titanXp = Math.max(0, s.titanXp - amount);
        s.xpLog.add(0, "[" + new java.text.SimpleDateFormat("MM/dd HH:mm").format(new java.util.Date()) + "] -" + amount + " XP: " + reason);
        while (s.xpLog.size() > 50) s.xpLog.remove(50);
        maybeAutosave();
    }

    /**
     * Any record whose last fight is more than seven days old loses 5% of its XP, truncated, so
     * totals below 20 never decay. Example: 1,000 XP loses 50 and drops to 950. lastTitanFight is
     * not updated, so each further call takes another 5%.
     */
    public static void applyDecay() {
        // Seven days in milliseconds: 604,800,000.
        long decayTime = 7L * 24 * 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        
        for (var s : STATS.values()) {
            if (now - s.lastTitanFight > decayTime) {
                long decayAmount = (long) (s.titanXp * 0.05);
                if (decayAmount > 0) {
                    s.titanXp -= decayAmount;
                    s.xpLog.add(0, "[" + new java.text.SimpleDateFormat("MM/dd HH:mm").format(new java.util.Date()) + "] -" + decayAmount + " XP: Inactivity Decay");
                    while (s.xpLog.size() > 50) s.xpLog.remove(50);
                }
            }
        }
        // Applies the same rule to party records before the save that always follows.
        for (var s : PARTY_STATS.values()) {
            if (now - s.lastTitanFight > decayTime) {
                long decayAmount = (long) (s.titanXp * 0.05);
                if (decayAmount > 0) {
                    s.titanXp -= decayAmount;
                    s.xpLog.add(0, "[" + new java.text.SimpleDateFormat("MM/dd HH:mm").format(new java.util.Date()) + "] -" + decayAmount + " XP: Inactivity Decay");
                    while (s.xpLog.size() > 50) s.xpLog.remove(50);
                }
            }
        }
        save();
    }

    /**
     * A non-positive duration stores -1, so the multiplier lasts until replaced; minutes are
     * converted through long to avoid int overflow.
     */
    public static void setGlobalXpEvent(double multiplier, int durationMinutes) {
        globalXpMultiplier = multiplier;
        globalXpEventExpiry = (durationMinutes <= 0) ? -1 : System.currentTimeMillis() + ((long)durationMinutes * 60 * 1000);
    }

    /**
     * Lazily resets an ended event to 1.0 with no end. addXp checks the expiry itself, so it
     * ignores an ended multiplier even before this runs.
     */
    public static double getGlobalXpMultiplier() {
        if (globalXpEventExpiry != -1 && System.currentTimeMillis() > globalXpEventExpiry) {
            globalXpMultiplier = 1.0;
            globalXpEventExpiry = -1;
        }
        return globalXpMultiplier;
    }

    /**
     * -1 means the event has no end; otherwise whole seconds left, or 0 once it has passed.
     */
    public static long getGlobalXpEventRemaining() {
        if (globalXpEventExpiry == -1) return -1;
        long remain = globalXpEventExpiry - System.currentTimeMillis();
        return Math.max(0, remain / 1000);
    }

    /**
     * Read-only view of the live map, so it shows later changes, and the Stats values inside can
     * still be changed.
     */
    public static Map<UUID, Stats> getAllPlayers() {
        return Collections.unmodifiableMap(STATS);
    }

    /**
     * Unlike player records, new party records start with 0 shards.
     */
    public static Stats getParty(UUID partyId) {
        return PARTY_STATS.computeIfAbsent(partyId, k -> new Stats());
    }

    /**
     * Calls getParty twice; the second call returns the record the first one created.
     */
    public static void addPartyDamage(UUID partyId, long dmg) {
        if (partyId == null || dmg <= 0) return;
        getParty(partyId).totalDamage += dmg;
        getParty(partyId).lastTitanFight = System.currentTimeMillis();
    }

    public static void updatePartyName(UUID partyId, String name) {
        if (partyId == null || name == null || name.isBlank()) return;
        getParty(partyId).lastKnownName = name;
    }

    public static void addPartyBossFight(UUID partyId) {
        if (partyId == null) return;
        getParty(partyId).bossesFought++;
        getParty(partyId).lastTitanFight = System.currentTimeMillis();
    }

    public static void addPartyKill(UUID partyId) {
        if (partyId == null) return;
        getParty(partyId).kills++;
    }

    public static void addPartyFirstHit(UUID partyId) {
        if (partyId == null) return;
        getParty(partyId).firstHits++;
    }

    public static void addPartyTopDamage(UUID partyId) {
        if (partyId == null) return;
        getParty(partyId).topDamageAwards++;
    }

    public static Map<UUID, Stats> getAllParties() {
        return Collections.unmodifiableMap(PARTY_STATS);
    }
}
