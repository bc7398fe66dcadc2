/*
 * Registers Brigadier subcommands that read and change per-player shard balances kept by
 * PlayerStatsService by UUID, and opens the shop. Each executor pulls its arguments from the
 * command context, calls the stats service, then builds a chat line with Lang.component from a
 * key, a default template and a placeholder map made by vars. The three admin verbs share the
 * adminChange path and differ only in their BalanceChange lambda. pay runs its guards in a fixed
 * order before any balance moves. Executors return 1 on success and 0 when they refuse.
 */
package dev.calvizo.titans.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.calvizo.titans.config.EconConfig;
import dev.calvizo.titans.config.FeatureConfig;
import dev.calvizo.titans.config.Lang;
import dev.calvizo.titans.network.TitansNetwork;
import dev.calvizo.titans.stats.PlayerStatsService;
import dev.calvizo.titans.ui.ShopMenu;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/**
 * Adds "/titans shards" (balances, pay, admin give|take|set) and "/titans shop" under the shared
 * "titans" literal. Both literals require the economy flag, read on every use. Amounts are shown
 * with EconConfig's shard name and colour.
 */
public class TitanEconomyCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Brigadier merges literals with the same name, so these children sit beside the ones
        // other command classes add under "titans".
        dispatcher.register(Commands.literal("titans")
                .then(Commands.literal("shards")
                        .requires(src -> FeatureConfig.economy)
                        .executes(ctx -> {
                            // Throws for the console, which uses the "<player>" form instead.
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            long amount = PlayerStatsService.getShards(player.getUUID());
                            // Passing false sends the line to the sender only, without echoing it
                            // to operators; the null name leaves {player} out of the map.
                            ctx.getSource().sendSuccess(() -> Lang.component("economy.balance", "&#ADFF2F:#32CD32:b You currently have {color}{amount} {name}&a.", vars(amount, null)), false);
                            return 1;
                        })
                        .then(Commands.literal("pay")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("amount", LongArgumentType.longArg(1))
                                                .executes(TitanEconomyCommand::pay))))
                        .then(Commands.literal("admin")
                                .requires(src -> src.hasPermission(4))
                                .then(Commands.literal("give")
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .then(Commands.argument("amount", LongArgumentType.longArg(1))
                                                        .executes(ctx -> adminChange(ctx, "economy.admin_give", "&#32CD32:#ADFF2F:b Gave {color}{amount} {name} &ato &e{targets} &aplayers.",
                                                                (bal, amount) -> bal + amount)))))
                                // setShards floors the result at 0, so take never goes negative.
                                .then(Commands.literal("take")
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .then(Commands.argument("amount", LongArgumentType.longArg(1))
                                                        .executes(ctx -> adminChange(ctx, "economy.admin_take", "&#32CD32:#ADFF2F:b Took {color}{amount} {name} &afrom &e{targets} &aplayers.",
                                                                (bal, amount) -> bal - amount)))))
                                .then(Commands.literal("set")
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .then(Commands.argument("amount", LongArgumentType.longArg(0))
                                                        .executes(ctx -> adminChange(ctx, "economy.admin_set", "&#32CD32:#ADFF2F:b Set {name} &abalance to {color}{amount} &afor &e{targets} &aplayers.",
                                                                (bal, amount) -> amount))))))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> {
                                    // Brigadier tries a matching literal child before an argument,
                                    // so "pay" and "admin" are parsed as subcommands rather than
                                    // as player names here.
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                    long amount = PlayerStatsService.getShards(target.getUUID());
                                    ctx.getSource().sendSuccess(() -> Lang.component("economy.balance_other", "&#ADFF2F:#32CD32:b Player {player} has {color}{amount} {name}&a.",
                                            vars(amount, target.getGameProfile().getName())), false);
                                    return 1;
                                })))
                .then(Commands.literal("shop")
                        .requires(src -> FeatureConfig.economy)
                        .executes(ctx -> {
                            // The console gets a CommandSyntaxException here, which Brigadier
                            // reports as a failure.
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            // ShopMenu.open refuses by itself when the shop feature is off.
                            TitansNetwork.openOrFallback(player, "shop", () -> ShopMenu.open(player));
                            // 1 is returned even when ShopMenu.open refuses, because nothing here
                            // checks whether a view opened.
                            return 1;
                        })));
    }

    /**
     * Moves shards from the sender to another online player. The balance is checked and taken in
     * one step, so nothing moves when the sender is short.
     */
    private static int pay(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sender = src.getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        long amount = LongArgumentType.getLong(ctx, "amount");
        // Guards run as disabled, minimum, self, then funds, and each refusal returns before
        // takeShards, so no balance changes until all of them pass. With minPayAmount at 10,
        // paying 5 passes longArg(1) but stops at the next check.
        if (!EconConfig.payEnabled) {
            src.sendFailure(Lang.component("economy.pay_disabled", "&#FF0000:#FF4500:b Shard payments are currently disabled."));
            return 0;
        }
        if (amount < EconConfig.minPayAmount) {
            src.sendFailure(Lang.component("economy.pay_min", "&#FF0000:#FF4500:b The minimum payment amount is {amount}.", vars(EconConfig.minPayAmount, null)));
            return 0;
        }
        // Compares UUIDs rather than player objects; without this check a self-payment would take
        // the amount and add it straight back.
        if (sender.getUUID().equals(target.getUUID())) {
            src.sendFailure(Lang.component("economy.pay_self", "&#FF0000:#FF4500:b You cannot pay yourself!"));
            return 0;
        }
        // A false result from takeShards is reported as insufficient funds; the sender's balance
        // is left as it was.
        if (!PlayerStatsService.takeShards(sender.getUUID(), amount)) {
            src.sendFailure(Lang.component("economy.insufficient_shards", "&#FF0000:#FF4500:b You do not have enough {name}!", vars(amount, null)));
            return 0;
        }
        // The target is credited only after the take succeeded, so the shards are never created
        // from nothing.
        PlayerStatsService.addShards(target.getUUID(), amount);
        // Each side sees the other's name: the sender's message gets the target's name and the
        // target's message gets the sender's.
        src.sendSuccess(() -> Lang.component("economy.pay_sent", "&#32CD32:#ADFF2F:b You paid {color}{amount} {name} &ato &f{player}&a.",
                vars(amount, target.getGameProfile().getName())), false);
        target.sendSystemMessage(Lang.component("economy.pay_received", "&#32CD32:#ADFF2F:b You received {color}{amount} {name} &afrom &f{player}&a.",
                vars(amount, sender.getGameProfile().getName())));
        return 1;
    }

    /** The new balance from the old one and the typed amount. */
    private interface BalanceChange {
        /**
         * For give, a balance of 100 and an amount of 25 give 125; set returns the amount and
         * ignores the balance.
         */
        long apply(long balance, long amount);
    }

    /**
     * Applies one "/titans shards admin <verb> <targets> <amount>" to every target. The message,
     * broadcast to other operators too, counts the targets like "/titans xp admin".
     */
    private static int adminChange(CommandContext<CommandSourceStack> ctx, String key, String def, BalanceChange change) throws CommandSyntaxException {
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
        long amount = LongArgumentType.getLong(ctx, "amount");
        for (ServerPlayer p : targets) {
            // Each target's balance is read and written back separately. Taking 50 from a balance
            // of 30 yields -20 before setShards applies its floor.
            PlayerStatsService.setShards(p.getUUID(), change.apply(PlayerStatsService.getShards(p.getUUID()), amount));
        }
        Map<String, String> vars = vars(amount, null);
        // Only the count of resolved players is reported, and {amount} is per player, so giving 10
        // to 3 players reports 10 and 3 while 30 shards are added in all.
        vars.put("targets", String.valueOf(targets.size()));
        // The map is filled completely before the lambda captures it, so the message sees the
        // targets count.
        ctx.getSource().sendSuccess(() -> Lang.component(key, def, vars), true);
        return 1;
    }

    /** Placeholders for the economy.* lines; player is left out when null. */
    private static Map<String, String> vars(long amount, String player) {
        // Map.of builds an immutable map that also rejects null values, so it is copied into a
        // HashMap to let vars add "player" and adminChange add "targets". The shard name and
        // colour must therefore be non-null.
        Map<String, String> vars = new HashMap<>(Map.of(
                "amount", String.valueOf(amount),
                "name", EconConfig.shardName,
                "color", EconConfig.shardColor));
        if (player != null) vars.put("player", player);
        return vars;
    }
}
