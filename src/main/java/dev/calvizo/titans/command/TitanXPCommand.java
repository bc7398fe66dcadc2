/*
 * Registers the "xp" command tree for viewing and changing Titan XP. A bare "xp" or "xp <target>"
 * prints a status panel through showStatus. "log" lists a player's stored XP history, "event"
 * starts or reports a global XP multiplier, and "prestige" passes the caller to RankManager.
 * "admin" gives, takes or sets XP for selected players or for a party named through findParty.
 * Each give, take and set branch first writes the balance through PlayerStatsService. It then
 * calls RankManager.processXpChange for the affected online player, so rank handling sees the new
 * balance.
 */
package dev.calvizo.titans.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.calvizo.titans.config.FeatureConfig;
import dev.calvizo.titans.config.RankConfig;
import dev.calvizo.titans.party.Party;
import dev.calvizo.titans.party.PartyManager;
import dev.calvizo.titans.stats.PlayerStatsService;
import dev.calvizo.titans.stats.RankManager;
import dev.calvizo.titans.util.ColorTranslator;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/**
 * Adds the "xp" branch under the shared "titans" literal. Brigadier merges this literal with other
 * registrations of the same name and keeps the first one's requires, so the gate sits on "xp".
 * The requires checks both config flags on every use, so toggling them takes effect without
 * re-registering.
 */
