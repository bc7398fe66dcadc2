// Stand-in for Pixelmon's Pokemon: one Pokemon's data (species, level, looks, stats, health, moves, flags, owner, held item) with an NBT round trip.
package com.pixelmonmod.pixelmon.api.pokemon;

import com.pixelmonmod.api.registry.RegistryValue;
import com.pixelmonmod.pixelmon.api.pokemon.ability.Ability;
import com.pixelmonmod.pixelmon.api.pokemon.ability.AbilityRegistry;
import com.pixelmonmod.pixelmon.api.pokemon.species.Palette;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.pokemon.species.Stats;
import com.pixelmonmod.pixelmon.api.pokemon.stats.Moveset;
import com.pixelmonmod.pixelmon.api.pokemon.stats.PokemonStats;
import com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;
import java.util.*;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Keeps a small part of a Pixelmon Pokemon's data, so fields such as nature, gender and friendship
 * are absent.
 */
public class Pokemon {
    private UUID uuid = UUID.randomUUID();
    private Species species;
    private int level = 5, health;
    private Component nickname;
    private Palette palette = new Palette("none");
    private Stats form;
    private double size = 1.0;
    private final PokemonStats stats = new PokemonStats();
    private Ability ability;
    private final Moveset moveset = new Moveset();
    private final Set<String> flags = new LinkedHashSet<>();
    private boolean shiny;
    private UUID owner;
    private ItemStack heldItem = ItemStack.EMPTY;
    private PixelmonEntity entity;

    /** A level 5 Pokemon of the species, at full health, knowing Tackle. */
    public Pokemon(Species species) {
        this.species = species;
        this.form = species.getDefaultForm();
        stats.recalculate(level);
        health = stats.getHP();
        moveset.replaceWith(List.of("Tackle"));
    }

    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public Species getSpecies() { return species; }
    public boolean isLegendary() { return species.isLegendary(); }
    public boolean isMythical() { return species.isMythical(); }
    public boolean isUltraBeast() { return species.isUltraBeast(); }

    public int getPokemonLevel() { return level; }
    /** Sets the level and recalculates the stats for it; full health stays full, other health stays within the new maximum. */
    public void setLevel(int level) {
        boolean full = health >= stats.getHP();
        this.level = Math.max(1, level);
        stats.recalculate(this.level);
        health = full ? stats.getHP() : Math.min(health, stats.getHP());
    }

    public void setNickname(Component nickname) { this.nickname = nickname; }
    /** The nickname when set, else the species name. */
    public String getDisplayName() { return nickname != null ? nickname.getString() : species.getName(); }

    public Palette getPalette() { return palette; }
    public void setPalette(String name) { palette = new Palette(name == null || name.isBlank() ? "none" : name); }

    public Stats getForm() { return form; }
    public void setForm(String name) { form = species.getForm(name); }

    public void setSize(double size) { this.size = size; }

    public PokemonStats getStats() { return stats; }
    public int getHealth() { return health; }
    public void setHealth(int health) { this.health = Math.max(0, Math.min(health, getMaxHealth())); }
    public int getMaxHealth() { return stats.getHP(); }
    public boolean isFainted() { return health <= 0; }

    public Ability getAbility() { return ability; }
    public void setAbility(Ability ability) { this.ability = ability; }
    public String getAbilityName() { return ability == null ? null : ability.getName(); }

    public Moveset getMoveset() { return moveset; }

    public boolean hasFlag(String flag) { return flags.contains(flag); }
    public void addFlag(String flag) { flags.add(flag); }
    public void removeFlag(String flag) { flags.remove(flag); }

    public boolean isShiny() { return shiny; }
    public void setShiny(boolean shiny) { this.shiny = shiny; }

