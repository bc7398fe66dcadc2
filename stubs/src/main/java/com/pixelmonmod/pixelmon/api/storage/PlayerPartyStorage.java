// Stand-in for Pixelmon's PlayerPartyStorage: one player's six party slots and PokeDollar balance.
package com.pixelmonmod.pixelmon.api.storage;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.UUID;

public class PlayerPartyStorage {
    private final UUID playerUUID;
    private final Pokemon[] slots = new Pokemon[6];
    private BigDecimal balance = BigDecimal.ZERO;

    public PlayerPartyStorage(UUID playerUUID) { this.playerUUID = playerUUID; }


    public Pokemon get(int slot) { return slot >= 0 && slot < slots.length ? slots[slot] : null; }
    /** The party Pokemon with this UUID, or null. */
    public Pokemon get(UUID pokemonId) {
        return Arrays.stream(slots).filter(p -> p != null && p.getUUID().equals(pokemonId)).findFirst().orElse(null);
    }
    /** Puts the Pokemon in the slot (null empties it) and makes this player its owner. */
    public void set(int slot, Pokemon pokemon) {
        slots[slot] = pokemon;
        if (pokemon != null) pokemon.setOwnerPlayerUUID(playerUUID);
    }
    /** Puts the Pokemon in the first empty slot; false when the party is full. */
    public boolean add(Pokemon pokemon) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) { set(i, pokemon); return true; }
        }
        return false;
    }
    /** A copy of the six slots; empty ones are null. */
    public Pokemon[] getAll() { return slots.clone(); }
    /** The first Pokemon that has not fainted, or null. */
    public Pokemon getFirstAblePokemon() {
        return Arrays.stream(slots).filter(p -> p != null && !p.isFainted()).findFirst().orElse(null);
    }

    public BigDecimal getBalance() { return balance; }
    public void setBalance(BigDecimal balance) { this.balance = balance.max(BigDecimal.ZERO); }
    /** Takes the amount when the balance covers it; false (nothing taken) otherwise. */
    public boolean take(BigDecimal amount) {
        if (balance.compareTo(amount) < 0) return false;
        balance = balance.subtract(amount);
        return true;
    }
    public void add(BigDecimal amount) { balance = balance.add(amount); }
}
