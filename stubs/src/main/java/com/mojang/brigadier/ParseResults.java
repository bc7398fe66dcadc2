// Stand-in for brigadier's ParseResults: how far a command line parsed, the nodes and arguments read, and the errors met.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.List;
import java.util.Map;

public class ParseResults<S> {
    /** A node that matched, with the span of input it read. */
    public record ParsedNode<S>(CommandNode<S> node, int start, int end) {}

    private final S source;
    private final StringReader reader;
    private final Map<String, Object> arguments;
    private final List<ParsedNode<S>> nodes;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    public ParseResults(S source, StringReader reader, Map<String, Object> arguments, List<ParsedNode<S>> nodes,
                        Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.source = source;
        this.reader = reader;
        this.arguments = arguments;
        this.nodes = nodes;
        this.exceptions = exceptions;
    }

    /** Stands where parsing stopped: canRead() is true when input was left over. */
    public StringReader getReader() { return reader; }
    public S getSource() { return source; }
    public List<ParsedNode<S>> getNodes() { return nodes; }
    public Map<String, Object> getArguments() { return arguments; }
    /** Why each child tried at the stopping point failed. */
    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() { return exceptions; }

    /** The context a command runs with: the last parsed node's command and all arguments read. */
    public CommandContext<S> getContext() {
        Command<S> command = nodes.isEmpty() ? null : nodes.get(nodes.size() - 1).node().getCommand();
        return new CommandContext<>(source, reader.getString(), arguments, command);
    }
}
