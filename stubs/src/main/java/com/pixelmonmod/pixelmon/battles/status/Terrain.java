// Stand-in for Pixelmon's Terrain: a global status of which one at a time covers the field.
package com.pixelmonmod.pixelmon.battles.status;

public class Terrain extends GlobalStatusBase {
    public Terrain(StatusType type, int turns) { super(type, turns); }
}
