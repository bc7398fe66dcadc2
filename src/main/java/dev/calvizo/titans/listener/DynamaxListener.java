package dev.calvizo.titans.listener;

import com.pixelmonmod.pixelmon.api.events.DynamaxEvent;
import com.pixelmonmod.pixelmon.battles.controller.participants.PixelmonWrapper;

import dev.calvizo.titans.Titans;
import dev.calvizo.titans.boss.BossSpawner;
import dev.calvizo.titans.config.TitanBossConfig;
import dev.calvizo.titans.util.ColorTranslator;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;

public class DynamaxListener {

    /**
     * Cancels the Dynamax when any active boss with a live entity has kickOnDynamax set, whether
     * or not this player is fighting that boss.
     */
    @SubscribeEvent
    public void onDynamaxAttempt(DynamaxEvent.BattleEvolve.Pre event) {
        PixelmonWrapper wrapper = event.getPokemon();
        if (wrapper == null) return;

        ServerPlayer player = wrapper.getOriginalPokemon().getOwnerPlayer();
        // Wild Pokemon have no owning player and are left alone.
        if (player == null) return;

        for (BossSpawner.TitanBoss titan : BossSpawner.getActiveBosses().values()) {
            if (titan.entity == null) continue;

            TitanBossConfig cfg = BossSpawner.getBossConfig(titan.bossId);
            if (cfg == null || !cfg.kickOnDynamax) continue;

            event.setCanceled(true);
            player.sendSystemMessage(ColorTranslator.translateToComponent("&cYou cannot Dynamax against Titan boss &e" + titan.displayName + "!"));
            Titans.LOGGER.info("[Titans] Prevented {} from Dynamaxing vs Titan {}", player.getGameProfile().getName(), titan.displayName);
            // Stops after the first matching boss, so only one message is sent.
            return;
        }
    }
}
