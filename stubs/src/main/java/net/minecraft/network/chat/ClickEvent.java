// Stand-in for Minecraft's ClickEvent: what clicking a chat text does (run or suggest a command, open a URL...).
package net.minecraft.network.chat;

public record ClickEvent(Action action, String value) {
    public enum Action { OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD }

    public Action getAction() { return action; }
    public String getValue() { return value; }
}
