// Stand-in for Pixelmon's SpawnEvent: a natural spawn is about to happen (cancellable).
package com.pixelmonmod.pixelmon.api.events.spawning;

import com.pixelmonmod.pixelmon.api.spawning.SpawnAction;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class SpawnEvent extends Event implements ICancellableEvent {
    public final SpawnAction<?> action;

    public SpawnEvent(SpawnAction<?> action) { this.action = action; }
}
