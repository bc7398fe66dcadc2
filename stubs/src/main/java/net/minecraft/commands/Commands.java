// Stand-in for Minecraft's Commands: owns the server's command dispatcher, runs typed command lines and holds vanilla give and msg.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Commands {
    private static final Logger LOGGER = LogManager.getLogger("Commands");
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** The two vanilla commands that the mod's default configs run: give and msg. */
    public Commands() {
        // An item id holds a colon, which a brigadier word does not take: "<item> [count]" is read as one string.
        dispatcher.register(literal("give").requires(s -> s.hasPermission(2))
                .then(argument("target", EntityArgument.player()).then(argument("item", StringArgumentType.greedyString())
                        .executes(c -> {
                            String[] parts = StringArgumentType.getString(c, "item").split(" ");
                            return give(c.getSource(), EntityArgument.getPlayer(c, "target"), parts[0],
                                    parts.length > 1 ? Integer.parseInt(parts[1]) : 1);
                        }))));
        dispatcher.register(literal("msg").then(argument("target", EntityArgument.player())
                .then(argument("message", StringArgumentType.greedyString()).executes(c -> {
                    EntityArgument.getPlayer(c, "target").sendSystemMessage(Component.literal(StringArgumentType.getString(c, "message")));
                    return 1;
                }))));
    }

    private static int give(CommandSourceStack source, ServerPlayer target, String id, int count) {
        ResourceLocation rl = ResourceLocation.parse(id);
        Item item = BuiltInRegistries.ITEM.containsKey(rl) ? BuiltInRegistries.ITEM.get(rl) : new Item(rl);
        target.getInventory().add(new ItemStack(item, count));
        source.sendSuccess(() -> Component.literal("Gave " + count + " [" + rl + "] to " + target.getScoreboardName()), true);
        return 1;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /**
     * Runs one command line (a leading "/" is dropped) as the source and returns its result. A parse
     * or syntax error, or a crash inside the command, goes back to the source via sendFailure and gives 0.
     */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(dispatcher.parse(line, source));
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            LOGGER.error("Command '{}' failed", line, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
        return 0;
    }
}
