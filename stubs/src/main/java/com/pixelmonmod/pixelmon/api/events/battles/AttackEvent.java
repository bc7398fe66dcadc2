// Stand-in for Pixelmon's attack events: a Pokemon using a move (Use, cancellable) and the damage it is about to deal (Damage, changeable).
package com.pixelmonmod.pixelmon.api.events.battles;

import com.pixelmonmod.pixelmon.battles.attacks.Attack;
import com.pixelmonmod.pixelmon.battles.controller.BattleController;
import com.pixelmonmod.pixelmon.battles.controller.participants.PixelmonWrapper;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class AttackEvent extends Event {
    public final PixelmonWrapper user, target;
    public final Attack attack;

    protected AttackEvent(PixelmonWrapper user, PixelmonWrapper target, Attack attack) {
        this.user = user;
        this.target = target;
        this.attack = attack;
    }

    /** The battle of the user, or null. */
    public BattleController getBattleController() { return user == null || user.participant == null ? null : user.participant.bc; }

    public static class Use extends AttackEvent implements ICancellableEvent {
        public Use(PixelmonWrapper user, PixelmonWrapper target, Attack attack) { super(user, target, attack); }
    }

    public static class Damage extends AttackEvent implements ICancellableEvent {
        /** The damage to deal; listeners may change it. */
        public double damage;

        public Damage(PixelmonWrapper user, PixelmonWrapper target, Attack attack, double damage) {
            super(user, target, attack);
            this.damage = damage;
        }
    }
}
