// Stand-in for Minecraft's HoverEvent: the tooltip shown when hovering a chat text.
package net.minecraft.network.chat;

public record HoverEvent(Action action, Component value) {
    public enum Action { SHOW_TEXT }

    public Action getAction() { return action; }
    public Component getValue() { return value; }
}
