package dev.calvizo.titans.damage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DamageLog {

    /**
     * Boss identity for one log. endedAt stays null until finishLog stamps it, so a null value
     * marks a log still being written by autosave.
     */
    public static class BossMeta {
        public String bossId;
        public String name;
        public String species;
        public int    level;
        public int    shadowMaxHp;
        public UUID   entityUuid;  // boss entity UUID
        public long   spawnedAt;   // epoch ms
        public Long   endedAt;     // epoch ms (null while active)
    }

    public BossMeta boss = new BossMeta();

    /** One row per player who damaged or supported against the boss. */
    public List<DamageRecord> participants = new ArrayList<>();

    /** Cached roll-up totals (recomputed when the log is finished). */
    public long totalDamage;   // sum of participant.totalDamage
    public long totalSupport;  // sum of participant.totalSupport
    public int uniquePlayers;  // participants.size()

    /** Autosave bookkeeping (not serialized). */
    public transient volatile boolean dirty = true;
    public transient long lastSavedAt = 0L;

    /**
     * Rebuilds the roll-up from participants and replaces the running totals kept during the
     * fight. An empty list yields zeros.
     */
    public void recomputeTotals() {
        long d = 0L, s = 0L;
        for (DamageRecord r : participants) {
            d += r.totalDamage;
            s += r.totalSupport;
        }
        this.totalDamage = d;
        this.totalSupport = s;
        this.uniquePlayers = participants.size();
    }
}
