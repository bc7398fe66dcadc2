/*
 * Event handlers that turn PunishmentManager's current settings into game effects. They cancel or
 * thin legendary spawns, scale experience and catch values, block evolution and flying mounts, and
 * strip shiny status. They also charge extra shards for battle losses and apply mining fatigue.
 * Each handler reads its multiplier or flag from PunishmentManager when the event fires, so
 * changes take effect at once. Separately, a player's fifth counted capture clears all
 * punishments. The tick counter and message cooldowns live on the instance, so each registered
 * instance keeps its own.
 */
package dev.calvizo.titans.invader;

import com.pixelmonmod.pixelmon.api.battles.BattleResults;
import com.pixelmonmod.pixelmon.api.events.CaptureEvent;
import com.pixelmonmod.pixelmon.api.events.EvolveEvent;
import com.pixelmonmod.pixelmon.api.events.ExperienceGainEvent;
import com.pixelmonmod.pixelmon.api.events.RidePokemonEvent;
import com.pixelmonmod.pixelmon.api.events.battles.BattleEndEvent;
import com.pixelmonmod.pixelmon.api.events.spawning.LegendarySpawnEvent;
import com.pixelmonmod.pixelmon.api.events.spawning.PixelmonSpawnerEvent;
import com.pixelmonmod.pixelmon.api.events.spawning.SpawnEvent;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.catching.CaptureValues;
import com.pixelmonmod.pixelmon.api.pokemon.species.Stats;
import com.pixelmonmod.pixelmon.api.pokemon.species.parameters.Movement;
import com.pixelmonmod.pixelmon.api.pokemon.type.Type;
import com.pixelmonmod.pixelmon.api.spawning.archetypes.entities.pokemon.SpawnActionPokemon;
import com.pixelmonmod.pixelmon.battles.controller.participants.BattleParticipant;
import com.pixelmonmod.pixelmon.battles.controller.participants.PlayerParticipant;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;

