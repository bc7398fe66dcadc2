// Stand-in for brigadier's CommandDispatcher: holds the command tree, parses and runs command lines, lists completions.
package com.mojang.brigadier;

import com.mojang.brigadier.ParseResults.ParsedNode;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();


    /** Adds the literal to the root; one that already exists is merged (see CommandNode.addChild). */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String command, S source) { return parse(new StringReader(command), source); }

    /** Never throws: failures are kept in the results and raised by execute. */
    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, new StringReader(command), source, new LinkedHashMap<>(), List.of());
    }

    /**
     * Tries each child the source may use (only the literal if the next word names one, else the
     * argument children) and keeps the best result: one that read the whole line, else the one that
     * got furthest, the earlier child on a tie.
     */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, S source, Map<String, Object> args, List<ParsedNode<S>> nodes) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : relevantNodes(node, original)) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(original);
            Map<String, Object> childArgs = new LinkedHashMap<>(args);
            int start = reader.getCursor();
            try {
                child.parse(reader, childArgs);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw CommandSyntaxException.create("Expected whitespace to end one argument, but found trailing data", reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            List<ParsedNode<S>> childNodes = new ArrayList<>(nodes);
            childNodes.add(new ParsedNode<>(child, start, reader.getCursor()));
            // Trailing spaces end the line; other input after a space goes to the child's children.
            ParseResults<S> result;
            if (reader.getRemaining().isBlank()) {
                reader.setCursor(reader.getString().length());
                result = new ParseResults<>(source, reader, childArgs, childNodes, Map.of());
            } else if (child.getChildren().isEmpty()) {
                result = new ParseResults<>(source, reader, childArgs, childNodes,
                        Map.of(child, CommandSyntaxException.create("Incorrect argument for command", reader)));
            } else {
                reader.skip();
                result = parseNodes(child, reader, source, childArgs, childNodes);
            }
            if (best == null || better(result, best)) best = result;
            if (!result.getReader().canRead()) break;
        }
        return best != null ? best : new ParseResults<>(source, original, args, nodes, errors);
    }

    private static boolean better(ParseResults<?> a, ParseResults<?> b) {
        if (a.getReader().canRead() != b.getReader().canRead()) return !a.getReader().canRead();
        return a.getReader().getCursor() > b.getReader().getCursor();
    }

    private List<CommandNode<S>> relevantNodes(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
        if (literal instanceof LiteralCommandNode) return List.of(literal);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) if (!(child instanceof LiteralCommandNode)) arguments.add(child);
        return arguments;
    }

    public int execute(String input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }

    /**
     * Runs the parsed command and returns its result. Left-over input, or a line that ends on a node
     * without a command, throws CommandSyntaxException instead.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            throw CommandSyntaxException.create(parse.getExceptions().isEmpty() ? "Unknown or incomplete command" : "Incorrect argument for command", reader);
        }
        CommandContext<S> context = parse.getContext();
        if (context.getCommand() == null) throw CommandSyntaxException.create("Unknown or incomplete command", reader);
        return context.getCommand().run(context);
    }

    /**
     * Completions for the word at the end of the parsed line: the children (that the source may use)
     * of the node before that word, literals by name and arguments by their suggestion providers,
     * kept when they start with what was typed (ignoring case), sorted and without repeats.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getReader().getString();
        List<ParsedNode<S>> nodes = parse.getNodes();
        CommandNode<S> parent = root;
        int start = 0;
        if (!nodes.isEmpty()) {
            ParsedNode<S> last = nodes.get(nodes.size() - 1);
            if (last.end() >= input.length()) {
                parent = nodes.size() > 1 ? nodes.get(nodes.size() - 2).node() : root;
                start = last.start();
            } else {
                parent = last.node();
                start = last.end() + 1;
            }
        }
        CommandContext<S> context = new CommandContext<>(parse.getSource(), input, parse.getArguments(), null);
        String typed = input.substring(Math.min(start, input.length())).toLowerCase();
        Map<String, Suggestion> found = new TreeMap<>(Comparator.comparing((String s) -> s.toLowerCase()).thenComparing(Comparator.naturalOrder()));
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(parse.getSource())) continue;
            try {
                for (Suggestion s : child.listSuggestions(context, new SuggestionsBuilder(input, start)).join().getList()) {
                    if (s.getText().toLowerCase().startsWith(typed)) found.putIfAbsent(s.getText(), s);
                }
            } catch (CommandSyntaxException | RuntimeException ignored) {
                // A failing provider offers nothing.
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(start, new ArrayList<>(found.values())));
    }
}
