// Stand-in for Pixelmon's StandardBattleController: the usual two-sided battle, which can take the overworld weather.
package com.pixelmonmod.pixelmon.battles.controller;

import com.pixelmonmod.pixelmon.battles.controller.participants.BattleParticipant;
import net.minecraft.core.HolderLookup;

public class StandardBattleController extends BattleController {
    private boolean overworldWeather;

    public StandardBattleController(BattleParticipant[] teamOne, BattleParticipant[] teamTwo, HolderLookup.Provider registries) {
        super(teamOne, teamTwo);
    }

    /** Marks the battle as using the overworld's weather while it lasts. */
    public void setOverworldWeatherAsBattleWeatherDuringBattle() { overworldWeather = true; }
}
