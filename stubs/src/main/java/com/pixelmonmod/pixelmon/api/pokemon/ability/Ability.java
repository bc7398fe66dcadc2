// Stand-in for Pixelmon's Ability: a named ability.
package com.pixelmonmod.pixelmon.api.pokemon.ability;

public record Ability(String name) {
    public String getName() { return name; }

    @Override public String toString() { return name; }
}
