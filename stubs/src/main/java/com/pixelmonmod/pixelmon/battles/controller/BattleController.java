// Stand-in for Pixelmon's BattleController: the two sides of one battle, its field statuses, and its end (which posts BattleEndEvent). No turns are simulated.
package com.pixelmonmod.pixelmon.battles.controller;

import com.pixelmonmod.pixelmon.Pixelmon;
import com.pixelmonmod.pixelmon.api.battles.BattleEndCause;
import com.pixelmonmod.pixelmon.api.battles.BattleResults;
import com.pixelmonmod.pixelmon.api.events.battles.BattleEndEvent;
import com.pixelmonmod.pixelmon.battles.BattleRegistry;
import com.pixelmonmod.pixelmon.battles.controller.participants.BattleParticipant;
import com.pixelmonmod.pixelmon.battles.controller.participants.PixelmonWrapper;
import com.pixelmonmod.pixelmon.battles.controller.participants.PlayerParticipant;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;
import java.util.*;
import standin.Out;

public class BattleController {
    public final BattleParticipant[] teamOne, teamTwo;
    private final List<BattleParticipant> participants = new ArrayList<>();
    private final GlobalStatusController globalStatusController = new GlobalStatusController();
    private boolean over;
    public int battleTurn;

    /** Joins the participants to this battle; their wild entities are marked as in it. */
    public BattleController(BattleParticipant[] teamOne, BattleParticipant[] teamTwo) {
        this.teamOne = teamOne;
        this.teamTwo = teamTwo;
        participants.addAll(Arrays.asList(teamOne));
        participants.addAll(Arrays.asList(teamTwo));
        for (BattleParticipant p : participants) {
            p.bc = this;
            for (PixelmonWrapper w : p.allPokemon) if (w.entity != null) w.entity.battleController = this;
        }
    }

    public List<BattleParticipant> participants() { return participants; }
    public GlobalStatusController globalStatusController() { return globalStatusController; }

    /** Every Pokemon out on either side. */
    public List<PixelmonWrapper> getActivePokemon() {
        List<PixelmonWrapper> out = new ArrayList<>();
        for (BattleParticipant p : participants) out.addAll(p.controlledPokemon);
        return out;
    }

    /** The side of a participant (teamOne or teamTwo), or null. */
    public BattleParticipant[] teamOf(BattleParticipant p) {
        return Arrays.asList(teamOne).contains(p) ? teamOne : Arrays.asList(teamTwo).contains(p) ? teamTwo : null;
    }

    /** One step of the battle; here only counts the turn. */
    public void update() { if (!over) battleTurn++; }


    /**
     * Ends the battle with results worked out from who still has Pokemon standing: a side whose
     * participants are all defeated loses, the other side wins; otherwise everyone draws.
     */
    public void endBattle(BattleEndCause cause) {
        boolean oneLost = Arrays.stream(teamOne).allMatch(BattleParticipant::isDefeated);
        boolean twoLost = Arrays.stream(teamTwo).allMatch(BattleParticipant::isDefeated);
        Map<BattleParticipant, BattleResults> results = new LinkedHashMap<>();
        for (BattleParticipant p : teamOne) results.put(p, oneLost == twoLost ? BattleResults.DRAW : oneLost ? BattleResults.DEFEAT : BattleResults.VICTORY);
        for (BattleParticipant p : teamTwo) results.put(p, oneLost == twoLost ? BattleResults.DRAW : twoLost ? BattleResults.DEFEAT : BattleResults.VICTORY);
        endBattle(cause, results);
    }

    /** Ends the battle once with the given results: frees the entities, leaves the registry, posts BattleEndEvent. */
    public void endBattle(BattleEndCause cause, Map<BattleParticipant, BattleResults> results) {
        if (over) return;
        over = true;
        for (BattleParticipant p : participants) {
            for (PixelmonWrapper w : p.allPokemon) {
                PixelmonEntity e = w.entity;
                if (e != null && e.battleController == this) e.battleController = null;
            }
        }
        BattleRegistry.deRegister(this);
        for (BattleParticipant p : participants) {
            if (p instanceof PlayerParticipant pp) Out.line(pp.player.getScoreboardName(), "[battle] ended: " + results.get(p));
        }
        Pixelmon.EVENT_BUS.post(new BattleEndEvent(this, cause, results));
    }

    @Override public String toString() { return "Battle" + participants + (over ? " (over)" : ""); }
}