public class TitanXPCommand {
    /**
     * Every executes handler returns 1 on success and 0 only when a named party can't be found;
     * log, event and admin are restricted to permission level 4, while status and prestige rely
     * only on the xp gate.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("titans")
            .then(Commands.literal("xp")
                .requires(src -> FeatureConfig.playerCommands && FeatureConfig.rankSystem)
                .executes(ctx -> {
                    // getPlayerOrException throws a CommandSyntaxException for non-player sources,
                    // so a bare "/titans xp" from the console reports an error instead of a panel.
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    showStatus(ctx.getSource(), player);
                    return 1;
                })
                .then(Commands.literal("log")
                    .then(Commands.argument("target", EntityArgument.player())
                        .requires(src -> src.hasPermission(4))
                        .executes(ctx -> {
                            // The level-4 check sits on the target argument rather than on the log
                            // literal, so "log" alone has no executes and only "log <target>" can
                            // run.
                            ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                            PlayerStatsService.Stats stats = PlayerStatsService.get(target.getUUID());
                            
                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&8&m---------------------------------------"), false);
                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&6&lXP HISTORY &7- &f" + target.getGameProfile().getName()), false);
                            
                            // An empty history still prints a placeholder line between the two
                            // rules, so the panel never looks truncated.
                            if (stats.xpLog.isEmpty()) {
                                ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&7No history found."), false);
                            } else {
                                // Entries are printed verbatim in the list's iteration order, each
                                // prefixed with gray, and with logging off so the history isn't
                                // relayed to other operators.
                                for (String entry : stats.xpLog) {
                                    ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&7" + entry), false);
                                }
                            }
                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&8&m---------------------------------------"), false);
                            return 1;
                        })
                    )
                )
                .then(Commands.literal("event")
                    .requires(src -> src.hasPermission(4))
                    .then(Commands.argument("multiplier", DoubleArgumentType.doubleArg(0.0))
                        .then(Commands.argument("duration", IntegerArgumentType.integer(0))
                            .executes(ctx -> {
                                // doubleArg(0.0) and integer(0) reject negative input at parse
                                // time, so mult and mins are both at least 0; zero values are
                                // accepted and passed on unchanged.
                                double mult = DoubleArgumentType.getDouble(ctx, "multiplier");
                                int mins = IntegerArgumentType.getInteger(ctx, "duration");
                                PlayerStatsService.setGlobalXpEvent(mult, mins);
                                // The true flag lets the server relay this announcement to other
                                // operators and the server log, unlike the read-only messages that
                                // pass false.
                                ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aStarted a &e" + mult + "x XP Event &afor &e" + mins + " minutes!"), true);
                                return 1;
                            })
                        )
                    )
                    .executes(ctx -> {
                        // The bare "event" form reports status; a remaining value of -1 or a
                        // multiplier of exactly 1.0 both count as no event, since 1.0 changes
                        // nothing.
                        double mult = PlayerStatsService.getGlobalXpMultiplier();
                        long remain = PlayerStatsService.getGlobalXpEventRemaining();
                        if (remain == -1 || mult == 1.0) {
                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&7No active XP event."), false);
                        } else {
                            // remain / 60 is labelled as minutes and uses integer division, so a
                            // remaining value of 150 shows as "2m".
                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aActive XP Event: &e" + mult + "x &7(" + (remain / 60) + "m remaining)"), false);
                        }
                        return 1;
                    })
                )
                .then(Commands.literal("prestige")
                    .executes(ctx -> {
                        // The player is resolved before the call, so a console source fails here
                        // with a syntax error before RankManager is reached.
                        RankManager.prestige(ctx.getSource().getPlayerOrException());
                        return 1;
                    })
                )
                .then(Commands.literal("admin")
                    .requires(src -> src.hasPermission(4))
                    .then(Commands.literal("give")
                        .then(Commands.argument("targets", EntityArgument.players())
                            .then(Commands.argument("amount", LongArgumentType.longArg(1))
                                .executes(ctx -> {
                                    // The selector can match several players; each one is updated
                                    // and rank-processed in turn before one summary message is
                                    // sent.
                                    Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
                                    long amount = LongArgumentType.getLong(ctx, "amount");
                                    for (ServerPlayer p : targets) {
                                        // The balance is written before processXpChange runs, so
                                        // rank handling sees the new total; false here and true in
                                        // the party branches pass the same flag through both
                                        // calls.
                                        PlayerStatsService.addXp(p.getUUID(), amount, "Admin Give");
                                        RankManager.processXpChange(p, false);
                                    }
                                    ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aGave &e" + amount + " Titan XP &ato &e" + targets.size() + " &aplayers."), true);
                                    return 1;
                                })
                            )
                        )
                    )
                    .then(Commands.literal("take")
                        .then(Commands.argument("targets", EntityArgument.players())
                            .then(Commands.argument("amount", LongArgumentType.longArg(1))
                                .executes(ctx -> {
                                    Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
                                    // longArg(1) guarantees a positive amount; whether a balance
                                    // may drop below zero is left to takeXp.
                                    long amount = LongArgumentType.getLong(ctx, "amount");
                                    for (ServerPlayer p : targets) {
                                        PlayerStatsService.takeXp(p.getUUID(), amount, "Admin Take");
                                        RankManager.processXpChange(p, false);
                                    }
                                    ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aTook &e" + amount + " Titan XP &afrom &e" + targets.size() + " &aplayers."), true);
                                    return 1;
                                })
                            )
                        )
                    )
                    .then(Commands.literal("set")
                        .then(Commands.argument("targets", EntityArgument.players())
                            .then(Commands.argument("amount", LongArgumentType.longArg(0))
                                .executes(ctx -> {
                                    Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
                                    // longArg(0) allows setting a balance to exactly zero, unlike
                                    // give and take, which need at least 1.
                                    long amount = LongArgumentType.getLong(ctx, "amount");
                                    for (ServerPlayer p : targets) {
                                        PlayerStatsService.setXp(p.getUUID(), amount);
                                        RankManager.processXpChange(p, false);
                                    }
                                    // The count is the number of matched players; for example, a
                                    // selector matching three online players reports "3 players".
                                    ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aSet &eTitan XP &abalance to &e" + amount + " &afor &e" + targets.size() + " &aplayers."), true);
                                    return 1;
                                })
                            )
                        )
                    )
                    .then(Commands.literal("party")
                        .then(Commands.argument("partyName", StringArgumentType.string())
                            .suggests((ctx, builder) -> {
                                // Suggests the name of each existing party;
                                // StringArgumentType.string() reads a single word or a quoted
                                // phrase.
                                PartyManager.getAllParties().values().forEach(p -> builder.suggest(p.getName()));
                                return builder.buildFuture();
                            })
                            .then(Commands.literal("give")
                                .then(Commands.argument("amount", LongArgumentType.longArg(1))
                                    .executes(ctx -> {
                                        String name = StringArgumentType.getString(ctx, "partyName");
                                        // Lookup ignores case, so "Alpha" finds a party named
                                        // "alpha"; an unknown name sends a failure and returns 0
                                        // without touching any balance.
                                        Party party = findParty(name);
                                        if (party == null) {
                                            ctx.getSource().sendFailure(ColorTranslator.translateToComponent("&cParty not found."));
                                            return 0;
                                        }

                                        long amount = LongArgumentType.getLong(ctx, "amount");
                                        // Party XP is stored in the party record, keyed by the
                                        // leader's UUID. The balance changes even when the leader
                                        // is offline.
                                        PlayerStatsService.addXp(party.getLeader(), amount, "Admin Give (Party)", true);
                                        // Rank processing needs a live ServerPlayer, so it runs
                                        // only when the leader is online; other party members
                                        // aren't processed here.
                                        ServerPlayer leader = ctx.getSource().getServer().getPlayerList().getPlayer(party.getLeader());
                                        if (leader != null) RankManager.processXpChange(leader, true);
                                        
                                        ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aGave &e" + amount + " Titan XP &ato party &b" + party.getName()), true);
                                        return 1;
                                    })
                                )
                            )
                            .then(Commands.literal("take")
                                .then(Commands.argument("amount", LongArgumentType.longArg(1))
                                    .executes(ctx -> {
                                        String name = StringArgumentType.getString(ctx, "partyName");
                                        Party party = findParty(name);
                                        if (party == null) {
                                            ctx.getSource().sendFailure(ColorTranslator.translateToComponent("&cParty not found."));
                                            return 0;
                                        }

                                        long amount = LongArgumentType.getLong(ctx, "amount");
                                        // Same flow as party give: take from the leader-keyed
                                        // party balance, then process the leader only if online.
                                        PlayerStatsService.takeXp(party.getLeader(), amount, "Admin Take (Party)", true);
                                        ServerPlayer leader = ctx.getSource().getServer().getPlayerList().getPlayer(party.getLeader());
                                        if (leader != null) RankManager.processXpChange(leader, true);
                                        
                                        ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aTook &e" + amount + " Titan XP &afrom party &b" + party.getName()), true);
                                        return 1;
                                    })
                                )
                            )
                            .then(Commands.literal("set")
                                .then(Commands.argument("amount", LongArgumentType.longArg(0))
                                    .executes(ctx -> {
                                        String name = StringArgumentType.getString(ctx, "partyName");
                                        Party party = findParty(name);
                                        if (party == null) {
                                            ctx.getSource().sendFailure(ColorTranslator.translateToComponent("&cParty not found."));
                                            return 0;
                                        }

                                        long amount = LongArgumentType.getLong(ctx, "amount");
                                        // Overwrites the leader-keyed party balance; amount may be
                                        // 0 because of longArg(0).
                                        PlayerStatsService.setXp(party.getLeader(), amount, true);
                                        ServerPlayer leader = ctx.getSource().getServer().getPlayerList().getPlayer(party.getLeader());
                                        if (leader != null) RankManager.processXpChange(leader, true);
                                        
                                        ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aSet &eTitan XP &abalance to &e" + amount + " &afor party &b" + party.getName()), true);
                                        return 1;
                                    })
                                )
                            )
                        )
                    )
                )
                .then(Commands.argument("target", EntityArgument.player())
                    .executes(ctx -> {
                        // Viewing another player's status needs only the xp gate; a player whose
                        // name matches a literal such as "log" is reached by that literal instead,
                        // since Brigadier prefers an exact literal match over an argument.
                        ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                        showStatus(ctx.getSource(), target);
                        return 1;
                    })
                )
            )
        );
    }

    /**
     * Linear scan over all parties comparing names without case; the first match in map iteration
     * order wins and null means none matched.
     */
    private static Party findParty(String name) {
        return PartyManager.getAllParties().values().stream()
            .filter(p -> p.getName().equalsIgnoreCase(name))
            .findFirst()
            .orElse(null);
    }

