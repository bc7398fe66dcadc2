// Stand-in for Minecraft's MobEffects: the effect holders the mod applies.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class MobEffects {
    /**
     * Only these nine of Minecraft's effects exist here, each named by its bare id path.
     */
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness");
    public static final Holder<MobEffect> WEAKNESS = register("weakness");
    public static final Holder<MobEffect> DIG_SLOWDOWN = register("mining_fatigue");
    public static final Holder<MobEffect> BLINDNESS = register("blindness");
    public static final Holder<MobEffect> DARKNESS = register("darkness");
    public static final Holder<MobEffect> POISON = register("poison");
    public static final Holder<MobEffect> WITHER = register("wither");
    public static final Holder<MobEffect> HUNGER = register("hunger");
    public static final Holder<MobEffect> JUMP = register("jump_boost");

    private MobEffects() {}

    private static Holder<MobEffect> register(String name) {
        return Holder.reference(ResourceLocation.withDefaultNamespace(name), new MobEffect(name));
    }
}
