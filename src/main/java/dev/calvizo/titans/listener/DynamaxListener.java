/*
 * Stops a player from Dynamaxing in a battle against a Titan boss whose config has kickOnDynamax
 * set. It cancels the pre-evolve event, messages the player and logs the refusal.
 */
package dev.calvizo.titans.listener;

import com.pixelmonmod.pixelmon.api.events.DynamaxEvent;
import com.pixelmonmod.pixelmon.battles.BattleRegistry;
import com.pixelmonmod.pixelmon.battles.controller.BattleController;
import com.pixelmonmod.pixelmon.battles.controller.participants.PixelmonWrapper;

import dev.calvizo.titans.Titans;
import dev.calvizo.titans.battle.TitanBattleRules;
import dev.calvizo.titans.boss.BossSpawner;
import dev.calvizo.titans.config.TitanBossConfig;
import dev.calvizo.titans.util.ColorTranslator;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;

public class DynamaxListener {

    /**
     * Cancels the Dynamax when the boss this player is fighting (one of its clones, or the boss
     * itself) has a live entity and kickOnDynamax set.
     */
    @SubscribeEvent
    public void onDynamaxAttempt(DynamaxEvent.BattleEvolve.Pre event) {
        PixelmonWrapper wrapper = event.getPokemon();
        if (wrapper == null) return;

        // Only owned Pokemon have an owner player; without one the event is left alone.
        ServerPlayer player = wrapper.getOriginalPokemon().getOwnerPlayer();
        if (player == null) return;

        // The battle is looked up once before the loop; a null battle makes every boss be skipped.
        BattleController bc = BattleRegistry.getBattle(player);
        for (BossSpawner.TitanBoss titan : BossSpawner.getActiveBosses().values()) {
            if (titan.entity == null) continue;
            // Reference comparison: only the exact TitanBoss object that findTitanBoss returns for
            // this battle matches.
            if (bc == null || TitanBattleRules.findTitanBoss(bc) != titan) continue;

            TitanBossConfig cfg = BossSpawner.getBossConfig(titan.bossId);
            // A boss with no config is treated as allowing Dynamax.
            if (cfg == null || !cfg.kickOnDynamax) continue;

            event.setCanceled(true);
            player.sendSystemMessage(ColorTranslator.translateToComponent("&cYou cannot Dynamax against Titan boss &e" + titan.displayName + "!"));
            Titans.LOGGER.info("[Titans] Prevented {} from Dynamaxing vs Titan {}", player.getGameProfile().getName(), titan.displayName);
            // Returning after the first match means the player gets one message and one log line.
            return;
        }
    }
}
