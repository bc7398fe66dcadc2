// Stand-in for brigadier's Suggestions: the completions listed for a partial command line.
package com.mojang.brigadier.suggestion;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Keeps only a start offset, unlike brigadier's Suggestions, which keeps a StringRange.
 */
public class Suggestions {
    private final int start;
    private final List<Suggestion> list;

    public Suggestions(int start, List<Suggestion> list) { this.start = start; this.list = List.copyOf(list); }

    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(new Suggestions(0, List.of())); }

    public int getStart() { return start; }
    public List<Suggestion> getList() { return list; }
    public boolean isEmpty() { return list.isEmpty(); }

    @Override public String toString() { return list.toString(); }
}
