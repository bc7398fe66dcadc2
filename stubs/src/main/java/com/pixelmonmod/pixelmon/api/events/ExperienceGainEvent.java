// Stand-in for Pixelmon's ExperienceGainEvent: a Pokemon gaining experience; listeners can change the amount.
package com.pixelmonmod.pixelmon.api.events;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import net.neoforged.bus.api.Event;

public class ExperienceGainEvent extends Event {
    private final Pokemon pokemon;
    private int experience;

    public ExperienceGainEvent(Pokemon pokemon, int experience) { this.pokemon = pokemon; this.experience = experience; }

    public Pokemon getPokemon() { return pokemon; }
    public int getExperience() { return experience; }
    public void setExperience(int experience) { this.experience = experience; }
}
