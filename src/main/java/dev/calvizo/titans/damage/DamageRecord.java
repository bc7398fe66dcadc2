/*
 * Accumulates one player's contribution against a single boss: addDamage adds damage and counts
 * the hit, and addSupport adds support points, counts the action and keeps a running total for
 * each category. Both methods ignore amounts of zero or less, so counters and timestamps change
 * only for real contributions. The no-argument constructor leaves the UUID and name null and the
 * counters at zero, with an empty breakdown map.
 */
package dev.calvizo.titans.damage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class DamageRecord {
    public UUID   playerUuid;     // player UUID
    public String lastKnownName;  // last seen name
    public long   totalDamage;    // cumulative damage to the boss
    public int    hits;           // count of hits that landed
    public long   lastHitAt;      // epoch ms
    public long totalSupport;           // cumulative support points
    public int  supportActions;         // number of successful support actions
    public long lastSupportAt;          // epoch ms
    /**
     * Points per support category, kept in the order each category was first used.
     */
    public Map<String, Long> supportBreakdown = new LinkedHashMap<>();

    public DamageRecord() {}

    public DamageRecord(UUID uuid, String name) {
        this.playerUuid = uuid;
        this.lastKnownName = name;
        this.totalDamage = 0L;
        this.hits = 0;
        // The hit time is set at creation even before any hit lands, while lastSupportAt stays 0
        // until the first support action.
        this.lastHitAt = System.currentTimeMillis();
        this.totalSupport = 0L;
        this.supportActions = 0;
        this.lastSupportAt = 0L;
    }

    public void addDamage(long amt) {
        if (amt <= 0) return;
        this.totalDamage = Math.min(Long.MAX_VALUE, this.totalDamage + amt);
        this.hits++;
        this.lastHitAt = System.currentTimeMillis();
    }

    public void addSupport(long points, String category) {
        if (points <= 0) return;
        this.totalSupport = Math.min(Long.MAX_VALUE, this.totalSupport + points);
        this.supportActions++;
        this.lastSupportAt = System.currentTimeMillis();
        // A null or blank category is filed under "support", so addSupport(90, " ") followed by
        // addSupport(10, null) leaves support=100.
        String key = category == null || category.isBlank() ? "support" : category;
        this.supportBreakdown.merge(key, points, Long::sum);
    }

}
