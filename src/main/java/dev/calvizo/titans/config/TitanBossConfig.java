/*
 * Describes one Titan boss as a tree of public fields with default values, grouped into nested
 * static classes for teleport position, stats, rewards, fee, cooldown, strategy rules, field
 * effects, corruption and cinematics. It contains no logic; the only behaviour reachable from it
 * is in the ShieldConfig objects held in BossStats.shields.
 */
package dev.calvizo.titans.config;

import java.util.ArrayList;
import java.util.List;

public class TitanBossConfig {

    /**
     * Coordinates default to 0 and rotation to 0.0F; the world id defaults to the overworld.
     */
    public static class TeleportPos {
        public String world = "minecraft:overworld";
        public double x;
        public double y;
        public double z;
        public float yaw = 0.0F;
        public float pitch = 0.0F;
    }

    /**
     * Battle stats for the boss; hp defaults to 6000 at level 100.
     */
    public static class BossStats {
        public int growth = 6;
        public int level = 100;
        public int hp = 6000;
        public int attack = 100;
        public int defence = 100;
        public int speed = 100;
        public int specialAttack = 100;
        public int specialDefence = 100;
        public String ability = "";
        public int shieldNumber = 0;
        public boolean shieldRandom = false;
        /**
         * Each ShieldConfig also carries transient runtime fields that activate() changes, so
         * these objects hold fight state as well as settings.
         */
        public List<ShieldConfig> shields = new ArrayList<>();

        public List<String> moves = new ArrayList<>();
    }

    /**
     * A reward rule: condition defaults to "LAST_HIT", rank to empty and threshold to 0, and each
     * entry owns its own list of rolls.
     */
    public static class RewardEntry {
        public String condition = "LAST_HIT";
        public String rank = "";
        public long threshold = 0L;
        public List<RewardRoll> rewards = new ArrayList<>();
    }

    public static class RewardRoll {
        /**
         * Defaults to 100.0, with commands starting empty.
         */
        public double probability = 100.0;
        public List<String> commands = new ArrayList<>();
    }

    public static class Fee {
        /**
         * Off by default with amount 0, matching the other toggleable systems that start disabled.
         */
        public boolean enabled = false;
        public int amount = 0;
    }

    public static class Cooldown {
        public boolean enabled = false;
        public int seconds = 3600;
    }

    public static class StrategyRules {
        public int maxPokemon = 6;
        public int maxLevel = 100;
        public boolean allowLegendaries = true;
    }

    public static class FieldEffects {
        public String weather = "none";
        public String terrain = "none";
        public boolean gravity = false;
        public boolean trickRoom = false;
        public boolean magicRoom = false;
        public boolean wonderRoom = false;
    }

    public static class Corruption {
        public boolean enabled = false;
        public double radius = 50.0;
        public String particleType = "minecraft:ash";
        public int particleDensity = 50;
        public String effectType = "none";
    }

    public static class Cinematics {
        public boolean enabled = false;
        public String introSound = "minecraft:entity.wither.spawn";
        public String introTitle = "&c&lTHE TITAN AWAKENS";
        public String outroSound = "minecraft:ui.toast.challenge_complete";
        public String outroTitle = "&a&lTITAN FALLEN";
    }

    public String name = "Boss";
    public String species = "pikachu";
    public String palette = "";
    public String form = "none";

    // === Teleport Settings ===
    public boolean teleportable = false;
    /**
     * Starts null, unlike the other nested objects, which are created eagerly; readers need a null
     * check even when teleportable is true.
     */
    public TeleportPos teleportPos = null;

    // === Spawn & Visual Settings ===
    public int maxPlayer = 30;
    public int bossDespawn = 30;
    public int playerJoinCooldown = 30;
    public int maxJoinDistance = 80;
    public int recommendedPartySize = 1;
    public boolean preventVisualDeath = true;
    public boolean unpushable = true;

    // === Progression Settings ===
    public double xpPerDmg = 1.0;
    public int lastHitXp = 50;
    public int topDamageXp = 100;
    public boolean requireRank = false;
    /**
     * Defaults to "novice", the id of the lowest rank in the default ranks.yml.
     */
    public String minRank = "novice";
    public int levelCap = 500;
    public boolean raiseToLevelCap = false;

    // === Boss Stats ===
    public BossStats bossStats = new BossStats();

    // === Reward Tiers & Battle Options ===
    public boolean useRewardTiers = false;
    /**
     * Empty by default alongside useRewardTiers being false.
     */
    public String rewardTier = "";
    public boolean hidePokemons = false;
    public boolean kickOnDynamax = false;

    // === Commands ===
    public List<String> bossDefeatCommands = new ArrayList<>();
    public List<RewardEntry> rewardList = new ArrayList<>();

    // === Ban Settings ===
    public List<String> banHeldItems = new ArrayList<>();
    public List<String> banAbilities = new ArrayList<>();
    public List<String> banMoves = new ArrayList<>();
    public List<String> banPokemons = new ArrayList<>();

    // === Battle Clauses ===
    public List<String> battleClauses = new ArrayList<>();

    // === Overlay Text ===
    public List<String> overrideOverlayText = new ArrayList<>();
    public boolean useSprite = true;
    public boolean showScoreboard = true;

    // === Systems ===
    public Fee fee = new Fee();
    public Cooldown cooldown = new Cooldown();
    public StrategyRules strategyRules = new StrategyRules();
    public FieldEffects fieldEffects = new FieldEffects();
    public Corruption corruption = new Corruption();
    public Cinematics cinematics = new Cinematics();
}
