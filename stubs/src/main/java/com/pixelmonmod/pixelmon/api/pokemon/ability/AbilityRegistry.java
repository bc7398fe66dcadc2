// Stand-in for Pixelmon's ability registry: the abilities the mod's example configs name, plus a few common ones.
package com.pixelmonmod.pixelmon.api.pokemon.ability;

import java.util.*;

public final class AbilityRegistry {
    private static final Map<String, Ability> BY_KEY = new HashMap<>();

    static {
        for (String name : List.of("Levitate", "Lightning Rod", "Pressure", "Sand Force", "Solar Power", "Tough Claws",
                "Air Lock", "Bad Dreams", "Drizzle", "Drought", "Multitype", "Blaze", "Torrent", "Overgrow", "Static",
                "Intimidate", "Inner Focus", "Clear Body", "Rough Skin", "Iron Fist", "Sturdy", "Beast Boost")) {
            BY_KEY.put(key(name), new Ability(name));
        }
    }

    private AbilityRegistry() {}

    private static String key(String name) { return name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); }

    /** The ability with this name (case, spaces and punctuation ignored), or empty when unknown. */
    public static Optional<Ability> getAbility(String name) { return Optional.ofNullable(BY_KEY.get(key(name))); }
}
