// Stand-in for Pixelmon's BattleParticipant: one side's member in a battle, with the Pokemon it brings and the ones it has out.
package com.pixelmonmod.pixelmon.battles.controller.participants;

import com.pixelmonmod.pixelmon.battles.controller.BattleController;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.LivingEntity;

public abstract class BattleParticipant {
    /** The battle, set when a controller is built with this participant. */
    public BattleController bc;
    /** Every Pokemon this participant brings. */
    public PixelmonWrapper[] allPokemon = new PixelmonWrapper[0];
    /** The Pokemon it has out now. */
    public final List<PixelmonWrapper> controlledPokemon = new ArrayList<>();

    public boolean isPlayer() { return false; }
    /** The player or the wild Pokemon entity behind this participant. */
    public abstract LivingEntity getEntity();
    public String getName() { return getEntity().getName().getString(); }
    /** True when every Pokemon it brings has fainted. */
    public boolean isDefeated() {
        for (PixelmonWrapper w : allPokemon) if (!w.isFainted()) return false;
        return true;
    }

    @Override public String toString() { return getClass().getSimpleName() + "[" + getName() + "]"; }
}
