// Stand-in for Minecraft's ParticleTypes: the particle constants the mod shows (plus a few a config may name), registered by id.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only these eight of Minecraft's many particle types exist here.
 */
public final class ParticleTypes {
    public static final SimpleParticleType ASH = register("ash");
    public static final SimpleParticleType TOTEM_OF_UNDYING = register("totem_of_undying");
    public static final SimpleParticleType HAPPY_VILLAGER = register("happy_villager");
    public static final SimpleParticleType SMOKE = register("smoke");
    public static final SimpleParticleType PORTAL = register("portal");
    public static final SimpleParticleType WITCH = register("witch");
    public static final SimpleParticleType SOUL_FIRE_FLAME = register("soul_fire_flame");
    public static final SimpleParticleType FLAME = register("flame");

    private ParticleTypes() {}

    private static SimpleParticleType register(String path) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        // Unlike Minecraft, the type itself keeps its id.
        return BuiltInRegistries.PARTICLE_TYPE.register(id, new SimpleParticleType(id));
    }
}
