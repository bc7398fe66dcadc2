// Stand-in for Pixelmon's evolution events: a player's Pokemon about to evolve (Pre, cancellable).
package com.pixelmonmod.pixelmon.api.events;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public final class EvolveEvent {
    private EvolveEvent() {}

    public static class Pre extends Event implements ICancellableEvent {
        private final ServerPlayer player;
        private final Pokemon pokemon;
        private final Species into;

        public Pre(ServerPlayer player, Pokemon pokemon, Species into) { this.player = player; this.pokemon = pokemon; this.into = into; }

        public ServerPlayer getPlayer() { return player; }
        public Pokemon getPokemon() { return pokemon; }
    }
}
