/*
 * Holds per-boss behaviour flags and overlay text lines, with defaults set in the field
 * initialisers.
 */
package dev.calvizo.titans.boss;

import java.util.List;

public class TitanBossBehavior {
    public boolean kickOnDynamax = false;
    public boolean hidePokemons = false;
    public boolean useSprite = true;
    public List<String> overrideOverlayText;
}
