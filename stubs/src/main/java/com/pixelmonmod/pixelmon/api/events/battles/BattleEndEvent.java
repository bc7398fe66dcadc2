// Stand-in for Pixelmon's BattleEndEvent: a battle ended, with each participant's result.
package com.pixelmonmod.pixelmon.api.events.battles;

import com.pixelmonmod.pixelmon.api.battles.BattleEndCause;
import com.pixelmonmod.pixelmon.api.battles.BattleResults;
import com.pixelmonmod.pixelmon.battles.controller.BattleController;
import com.pixelmonmod.pixelmon.battles.controller.participants.BattleParticipant;
import java.util.Map;
import net.neoforged.bus.api.Event;

public class BattleEndEvent extends Event {
    private final BattleController bc;
    private final BattleEndCause cause;
    private final Map<BattleParticipant, BattleResults> results;

    public BattleEndEvent(BattleController bc, BattleEndCause cause, Map<BattleParticipant, BattleResults> results) {
        this.bc = bc;
        this.cause = cause;
        this.results = results;
    }

    public BattleController getBattleController() { return bc; }
    public Map<BattleParticipant, BattleResults> getResults() { return results; }
}
