// Stand-in for Pixelmon's PixelmonEntity: a Mob holding a Pokemon, named after it, with its battle, boss tier and flying state.
package com.pixelmonmod.pixelmon.entities.pixelmon;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.battles.controller.BattleController;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class PixelmonEntity extends Mob {
    public static final EntityType<PixelmonEntity> TYPE = new EntityType<>("pixelmon", null);

    private final Pokemon pokemon;
    /** The battle this entity is in, or null. */
    public BattleController battleController;
    /** A boss tier name ("rare", "legendary"...), or null for a normal Pokemon. */
    private String bossTier;
    private float flyPower;
    private int flyingCharges;

    /** An entity for the Pokemon in the level (not added to it); its health follows the Pokemon's. */
    public PixelmonEntity(Level level, Pokemon pokemon) {
        super(TYPE, level);
        this.pokemon = pokemon;
        pokemon.setEntity(this);
        setMaxHealth(Math.max(1, pokemon.getMaxHealth()));
        setHealth(Math.max(1, pokemon.getHealth()));
    }

    public Pokemon getPokemon() { return pokemon; }
    public Species getSpecies() { return pokemon.getSpecies(); }

    public String getBossTier() { return bossTier; }
    public void setBossTier(String bossTier) { this.bossTier = bossTier; }

    public float getFlyPower() { return flyPower; }
    public int getFlyingCharges() { return flyingCharges; }

    @Override public Component getName() {
        return hasCustomName() ? getCustomName() : Component.literal(pokemon.getDisplayName());
    }

    @Override public String describe() {
        return super.describe() + " " + pokemon.getSpecies().getName() + " Lv" + pokemon.getPokemonLevel()
            + " hp=" + pokemon.getHealth() + "/" + pokemon.getMaxHealth() + (battleController != null ? " in-battle" : "");
    }
}
