// Stand-in for Pixelmon's PsychicTerrain: the psychic terrain for a number of turns.
package com.pixelmonmod.pixelmon.battles.status;

public class PsychicTerrain extends Terrain {
    public PsychicTerrain(int turns) { super(StatusType.PsychicTerrain, turns); }
}
