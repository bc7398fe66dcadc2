/*
 * Tallies damage and support per boss entity UUID in static concurrent maps that the server thread
 * and an autosave thread share. startLog creates a DamageLog and fresh per-boss maps. recordDamage
 * and recordSupport then update the log's per-player records, the flat per-player maps used by the
 * scoreboard and rankings, and the player or party stats. finishLog removes the log, stamps its
 * end time, recomputes the totals and writes the final JSON report, and clear drops the per-boss
 * maps. autosaveAll writes partial reports on one background thread while fights go on.
 */
package dev.calvizo.titans.damage;

import dev.calvizo.titans.Titans;
import dev.calvizo.titans.boss.BossSpawner;
import dev.calvizo.titans.config.TitanBossConfig;
import dev.calvizo.titans.party.Party;
import dev.calvizo.titans.party.PartyManager;
import dev.calvizo.titans.party.PartyStorage;
import dev.calvizo.titans.rewards.RewardService;
import dev.calvizo.titans.stats.PlayerStatsService;
import dev.calvizo.titans.util.ColorTranslator;
import dev.calvizo.titans.util.FileIO;

import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Central in-memory damage/support tally per active boss.
 */
public final class DamageService {

    /**
     * Holds a log only between startLog and finishLog; with no log present, damage and support
     * still reach the flat maps and the stats.
     */
    private static final Map<UUID, DamageLog> ACTIVE = new ConcurrentHashMap<>();

    /** Per-boss damage map. */
    private static final Map<UUID, Map<UUID, Long>> BOSS_DAMAGE = new ConcurrentHashMap<>();

    /** Per-boss support map, kept separate from damage. */
    private static final Map<UUID, Map<UUID, Long>> BOSS_SUPPORT = new ConcurrentHashMap<>();

    /** First player to hit. */
    private static final Map<UUID, UUID> FIRST_DAMAGER = new ConcurrentHashMap<>();

    /** Participants who joined/hit the fight. */
    private static final Map<UUID, Set<UUID>> PARTICIPANTS = new ConcurrentHashMap<>();

    /** Scoreboard throttle. */
    private static final Map<UUID, Long> LAST_SCOREBOARD_UPDATE = new ConcurrentHashMap<>();

    /** Cached check for whether a boss should grant shared party damage/kills. */
    private static final Map<UUID, Boolean> PARTY_DAMAGE_ENABLED = new ConcurrentHashMap<>();

    /**
     * Per-boss index from player UUID to the same DamageRecord object held in that log's
     * participants list, so lookups avoid scanning the list; both must always point at the same
     * records.
     */
    private static final Map<UUID, Map<UUID, DamageRecord>> RECORD_INDEX = new ConcurrentHashMap<>();

    /**
     * Reports go to BASE_DIR/<sanitized bossId>/.
     */
    private static final String BASE_DIR = "config/titans/reports";
    private static final long AUTOSAVE_INTERVAL_MS = 60_000;
    /**
     * Time autosaveAll last scheduled a save, used to space saves at least AUTOSAVE_INTERVAL_MS
     * apart.
     */
    private static long lastAutosave = 0;

    private DamageService() {}

    /**
     * Calling this again for the same UUID replaces every per-boss map, so all tallies restart and
     * the first damager is forgotten. The party-damage flag is read from the boss config once
     * here.
     */
    public static void startLog(UUID bossEntityUuid, String bossId, String name, String species, int level, int shadowMaxHp) {
        DamageLog log = new DamageLog();
        log.boss.bossId      = (bossId != null && !bossId.isEmpty()) ? bossId : "unknown";
        log.boss.name        = (name != null && !name.isEmpty()) ? name : species;
        log.boss.species     = (species == null) ? "unknown" : species;
        // Level and HP are clamped to at least 1, so a level of 0 is stored as 1.
        log.boss.level       = Math.max(1, level);
        log.boss.shadowMaxHp = Math.max(1, shadowMaxHp);
        log.boss.entityUuid  = bossEntityUuid;
        log.boss.spawnedAt   = System.currentTimeMillis();
        ACTIVE.put(bossEntityUuid, log);

        BOSS_DAMAGE.put(bossEntityUuid, new ConcurrentHashMap<>());
        BOSS_SUPPORT.put(bossEntityUuid, new ConcurrentHashMap<>());
        FIRST_DAMAGER.remove(bossEntityUuid);
        PARTICIPANTS.put(bossEntityUuid, ConcurrentHashMap.newKeySet());
        RECORD_INDEX.put(bossEntityUuid, new ConcurrentHashMap<>());
        PARTY_DAMAGE_ENABLED.put(bossEntityUuid, bossHasPartyRewards(log.boss.bossId));

        Titans.LOGGER.info("[Titans] Damage log started for {} ({}) HP={}", log.boss.name, log.boss.species, log.boss.shadowMaxHp);
    }

