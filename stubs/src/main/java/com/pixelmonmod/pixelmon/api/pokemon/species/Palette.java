// Stand-in for Pixelmon's palette (texture variant) of a Pokemon: its name ("none" is the default look).
package com.pixelmonmod.pixelmon.api.pokemon.species;

public record Palette(String name) {
    public String getName() { return name; }
}
