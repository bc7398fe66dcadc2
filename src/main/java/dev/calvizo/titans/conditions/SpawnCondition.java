package dev.calvizo.titans.conditions;

import java.util.List;
import java.util.Locale;

/**
 * Plain holder filled by the parser. Unset fields keep Java defaults: amount 0, chance 0.0, and
 * null strings, enums and list.
 */
public class SpawnCondition {
    public String id;
    public ConditionType type;
    public TargetType target;
    public String species; // when target==SPECIES
    public String typeName; // when target==TYPE ("FIRE", etc.)
    public int amount; // required count
    /**
     * Percent, compared against a roll in [0, 100).
     */
    public double chance; // 0..100 overall condition chance
    public List<BossOption> bosses; // weighted boss list (percentages ~ total 100)

    // optional helpers
    public String getSpecies() {
        // Normalising here keeps case-insensitive matching intact even if a field is set directly.
        return species == null ? null : species.trim().toLowerCase(Locale.ROOT);
    }

    public String getTypeName() {
        return typeName == null ? null : typeName.trim().toUpperCase(Locale.ROOT);
    }

    public static class BossOption {
        public String boss; // boss passed to BossSpawner
        public double chance; // 0..100 percentage of choosing this boss if condition passes
    }
}
