package dev.calvizo.titans.invader;

import dev.calvizo.titans.conditions.SpawnCondition;
import dev.calvizo.titans.config.TitanBossConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for one invader, added to the shared boss settings. Every list and nested block is
 * initialized here, so a fresh instance has no null members.
 */
public class InvaderConfig extends TitanBossConfig {
    
    /**
     * Read by InvaderScheduler.onConditionMet. An entry matches only when its type and target
     * equal the event's, and SPECIES or TYPE names compare case-insensitively. Its chance may be 0
     * to 1 or a percent above 1. Left empty, this invader never spawns from conditions.
     */
    public List<SpawnCondition> spawnConditions = new ArrayList<>();
    
    // === Atmosphere ===
    public Atmosphere atmosphere = new Atmosphere();
    
    // === Scaling ===
    public Scaling scaling = new Scaling();
    
    // === Announcements ===
    public Announcements announcements = new Announcements();
    
    // === Punishment System ===  
    public PunishmentConfig punishment = new PunishmentConfig();

    public List<MinionConfig> minions = new ArrayList<>();
    public List<HazardConfig> hazards = new ArrayList<>();
    public List<PhaseConfig> phases = new ArrayList<>();
    public PylonConfig pylons = new PylonConfig();
    public PanicConfig panic = new PanicConfig();
    
    // === Rewards (in case players defeat it) ===
    public DefenseRewardConfig defenseRewards = new DefenseRewardConfig();
    
    // === Inner Classes ===
    
    public static class Atmosphere {
        public String weather = "none"; // Weather forced during the invasion
        public String time = "none"; // Time forced during the invasion
        public String spawnSound = "minecraft:entity.ender_dragon.growl"; // Sound when beast spawns
        public String victorySound = "minecraft:ui.toast.challenge_complete"; // Sound when defeated
        public String failureSound = "minecraft:entity.wither.spawn"; // Sound when beast wins
    }
    
    /**
     * statsPerPlayer is a fraction, so 0.02 is 2% per player, while hpPerPlayer is a flat HP
     * amount.
     */
    public static class Scaling {
        public boolean enabled = true;
        public int hpPerPlayer = 5000; // Bonus HP per player
        public double statsPerPlayer = 0.02;
    }
    
    public static class Announcements {
        public boolean enableChat = true;
        public boolean enableTitle = true;
        public List<String> chat = new ArrayList<>();
        public Title title = new Title();
        
        /**
         * Timings are in ticks, matching the vanilla title defaults: 10 + 70 + 20 = 100 ticks,
         * which is 5 seconds at 20 ticks per second.
         */
        public static class Title {
            public String main = "";
            public String sub = "";
            public int fadeIn = 10;
            public int stay = 70;
            public int fadeOut = 20;
        }
    }
    
    /**
     * Below 1.0 a multiplier lowers its quantity, above 1.0 it raises it, and 1.0 has no effect.
     * DefenseRewardConfig uses the same fields with defaults on the opposite side, e.g. sell price
     * 0.5 here versus 1.5 there.
     */
    public static class PunishmentConfig {
        public boolean enabled = true;
        
        // Threshold settings
        public int thresholdPercent = 0; // What % of max heat triggers punishment?
        public int durationMinutes = 60; // How long does the punishment persist?
        
        // Which punishment types are active? (can be multiple)
        public List<PunishmentType> activePunishments = new ArrayList<>();
        
        // Punishment effect strengths (multipliers)
        public double sellPriceMultiplier = 0.5; // 50% sell price
        public double legendarySpawnMultiplier = 0.5; // 50% slower legendary spawns
        public double shinySpawnMultiplier = 0.5; // 50% slower shiny spawns
        public double expMultiplier = 0.5; // 50% EXP gain
        public double shopPriceMultiplier = 1.5; // 150% shop prices
        public double catchRateMultiplier = 0.5; // 50% catch rate
        public double titanStatMultiplier = 1.2; // Titans get 20% stronger
        public double battleLossMultiplier = 2.0; // Battle loss penalty multiplier
        
        // Special spawn restrictions
        public boolean disableShinySpawns = false;
        public boolean disableLegendarySpawns = false;

        public double globalAggressionMultiplier = 2.0; // Wild pokemon aggression multiplier
        /**
         * A percent, not a fraction like the multipliers above: 10.0 means 10%.
         */
        public double tradeTaxPercent = 10.0; // Tax on incoming trades
    }

