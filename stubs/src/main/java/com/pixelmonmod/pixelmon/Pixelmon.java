// Stand-in for Pixelmon's main class: only its event bus, a real NeoForge bus that Pixelmon events are posted on.
package com.pixelmonmod.pixelmon;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class Pixelmon {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private Pixelmon() {}
}
