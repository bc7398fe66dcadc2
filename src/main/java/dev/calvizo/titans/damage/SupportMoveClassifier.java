/*
 * Maps a move name to the support points it earns, a category and a target rule. The table is
 * built once into an immutable map keyed by normalized names. classify normalizes its input the
 * same way, so case, spaces and punctuation don't affect the lookup. Null, blank or unlisted names
 * give an empty Optional.
 */
package dev.calvizo.titans.damage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public final class SupportMoveClassifier {
    /**
     * Carried with each result to say which target a move should be used on; this class attaches
     * the rule but checks no targets itself.
     */
    public enum TargetRule {
        ANY,
        BOSS,
        NON_BOSS
    }

    /**
     * Value record; every move in one group shares one instance.
     */
    public record Result(long points, String category, TargetRule targetRule) {
    }

    /**
     * Built once when the class loads and never changed after that.
     */
    private static final Map<String, Result> MOVES = buildMoves();

    private SupportMoveClassifier() {
    }

    public static Optional<Result> classify(String moveName) {
        if (moveName == null || moveName.isBlank()) {
            return Optional.empty();
        }
        // "WILL-O-WISP", "Will O Wisp" and "will-o-wisp" all normalize to "willowisp" and find the
        // same entry.
        return Optional.ofNullable(MOVES.get(normalize(moveName)));
    }

    /**
     * If two groups held names that normalize to the same key, the later put would win; Wish has
     * its own 85-point entry in the healing category, apart from the 140-point group.
     */
    private static Map<String, Result> buildMoves() {
        Map<String, Result> moves = new HashMap<>();

        add(moves, 180, "revival", TargetRule.NON_BOSS,
                "Revival Blessing");

        add(moves, 140, "healing", TargetRule.NON_BOSS,
                "Heal Pulse",
                "Life Dew",
                "Pollen Puff",
                "Floral Healing",
                "Jungle Healing",
                "Lunar Blessing",
                "Healing Wish",
                "Lunar Dance");

        add(moves, 85, "healing", TargetRule.NON_BOSS,
                "Wish");

        add(moves, 90, "status_cleansing", TargetRule.ANY,
                "Heal Bell",
                "Aromatherapy",
                "Refresh");

        add(moves, 90, "team_protection", TargetRule.ANY,
                "Reflect",
                "Light Screen",
                "Aurora Veil",
                "Safeguard",
                "Mist",
                "Tailwind",
                "Wide Guard",
                "Quick Guard",
                "Crafty Shield",
                "Mat Block",
                "Lucky Chant");

        add(moves, 80, "redirection", TargetRule.NON_BOSS,
                "Follow Me",
                "Rage Powder",
                "Spotlight",
                "Ally Switch");

        add(moves, 75, "ally_boost", TargetRule.NON_BOSS,
                "Helping Hand",
                "Coaching",
                "Decorate",
                "Acupressure");

        add(moves, 70, "field_support", TargetRule.ANY,
                "Electric Terrain",
                "Grassy Terrain",
                "Misty Terrain",
                "Psychic Terrain",
                "Trick Room",
                "Wonder Room",
                "Magic Room",
                "Gravity",
                "Rain Dance",
                "Sunny Day",
                "Sandstorm",
                "Snowscape",
                "Hail");

        // This group is the only one with the BOSS rule, for status and disruption moves aimed at
        // the boss.
        add(moves, 65, "boss_status", TargetRule.BOSS,
                "Will-O-Wisp",
                "Thunder Wave",
                "Glare",
                "Nuzzle",
                "Toxic",
                "Poison Powder",
                "Stun Spore",
                "Sleep Powder",
                "Spore",
                "Yawn",
                "Hypnosis",
                "Sing",
                "Lovely Kiss",
                "Dark Void",
                "Confuse Ray",
                "Supersonic",
                "Sweet Kiss",
                "Teeter Dance",
                "Taunt",
                "Encore",
                "Disable",
                "Torment",
                "Heal Block",
                "Embargo",
                "Leech Seed",
                "Gastro Acid",
                "Worry Seed",
                "Simple Beam",
                "Entrainment",
                "Skill Swap",
                "Topsy-Turvy");

        add(moves, 55, "utility", TargetRule.ANY,
                "Haze",
                "Defog",
                "Rapid Spin",
                "Court Change",
                "Recycle");

        // Map.copyOf returns an unmodifiable map, so the table can be shared across threads
        // without locking.
        return Map.copyOf(moves);
    }

    /**
     * Creates one Result for the group and stores it under each normalized name.
     */
    private static void add(Map<String, Result> moves, long points, String category, TargetRule targetRule, String... names) {
        Result result = new Result(points, category, targetRule);
        for (String name : names) {
            moves.put(normalize(name), result);
        }
    }

    /**
     * Lowercases with Locale.ROOT, so the result does not depend on the default locale, then
     * removes everything except a-z and 0-9, e.g. "Topsy-Turvy" becomes "topsyturvy".
     */
    private static String normalize(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
