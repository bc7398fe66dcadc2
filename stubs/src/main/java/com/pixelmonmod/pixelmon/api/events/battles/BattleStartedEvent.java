// Stand-in for Pixelmon's battle start events: before the battle is registered (Pre, cancellable) and after (Post).
package com.pixelmonmod.pixelmon.api.events.battles;

import com.pixelmonmod.pixelmon.battles.controller.BattleController;
import com.pixelmonmod.pixelmon.battles.controller.participants.BattleParticipant;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class BattleStartedEvent extends Event {
    private final BattleController bc;
    private final BattleParticipant[] teamOne, teamTwo;

    protected BattleStartedEvent(BattleController bc, BattleParticipant[] teamOne, BattleParticipant[] teamTwo) {
        this.bc = bc;
        this.teamOne = teamOne;
        this.teamTwo = teamTwo;
    }

    public BattleController getBattleController() { return bc; }

    public static class Pre extends BattleStartedEvent implements ICancellableEvent {
        public Pre(BattleController bc, BattleParticipant[] teamOne, BattleParticipant[] teamTwo) { super(bc, teamOne, teamTwo); }
    }

    public static class Post extends BattleStartedEvent {
        public Post(BattleController bc, BattleParticipant[] teamOne, BattleParticipant[] teamTwo) { super(bc, teamOne, teamTwo); }
    }
}
