// Stand-in for Minecraft's ScoreHolder: the name a score is kept under.
package net.minecraft.world.scores;

public interface ScoreHolder {
    String getScoreboardName();

    static ScoreHolder forNameOnly(String name) { return () -> name; }
}
