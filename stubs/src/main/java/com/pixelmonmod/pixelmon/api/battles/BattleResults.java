// Stand-in for Pixelmon's BattleResults: one participant's outcome of a battle.
package com.pixelmonmod.pixelmon.api.battles;

public enum BattleResults { VICTORY, DEFEAT, DRAW, FLEE }
