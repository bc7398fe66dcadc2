// Stand-in for Pixelmon's StatusType: the kinds of global battle status the mod sets.
package com.pixelmonmod.pixelmon.battles.status;

public enum StatusType { ElectricTerrain, GrassyTerrain, MistyTerrain, PsychicTerrain, Gravity, TrickRoom, MagicRoom, WonderRoom }
