// Stand-in for Pixelmon's legendary spawn events: a legendary is about to spawn (DoSpawn, cancellable).
package com.pixelmonmod.pixelmon.api.events.spawning;

import com.pixelmonmod.pixelmon.api.spawning.archetypes.entities.pokemon.SpawnActionPokemon;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public final class LegendarySpawnEvent {
    private LegendarySpawnEvent() {}

    public static class DoSpawn extends Event implements ICancellableEvent {
        public final SpawnActionPokemon action;

        public DoSpawn(SpawnActionPokemon action) { this.action = action; }
    }
}
