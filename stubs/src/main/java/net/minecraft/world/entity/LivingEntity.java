// Stand-in for Minecraft's LivingEntity: health, effects, damage and death, each posting the NeoForge events.
package net.minecraft.world.entity;

import java.util.*;
import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class LivingEntity extends Entity {
    private float health = 20f, maxHealth = 20f;
    private boolean dead;
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();

    protected LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    public float getHealth() { return health; }
    public void setHealth(float h) { health = Math.max(0f, Math.min(h, maxHealth)); }
    public float getMaxHealth() { return maxHealth; }
    public void setMaxHealth(float m) { maxHealth = m; if (health > m) health = m; }
    public boolean isDeadOrDying() { return health <= 0f || dead; }
    @Override public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }

    /** Posts LivingIncomingDamageEvent; unless cancelled, takes its (possibly changed) amount and dies at 0. */
    public boolean hurt(DamageSource source, float amount) {
        if (isRemoved() || dead) return false;
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled() || event.getAmount() <= 0) return false;
        // Health drops by the event amount alone; Minecraft also applies armour, enchantments and
        // the hurt cooldown.
        health = Math.max(0f, health - event.getAmount());
        if (health <= 0f) die(source);
        return true;
    }

    /** Posts LivingDeathEvent; when it is cancelled the entity lives on (at least 1 health), else it is removed as killed. */
    public void die(DamageSource source) {
        if (dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            if (health <= 0f) health = Math.min(1f, maxHealth);
            return;
        }
        dead = true;
        health = 0f;
        remove(RemovalReason.KILLED);
    }

    @Override public void kill() { die(new DamageSource("genericKill", null)); }

    /**
     * Replaces any effect of the same kind outright, where Minecraft merges it into the existing
     * one and may refuse it.
     */
    public boolean addEffect(MobEffectInstance effect) { effects.put(effect.getEffect(), effect); return true; }
}