    public void setOwnerPlayerUUID(UUID owner) { this.owner = owner; }
    /** The owning player while online on the running server; null for wild Pokemon. */
    public ServerPlayer getOwnerPlayer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return owner == null || server == null ? null : server.getPlayerList().getPlayer(owner);
    }

    public ItemStack getHeldItem() { return heldItem; }

    /** The entity this Pokemon is out as, or null. */
    public PixelmonEntity getEntity() { return entity; }
    public void setEntity(PixelmonEntity entity) { this.entity = entity; }
    /** The entity, creating one at the position and adding it to the level when there is none. */
    public PixelmonEntity getOrSpawnPixelmon(Level level, double x, double y, double z) {
        if (entity != null && !entity.isRemoved()) return entity;
        PixelmonEntity e = new PixelmonEntity(level, this);
        e.moveTo(x, y, z, 0, 0);
        level.addFreshEntity(e);
        return e;
    }

    /** Copies everything above except the entity link into the tag, and returns it. */
    public CompoundTag writeToNBT(CompoundTag nbt, HolderLookup.Provider registries) {
        nbt.putUUID("UUID", uuid);
        nbt.putString("Species", species.getName());
        nbt.putInt("Level", level);
        if (nickname != null) nbt.putString("Nickname", nickname.getString());
        nbt.putString("Palette", palette.getName());
        nbt.putString("Form", form.getName());
        nbt.putDouble("Size", size);
        nbt.putString("Stats", join(stats.toArray()));
        nbt.putString("IVs", join(stats.ivs));
        nbt.putString("EVs", join(stats.evs));
        nbt.putInt("Health", health);
        if (ability != null) nbt.putString("Ability", ability.getName());
        nbt.putString("Moves", String.join(",", moveset.getMoveNames()));
        nbt.putString("Flags", String.join(",", flags));
        nbt.putBoolean("Shiny", shiny);
        if (owner != null) nbt.putUUID("Owner", owner);
        if (!heldItem.isEmpty()) {
            nbt.putString("HeldItem", heldItem.getItem().id().toString());
            nbt.putInt("HeldCount", heldItem.getCount());
        }
        return nbt;
    }

    /** Reads back what writeToNBT wrote; false when the tag names no known species. */
    public boolean readFromNBT(CompoundTag nbt) {
        RegistryValue<Species> rv = PixelmonSpecies.fromName(nbt.getString("Species"));
        if (!rv.isInitialized()) return false;
        species = rv.getOrThrow();
        if (nbt.hasUUID("UUID")) uuid = nbt.getUUID("UUID");
        level = Math.max(1, nbt.getInt("Level"));
        nickname = nbt.contains("Nickname") ? Component.literal(nbt.getString("Nickname")) : null;
        setPalette(nbt.getString("Palette"));
        setForm(nbt.getString("Form"));
        size = nbt.getDouble("Size");
        stats.fromArray(split(nbt.getString("Stats")));
        System.arraycopy(split(nbt.getString("IVs")), 0, stats.ivs, 0, 6);
        System.arraycopy(split(nbt.getString("EVs")), 0, stats.evs, 0, 6);
        health = nbt.getInt("Health");
        ability = nbt.contains("Ability") ? AbilityRegistry.getAbility(nbt.getString("Ability")).orElse(null) : null;
        String moves = nbt.getString("Moves");
        moveset.replaceWith(moves.isEmpty() ? List.of() : List.of(moves.split(",")));
        flags.clear();
        if (!nbt.getString("Flags").isEmpty()) flags.addAll(List.of(nbt.getString("Flags").split(",")));
        shiny = nbt.getBoolean("Shiny");
        owner = nbt.hasUUID("Owner") ? nbt.getUUID("Owner") : null;
        ResourceLocation held = nbt.contains("HeldItem") ? ResourceLocation.parse(nbt.getString("HeldItem")) : null;
        Item item = held == null ? null : BuiltInRegistries.ITEM.get(held);
        heldItem = held == null ? ItemStack.EMPTY : new ItemStack(item != null ? item : new Item(held), nbt.getInt("HeldCount"));
        return true;
    }

    private static String join(int[] values) { return String.join(",", Arrays.stream(values).mapToObj(String::valueOf).toList()); }

    private static int[] split(String text) {
        int[] out = new int[6];
        String[] parts = text.isEmpty() ? new String[0] : text.split(",");
        for (int i = 0; i < Math.min(6, parts.length); i++) out[i] = Integer.parseInt(parts[i]);
        return out;
    }

    @Override public String toString() { return "Pokemon[" + getDisplayName() + " Lv" + level + " " + uuid + "]"; }
}
