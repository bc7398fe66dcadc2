// Stand-in for brigadier's Suggestion: one completion text replacing the input from a start position.
package com.mojang.brigadier.suggestion;

public record Suggestion(int start, String text) {
    public String getText() { return text; }

    /** The input with the completed word put in place. */
    public String apply(String input) { return input.substring(0, Math.min(start, input.length())) + text; }

    @Override public String toString() { return text; }
}
