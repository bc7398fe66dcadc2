// Stand-in for Minecraft's TextColor: a 24-bit RGB text colour.
package net.minecraft.network.chat;

import com.mojang.serialization.DataResult;
import net.minecraft.ChatFormatting;

public record TextColor(int value) {
    public static TextColor fromRgb(int rgb) { return new TextColor(rgb & 0xFFFFFF); }

    /** The colour of a colour code; null for a format code. */
    public static TextColor fromLegacyFormat(ChatFormatting f) { return f.getColor() == null ? null : fromRgb(f.getColor()); }

    /** "#RRGGBB" or a colour name such as "gold"; anything else is an error result. */
    public static DataResult<TextColor> parseColor(String text) {
        if (text != null && text.startsWith("#")) {
            try { return DataResult.success(fromRgb(Integer.parseInt(text.substring(1), 16))); }
            catch (NumberFormatException e) { return DataResult.error(() -> "Invalid color value: " + text); }
        }
        ChatFormatting f = ChatFormatting.getByName(text);
        return f != null && f.isColor() ? DataResult.success(fromLegacyFormat(f)) : DataResult.error(() -> "Invalid color name: " + text);
    }

    public int getValue() { return value; }

}
