// Stand-in for Pixelmon's BattleRegistry: the running battles, found by a player or an entity in them.
package com.pixelmonmod.pixelmon.battles;

import com.pixelmonmod.pixelmon.Pixelmon;
import com.pixelmonmod.pixelmon.api.events.battles.BattleStartedEvent;
import com.pixelmonmod.pixelmon.battles.controller.BattleController;
import com.pixelmonmod.pixelmon.battles.controller.participants.BattleParticipant;
import com.pixelmonmod.pixelmon.battles.controller.participants.PixelmonWrapper;
import com.pixelmonmod.pixelmon.battles.controller.participants.PlayerParticipant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.world.entity.Entity;
import standin.Out;

public final class BattleRegistry {
    private static final List<BattleController> BATTLES = new CopyOnWriteArrayList<>();

    private BattleRegistry() {}

    /** Posts BattleStartedEvent.Pre; false when a listener cancels it. */
    public static boolean performPreBattleChecksAndEvents(BattleController bc, BattleParticipant[] teamOne, BattleParticipant[] teamTwo) {
        return !Pixelmon.EVENT_BUS.post(new BattleStartedEvent.Pre(bc, teamOne, teamTwo)).isCanceled();
    }

    /** Adds the battle and posts BattleStartedEvent.Post. */
    public static void registerBattle(BattleController bc) {
        if (BATTLES.contains(bc)) return;
        BATTLES.add(bc);
        // The battle screen opening on each player's client.
        for (BattleParticipant p : bc.participants()) {
            if (p instanceof PlayerParticipant pp) Out.line(pp.player.getScoreboardName(), "[battle] started: " + bc);
        }
        Pixelmon.EVENT_BUS.post(new BattleStartedEvent.Post(bc, bc.teamOne, bc.teamTwo));
    }

    public static void deRegister(BattleController bc) { BATTLES.remove(bc); }


    /** The running battle that has this player or entity (as a participant or one of their Pokemon), or null. */
    public static BattleController getBattle(Entity entity) {
        if (entity == null) return null;
        for (BattleController bc : BATTLES) {
            for (BattleParticipant p : bc.participants()) {
                if (p.getEntity() == entity) return bc;
                for (PixelmonWrapper w : p.allPokemon) if (w.entity == entity) return bc;
            }
        }
        return null;
    }

    public static boolean inBattle(Entity entity) { return getBattle(entity) != null; }
}
