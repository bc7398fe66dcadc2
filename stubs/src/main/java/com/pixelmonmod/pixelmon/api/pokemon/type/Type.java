// Stand-in for Pixelmon's elemental Type: the eighteen types, each registered as "pixelmon:<name>".
package com.pixelmonmod.pixelmon.api.pokemon.type;

import java.util.Locale;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public enum Type {
    NORMAL, FIRE, WATER, GRASS, ELECTRIC, ICE, FIGHTING, POISON, GROUND, FLYING, PSYCHIC, BUG, ROCK, GHOST,
    DRAGON, DARK, STEEL, FAIRY;

    private final Holder<Type> holder = Holder.reference(ResourceLocation.fromNamespaceAndPath("pixelmon", name().toLowerCase(Locale.ROOT)), this);

    /** The registered holder of this type ("pixelmon:fire"), as forms list them. */
    public Holder<Type> holder() { return holder; }

    /** "Fire" for FIRE. */
    public String getName() { return name().charAt(0) + name().substring(1).toLowerCase(Locale.ROOT); }
}
