// Stand-in for Pixelmon's ElectricTerrain: the electric terrain for a number of turns.
package com.pixelmonmod.pixelmon.battles.status;

public class ElectricTerrain extends Terrain {
    public ElectricTerrain(int turns) { super(StatusType.ElectricTerrain, turns); }
}
