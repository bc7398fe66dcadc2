// Stand-in for Minecraft's ScoreAccess: one holder's score in one objective, with optional display text.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

public interface ScoreAccess {
    int get();
    void set(int score);
    Component display();
    void display(Component text);
}
