// Stand-in for Pixelmon's Dynamax events: a Pokemon about to Dynamax in battle (BattleEvolve.Pre, cancellable).
package com.pixelmonmod.pixelmon.api.events;

import com.pixelmonmod.pixelmon.battles.controller.participants.PixelmonWrapper;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public final class DynamaxEvent {
    private DynamaxEvent() {}

    public static final class BattleEvolve {
        private BattleEvolve() {}

        public static class Pre extends Event implements ICancellableEvent {
            private final PixelmonWrapper pokemon;

            public Pre(PixelmonWrapper pokemon) { this.pokemon = pokemon; }

            public PixelmonWrapper getPokemon() { return pokemon; }
        }
    }
}
