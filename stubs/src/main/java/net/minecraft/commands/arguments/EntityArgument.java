// Stand-in for Minecraft's EntityArgument: a player argument given as a name or @s, @p, @a, resolved through the PlayerList.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    /** What was typed: a player name or a selector such as "@a". */
    public record Selector(String text) {}

    private final boolean single;

    private EntityArgument(boolean single) { this.single = single; }

    public static EntityArgument player() { return new EntityArgument(true); }
    public static EntityArgument players() { return new EntityArgument(false); }

    /** Exactly one player; "No player was found" when the name is not online. */
    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Collection<ServerPlayer> players = getPlayers(context, name);
        if (players.size() > 1) throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one");
        return players.iterator().next();
    }

    /**
     * The players named: "@a" all online, "@s" the source's own player, "@p" the source's player or
     * else the first online; otherwise the player of that name. None found throws "No player was found".
     */
    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String text = context.getArgument(name, Selector.class).text();
        CommandSourceStack source = context.getSource();
        List<ServerPlayer> online = source.getServer().getPlayerList().getPlayers();
        List<ServerPlayer> found = new ArrayList<>();
        switch (text) {
            case "@a" -> found.addAll(online);
            case "@s" -> { if (source.getPlayer() != null) found.add(source.getPlayer()); }
            case "@p" -> {
                if (source.getPlayer() != null) found.add(source.getPlayer());
                else if (!online.isEmpty()) found.add(online.get(0));
            }
            default -> {
                ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(text);
                if (p != null) found.add(p);
            }
        }
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
        return found;
    }

    /** Reads a name or selector up to the next space; player() refuses "@a". */
    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        if (text.isEmpty() || text.startsWith("@") && !List.of("@a", "@s", "@p").contains(text)) {
            reader.setCursor(start);
            throw CommandSyntaxException.create("Invalid name or selector", reader);
        }
        if (single && text.equals("@a")) {
            reader.setCursor(start);
            throw CommandSyntaxException.create("Only one player is allowed, but the provided selector allows more than one", reader);
        }
        return new Selector(text);
    }

    /** Online player names, then the selectors. */
    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (context.getSource() instanceof CommandSourceStack source && source.getServer() != null) {
            for (ServerPlayer p : source.getServer().getPlayerList().getPlayers()) builder.suggest(p.getScoreboardName());
        }
        for (String s : single ? List.of("@s", "@p") : List.of("@a", "@s", "@p")) builder.suggest(s);
        return builder.buildFuture();
    }
}
