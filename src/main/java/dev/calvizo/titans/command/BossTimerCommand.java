/*
 * Registers /titans bosstime, which lists each live Titan boss and the time left before it
 * despawns, worked out from the server tick counter. A source needs FeatureConfig.playerCommands
 * and FeatureConfig.bossTimers to be on, and must also pass the titans:timer check in
 * hasPermission.
 */
package dev.calvizo.titans.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.calvizo.titans.boss.BossSpawner;
import dev.calvizo.titans.config.FeatureConfig;
import dev.calvizo.titans.util.ColorTranslator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.exceptions.UnregisteredPermissionException;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

public class BossTimerCommand {
    /**
     * Boolean node titans:timer. Its default resolver grants it only to players at operator level
     * 4.
     */
    private static final PermissionNode<Boolean> TITANS_TIMER = new PermissionNode<>(ResourceLocation.fromNamespaceAndPath("titans", "timer"), PermissionTypes.BOOLEAN, (player, uuid, ctx) -> player.hasPermissions(4));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("titans")
                .requires(src -> hasPermission(src) && FeatureConfig.playerCommands && FeatureConfig.bossTimers)
                .then(Commands.literal("bosstime")
                        .requires(src -> hasPermission(src) && FeatureConfig.playerCommands && FeatureConfig.bossTimers)
                        .executes(ctx -> {
                            // An empty boss map gets one grey notice instead of the header, and
                            // the command still reports success.
                            if (BossSpawner.getActiveBosses().isEmpty()) {
                                ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&7No active Titan bosses right now."), false);
                                return 1;
                            }

                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&6&lActive Titan Bosses:"), false);
                            // Despawn times are stored as absolute server ticks, so the time left
                            // is the gap between that tick and the current tick count.
                            long now = ctx.getSource().getServer().getTickCount();

                            for (BossSpawner.TitanBoss boss : BossSpawner.getActiveBosses().values()) {
                                // Null or dead entries are skipped, so the header can be printed
                                // with no boss lines under it.
                                if (boss == null || !boss.isAlive()) continue;

                                long ticksLeft = boss.despawnTick - now;
                                // At 20 ticks per second, 2500 ticks left gives 125 s, shown as
                                // 02:05. An overdue boss at -50 ticks truncates to -2 and is
                                // clamped to 00:00.
                                long secondsLeft = Math.max(0, ticksLeft / 20);
                                long minutes = secondsLeft / 60;
                                long seconds = secondsLeft % 60;
                                String time = String.format("%02d:%02d", minutes, seconds);

                                ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&e" + boss.displayName + " &7(&a" + boss.speciesName + "&7) &f→ &c" + time + " remaining"), false);
                            }
                            return 1;
                        })));
    }

    /**
     * A player source is checked against the titans:timer node, and falls back to op level 4 if
     * the node was never registered. A non-player source such as the console makes
     * getPlayerOrException throw, so it is also held to level 4.
     */
    private static boolean hasPermission(CommandSourceStack src) {
        try {
            ServerPlayer player = src.getPlayerOrException();
            try {
                return PermissionAPI.getPermission(player, TITANS_TIMER);
            } catch (UnregisteredPermissionException e) {
                return src.hasPermission(4);
            }
        } catch (CommandSyntaxException e) {
            return src.hasPermission(4);
        }
    }
}
