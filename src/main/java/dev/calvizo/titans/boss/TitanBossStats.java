/*
 * Holds a boss's level, HP, battle stats, growth, AI, ability, moves and shield settings,
 * defaulting to level 100, 1024 HP and growth 5.
 */
package dev.calvizo.titans.boss;

import java.util.List;

public class TitanBossStats {

    public int level = 100;
    public int hp = 1024;

    public int attack;
    public int defense;
    public int specialAttack;
    public int specialDefense;
    public int speed;

    public int growth = 5;
    public int ai = 0;

    public String ability;

    public int shieldNumber = 0;
    public boolean shieldRandom = false;

    public List<Shield> shields;

    public List<String> moves;

    public static class Shield {
        public int hp;
        public String type;
    }

}