    public static void recordDamage(UUID bossEntityUuid, UUID playerUuid, String name, long amount, long remainingShadowHp) {
        if (amount <= 0 || playerUuid == null) return;

        DamageLog log = ACTIVE.get(bossEntityUuid);

        // A single hit is capped at the boss's shadow max HP: a 5000 hit on a boss with 3000 HP is
        // recorded as 3000. Without an active log, no cap applies.
        long maxCap = (log != null) ? log.boss.shadowMaxHp : Long.MAX_VALUE;
        long allowed = Math.max(0, Math.min(amount, maxCap));
        if (allowed <= 0) return;

        // putIfAbsent keeps whoever landed the first hit; later hits never replace them.
        FIRST_DAMAGER.putIfAbsent(bossEntityUuid, playerUuid);
        markParticipant(bossEntityUuid, playerUuid, name);

        // Party damage is credited to the party and to its leader's party stats in place of the
        // player's personal damage stats, never to both.
        boolean countAsPartyDamage = shouldCountAsPartyDamage(bossEntityUuid, playerUuid);

        if (countAsPartyDamage) {
            Party party = PartyManager.getParty(playerUuid);
            if (party != null) {
                party.addDamage(playerUuid, allowed);
                party.markDirty();
                PlayerStatsService.addPartyDamage(party.getLeader(), allowed);
                PlayerStatsService.updatePartyName(party.getLeader(), party.getName());
            }
        } else {
            PlayerStatsService.addDamage(playerUuid, allowed);
            PlayerStatsService.updateName(playerUuid, name);
        }

        // Log totals are kept up to date one hit at a time so partial saves show current figures;
        // finishLog recomputes them from the records.
        if (log != null) {
            DamageRecord rec = getOrCreateRecord(bossEntityUuid, log, playerUuid, name);
            if (name != null && !name.isBlank()) rec.lastKnownName = name;
            rec.addDamage(allowed);
            log.totalDamage = Math.min(Long.MAX_VALUE, log.totalDamage + allowed);
            log.uniquePlayers = log.participants.size();
            log.dirty = true;
        }

        // The flat map is updated whether or not a log exists, and it feeds the scoreboard, the
        // rankings and the getters.
        BOSS_DAMAGE.computeIfAbsent(bossEntityUuid, k -> new ConcurrentHashMap<>())
                .merge(playerUuid, allowed, Long::sum);

        updateScoreboardThrottled(bossEntityUuid, false);
    }

    public static void recordSupport(UUID bossEntityUuid, UUID playerUuid, String name, long points, String category) {
        if (points <= 0 || playerUuid == null) return;

        DamageLog log = ACTIVE.get(bossEntityUuid);
        markParticipant(bossEntityUuid, playerUuid, name);
        PlayerStatsService.updateName(playerUuid, name);

        if (log != null) {
            DamageRecord rec = getOrCreateRecord(bossEntityUuid, log, playerUuid, name);
            if (name != null && !name.isBlank()) rec.lastKnownName = name;
            rec.addSupport(points, category);
            log.totalSupport = Math.min(Long.MAX_VALUE, log.totalSupport + points);
            log.uniquePlayers = log.participants.size();
            log.dirty = true;
        }

        BOSS_SUPPORT.computeIfAbsent(bossEntityUuid, k -> new ConcurrentHashMap<>())
                .merge(playerUuid, points, Long::sum);

        updateScoreboardThrottled(bossEntityUuid, false);
    }

    public static void updateScoreboardNow(UUID bossEntityUuid) {
        updateScoreboardThrottled(bossEntityUuid, true);
    }

    /**
     * Unforced updates run at most once per second per boss: hits at t=0, t=400 and t=1000 ms
     * refresh the scoreboard at 0 and 1000 only. The timestamp is stored even when no active boss
     * is found.
     */
    private static void updateScoreboardThrottled(UUID bossEntityUuid, boolean force) {
        if (bossEntityUuid == null) return;

        long now = System.currentTimeMillis();
        if (!force) {
            Long last = LAST_SCOREBOARD_UPDATE.get(bossEntityUuid);
            if (last != null && (now - last) < 1000L) return;
        }
        LAST_SCOREBOARD_UPDATE.put(bossEntityUuid, now);

        // The scoreboard is handed the live per-boss maps, not copies.
        BossSpawner.getActiveBossByAnyId(bossEntityUuid).ifPresent(titan -> {
            if (titan.scoreboard != null) {
                titan.scoreboard.update(
                        BOSS_DAMAGE.getOrDefault(bossEntityUuid, Collections.emptyMap()),
                        BOSS_SUPPORT.getOrDefault(bossEntityUuid, Collections.emptyMap())
                );
            }
        });
    }

