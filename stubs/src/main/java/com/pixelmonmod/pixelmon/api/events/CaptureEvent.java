// Stand-in for Pixelmon's capture events: a player throwing a ball at a Pokemon (StartCapture, cancellable) and catching it (SuccessfulCapture).
package com.pixelmonmod.pixelmon.api.events;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.catching.CaptureValues;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class CaptureEvent extends Event {
    private final ServerPlayer player;
    private final Pokemon pokemon;

    protected CaptureEvent(ServerPlayer player, Pokemon pokemon) { this.player = player; this.pokemon = pokemon; }

    public ServerPlayer getPlayer() { return player; }
    public Pokemon getPokemon() { return pokemon; }

    /** The ball hits; cancelling it stops the capture. The values can be changed to alter the odds. */
    public static class StartCapture extends CaptureEvent implements ICancellableEvent {
        private final CaptureValues captureValues;

        public StartCapture(ServerPlayer player, Pokemon pokemon, CaptureValues captureValues) {
            super(player, pokemon);
            this.captureValues = captureValues;
        }

        public CaptureValues getCaptureValues() { return captureValues; }
    }

    /** The Pokemon was caught. */
    public static class SuccessfulCapture extends CaptureEvent {
        public SuccessfulCapture(ServerPlayer player, Pokemon pokemon) { super(player, pokemon); }
    }
}
