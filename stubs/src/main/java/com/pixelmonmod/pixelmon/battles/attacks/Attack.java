// Stand-in for Pixelmon's Attack: one move slot, holding the registered move it uses.
package com.pixelmonmod.pixelmon.battles.attacks;

import com.pixelmonmod.pixelmon.api.battles.attack.AttackBase;

public class Attack {
    private final AttackBase move;

    public Attack(AttackBase move) { this.move = move; }

    public AttackBase getActualMove() { return move; }
    public String getAttackName() { return move.getAttackName(); }

    @Override public String toString() { return getAttackName(); }
}
