// Stand-in for Pixelmon's Moveset: up to four attacks.
package com.pixelmonmod.pixelmon.api.pokemon.stats;

import com.pixelmonmod.pixelmon.api.battles.attack.AttackRegistry;
import com.pixelmonmod.pixelmon.battles.attacks.Attack;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class Moveset {
    /** Four slots; empty ones are null. */
    public final Attack[] attacks = new Attack[4];

    /** Puts the attack in the first empty slot; false when all four are taken. */
    public boolean add(Attack attack) {
        for (int i = 0; i < attacks.length; i++) {
            if (attacks[i] == null) { attacks[i] = attack; return true; }
        }
        return false;
    }

    public void clear() { Arrays.fill(attacks, null); }

    /** Replaces the moves with the named ones (the first four known names; unknown names are skipped). */
    public void replaceWith(List<String> moveNames) {
        clear();
        for (String name : moveNames) AttackRegistry.getAttackBase(name).ifPresent(base -> add(new Attack(base)));
    }

    public int size() { return (int) Arrays.stream(attacks).filter(Objects::nonNull).count(); }

    public List<String> getMoveNames() {
        List<String> names = new ArrayList<>();
        for (Attack a : attacks) if (a != null) names.add(a.getAttackName());
        return names;
    }

    @Override public String toString() { return getMoveNames().toString(); }
}
