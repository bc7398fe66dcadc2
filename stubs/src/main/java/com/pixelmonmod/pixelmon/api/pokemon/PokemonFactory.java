// Stand-in for Pixelmon's PokemonFactory: makes a Pokemon from a species or from NBT written by Pokemon.writeToNBT.
package com.pixelmonmod.pixelmon.api.pokemon;

import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public final class PokemonFactory {
    private PokemonFactory() {}

    public static Pokemon create(Species species) { return new Pokemon(species); }

    /** A Pokemon read from the tag (same UUID and data as the one written), or null when its species is unknown. */
    public static Pokemon create(CompoundTag nbt, HolderLookup.Provider registries) {
        com.pixelmonmod.api.registry.RegistryValue<Species> rv =
            com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies.fromName(nbt.getString("Species"));
        if (!rv.isInitialized()) return null;
        Pokemon p = new Pokemon(rv.getOrThrow());
        p.readFromNBT(nbt);
        return p;
    }
}
