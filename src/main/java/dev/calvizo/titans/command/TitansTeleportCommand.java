/*
 * Registers "/titans tp <bossName>", which teleports the calling player to a live boss entity
 * found by display name or UUID. Access depends on hasPermission, which asks the NeoForge
 * PermissionAPI for the titans:teleport node and falls back to op level 4, combined with two
 * FeatureConfig flags. Suggestions and execution both read BossSpawner's active bosses, and
 * teleportToBoss rechecks the feature flag, source type, liveness and the boss's teleportable
 * setting before moving the player.
 */
package dev.calvizo.titans.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.calvizo.titans.boss.BossSpawner;
import dev.calvizo.titans.config.FeatureConfig;
import dev.calvizo.titans.config.Lang;
import dev.calvizo.titans.config.TitanBossConfig;

import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.exceptions.UnregisteredPermissionException;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

/**
 * Player command for teleporting to active boss entities.
 * Syntax: /titans tp <bossName>
 */
public final class TitansTeleportCommand {

    /**
     * The default resolver grants the node only to players at permission level 4, so without a
     * permission provider only operators get it.
     */
    private static final PermissionNode<Boolean> TITANS_TELEPORT =
            new PermissionNode<>(ResourceLocation.fromNamespaceAndPath("titans", "teleport"), PermissionTypes.BOOLEAN, (player, uuid, ctx) -> player.hasPermissions(4));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The same check also sits on the tp node, so it still applies if another registration of
        // "titans" supplies the literal's requires; greedyString consumes the rest of the input,
        // so names with spaces work.
        dispatcher.register(Commands.literal("titans")
            .requires(src -> hasPermission(src) && FeatureConfig.playerCommands && FeatureConfig.bossTeleport)
            .then(Commands.literal("tp")
                .requires(src -> hasPermission(src) && FeatureConfig.playerCommands && FeatureConfig.bossTeleport)
                .then(Commands.argument("bossName", StringArgumentType.greedyString())
                    .suggests(TitansTeleportCommand::suggestBossNames)
                    .executes(TitansTeleportCommand::teleportToBoss))));
    }

    private static CompletableFuture<Suggestions> suggestBossNames(CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        for (BossSpawner.TitanBoss boss : BossSpawner.getActiveBosses().values()) {
            // Skips null entries, entries without an entity and dead bosses, so only reachable
            // bosses are offered.
            if (boss == null || boss.entity == null || !boss.isAlive()) continue;
            builder.suggest(boss.displayName);
        }
        return builder.buildFuture();
    }

    private static int teleportToBoss(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // Flags are checked again at run time; if require returns false the command stops with 0.
        if (!FeatureConfig.require(src, FeatureConfig.bossTeleport, "Boss teleporting")) return 0;
        String bossName = StringArgumentType.getString(ctx, "bossName");
        if (!(src.getEntity() instanceof ServerPlayer player)) {
            src.sendFailure(Lang.component("boss_commands.only_players", "&cOnly players can use this command."));
            return 0;
        }

        // The lookup accepts a display name or UUID and applies the same liveness filter as the
        // suggestions.
        BossSpawner.TitanBoss target = BossSpawner.getBossByNameOrUuid(bossName).orElse(null);
        if (target == null || target.entity == null || !target.isAlive()) {
            src.sendFailure(Lang.component("boss_commands.no_active", "&cNo active boss found with name or UUID: {boss}", java.util.Map.of("boss", bossName)));
            return 0;
        }

        TitanBossConfig cfg = BossSpawner.getBossConfig(target.bossId);
        // A boss with no config is treated as teleportable; only an explicit teleportable=false
        // blocks it.
        if (cfg != null && !cfg.teleportable) {
            src.sendFailure(Lang.component("boss_commands.teleport_disabled", "&cTeleporting to this Titan is disabled."));
            return 0;
        }

        ServerLevel level = (ServerLevel) target.entity.level();
        // Passing the boss's level lets the teleport cross dimensions, and the player keeps their
        // own yaw and pitch.
        player.teleportTo(level, target.entity.getX(), target.entity.getY(), target.entity.getZ(), player.getYRot(), player.getXRot());
        src.sendSuccess(() -> Lang.component("boss_commands.teleported", "&aTeleported to boss {boss}", java.util.Map.of("boss", target.displayName)), true);
        return 1;
    }

    private static boolean hasPermission(CommandSourceStack src) {
        try {
            // Non-player sources such as the console skip the node and use the level-4 check; if
            // the node isn't registered, getPermission throws and the same fallback applies.
            ServerPlayer player = src.getPlayerOrException();
            try {
                return PermissionAPI.getPermission(player, TITANS_TELEPORT);
            } catch (UnregisteredPermissionException ignored) {
                return src.hasPermission(4);
            }
        } catch (CommandSyntaxException ignored) {
            return src.hasPermission(4);
        }
    }
}
