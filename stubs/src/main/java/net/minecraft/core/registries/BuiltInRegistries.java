// Stand-in for Minecraft's BuiltInRegistries: items, sounds and particle types by id.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;

/**
 * Each registry is filled by its constant class (Items, SoundEvents, ParticleTypes), which is loaded
 * on the first lookup. Those classes register each constant with {@code register(id, value)}; sounds
 * may also set {@code unknownFactory} so a configured id no constant names still plays.
 */
public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>("net.minecraft.world.item.Items");
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>("net.minecraft.sounds.SoundEvents");
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = new Registry<>("net.minecraft.core.particles.ParticleTypes");

    private BuiltInRegistries() {}
}
