// Stand-in for Pixelmon's GrassyTerrain: the grassy terrain for a number of turns.
package com.pixelmonmod.pixelmon.battles.status;

public class GrassyTerrain extends Terrain {
    public GrassyTerrain(int turns) { super(StatusType.GrassyTerrain, turns); }
}
