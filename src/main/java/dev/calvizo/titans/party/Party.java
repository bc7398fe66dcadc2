/*
 * Represents one party in memory: a fixed leader, a member set, a display name, per-player damage
 * totals with a running sum, a dirty flag and a boss-fight lock. Mutators that call markDirty also
 * copy the party's current fields into a PartyStorage entry keyed by the leader and request a
 * throttled autosave. The stored snapshot carries only the damage total, not the per-player map.
 */
package dev.calvizo.titans.party;

import dev.calvizo.titans.Titans;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Party {

    /**
     * Final because PartyStorage entries are keyed by this UUID, so the key stays stable for the
     * party's lifetime.
     */
    private final UUID leader;
    private final Set<UUID> members;
    private String name;

    /**
     * Per-player damage sums, kept only in memory; markDirty persists totalDamage but not this
     * map.
     */
    private final Map<UUID, Long> damage;
    private long totalDamage;

    private boolean dirty = false;

    private boolean lockedInBossFight;

    public Party(UUID leader, String name) {
        this.leader = leader;
        // A null or empty name falls back to "Party"; a whitespace-only name is kept as given
        // because only isEmpty is checked here.
        this.name = (name != null && !name.isEmpty()) ? name : "Party";
        this.members = new HashSet<>();
        // The leader starts as a member, so a new party always has one member.
        this.members.add(leader);
        this.damage = new HashMap<>();
        this.totalDamage = 0;
        this.lockedInBossFight = false;
    }

    public UUID getLeader() {
        return leader;
    }

    public Set<UUID> getMembers() {
        return Collections.unmodifiableSet(members);
    }

    public String getName() {
        return name;
    }

    public void setName(String newName) {
        // Null or blank names return silently; names rejected by PartyManager are logged and also
        // leave the name unchanged.
        if (newName == null || newName.isBlank()) return;
        if (!PartyManager.isNameAllowed(newName)) {
            Titans.LOGGER.warn("[Titans] Attempted to rename party to a disallowed name: {}", newName);
            return;
        }
        this.name = newName.trim();
        markDirty();

        // markDirty has already put a fresh snapshot under the leader, so this normally finds that
        // entry and rewrites its name; a second autosave request inside the throttle window does
        // not save again.
        PartyStorage.PartyData stored = PartyStorage.getAll().get(leader);
        if (stored != null) {
            stored.name = this.name;
            PartyStorage.put(stored);
            PartyStorage.maybeAutosave();
        }
        Titans.LOGGER.info("[Titans] Party renamed to {}", this.name);
    }

    public boolean isLockedInBossFight() {
        return lockedInBossFight;
    }

    public void setLockedInBossFight(boolean lockedInBossFight) {
        this.lockedInBossFight = lockedInBossFight;
    }

    /**
     * Builds a new PartyData from the current fields, copying members into a new set so later
     * membership changes do not alter the stored snapshot, and replaces any entry under the same
     * leader; errors are logged, not thrown.
     */
    public void markDirty() {
        this.dirty = true;
        try {
            PartyStorage.PartyData pd = new PartyStorage.PartyData();
            pd.leader = leader;
            pd.name = name;
            pd.members = new HashSet<>(members);
            pd.totalDamage = totalDamage;
            pd.lockedInBossFight = lockedInBossFight;
            PartyStorage.put(pd);
            PartyStorage.maybeAutosave();
        } catch (Exception e) {
            Titans.LOGGER.error("[Titans] Failed to persist party '{}' ({})", name, leader, e);
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    public void clearDirty() {
        this.dirty = false;
    }

    /**
     * Adds without a size check and without calling markDirty; adding an existing member changes
     * nothing.
     */
    public void addMember(UUID playerId) {
        members.add(playerId);
    }

    public void removeMember(UUID playerId) {
        members.remove(playerId);
    }

    public void addDamage(UUID playerId, long amount) {
        // Zero or negative hits are ignored here, unlike recordDamage.
        if (amount <= 0) return;
        // Adds to the player's existing sum or inserts it, e.g. hits of 50 then 30 leave 80 for
        // that player and raise the total by 80.
        damage.merge(playerId, amount, Long::sum);
        totalDamage += amount;
        markDirty();
    }

    public long getTotalDamage() {
        return totalDamage;
    }

    /**
     * Same accumulation as addDamage, but with no positivity check and no markDirty, so a negative
     * amount lowers both sums and nothing is persisted.
     */
    public void recordDamage(UUID playerId, long amount) {
        damage.merge(playerId, amount, Long::sum);
        totalDamage += amount;
    }

    /**
     * Overwrites only the total; the per-player map is untouched, so afterward the total need not
     * equal the map's sum.
     */
    public void setTotalDamage(long dmg) {
        this.totalDamage = dmg;
    }

    public Map<UUID, Long> getDamageMap() {
        return Collections.unmodifiableMap(damage);
    }
}
