// Stand-in for Pixelmon's move registry: the moves the mod's example configs and support tracking name, plus a few common ones.
package com.pixelmonmod.pixelmon.api.battles.attack;

import java.util.*;

/**
 * Knows only the move names listed below, whereas Pixelmon's registry holds every move in the mod.
 */
public final class AttackRegistry {
    private static final Map<String, AttackBase> BY_KEY = new LinkedHashMap<>();

    static {
        String moves = "Tackle,Scratch,Quick Attack,Thunderbolt,Thunder Shock,Thunder,Flamethrower,Ember,Water Gun,Surf,"
            + "Vine Whip,Razor Leaf,Ice Beam,Earthquake,Psychic,Shadow Ball,Hyper Beam,Protect,Swords Dance,Calm Mind,"
            + "Dragon Dance,Dynamax Cannon,Sludge Bomb,Dragon Pulse,Recover,Dragon Claw,Stone Edge,Crunch,Heat Wave,"
            + "Hurricane,Solar Beam,Meteor Mash,Zen Headbutt,Bullet Punch,Shadow Force,Aura Sphere,Earth Power,Spiky Shield,"
            + "Discharge,Super Fang,Dream Eater,Dark Pulse,Nasty Plot,Dragon Ascent,Extreme Speed,Outrage,Judgment,"
            + "Cosmic Power,Origin Pulse,Precipice Blades,Fire Punch,Double Team,Minimize,Sheer Cold,Horn Drill,Fissure,"
            + "Guillotine,Grass Whistle,"
            // Support moves.
            + "Revival Blessing,Heal Pulse,Life Dew,Pollen Puff,Floral Healing,Jungle Healing,Lunar Blessing,Healing Wish,"
            + "Lunar Dance,Wish,Heal Bell,Aromatherapy,Refresh,Reflect,Light Screen,Aurora Veil,Safeguard,Mist,Tailwind,"
            + "Wide Guard,Quick Guard,Crafty Shield,Mat Block,Lucky Chant,Follow Me,Rage Powder,Spotlight,Ally Switch,"
            + "Helping Hand,Coaching,Decorate,Acupressure,Electric Terrain,Grassy Terrain,Misty Terrain,Psychic Terrain,"
            + "Trick Room,Wonder Room,Magic Room,Gravity,Rain Dance,Sunny Day,Sandstorm,Snowscape,Hail,Will-O-Wisp,"
            + "Thunder Wave,Glare,Nuzzle,Toxic,Poison Powder,Stun Spore,Sleep Powder,Spore,Yawn,Hypnosis,Sing,Lovely Kiss,"
            + "Dark Void,Confuse Ray,Supersonic,Sweet Kiss,Teeter Dance,Taunt,Encore,Disable,Torment,Heal Block,Embargo,"
            + "Leech Seed,Gastro Acid,Worry Seed,Simple Beam,Entrainment,Skill Swap,Topsy-Turvy,Haze,Defog,Rapid Spin,"
            + "Court Change,Recycle";
        for (String name : moves.split(",")) BY_KEY.put(key(name), new AttackBase(name));
    }

    private AttackRegistry() {}

    private static String key(String name) { return name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); }

    /** The move with this name (case, spaces and punctuation ignored), or empty when unknown. */
    public static Optional<AttackBase> getAttackBase(String name) { return Optional.ofNullable(BY_KEY.get(key(name))); }
}
