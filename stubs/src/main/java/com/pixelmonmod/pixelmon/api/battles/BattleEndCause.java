// Stand-in for Pixelmon's BattleEndCause: why a battle ended.
package com.pixelmonmod.pixelmon.api.battles;

public enum BattleEndCause { NORMAL, FLEE, FORFEIT, FORCE, ENTITY_DESPAWN }
