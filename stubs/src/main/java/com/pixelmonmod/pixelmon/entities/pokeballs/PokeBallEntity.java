// Stand-in for Pixelmon's PokeBallEntity: a thrown ball, empty (to capture) or holding the UUID of the thrower's Pokemon it sends out.
package com.pixelmonmod.pixelmon.entities.pokeballs;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class PokeBallEntity extends Projectile {
    public static final EntityType<PokeBallEntity> TYPE = new EntityType<>("poke_ball", null);

    private final UUID pokeUUID;

    /** A ball thrown by the owner; pokeUUID is the Pokemon inside it, or null for an empty ball. */
    public PokeBallEntity(Level level, Entity owner, UUID pokeUUID) {
        super(TYPE, level);
        setOwner(owner);
        this.pokeUUID = pokeUUID;
        if (owner != null) copyPosition(owner);
    }

    public UUID getPokeUUID() { return pokeUUID; }
}
