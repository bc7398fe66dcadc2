// Stand-in for Minecraft's EntityType: a name each, and a factory for the types the mod creates.
package net.minecraft.world.entity;

import java.util.function.BiFunction;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<ArmorStand> ARMOR_STAND = new EntityType<>("armor_stand", ArmorStand::new);
    public static final EntityType<EndCrystal> END_CRYSTAL = new EntityType<>("end_crystal", EndCrystal::new);
    public static final EntityType<net.minecraft.server.level.ServerPlayer> PLAYER = new EntityType<>("player", null);

    private final String name;
    private final BiFunction<EntityType<T>, Level, T> factory;

    public EntityType(String name, BiFunction<EntityType<T>, Level, T> factory) { this.name = name; this.factory = factory; }

    /** A new entity of this type in the level, not yet added to it; null for types without a factory. */
    public T create(Level level) { return factory == null ? null : factory.apply(this, level); }

    public String getName() { return name; }

    @Override public String toString() { return name; }
}
