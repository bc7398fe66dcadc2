// Stand-in for a Pokemon's battle stats: HP, attack, defence, special attack, special defence and speed, plus IVs and EVs.
package com.pixelmonmod.pixelmon.api.pokemon.stats;

public class PokemonStats {
    private int hp, attack, defense, specialAttack, specialDefense, speed;
    /** Individual and effort values, in the order HP, Atk, Def, SpA, SpD, Spe. */
    public final int[] ivs = new int[6], evs = new int[6];

    /** Plain stats for a level: 2 × level + 10 HP and 2 × level + 5 for the rest. */
    public void recalculate(int level) {
        hp = 2 * level + 10;
        attack = defense = specialAttack = specialDefense = speed = 2 * level + 5;
    }

    public int getHP() { return hp; }
    public void setHP(int v) { hp = v; }
    public int getAttack() { return attack; }
    public void setAttack(int v) { attack = v; }
    public int getDefense() { return defense; }
    public void setDefense(int v) { defense = v; }
    public void setSpecialAttack(int v) { specialAttack = v; }
    public void setSpecialDefense(int v) { specialDefense = v; }
    public void setSpeed(int v) { speed = v; }

    public int[] toArray() { return new int[] {hp, attack, defense, specialAttack, specialDefense, speed}; }
    public void fromArray(int[] v) {
        if (v.length < 6) return;
        hp = v[0]; attack = v[1]; defense = v[2]; specialAttack = v[3]; specialDefense = v[4]; speed = v[5];
    }
}
