// Stand-in for Minecraft's Mob: a living entity that can be kept from despawning.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    /** Set by the mod so bosses never despawn; kept, not acted on. */
    private boolean persistenceRequired;

    protected Mob(EntityType<?> type, Level level) { super(type, level); }

    public void setPersistenceRequired() { persistenceRequired = true; }
}
