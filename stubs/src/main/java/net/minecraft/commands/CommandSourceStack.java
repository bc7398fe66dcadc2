// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player or the console), where, and at what permission level.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import standin.Chat;
import standin.Out;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final Entity entity;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;

    private CommandSourceStack(MinecraftServer server, Entity entity, ServerLevel level, int permissionLevel, String textName) {
        this.server = server;
        this.entity = entity;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
    }

    /** A player's source at the player's op level. */
    public static CommandSourceStack forPlayer(ServerPlayer player) {
        return new CommandSourceStack(player.server, player, player.serverLevel(), player.getPermissionLevel(), player.getScoreboardName());
    }

    /** The server console: level 4, in the overworld. */
    public static CommandSourceStack console(MinecraftServer server) {
        return new CommandSourceStack(server, null, server.overworld(), 4, "Server");
    }

    public CommandSourceStack withPermission(int level) {
        return new CommandSourceStack(server, entity, this.level, level, textName);
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(server, entity, level, permissionLevel, textName);
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public int getPermissionLevel() { return permissionLevel; }
    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    /** The player or entity running the command, null for the console. */
    public Entity getEntity() { return entity; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }
    public boolean isPlayer() { return entity instanceof ServerPlayer; }
    public Component getDisplayName() { return Component.literal(textName); }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** The broadcast flag (telling other operators) is not acted on here. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { sendSystemMessage(message.get()); }

    public void sendFailure(Component message) { sendSystemMessage(message); }

    /** To the player's chat, or the console line. */
    public void sendSystemMessage(Component message) {
        if (entity instanceof ServerPlayer p) p.sendSystemMessage(message);
        else Out.line("console", Chat.render(message));
    }
}
