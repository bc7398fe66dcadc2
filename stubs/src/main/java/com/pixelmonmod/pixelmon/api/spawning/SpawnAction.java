// Stand-in for Pixelmon's spawn action: one thing the spawner is about to spawn.
package com.pixelmonmod.pixelmon.api.spawning;

public abstract class SpawnAction<T> {
    /** What is spawned. */
    public abstract T getOrCreateEntity();
}
