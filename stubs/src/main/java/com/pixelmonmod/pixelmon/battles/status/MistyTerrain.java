// Stand-in for Pixelmon's MistyTerrain: the misty terrain for a number of turns.
package com.pixelmonmod.pixelmon.battles.status;

public class MistyTerrain extends Terrain {
    public MistyTerrain(int turns) { super(StatusType.MistyTerrain, turns); }
}