    /**
     * Set.add returns true only the first time, so a player's boss-fight count, and their party
     * leader's, goes up once per boss until startLog or clear resets the set. Support actions
     * count toward this as well as hits.
     */
    private static void markParticipant(UUID bossEntityUuid, UUID playerUuid, @Nullable String name) {
        Set<UUID> participants = PARTICIPANTS.computeIfAbsent(bossEntityUuid, ignored -> ConcurrentHashMap.newKeySet());
        if (participants.add(playerUuid)) {
            PlayerStatsService.addBossFight(playerUuid);
            Party party = PartyManager.getParty(playerUuid);
            if (party != null) {
                PlayerStatsService.addPartyBossFight(party.getLeader());
                PlayerStatsService.updatePartyName(party.getLeader(), party.getName());
            }
        }
        if (name != null && !name.isBlank()) {
            PlayerStatsService.updateName(playerUuid, name);
        }
    }

    /**
     * The flag is normally cached by startLog. Without it, the flag is computed from the active
     * boss, and a boss that can't be found caches false for that UUID until clear or startLog.
     */
    public static boolean shouldCountAsPartyDamage(UUID bossEntityUuid, UUID playerUuid) {
        boolean bossSharesParty = PARTY_DAMAGE_ENABLED.computeIfAbsent(bossEntityUuid, id ->
                BossSpawner.getActiveBossByAnyId(id)
                        .map(titan -> bossHasPartyRewards(titan.bossId))
                        .orElse(false));
        if (!bossSharesParty) return false;

        return PartyManager.getParty(playerUuid) != null;
    }

    /**
     * True if any reward condition, upper-cased, contains "PARTY_": the PARTY_* conditions,
     * TOP_PARTY_DAMAGE and ALL_PARTY_MEMBERS. For example, " party_random" matches.
     */
    private static boolean bossHasPartyRewards(String bossId) {
        // An unknown boss id, whose config is null, counts as having no party rewards.
        TitanBossConfig cfg = BossSpawner.getBossConfig(bossId);
        if (cfg == null) return false;
        return RewardService.resolveRewardList(cfg).stream()
                .anyMatch(r -> r.condition != null
                        && r.condition.trim().toUpperCase(Locale.ROOT).contains("PARTY_"));
    }

    /**
     * The check is done twice: a fast lookup without a lock, then a second lookup under the log's
     * lock before creating, so concurrent callers share one record and participants gets no
     * duplicate. This is the same lock autosave holds while writing.
     */
    private static DamageRecord getOrCreateRecord(UUID bossEntityUuid, DamageLog log, UUID playerUuid, @Nullable String name) {
        Map<UUID, DamageRecord> index = RECORD_INDEX.computeIfAbsent(bossEntityUuid, ignored -> new ConcurrentHashMap<>());
        DamageRecord existing = index.get(playerUuid);
        if (existing != null) return existing;

        synchronized (log) {
            existing = index.get(playerUuid);
            if (existing != null) return existing;
            DamageRecord created = new DamageRecord(playerUuid, name);
            log.participants.add(created);
            index.put(playerUuid, created);
            return created;
        }
    }

    /**
     * The log is removed first, so a second call for the same boss returns early. The flat maps
     * and participant set stay in place, so rankings and getters still work until clear is called.
     */
    public static void finishLog(UUID bossEntityUuid, boolean defeated) {
        DamageLog log = ACTIVE.remove(bossEntityUuid);
        if (log == null) return;

        log.boss.endedAt = System.currentTimeMillis();
        // Replaces the running totals with sums over the records, and sets uniquePlayers to the
        // participant count.
        log.recomputeTotals();

        try {
            FileIO.writeJsonAtomic(finalPath(log), log);
            Titans.LOGGER.info("[Titans] Damage log written: {}", finalPath(log));
        } catch (IOException e) {
            Titans.LOGGER.error("[Titans] Failed to write final damage log", e);
        }

        // Final party flush, once per boss.
        PartyStorage.save();
    }