import dev.calvizo.titans.config.FeatureConfig;
import dev.calvizo.titans.config.Lang;
import dev.calvizo.titans.stats.PlayerStatsService;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class PunishmentListeners {

    /**
     * Shared by the legendary and shiny rolls.
     */
    private static final Random RNG = new Random();
    /**
     * Successful captures per player since that player last triggered a clear; static and held
     * only in memory.
     */
    private static final Map<UUID, Integer> CATCH_COUNT = new HashMap<>();
    private static final int CATCH_THRESHOLD = 5;
    private static final long MOUNT_MESSAGE_COOLDOWN_MS = 5000L;
    /**
     * Epoch milliseconds when each player was last told a flying mount was blocked.
     */
    private final Map<UUID, Long> mountMessageCooldown = new HashMap<>();
    /**
     * Counts only ticks while punishments are on, because the increment comes after the feature
     * check.
     */
    private int tickCounter = 0;

    @SubscribeEvent
    public void onLegendarySpawn(LegendarySpawnEvent.DoSpawn event) {
        if (!FeatureConfig.punishments) return;
        double mult = PunishmentManager.getLegendarySpawnMultiplier();
        // The multiplier acts as a keep chance: at 0.3, any roll above 0.3 cancels, so about 30%
        // of legendary spawns go ahead; at 1.0 or more nothing changes.
        if (mult <= 0.0) {
            event.setCanceled(true); // cancel the spawn entirely
        } else if (mult < 1.0) {
            if (RNG.nextDouble() > mult) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public void onExpGain(ExperienceGainEvent event) {
        // Blessings from the reward system apply even while punishments are off.
        if (!FeatureConfig.punishments && !FeatureConfig.rewardSystem) return;
        // Truncates toward zero: 25 experience at 0.5 gives 12; a negative product is raised to
        // zero.
        double mult = PunishmentManager.getExpMultiplier();
        if (mult != 1.0) {
            event.setExperience(Math.max(0, (int)(event.getExperience() * mult)));
        }
    }

    @SubscribeEvent
    public void onCapturePre(CaptureEvent.StartCapture event) {
        if (!FeatureConfig.punishments && !FeatureConfig.rewardSystem) return;
        double mult = PunishmentManager.getCatchRateMultiplier();
        if (mult == 1.0) return;

        CaptureValues values = event.getCaptureValues();
        if (values == null) return;

        // Example: catch rate 45 at 0.5 floors to 22; at 0.0 the product 0 is raised to the
        // minimum of 1, and a boosted rate is capped at 255.
        values.setCatchRate(clampCatchRate((int) Math.floor(values.getCatchRate() * mult)));
        // The ball bonus is scaled by the same factor but never drops below 0.1.
        values.setBallBonus(Math.max(0.1, values.getBallBonus() * mult));

        if (mult <= 0.0) {
            // No critical captures while catching is fully suppressed.
            values.disableCritical();
        }
    }

    @SubscribeEvent
    public void onEvolve(EvolveEvent.Pre event) {
        if (!FeatureConfig.punishments) return;
        // Evolution is canceled whether or not a player is attached; only the message needs one.
        if (PunishmentManager.isEvolutionBlocked()) {
            event.setCanceled(true);
            if (event.getPlayer() != null) {
                event.getPlayer().sendSystemMessage(Lang.component(
                        "punishments.evolution_blocked",
                        "&c&l[PUNISHMENT] &6Evolutions are currently blocked by an active punishment!"));
            }
        }
    }

    @SubscribeEvent
    public void onRidePokemon(RidePokemonEvent event) {
        if (!FeatureConfig.punishments) return;
        // Flying mounts are stopped by this Pixelmon ride event, by the generic EntityMountEvent
        // below, and by the tick sweep for riders already mounted.
        if (PunishmentManager.isFlyingBlocked() && shouldBlockFlyingMount(event.pixelmon)) {
            event.setCanceled(true);
            dismount(event.player, event.pixelmon);
            sendMountBlockedMessage(event.player);
        }
    }

    @SubscribeEvent
    public void onMount(EntityMountEvent event) {
        if (!FeatureConfig.punishments) return;
        // Only mounting is checked; the pattern casts skip riders that are not players and
        // vehicles that are not Pixelmon entities.
        if (!event.isMounting()) return;
        if (!(event.getEntityMounting() instanceof ServerPlayer player)) return;
        if (!(event.getEntityBeingMounted() instanceof PixelmonEntity pixelmon)) return;

        if (PunishmentManager.isFlyingBlocked() && shouldBlockFlyingMount(pixelmon)) {
            event.setCanceled(true);
            dismount(player, pixelmon);
            sendMountBlockedMessage(player);
        }
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (!FeatureConfig.punishments) return;
        tickCounter++;
        // Dismount players from flying Pokemon every tick.
        if (PunishmentManager.isFlyingBlocked()) {
            for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
                if (player.getVehicle() instanceof PixelmonEntity pixelmon && shouldBlockFlyingMount(pixelmon)) {
                    dismount(player, pixelmon);
                    sendMountBlockedMessage(player);
                }
            }
        }
        // Apply mining fatigue every 5 seconds (100 ticks).
        if (tickCounter % 100 != 0) return;
        // The effect lasts 200 ticks and is renewed every 100, so it never lapses while active;
        // amplifier 2 is Mining Fatigue III, with particles hidden and the icon shown.
        if (PunishmentManager.isMiningFatigueActive()) {
            for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
                player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 200, 2, false, false, true));
            }
        }
    }

    @SubscribeEvent
    public void onBattleEnd(BattleEndEvent event) {
        if (!FeatureConfig.punishments) return;
        double mult = PunishmentManager.getBattleLossMultiplier();
        // Only a multiplier above 1.0 adds a penalty; lower values never refund shards.
        if (mult <= 1.0) return;

        for (BattleParticipant participant : event.getBattleController().participants()) {
            if (participant instanceof PlayerParticipant playerParticipant) {
                // Only player participants whose own result is DEFEAT are charged.
                if (event.getResults().get(participant) == BattleResults.DEFEAT) {
                    // 50 shards per point above 1.0, truncated: 1.5 gives 25, 2.0 gives 50, and
                    // 1.01 gives 0, which the check below skips.
                    long penalty = (long) (50.0 * (mult - 1.0));
                    if (penalty > 0) {
                        PlayerStatsService.takeShards(playerParticipant.player.getUUID(), penalty);
                        playerParticipant.player.sendSystemMessage(Lang.component(
                                "punishments.battle_loss_penalty",
                                "&c&l[PUNISHMENT] &6You lost an extra &e{amount} &6shards due to the active battle loss penalty!",
                                Map.of("amount", String.valueOf(penalty))
                        ));
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public void onSpawn(SpawnEvent event) {
        if (!FeatureConfig.punishments) return;
        // Both spawn paths go through the same shiny check.
        if (event.action instanceof SpawnActionPokemon action) {
            applyShinySpawnMultiplier(action.pokemon);
        }
    }

    @SubscribeEvent
    public void onPixelmonSpawnerPost(PixelmonSpawnerEvent.Post event) {
        if (!FeatureConfig.punishments) return;
        applyShinySpawnMultiplier(event.getPokemon());
    }

    @SubscribeEvent
    public void onCapture(CaptureEvent.SuccessfulCapture event) {
        // No feature flag is checked here, so catches are counted even while punishments are off.
        UUID pid = event.getPlayer().getUUID();
        int current = CATCH_COUNT.getOrDefault(pid, 0) + 1;
        // With the threshold at 5, catches one to four only store the count; the fifth clears
        // every active punishment for all players and resets only this player's count.
        if (current >= CATCH_THRESHOLD) {
            PunishmentManager.clearAllPunishments();
            CATCH_COUNT.remove(pid);
            event.getPlayer().sendSystemMessage(Lang.component(
                    "punishments.condition_met_catches",
                    "&a&l[CONDITION MET] &6You have caught {amount} Pokemon! All active punishments have been cleared.",
                    Map.of("amount", String.valueOf(CATCH_THRESHOLD))
            ));
        } else {
            CATCH_COUNT.put(pid, current);
        }
    }

    // Clamp the catch rate to the range 1..255.
    private static int clampCatchRate(int value) {
        return Math.max(1, Math.min(255, value));
    }

    /**
     * A null entity never blocks. A form that can fly by movement or has the Flying type blocks.
     * Otherwise the entity's current fly power or flying charges decide, which also covers a null
     * Pokemon or form.
     */
    private static boolean shouldBlockFlyingMount(PixelmonEntity pixelmon) {
        if (pixelmon == null) return false;
        Pokemon pokemon = pixelmon.getPokemon();
        if (pokemon != null) {
            Stats form = pokemon.getForm();
            if (form != null) {
                Movement movement = form.getMovement();
                if (movement != null && movement.canFly()) {
                    return true;
                }
                if (form.isType(Type.FLYING)) {
                    return true;
                }
            }
        }
        return pixelmon.getFlyPower() > 0.0F || pixelmon.getFlyingCharges() > 0;
    }

    private void sendMountBlockedMessage(ServerPlayer player) {
        if (player == null) return;
        long now = System.currentTimeMillis();
        long last = mountMessageCooldown.getOrDefault(player.getUUID(), 0L);
        // Allows at most one message per player every 5000 ms, since the tick sweep can reach this
        // on every tick.
        if (now - last < MOUNT_MESSAGE_COOLDOWN_MS) return;
        mountMessageCooldown.put(player.getUUID(), now);
        player.sendSystemMessage(Lang.component(
                "punishments.flying_mount_blocked",
                "&c&l[PUNISHMENT] &6Flying Pokemon mounts are currently blocked!"));
    }

    private static void dismount(ServerPlayer player, PixelmonEntity pixelmon) {
        // Both sides are detached: the player stops riding, and the Pokemon ejects any passengers.
        if (player != null && player.isPassenger()) {
            player.stopRiding();
        }
        if (pixelmon != null) {
            pixelmon.ejectPassengers();
        }
    }

    private static void applyShinySpawnMultiplier(Pokemon pokemon) {
        if (pokemon == null || !pokemon.isShiny()) return;
        double mult = PunishmentManager.getShinySpawnMultiplier();
        // Shinies are only ever removed: at 0.25 each shiny keeps its status with chance 0.25, and
        // a multiplier of 1.0 or more leaves them alone and never creates new ones.
        if (mult >= 1.0) return;
        if (mult <= 0.0) {
            pokemon.setShiny(false);
            return;
        }
        if (RNG.nextDouble() > mult) {
            pokemon.setShiny(false);
        }
    }
}
