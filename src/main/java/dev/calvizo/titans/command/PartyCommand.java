/*
 * Registers the /party command tree for creating, disbanding, inviting to, joining, leaving and
 * chatting in player parties. The whole tree needs FeatureConfig.playerCommands and
 * FeatureConfig.partySystem, and the invite and chat branches each need one more flag. Each
 * handler takes the executing player and hands the work to PartyManager. The xp branch reads
 * progression stats stored under the party leader's UUID, turns the XP total into current and next
 * ranks through RankManager, and prints a text progress bar and the top contributors.
 */
package dev.calvizo.titans.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.calvizo.titans.config.FeatureConfig;
import dev.calvizo.titans.config.RankConfig;
import dev.calvizo.titans.party.Party;
import dev.calvizo.titans.party.PartyManager;
import dev.calvizo.titans.stats.PlayerStatsService;
import dev.calvizo.titans.stats.RankManager;
import dev.calvizo.titans.util.ColorTranslator;

import java.util.Comparator;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PartyCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires on the root hides every subcommand when either flag is off. Child nodes can
        // only narrow access further, as invite and chat do.
        dispatcher.register(Commands.literal("party")
                .requires(src -> FeatureConfig.playerCommands && FeatureConfig.partySystem)
                
                // /party create <name>
                .then(Commands.literal("create")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    // getPlayerOrException throws CommandSyntaxException for
                                    // non-player sources, so each handler fails with an error when
                                    // run from the console.
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    String name = StringArgumentType.getString(ctx, "name");
                                    PartyManager.createParty(player, name);
                                    return 1;
                                })))

                // /party disband
                .then(Commands.literal("disband")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            Party party = PartyManager.getParty(player.getUUID());
                            // A player with no party and a member who is not the leader both get
                            // the same failure message.
                            if (party != null && party.getLeader().equals(player.getUUID())) {
                                PartyManager.disbandParty(party.getLeader());
                            } else {
                                ctx.getSource().sendFailure(ColorTranslator.translateToComponent("&cOnly the leader can disband the party."));
                            }
                            // The handler returns 1 on the failure branch as well as on success.
                            return 1;
                        }))

                // /party invite <player>
                .then(Commands.literal("invite")
                        .requires(src -> FeatureConfig.partyInvites)
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    // EntityArgument.player must resolve to exactly one online
                                    // player; otherwise the argument fails before this handler
                                    // runs.
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                                    PartyManager.sendInvite(player, target);
                                    return 1;
                                })))

                // /party join <leader>
                .then(Commands.literal("join")
                        .then(Commands.argument("leader", EntityArgument.player())
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    ServerPlayer leader = EntityArgument.getPlayer(ctx, "leader");
                                    // Only the leader's UUID is passed on; this handler checks no
                                    // invite.
                                    PartyManager.joinParty(player, leader.getUUID());
                                    return 1;
                                })))

                // /party leave
                .then(Commands.literal("leave")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            PartyManager.leaveParty(player);
                            return 1;
                        }))

                // /party chat <msg>
                .then(Commands.literal("chat")
                        .requires(src -> FeatureConfig.partyChat)
                        .then(Commands.argument("message", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    String msg = StringArgumentType.getString(ctx, "message");
                                    // The sender's name and raw message are joined into the same
                                    // string as the colour-coded prefix, so they all go through
                                    // the same translation.
                                    PartyManager.broadcastToParty(player.server, PartyManager.getParty(player.getUUID()), 
                                            ColorTranslator.translateToComponent("&b[Party] &f" + player.getGameProfile().getName() + ": " + msg));
                                    return 1;
                                })))

                // /party xp
                .then(Commands.literal("xp")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            showPartyXp(ctx.getSource(), player);
                            return 1;
                        }))
        );
    }

    /**
     * Stats are fetched under the leader's UUID, so every member sees the same XP, rank and
     * contributor list.
     */
    private static void showPartyXp(CommandSourceStack source, ServerPlayer player) {
        Party party = PartyManager.getParty(player.getUUID());
        if (party == null) {
            source.sendFailure(ColorTranslator.translateToComponent("&cYou are not in a party!"));
            return;
        }

        java.util.UUID leaderId = party.getLeader();
        PlayerStatsService.Stats stats = PlayerStatsService.getParty(leaderId);
        long xp = stats.titanXp;
        RankConfig.TitanRank current = RankManager.getCurrentRank(xp);
        RankConfig.TitanRank next = RankManager.getNextRank(xp);

        // With no rank reached yet, the line shows a grey None.
        String rankName = (current != null) ? current.name : "&7None";

        source.sendSuccess(() -> ColorTranslator.translateToComponent("&8&m---------------------------------------"), false);
        source.sendSuccess(() -> ColorTranslator.translateToComponent("&b&lPARTY PROGRESSION &7- &f" + party.getName()), false);
        source.sendSuccess(() -> ColorTranslator.translateToComponent(""), false);
        source.sendSuccess(() -> ColorTranslator.translateToComponent("&fParty Rank: " + rankName), false);
        source.sendSuccess(() -> ColorTranslator.translateToComponent("&fTotal Party XP: &e" + xp), false);

        if (next != null) {
            // Example: 1500 XP with the next rank at 2000 gives 500 remaining and a progress of
            // 0.75. Progress is measured against the whole threshold, not the gap from the current
            // rank's threshold.
            long remaining = next.xpRequired - xp;
            // A next rank needing 0 XP counts as full progress, so the division never uses a zero
            // divisor.
            double progress = next.xpRequired > 0 ? (double) xp / next.xpRequired : 1.0;
            source.sendSuccess(() -> ColorTranslator.translateToComponent("&fNext Rank: " + next.name + " &7(&e" + remaining + " XP remaining&7)"), false);
            source.sendSuccess(() -> ColorTranslator.translateToComponent("&fProgress: " + getProgressBar(progress)), false);
        } else {
            source.sendSuccess(() -> ColorTranslator.translateToComponent("&6&lMAX RANK ACHIEVED!"), false);
        }

        // The block is left out when nobody has contributed. Otherwise contributions are sorted
        // from highest to lowest and only the first five are shown.
        if (!stats.xpContributions.isEmpty()) {
            source.sendSuccess(() -> ColorTranslator.translateToComponent(""), false);
            source.sendSuccess(() -> ColorTranslator.translateToComponent("&b&lTop Contributors:"), false);
            
            stats.xpContributions.entrySet().stream()
                .sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                .limit(5)
                .forEach(e -> {
                    String name = resolveName(source.getServer(), e.getKey());
                    source.sendSuccess(() -> ColorTranslator.translateToComponent("&7- &f" + name + "&7: &e" + e.getValue() + " XP"), false);
                });
        }
        
        source.sendSuccess(() -> ColorTranslator.translateToComponent("&8&m---------------------------------------"), false);
    }

    /**
     * Online players give their live profile name. Offline ones fall back to the stored last known
     * name, and then to Unknown.
     */
    private static String resolveName(MinecraftServer server, java.util.UUID id) {
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (p != null) return p.getGameProfile().getName();
        var stats = PlayerStatsService.get(id);
        if (stats != null && stats.lastKnownName != null) return stats.lastKnownName;
        return "Unknown";
    }

    /**
     * The bar has 20 segments, with green for filled and grey for the rest. Progress 0.75 gives 15
     * green and 5 grey and shows 75%. Both casts truncate, so 0.999 shows 19 green and 99%.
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