    /**
     * One daemon thread runs each save in turn, so two writes of the same file never overlap and a
     * pending save doesn't keep the JVM alive.
     */
    private static final ExecutorService SAVE_EXECUTOR =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "Titans-Autosave-Thread");
                t.setDaemon(true);
                return t;
            });

    /**
     * Two gates apply: scheduling happens at most once per 60 s, and each log is written only if
     * dirty and at least 60 s have passed since its own last save. The task reuses the `now`
     * captured here.
     */
    public static void autosaveAll() {
        long now = System.currentTimeMillis();
        if (now - lastAutosave < AUTOSAVE_INTERVAL_MS) return;
        lastAutosave = now;

        SAVE_EXECUTOR.submit(() -> {
            try {
                for (DamageLog log : ACTIVE.values()) {
                    if (log.dirty && (now - log.lastSavedAt) >= AUTOSAVE_INTERVAL_MS) {
                        // dirty is cleared before the write, so a hit recorded during it marks the
                        // log again; a failed write marks it again, to be retried next round.
                        log.dirty = false;
                        try {
                            // The log's lock keeps the server thread from adding a participant
                            // while the list is written.
                            synchronized (log) {
                                FileIO.writeJsonAtomic(partialPath(log), log);
                            }
                            log.lastSavedAt = now;
                        } catch (IOException e) {
                            log.dirty = true;
                            Titans.LOGGER.warn("[Titans] Autosave failed for {}", log.boss.name, e);
                        }
                    }
                }

                // Player stats and party storage are saved on the same thread after the logs. The
                // outer catch logs failures that would otherwise be lost in the Future that submit
                // returns and nothing reads.
                PlayerStatsService.maybeAutosave();
                PartyStorage.maybeAutosave();
            } catch (Exception e) {
                Titans.LOGGER.error("[Titans] Unexpected autosave failure", e);
            }
        });
    }

    /**
     * Returns a read-only view of the live map, so later hits show through it; an unknown boss
     * gives an empty map.
     */
    public static Map<UUID, Long> getDamageMapForBoss(UUID bossId) {
        Map<UUID, Long> m = BOSS_DAMAGE.get(bossId);
        return (m == null) ? Collections.emptyMap() : Collections.unmodifiableMap(m);
    }

    public static Map<UUID, Long> getSupportMapForBoss(UUID bossId) {
        Map<UUID, Long> m = BOSS_SUPPORT.get(bossId);
        return (m == null) ? Collections.emptyMap() : Collections.unmodifiableMap(m);
    }

    /**
     * Returns 0 when the boss has no damage map or the player has dealt no damage.
     */
    public static long getDamageForPlayer(UUID bossId, UUID playerId) {
        Map<UUID, Long> dmgMap = BOSS_DAMAGE.get(bossId);
        if (dmgMap == null || dmgMap.isEmpty()) return 0L;
        return dmgMap.getOrDefault(playerId, 0L);
    }

    public static long getSupportForPlayer(UUID bossId, UUID playerId) {
        Map<UUID, Long> supportMap = BOSS_SUPPORT.get(bossId);
        if (supportMap == null || supportMap.isEmpty()) return 0L;
        return supportMap.getOrDefault(playerId, 0L);
    }

    @Nullable
    public static UUID getFirstDamager(UUID bossEntityUuid) {
        return FIRST_DAMAGER.get(bossEntityUuid);
    }

    /**
     * Like recordDamage, this sets the first damager only if none is stored yet.
     */
    public static void recordFirstHit(UUID bossEntityUuid, UUID playerUuid) {
        if (bossEntityUuid == null || playerUuid == null) return;
        FIRST_DAMAGER.putIfAbsent(bossEntityUuid, playerUuid);
    }

    /**
     * Removes the per-boss tallies but not the entry in ACTIVE, which only finishLog removes.
     */
    public static void clear(UUID bossId) {
        BOSS_DAMAGE.remove(bossId);
        BOSS_SUPPORT.remove(bossId);
        FIRST_DAMAGER.remove(bossId);
        PARTICIPANTS.remove(bossId);
        LAST_SCOREBOARD_UPDATE.remove(bossId);
        PARTY_DAMAGE_ENABLED.remove(bossId);
        RECORD_INDEX.remove(bossId);
    }

    /**
     * Picks the player with the most damage and resolves the name in this order: online profile,
     * then the stored last-known name, then "Unknown (" plus the first 8 UUID characters.
     */
    public static String getTopDamagerName(MinecraftServer server, UUID bossId) {
        Map<UUID, Long> map = BOSS_DAMAGE.get(bossId);
        if (map == null || map.isEmpty()) return "None";

        return map.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(e -> {
                    ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
                    if (p != null) return p.getGameProfile().getName();
                    PlayerStatsService.Stats stats = PlayerStatsService.get(e.getKey());
                    return (stats != null && stats.lastKnownName != null)
                            ? stats.lastKnownName
                            : "Unknown (" + shortUuid(e.getKey()) + ")";
                })
                .orElse("None");
    }

    public static String getTopSupportName(MinecraftServer server, UUID bossId) {
        Map<UUID, Long> map = BOSS_SUPPORT.get(bossId);
        if (map == null || map.isEmpty()) return "None";

        // Same ranking as top damage, applied to support points, with the name resolved by
        // getPlayerName.
        return map.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(e -> getPlayerName(server, e.getKey()))
                .orElse("None");
    }

    /**
     * A null id gives "None". An offline player falls back to the stored name, and after that to a
     * short UUID label.
     */
    public static String getPlayerName(MinecraftServer server, @Nullable UUID id) {
        if (id == null) return "None";
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (p != null) return p.getGameProfile().getName();
        PlayerStatsService.Stats stats = PlayerStatsService.get(id);
        return (stats != null && stats.lastKnownName != null)
                ? stats.lastKnownName
                : "Unknown (" + shortUuid(id) + ")";
    }

    /**
     * Counts players who damaged or supported the boss; an unknown boss counts as 0.
     */
    public static int getParticipantCount(UUID bossId) {
        Set<UUID> p = PARTICIPANTS.get(bossId);
        return (p == null) ? 0 : p.size();
    }

    public static Set<UUID> getParticipantIds(UUID bossId) {
        Set<UUID> p = PARTICIPANTS.get(bossId);
        if (p == null || p.isEmpty()) return Collections.emptySet();
        return Collections.unmodifiableSet(p);
    }

    /**
     * Sorts by damage, highest first, and broadcasts the first n; n below 1 is treated as 1.
     * Offline names come from the full stats map, and a blank stored name falls back to "Unknown".
     */
    public static void broadcastTopN(MinecraftServer server, UUID bossId, int n, String title) {
        if (server == null) return;

        Map<UUID, Long> map = BOSS_DAMAGE.get(bossId);
        if (map == null || map.isEmpty()) return;

        List<Map.Entry<UUID, Long>> top = map.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
                .limit(Math.max(1, n))
                .collect(Collectors.toList());

        server.getPlayerList().broadcastSystemMessage(ColorTranslator.translateToComponent("&e" + (title == null ? "Top Damage" : title) + ":"), false);
        int rank = 1;
        for (var e : top) {
            String name = "Unknown";
            ServerPlayer sp = server.getPlayerList().getPlayer(e.getKey());
            if (sp != null) {
                name = sp.getGameProfile().getName();
            } else {
                PlayerStatsService.Stats stats = PlayerStatsService.getAllPlayers().get(e.getKey());
                if (stats != null && stats.lastKnownName != null && !stats.lastKnownName.isBlank()) {
                    name = stats.lastKnownName;
                }
            }
            server.getPlayerList().broadcastSystemMessage(ColorTranslator.translateToComponent("&7#" + rank + " &f" + name + " &8- &c" + e.getValue()), false);
            rank++;
        }
    }

    private static Path baseDir(DamageLog log) {
        return Path.of(BASE_DIR, sanitize(log.boss.bossId));
    }

    private static Path partialPath(DamageLog log) {
        // Partial and final reports share the prefix of spawn time, in yyyyMMdd_HHmmss on the
        // server's default time zone, plus the short boss UUID. The final file therefore sits next
        // to its partial, e.g. 20240101_120000_ab12cd34.json.
        String fn = safeTime(log.boss.spawnedAt) + "_" + shortUuid(log.boss.entityUuid) + ".partial.json";
        return baseDir(log).resolve(fn);
    }

    private static Path finalPath(DamageLog log) {
        String fn = safeTime(log.boss.spawnedAt) + "_" + shortUuid(log.boss.entityUuid) + ".json";
        return baseDir(log).resolve(fn);
    }

    /**
     * A new formatter is made on every call because SimpleDateFormat isn't thread-safe, and both
     * the autosave thread and the server thread reach this method.
     */
    private static String safeTime(long epoch) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(epoch));
    }

    /**
     * The first 8 characters of the canonical UUID string, which is its first hex group.
     */
    private static String shortUuid(UUID u) {
        return u.toString().substring(0, 8);
    }

    /**
     * Every character other than a letter, digit, dot, underscore or hyphen becomes an underscore,
     * e.g. "fire/titan" becomes "fire_titan", which keeps the boss id to a single folder name.
     */
    private static String sanitize(String s) {
        if (s == null) return "unknown";
        return s.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
