package dev.calvizo.titans.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.calvizo.titans.boss.BossSpawner;
import dev.calvizo.titans.boss.TitanBossManager;
import dev.calvizo.titans.config.FeatureConfig;
import dev.calvizo.titans.config.Lang;

import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

/**
 * Adds "/titans spawn <bossId>" under the shared "titans" literal. The root's requires belongs to
 * whichever class registered "titans" first, so the gate sits on the "spawn" literal itself.
 */
public class TitanSpawnCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("titans")
                .then(Commands.literal("spawn")
                        .requires(src -> TitanAdminCommand.hasPermission(src) && FeatureConfig.adminCommands)
                        .then(Commands.argument("bossId", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    TitanBossManager.getIds().forEach(builder::suggest);
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> {
                                    CommandSourceStack src = ctx.getSource();
                                    // Same flags and feature name as the player form of
                                    // spawnBossFromConfig, so the console gets the same refusal.
                                    if (!FeatureConfig.require(src, FeatureConfig.bossSpawning && FeatureConfig.manualBossSpawns, "Manual boss spawning")) return 0;
                                    String id = StringArgumentType.getString(ctx, "bossId");
                                    if (!TitanBossManager.hasBoss(id)) {
                                        src.sendFailure(Lang.component("boss_commands.no_config", "&cNo boss config found with id: {boss}", Map.of("boss", id)));
                                        return 0;
                                    }
                                    // A player spawns the boss beside themselves (unless the config
                                    // pins a position); the console spawns it at the world spawn.
                                    ServerPlayer player = src.getEntity() instanceof ServerPlayer p ? p : null;
                                    BossSpawner.TitanBoss boss = player != null
                                            ? BossSpawner.spawnBossFromConfig(player, id)
                                            : BossSpawner.spawnBossFromConfig(src.getServer(), id);
                                    if (boss == null) {
                                        // The player form has already told the player that a Titan
                                        // is active; the server form refuses silently. With none
                                        // active, the config names an unknown species.
                                        if (!BossSpawner.getActiveBosses().isEmpty()) {
                                            if (player == null) src.sendFailure(Lang.component("boss_commands.already_active", "&cA Titan is already active!"));
                                        } else {
                                            src.sendFailure(Lang.component("boss_commands.unknown_species", "&cBoss {boss} names an unknown species: {species}", Map.of("boss", id, "species", String.valueOf(TitanBossManager.getBoss(id).species))));
                                        }
                                        return 0;
                                    }
                                    src.sendSuccess(() -> Lang.component("boss_commands.spawned", "&aSpawned boss from config: {boss}", Map.of("boss", id)), true);
                                    return 1;
                                }))));
    }
}
