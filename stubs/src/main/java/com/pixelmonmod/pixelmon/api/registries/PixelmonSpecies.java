// Stand-in for Pixelmon's species registry: a small table holding every species the mod's example configs name, plus a few common ones.
package com.pixelmonmod.pixelmon.api.registries;

import static com.pixelmonmod.pixelmon.api.pokemon.type.Type.*;

import com.pixelmonmod.api.registry.RegistryValue;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.pokemon.species.Stats;
import com.pixelmonmod.pixelmon.api.pokemon.species.parameters.Movement;
import com.pixelmonmod.pixelmon.api.pokemon.type.Type;
import java.util.*;

/**
 * Looks species up in a fixed table of only thirty, each with one default form built from the
 * flags and types given to add, so any other name comes back uninitialised; Pixelmon instead
 * registers every species with its real forms, so such names resolve there.
 */
public final class PixelmonSpecies {
    private static final Map<String, Species> BY_NAME = new LinkedHashMap<>();
    private static final int LEGENDARY = 1, MYTHICAL = 2, ULTRA_BEAST = 4, FLIES = 8;

    static {
        // Named by the mod's example bosses, invaders, events, conditions and schedules.
        add("Togedemaru", 0, ELECTRIC, STEEL);
        add("Charizard", FLIES, FIRE, FLYING);
        add("Garchomp", 0, DRAGON, GROUND);
        add("Metagross", 0, STEEL, PSYCHIC);
        add("Giratina", LEGENDARY, GHOST, DRAGON);
        add("Eternatus", LEGENDARY, POISON, DRAGON);
        add("Rayquaza", LEGENDARY | FLIES, DRAGON, FLYING);
        add("Arceus", MYTHICAL, NORMAL);
        add("Darkrai", MYTHICAL, DARK);
        add("Kyogre", LEGENDARY, WATER);
        add("Groudon", LEGENDARY, GROUND);
        add("Mewtwo", LEGENDARY, PSYCHIC);
        add("Dialga", LEGENDARY, STEEL, DRAGON);
        add("Palkia", LEGENDARY, WATER, DRAGON);
        add("Zubat", FLIES, POISON, FLYING);
        add("Gyarados", 0, WATER, FLYING);
        add("Pikachu", 0, ELECTRIC);
        // Common ones.
        add("Bulbasaur", 0, GRASS, POISON);
        add("Charmander", 0, FIRE);
        add("Squirtle", 0, WATER);
        add("Eevee", 0, NORMAL);
        add("Pidgey", FLIES, NORMAL, FLYING);
        add("Magikarp", 0, WATER);
        add("Gengar", 0, GHOST, POISON);
        add("Snorlax", 0, NORMAL);
        add("Dragonite", FLIES, DRAGON, FLYING);
        add("Lucario", 0, FIGHTING, STEEL);
        add("Lugia", LEGENDARY | FLIES, PSYCHIC, FLYING);
        add("Mew", MYTHICAL | FLIES, PSYCHIC);
        add("Nihilego", ULTRA_BEAST, ROCK, POISON);
    }

    private PixelmonSpecies() {}

    private static void add(String name, int flags, Type... types) {
        Stats form = new Stats("", List.of(types), new Movement((flags & FLIES) != 0));
        BY_NAME.put(key(name), new Species(name, (flags & LEGENDARY) != 0, (flags & MYTHICAL) != 0, (flags & ULTRA_BEAST) != 0, form));
    }

    /** Lower case, without a "pixelmon:" prefix, spaces, dashes or underscores. */
    private static String key(String name) {
        String k = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        if (k.startsWith("pixelmon:")) k = k.substring(9);
        return k.replaceAll("[\\s_-]", "");
    }

    /** Looks a species up by name, ignoring case; an unknown name gives an uninitialised value. */
    public static RegistryValue<Species> fromName(String name) {
        Species s = BY_NAME.get(key(name));
        return s == null ? RegistryValue.uninitialized(name) : RegistryValue.of(name, s);
    }

    public static Optional<Species> get(String name) { return fromName(name).getValue(); }

    public static Collection<Species> getAll() { return Collections.unmodifiableCollection(BY_NAME.values()); }
}