    public enum PunishmentType {
        LOWERED_SELL_PRICES,
        DELAYED_LEGENDARY_SPAWNS,
        DELAYED_SHINY_SPAWNS,
        NO_SHINY_SPAWNS,
        NO_LEGENDARY_SPAWNS,
        INCREASED_SHOP_PRICES,
        REDUCED_EXP_GAIN,
        BLOCKED_EVOLUTION,
        REDUCED_CATCH_RATE,
        INCREASED_TITAN_STATS,
        GLOBAL_MINING_FATIGUE,
        NO_MOUNT_FLYING,
        INCREASED_BATTLE_LOSS_PENALTY,
        GLOBAL_AGGRESSION,
        TRADE_TAX;
        
        /**
         * This switch expression has no default, so it must cover every constant. A new constant
         * without a case here fails to compile.
         */
        public String getDisplayName() {
            return switch (this) {
                case LOWERED_SELL_PRICES -> "Lowered Sell Prices";
                case DELAYED_LEGENDARY_SPAWNS -> "Delayed Legendary Spawns";
                case DELAYED_SHINY_SPAWNS -> "Delayed Shiny Spawns";
                case NO_SHINY_SPAWNS -> "Shiny Spawns Disabled";
                case NO_LEGENDARY_SPAWNS -> "Legendary Spawns Disabled";
                case INCREASED_SHOP_PRICES -> "Increased Shop Prices";
                case REDUCED_EXP_GAIN -> "Reduced XP Gain";
                case BLOCKED_EVOLUTION -> "Evolution Blocked";
                case REDUCED_CATCH_RATE -> "Reduced Catch Rate";
                case INCREASED_TITAN_STATS -> "Increased Titan Stats";
                case GLOBAL_MINING_FATIGUE -> "Global Mining Fatigue";
                case NO_MOUNT_FLYING -> "Flying Mounts Disabled";
                case INCREASED_BATTLE_LOSS_PENALTY -> "Increased Battle Loss Penalty";
                case GLOBAL_AGGRESSION -> "Increased Wild Aggression";
                case TRADE_TAX -> "Global Trade Tax";
            };
        }
    }
    
    /**
     * The reverse of the punishment values: shopPriceMultiplier 0.75 lowers prices, and
     * titanStatMultiplier 0.8 weakens titans.
     */
    public static class DefenseRewardConfig {
        public boolean enabled = true;
        public List<RewardEntry> successRewards = new ArrayList<>();
        public double sellPriceMultiplier = 1.5;
        public double legendarySpawnMultiplier = 2.0;
        public double shinySpawnMultiplier = 2.0;
        public double expMultiplier = 1.5;
        public double shopPriceMultiplier = 0.75;
        public double catchRateMultiplier = 1.5;
        public double titanStatMultiplier = 0.8;
        public double battleLossMultiplier = 0.5;
        public double hiddenAbilityChanceMultiplier = 2.0; // Hidden ability spawns 2x more
        public double evGainMultiplier = 2.0; // Double EVs gained
    }

    public static class MinionConfig {
        public int hpThresholdPercent = 50; // When boss hits 50% HP, spawn minions
        public String species = "Zubat";
        public int count = 3;
        public int level = 50;
        public double statsMultiplier = 1.5;
        public String palette = "";
        public String form = "";
        public boolean despawnWithBoss = true; // If true, minions are removed when boss defeated/despawns. Default true.
    }

    public static class HazardConfig {
        public String type = "GRAVITY_WELL"; // Hazard type
        public int intervalSeconds = 30;
        public double radius = 50.0;
        public String effectType = "POISON"; // Effect applied by the hazard
        public int effectDurationTicks = 100;
    }

    public static class PhaseConfig {
        public int hpThresholdPercent = 50; // Change form/moves at 50% HP
        public String newForm = ""; // Form to switch to
        public String newPalette = ""; // Palette to switch to
        public List<String> newMoves = new ArrayList<>();
        public double statMultiplier = 1.5; // +50% stats
        public String announcement = "&cThe Invader has entered its next phase!";
    }

    public static class PylonConfig {
        public boolean enabled = false;
        public int count = 3; // Number of pylons to spawn/destroy
        public double spawnRadius = 20.0; // Radius around boss to spawn pylons
        public int health = 100; // Health of pylons
        public double damageReductionPerPylon = 0.3; // Damage reduction per living pylon
        public String pylonEntity = "minecraft:end_crystal"; // Default to end crystal
    }

    /**
     * By default one failure adds 20 heat and one success removes 10, so undoing a single loss
     * takes two wins.
     */
    public static class PanicConfig {
        public int heatIncreaseOnFailure = 20; // Heat added when players fail the beast
        public int heatDecreaseOnSuccess = 10; // Heat reduced when players defeat the beast
        public boolean scalesWithHeat = true; // Whether this invader also gets stronger based on panic heat
    }
}
