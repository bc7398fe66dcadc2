// Stand-in helper: renders a chat Component as the one plain line the dev server prints.
package standin;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

public final class Chat {
    private Chat() {}

    /**
     * The component's plain text, where a part with its own click event is followed by
     * " [" + the event's value + "]", e.g. "Click to warp [/titans tp Mewtwo]".
     */
    public static String render(Component component) {
        StringBuilder out = new StringBuilder();
        if (component != null) render(component, null, out);
        return out.toString();
    }

    private static void render(Component c, ClickEvent inherited, StringBuilder out) {
        ClickEvent click = c.getStyle().getClickEvent();
        out.append(c.getContents());
        for (Component sibling : c.getSiblings()) render(sibling, click != null ? click : inherited, out);
        if (click != null && !click.equals(inherited)) out.append(" [").append(click.getValue()).append("]");
    }
}
