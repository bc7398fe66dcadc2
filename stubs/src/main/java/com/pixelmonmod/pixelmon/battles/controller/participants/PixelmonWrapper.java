// Stand-in for Pixelmon's PixelmonWrapper: one Pokemon as it takes part in a battle, with its participant and entity.
package com.pixelmonmod.pixelmon.battles.controller.participants;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;

public class PixelmonWrapper {
    public final Pokemon pokemon;
    public final BattleParticipant participant;
    /** The entity the Pokemon is out as, or null. */
    public PixelmonEntity entity;

    public PixelmonWrapper(BattleParticipant participant, Pokemon pokemon, PixelmonEntity entity) {
        this.participant = participant;
        this.pokemon = pokemon;
        this.entity = entity;
    }

    public Pokemon getOriginalPokemon() { return pokemon; }
    public PixelmonEntity getEntity() { return entity; }
    public String getPokemonName() { return pokemon.getDisplayName(); }
    public int getHealth() { return pokemon.getHealth(); }
    public void setHealth(int health) { pokemon.setHealth(health); }
    public int getMaxHealth() { return pokemon.getMaxHealth(); }
    public boolean isFainted() { return pokemon.isFainted(); }

    @Override public String toString() { return "PixelmonWrapper[" + getPokemonName() + "]"; }
}
