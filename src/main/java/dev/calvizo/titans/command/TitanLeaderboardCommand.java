package dev.calvizo.titans.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.calvizo.titans.config.FeatureConfig;
import dev.calvizo.titans.config.Lang;
import dev.calvizo.titans.network.TitansNetwork;
import dev.calvizo.titans.ui.leaderboard.LeaderboardKillsMenu;
import dev.calvizo.titans.ui.leaderboard.LeaderboardPartyXpMenu;
import dev.calvizo.titans.ui.leaderboard.LeaderboardXpMenu;
import dev.calvizo.titans.ui.leaderboard.MostBossesFoughtMenu;
import dev.calvizo.titans.ui.leaderboard.MostDamageMenu;
import dev.calvizo.titans.ui.leaderboard.MostFirstHitsMenu;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.exceptions.UnregisteredPermissionException;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

/**
 * Adds "/titans leaderboard [<type>]", which opens one of the six leaderboard menus. No type means
 * damage, as the /titans help text shows. Players only.
 */
public class TitanLeaderboardCommand {

    /**
     * Without a permission handler, the default resolver grants this node only at op level 4.
     */
    private static final PermissionNode<Boolean> TITANS_LEADERBOARD = new PermissionNode<>(
            ResourceLocation.fromNamespaceAndPath("titans", "leaderboard"),
            PermissionTypes.BOOLEAN,
            (player, uuid, ctx) -> player.hasPermissions(4)
    );

    private static final List<String> TYPES = List.of("damage", "kills", "fights", "first_hits", "xp", "party_xp");

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The root's requires belongs to the first class that registered "titans", so the gate
        // sits on the "leaderboard" literal.
        dispatcher.register(Commands.literal("titans")
                .then(Commands.literal("leaderboard")
                        .requires(src -> hasPermission(src) && FeatureConfig.leaderboards)
                        .executes(ctx -> open(ctx.getSource(), "damage"))
                        .then(Commands.argument("type", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    TYPES.forEach(builder::suggest);
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> open(ctx.getSource(), StringArgumentType.getString(ctx, "type"))))));
    }

    /**
     * The type is matched ignoring case. A client with the Titans UI gets its own leaderboards
     * view instead of the chest menu, whatever the type.
     */
    private static int open(CommandSourceStack src, String type) throws CommandSyntaxException {
        // Throws for the console, and Brigadier reports that to the sender.
        ServerPlayer player = src.getPlayerOrException();
        Consumer<ServerPlayer> menu = switch (type.toLowerCase(Locale.ROOT)) {
            case "damage" -> MostDamageMenu::open;
            case "kills" -> LeaderboardKillsMenu::open;
            case "fights" -> MostBossesFoughtMenu::open;
            case "first_hits" -> MostFirstHitsMenu::open;
            case "xp" -> LeaderboardXpMenu::open;
            case "party_xp" -> LeaderboardPartyXpMenu::open;
            default -> null;
        };
        if (menu == null) {
            src.sendFailure(Lang.component("leaderboards.unknown_type", "&cUnknown leaderboard type: &e{type}", Map.of("type", type)));
            return 0;
        }
        TitansNetwork.openOrFallback(player, "leaderboards", () -> menu.accept(player));
        return 1;
    }

    /**
     * Console and other non-player sources fall back to op level 4, as does a node the
     * permission API has not registered.
     */
    private static boolean hasPermission(CommandSourceStack src) {
        try {
            ServerPlayer player = src.getPlayerOrException();
            try {
                return PermissionAPI.getPermission(player, TITANS_LEADERBOARD);
            } catch (UnregisteredPermissionException e) {
                return src.hasPermission(4);
            }
        } catch (CommandSyntaxException e) {
            return src.hasPermission(4);
        }
    }
}
