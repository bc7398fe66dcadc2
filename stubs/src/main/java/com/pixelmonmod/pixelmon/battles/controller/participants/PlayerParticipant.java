// Stand-in for Pixelmon's PlayerParticipant: a player with their party; the given Pokemon (else the first able one) go out.
package com.pixelmonmod.pixelmon.battles.controller.participants;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.api.storage.StorageProxy;
import java.util.Arrays;
import java.util.Objects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public class PlayerParticipant extends BattleParticipant {
    public final ServerPlayer player;

    public PlayerParticipant(ServerPlayer player, Pokemon... startingPokemon) {
        this.player = player;
        PlayerPartyStorage party = StorageProxy.getParty(player).join();
        allPokemon = Arrays.stream(party.getAll()).filter(Objects::nonNull)
            .map(p -> new PixelmonWrapper(this, p, p.getEntity())).toArray(PixelmonWrapper[]::new);
        Pokemon[] out = startingPokemon.length > 0 ? startingPokemon : new Pokemon[] {party.getFirstAblePokemon()};
        for (Pokemon p : out) {
            if (p == null) continue;
            PixelmonWrapper w = Arrays.stream(allPokemon).filter(a -> a.pokemon == p).findFirst()
                .orElseGet(() -> new PixelmonWrapper(this, p, p.getEntity()));
            controlledPokemon.add(w);
        }
    }

    @Override public boolean isPlayer() { return true; }
    @Override public LivingEntity getEntity() { return player; }
}
