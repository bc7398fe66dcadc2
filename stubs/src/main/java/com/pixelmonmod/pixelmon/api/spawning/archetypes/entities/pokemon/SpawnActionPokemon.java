// Stand-in for Pixelmon's SpawnActionPokemon: a spawn of a Pokemon, which listeners may change before it appears.
package com.pixelmonmod.pixelmon.api.spawning.archetypes.entities.pokemon;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.spawning.SpawnAction;

public class SpawnActionPokemon extends SpawnAction<Pokemon> {
    public final Pokemon pokemon;

    public SpawnActionPokemon(Pokemon pokemon) { this.pokemon = pokemon; }

    @Override public Pokemon getOrCreateEntity() { return pokemon; }
}
