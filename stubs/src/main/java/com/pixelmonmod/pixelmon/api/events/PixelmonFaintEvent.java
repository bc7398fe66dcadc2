// Stand-in for Pixelmon's faint events: a Pokemon has fainted (Post).
package com.pixelmonmod.pixelmon.api.events;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

public final class PixelmonFaintEvent {
    private PixelmonFaintEvent() {}

    public static class Post extends Event {
        private final ServerPlayer player;
        private final Pokemon pokemon;

        /** player is the owner, or null for a wild Pokemon. */
        public Post(ServerPlayer player, Pokemon pokemon) { this.player = player; this.pokemon = pokemon; }

        public ServerPlayer getPlayer() { return player; }
        public Pokemon getPokemon() { return pokemon; }
    }
}
