// Stand-in for Pixelmon's RidePokemonEvent: a player about to ride a Pokemon (cancellable).
package com.pixelmonmod.pixelmon.api.events;

import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class RidePokemonEvent extends Event implements ICancellableEvent {
    public final ServerPlayer player;
    public final PixelmonEntity pixelmon;

    public RidePokemonEvent(ServerPlayer player, PixelmonEntity pixelmon) { this.player = player; this.pixelmon = pixelmon; }
}