    /**
     * The panel starts from the total XP balance; a null current rank is shown as "None", and a
     * null next rank means the player is at the top, so the max-rank line replaces the progress
     * lines.
     */
    private static void showStatus(CommandSourceStack source, ServerPlayer target) {
        UUID pid = target.getUUID();
        long xp = PlayerStatsService.getXp(pid);
        RankConfig.TitanRank current = RankManager.getCurrentRank(xp);
        RankConfig.TitanRank next = RankManager.getNextRank(xp);
        
        String name = target.getGameProfile().getName();
        String rankName = current != null ? current.name : "&7None";
        
        source.sendSuccess(() -> ColorTranslator.translateToComponent("&8&m---------------------------------------"), false);
        source.sendSuccess(() -> ColorTranslator.translateToComponent("&6&lTITAN PROGRESSION &7- &f" + name), false);
        // An empty string produces a blank spacer line in chat.
        source.sendSuccess(() -> ColorTranslator.translateToComponent(""), false);
        source.sendSuccess(() -> ColorTranslator.translateToComponent("&fCurrent Rank: " + rankName), false);
        source.sendSuccess(() -> ColorTranslator.translateToComponent("&fTotal Titan XP: &e" + xp), false);
        
        if (next != null) {
            // Progress is measured against total XP, not from the current rank's threshold; with
            // 750 XP and a next rank at 1000, remaining is 250 and progress is 0.75; a threshold
            // of 0 or less counts as full.
            long remaining = next.xpRequired - xp;
            double progress = next.xpRequired > 0 ? (double) xp / next.xpRequired : 1.0;
            source.sendSuccess(() -> ColorTranslator.translateToComponent("&fNext Rank: " + next.name + " &7(&e" + remaining + " XP remaining&7)"), false);
            source.sendSuccess(() -> ColorTranslator.translateToComponent("&fProgress: " + getProgressBar(progress)), false);
        } else {
            source.sendSuccess(() -> ColorTranslator.translateToComponent("&6&lMAX RANK ACHIEVED!"), false);
        }
        source.sendSuccess(() -> ColorTranslator.translateToComponent("&8&m---------------------------------------"), false);
    }

    /**
     * Builds a 20-segment bar: 0.75 gives 15 green and 5 gray segments plus "75%"; the cast
     * truncates, so 0.79 still fills 15; progress above 1.0 fills all 20 and shows a percentage
     * over 100.
     */
    private static String getProgressBar(double progress) {
        int bars = 20;
        int filled = (int) (progress * bars);
        StringBuilder sb = new StringBuilder("&8[");
        sb.append("&a");
        for (int i = 0; i < filled; i++) sb.append("┃");
        sb.append("&7");
        for (int i = filled; i < bars; i++) sb.append("┃");
        sb.append("&8] &f" + (int)(progress * 100) + "%");
        return sb.toString();
    }
}
