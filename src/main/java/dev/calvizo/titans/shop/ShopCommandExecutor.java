/*
 * Runs a shop item's configured commands for a purchase, as a server command source with
 * permission level 4 set to the receiver's level. Each command is expanded with buyer, receiver,
 * item-name and price placeholders, and leading slashes are removed. It is then parsed and
 * executed through the server's Brigadier dispatcher. Running stops at the first command that
 * fails to parse, returns a non-positive result or throws, and that command goes into the returned
 * Result. Commands run before it have already taken effect. An item with no non-blank commands
 * also fails.
 */
package dev.calvizo.titans.shop;

import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.calvizo.titans.Titans;
import dev.calvizo.titans.config.ShopConfig;
import dev.calvizo.titans.util.ColorTranslator;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ShopCommandExecutor {
    private ShopCommandExecutor() {}

    /**
     * failure always carries non-null strings and a commandsRun of 0, even when earlier commands
     * already ran.
     */
    public record Result(boolean success, int commandsRun, String failedCommand, String message) {
        public static Result success(int commandsRun) {
            return new Result(true, commandsRun, "", "");
        }

        public static Result failure(String command, String message) {
            return new Result(false, 0, command == null ? "" : command, message == null ? "" : message);
        }
    }

    public static Result run(MinecraftServer server, ServerPlayer buyer, ServerPlayer receiver, ShopConfig.ShopItem item, long price) {
        if (server == null) return Result.failure("", "Server was not available.");
        if (receiver == null) return Result.failure("", "Gift receiver was not available.");

        // A null item or command list is treated as empty and ends in the no-runnable-commands
        // failure below.
        List<String> commands = item == null || item.commands == null ? List.of() : item.commands;
        int commandsRun = 0;
        // Without a buyer, the receiver's name fills the buyer placeholders too.
        String buyerName = buyer == null ? receiver.getGameProfile().getName() : buyer.getGameProfile().getName();
        String receiverName = receiver.getGameProfile().getName();

        // The source keeps the server's identity rather than either player's, so players can only
        // be targeted through the expanded names.
        CommandSourceStack source = server.createCommandSourceStack()
            .withLevel(receiver.serverLevel())
            .withPermission(4);

        for (String raw : commands) {
            String command = normalize(expand(raw, buyerName, receiverName, item, price));
            // Blank commands are skipped and not counted.
            if (command.isBlank()) continue;

            try {
                ParseResults<CommandSourceStack> parsed = server.getCommands().getDispatcher().parse(command, source);
                // Unread input after parsing means the dispatcher could not match the whole line,
                // so the command is reported without being executed.
                if (parsed.getReader().canRead()) {
                    String remaining = parsed.getReader().getRemaining();
                    Titans.LOGGER.warn("[Titans] Shop command failed to parse for item {}: {} (remaining: {})",
                        item == null ? "unknown" : item.id,
                        command,
                        remaining);
                    return Result.failure(command, "Command could not be parsed.");
                }

                int result = server.getCommands().getDispatcher().execute(parsed);
                commandsRun++;
                // A result of zero or below counts as failure and stops the remaining commands.
                if (result > 0) {
                    Titans.LOGGER.debug("[Titans] Ran shop command for {} -> {}: {}", buyerName, receiverName, command);
                } else {
                    Titans.LOGGER.warn("[Titans] Shop command returned {} for item {}: {}",
                        result,
                        item == null ? "unknown" : item.id,
                        command);
                    return Result.failure(command, "Command returned no success result.");
                }
            } catch (CommandSyntaxException e) {
                Titans.LOGGER.warn("[Titans] Shop command failed for item {}: {} ({})",
                    item == null ? "unknown" : item.id,
                    command,
                    e.getMessage());
                return Result.failure(command, e.getMessage());
            } catch (Exception e) {
                Titans.LOGGER.error("[Titans] Shop command crashed for item {}: {}",
                    item == null ? "unknown" : item.id,
                    command,
                    e);
                // Any other exception ends the run as well; a null message becomes "" through
                // Result.failure.
                return Result.failure(command, e.getMessage());
            }
        }

        // Reached only when every command was blank after expansion, or there were none.
        if (commandsRun == 0) {
            Titans.LOGGER.warn("[Titans] Shop item {} has no runnable commands.", item == null ? "unknown" : item.id);
            return Result.failure("", "No runnable commands are configured for this item.");
        }
        return Result.success(commandsRun);
    }

    private static String expand(
        String raw,
        String buyerName,
        String receiverName,
        ShopConfig.ShopItem item,
        long price) {
        // Colour codes are stripped from the name, and a null name becomes the text "null" through
        // String.valueOf.
        String itemName = item == null ? "" : ColorTranslator.stripColor(String.valueOf(item.name));
        // Each placeholder has a brace and a percent form, and {player} means the receiver: "give
        // {player} diamond 1" for receiver Alex becomes "give Alex diamond 1".
        return (raw == null ? "" : raw)
            .replace("{player}", receiverName)
            .replace("%player%", receiverName)
            .replace("{receiver}", receiverName)
            .replace("%receiver%", receiverName)
            .replace("{buyer}", buyerName)
            .replace("%buyer%", buyerName)
            .replace("{item}", itemName)
            .replace("%item%", itemName)
            .replace("{price}", String.valueOf(price))
            .replace("%price%", String.valueOf(price));
    }

    private static String normalize(String command) {
        String out = command == null ? "" : command.trim();
        // Repeated slashes and the spaces between them are all removed, so " // say hi" becomes
        // "say hi".
        while (out.startsWith("/")) {
            out = out.substring(1).trim();
        }
        return out;
    }
}
