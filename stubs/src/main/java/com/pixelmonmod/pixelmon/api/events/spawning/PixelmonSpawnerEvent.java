// Stand-in for Pixelmon's spawner block events: a spawner made a Pokemon (Post).
package com.pixelmonmod.pixelmon.api.events.spawning;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import net.neoforged.bus.api.Event;

public final class PixelmonSpawnerEvent {
    private PixelmonSpawnerEvent() {}

    public static class Post extends Event {
        private final Pokemon pokemon;

        public Post(Pokemon pokemon) { this.pokemon = pokemon; }

        public Pokemon getPokemon() { return pokemon; }
    }
}
