// Stand-in for brigadier's SuggestionsBuilder: collects completions for the word starting at getStart().
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) { this.input = input; this.start = start; }

    public String getInput() { return input; }
    public int getStart() { return start; }
    /** The part of the word typed so far. */
    public String getRemaining() { return input.substring(Math.min(start, input.length())); }

    /**
     * Adds the text even when it equals the typed word, which brigadier's builder skips.
     */
    public SuggestionsBuilder suggest(String text) { result.add(new Suggestion(start, text)); return this; }
    public SuggestionsBuilder suggest(int value) { return suggest(Integer.toString(value)); }

    /**
     * Neither sorts nor removes duplicates, unlike brigadier.
     */
    public Suggestions build() { return new Suggestions(start, result); }
    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
}
