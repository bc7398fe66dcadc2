// Stand-in for Pixelmon's form movement parameters: only whether the form can fly.
package com.pixelmonmod.pixelmon.api.pokemon.species.parameters;

public record Movement(boolean canFly) {}
