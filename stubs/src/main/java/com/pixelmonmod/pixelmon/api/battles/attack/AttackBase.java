// Stand-in for Pixelmon's registered move: its name only.
package com.pixelmonmod.pixelmon.api.battles.attack;

public record AttackBase(String name) {
    public String getAttackName() { return name; }

    @Override public String toString() { return name; }
}
