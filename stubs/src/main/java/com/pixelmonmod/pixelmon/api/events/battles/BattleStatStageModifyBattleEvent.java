// Stand-in for Pixelmon's stat stage change event in battle: a Pokemon (source) raised or lowered a target's stat by some stages (Post).
package com.pixelmonmod.pixelmon.api.events.battles;

import com.pixelmonmod.pixelmon.battles.controller.BattleController;
import com.pixelmonmod.pixelmon.battles.controller.participants.PixelmonWrapper;
import net.neoforged.bus.api.Event;

public final class BattleStatStageModifyBattleEvent {
    private BattleStatStageModifyBattleEvent() {}

    public static class Post extends Event {
        private final BattleController bc;
        private final PixelmonWrapper source, target;
        private final int amount;

        /** amount is the stages changed: negative lowers, positive raises. */
        public Post(BattleController bc, PixelmonWrapper source, PixelmonWrapper target, int amount) {
            this.bc = bc;
            this.source = source;
            this.target = target;
            this.amount = amount;
        }

        public BattleController getBattleController() { return bc; }
        public PixelmonWrapper getSource() { return source; }
        public PixelmonWrapper getTarget() { return target; }
        public int getAmount() { return amount; }
    }
}
