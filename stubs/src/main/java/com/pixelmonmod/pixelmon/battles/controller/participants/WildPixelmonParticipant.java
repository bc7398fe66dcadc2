// Stand-in for Pixelmon's WildPixelmonParticipant: one or more wild Pokemon entities on a side.
package com.pixelmonmod.pixelmon.battles.controller.participants;

import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;
import java.util.Arrays;
import net.minecraft.world.entity.LivingEntity;

public class WildPixelmonParticipant extends BattleParticipant {
    private final PixelmonEntity[] entities;

    public WildPixelmonParticipant(PixelmonEntity... entities) {
        this.entities = entities;
        allPokemon = Arrays.stream(entities).map(e -> new PixelmonWrapper(this, e.getPokemon(), e)).toArray(PixelmonWrapper[]::new);
        controlledPokemon.addAll(Arrays.asList(allPokemon));
    }

    /** The (first) wild entity. */
    @Override public LivingEntity getEntity() { return entities[0]; }

    /** The first of its Pokemon that has fainted, else the first one (what was beaten when the battle was won). */
    public PixelmonWrapper getFaintedPokemon() {
        return Arrays.stream(allPokemon).filter(PixelmonWrapper::isFainted).findFirst().orElse(allPokemon.length > 0 ? allPokemon[0] : null);
    }
}
