/*
 * Lists banned held items, abilities, moves and Pokémon, plus battle clause names, for a boss
 * fight.
 */
package dev.calvizo.titans.boss;

import java.util.List;

public class TitanBossRestriction {

    public List<String> banHeldItems;
    public List<String> banAbilities;
    public List<String> banMoves;
    public List<String> banPokemons;

    public List<String> battleClauses;

}
