// Stand-in for Minecraft's DamageSource: a plain damage type name and the attacker, if any.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String type;
    private final Entity attacker;

    public DamageSource(String type, Entity attacker) { this.type = type; this.attacker = attacker; }

    public Entity getEntity() { return attacker; }

    @Override public String toString() { return type + (attacker != null ? " by " + attacker.getName().getString() : ""); }
}
