/*
 * Turns text that holds & colour codes, #RRGGBB or &#RRGGBB hex colours and &#...:#... gradients
 * into chat Components, and can also strip those codes or turn them into legacy section-sign
 * codes. translateToComponent scans the text with one combined pattern and keeps the plain text
 * between matches unstyled. It then tests each matched token against the gradient, hex and &
 * patterns in that order to decide how to style it. A gradient goes through handleGradient, which
 * collects the colour stops, and then createGradientComponent, which colours each character by
 * interpolateColors according to its position in the text.
 */
package dev.calvizo.titans.util;

import com.mojang.serialization.DataResult;

import dev.calvizo.titans.config.Lang;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

import org.jetbrains.annotations.Nullable;

public class ColorTranslator {

    /**
     * The colon after the hex value is optional and the coloured text runs up to the next # or &,
     * so a bare #RRGGBB anywhere in a message, even without &, is also read as a colour.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("(?:&#|#)([\\da-fA-F]{6}):?([^#&]*)");
    /**
     * Groups 1 and 2 are the two required stops, groups 3 and 4 are up to two more, group 5 is an
     * optional colon-led run of style letters, and group 6 is the text to colour, ending before
     * the next & or #.
     */
    private static final Pattern GRADIENT_PATTERN = Pattern.compile("&#([\\da-fA-F]{6}):#([\\da-fA-F]{6})(?::#([\\da-fA-F]{6}))?(?::#([\\da-fA-F]{6}))?\\s*(:[biulonm]*)?\\s*([^&#]*)");
    private static final Pattern COLOR_PATTERN = Pattern.compile("&([0-9a-fA-Fk-oK-OrR])([^&#]*)");
    /**
     * Gradient comes first in the alternation, so &#AAAAAA:#BBBBBB is not taken as a hex colour
     * with empty text that stops at the second #.
     */
    private static final Pattern MASTER = Pattern.compile("(" + GRADIENT_PATTERN.pattern() + ")|(" + HEX_PATTERN.pattern() + ")|(" + COLOR_PATTERN.pattern() + ")");

    private static TextColor parseHex(String hex) {
        // TextColor.parseColor returns DataResult<TextColor>
        DataResult<TextColor> result = TextColor.parseColor(hex);
        // A value that does not parse yields null; callers then fall back to uncoloured text or
        // drop that stop.
        return result.result().orElse(null);
    }

    public static Component translateToComponent(@Nullable String text) {
        // Runs the text through Lang's auto-message lookup first, while
        // translateConfiguredToComponent skips that step.
        return translateToComponent(text, true);
    }

    public static Component translateConfiguredToComponent(@Nullable String text) {
        return translateToComponent(text, false);
    }

    private static Component translateToComponent(@Nullable String text, boolean allowAutoMessageOverride) {
        if (text == null || text.isEmpty()) return Component.literal("");
        if (allowAutoMessageOverride) {
            // Pass the text through Lang's auto-message lookup before formatting.
            text = Lang.resolveAutoMessage(text);
        }
        MutableComponent out = Component.literal("");
        Matcher m = MASTER.matcher(text);
        int last = 0;
        // Each token styles only its own trailing text, so codes do not stack: &l&cHi gives an
        // empty bold piece and then a red Hi that is not bold.
        while (m.find()) {
            // Text before the first code, or between two matches, is kept with no style.
            if (m.start() > last)
                out.append(Component.literal(text.substring(last, m.start())));
            String token = m.group();

            // MASTER matched the whole token, so re-matching each sub-pattern with matches() shows
            // which alternative produced it and exposes that pattern's own groups.
            Matcher gm = GRADIENT_PATTERN.matcher(token);
            if (gm.matches()) {
                out.append(handleGradient(gm));
            } else {
                Matcher hm = HEX_PATTERN.matcher(token);
                if (hm.matches()) {
                    String hex = hm.group(1);
                    String coloredText = hm.group(2);
                    TextColor color = parseHex("#" + hex);
                    if (color != null) {
                        out.append(Component.literal(coloredText).setStyle(Style.EMPTY.withColor(color)));
                    } else {
                        out.append(Component.literal(coloredText));
                    }
                } else {
                    Matcher cm = COLOR_PATTERN.matcher(token);
                    if (cm.matches()) {
                        char code = cm.group(1).charAt(0);
                        String coloredText = cm.group(2);
                        // A code that ChatFormatting does not know leaves its text unstyled rather
                        // than dropping it.
                        ChatFormatting fmt = ChatFormatting.getByCode(code);
                        if (fmt != null)
                            out.append(Component.literal(coloredText).setStyle(Style.EMPTY.applyFormat(fmt)));
                        else
                            out.append(Component.literal(coloredText));
                    } else {
                        out.append(Component.literal(token));
                    }
                }
            }
            last = m.end();
        }
        // Text after the last code is kept unstyled.
        if (last < text.length())
            out.append(Component.literal(text.substring(last)));
        return out;
    }

    private static Component handleGradient(Matcher gradientMatcher) {
        String colorStart = gradientMatcher.group(1);
        String colorMid1 = gradientMatcher.group(2);
        String colorMid2 = gradientMatcher.group(3);
        String colorEnd = gradientMatcher.group(4);
        // The leading colon is removed, so :lb reaches createGradientComponent as lb.
        String styles = gradientMatcher.group(5) != null ? gradientMatcher.group(5).replace(":", "") : "";
        String gradientText = gradientMatcher.group(6) != null ? gradientMatcher.group(6) : "";

        // Groups 1 and 2 are required by the pattern, so n ends between two and four, with the
        // stops kept in the order they appear in the text.
        TextColor[] stops = new TextColor[4];
        int n = 0;
        if (colorStart != null) stops[n++] = parseHex("#" + colorStart);
        if (colorMid1 != null) stops[n++] = parseHex("#" + colorMid1);
        if (colorMid2 != null) stops[n++] = parseHex("#" + colorMid2);
        if (colorEnd != null) stops[n++] = parseHex("#" + colorEnd);

        int count = 0;
        for (int i = 0; i < n; i++) { if (stops[i] != null) count++; }
        // Stops whose hex failed to parse are skipped, and if none remain a single white stop is
        // used so the array is never empty.
        TextColor[] colors = new TextColor[Math.max(1, count)];
        if (count == 0) {
            colors[0] = TextColor.fromRgb(0xFFFFFF);
        } else {
            int j = 0;
            for (int i = 0; i < n; i++) if (stops[i] != null) colors[j++] = stops[i];
        }

        return createGradientComponent(gradientText, colors, styles);
    }

    public static Component createGradientComponent(String text, TextColor[] colors, String styles) {
        if (text == null || text.isEmpty()) return Component.literal("");
        int len = text.length();
        MutableComponent out = Component.literal("");
        for (int i = 0; i < len; i++) {
            // Positions run from 0 at the first character to 1 at the last, and a one-character
            // text gets ratio 0 and so the first stop; in the eight-character [Titans], the fourth
            // character gets 3/7, about 0.43.
            float ratio = len == 1 ? 0f : (float) i / (len - 1);
            TextColor c = interpolateColors(colors, ratio);
            Style style = Style.EMPTY.withColor(c);
            if (styles != null) {
                if (styles.contains("b") || styles.contains("l")) style = style.withBold(true);
                if (styles.contains("i") || styles.contains("o")) style = style.withItalic(true);
                if (styles.contains("u") || styles.contains("n")) style = style.withUnderlined(true);
                if (styles.contains("m")) style = style.withStrikethrough(true);
                if (styles.contains("k")) style = style.withObfuscated(true);
            }
            out.append(Component.literal(String.valueOf(text.charAt(i))).setStyle(style));
        }
        return out;
    }

    private static TextColor interpolateColors(TextColor[] colors, float ratio) {
        if (colors == null || colors.length == 0) return TextColor.fromRgb(0xFFFFFF);
        // A ratio at or past either end returns that end's stop directly, which also covers the
        // single-stop case.
        if (colors.length == 1 || ratio <= 0f) return colors[0];
        if (ratio >= 1f) return colors[colors.length - 1];
        float segment = 1f / (colors.length - 1);
        // With three stops the segment is 0.5, so ratio 0.75 gives idx 1 and local 0.5, halfway
        // between stops 1 and 2; the min keeps idx + 1 in range if ratio / segment rounds up to
        // the last stop.
        int idx = Math.min(colors.length - 2, (int) (ratio / segment));
        float local = (ratio - segment * idx) / segment;
        // Unpack RGB channels from the packed colour values.
        int start = colors[idx].getValue();
        int end = colors[idx + 1].getValue();
        // Each channel is blended on its own from the packed 0xRRGGBB value and then packed again.
        int rs = (start >> 16) & 0xFF, gs = (start >> 8) & 0xFF, bs = start & 0xFF;
        int re = (end >> 16) & 0xFF, ge = (end >> 8) & 0xFF, be = end & 0xFF;
        int r = lerp(rs, re, local);
        int g = lerp(gs, ge, local);
        int b = lerp(bs, be, local);
        return TextColor.fromRgb((r << 16) | (g << 8) | b);
    }

    private static int lerp(int a, int b, float t) {
        // The scaled difference is rounded, so lerp(255, 221, 0.5) = 255 + round(-17) = 238, and t
        // of 0 or 1 returns a or b exactly.
        return a + Math.round((b - a) * t);
    }

    /**
     * Gradients go first, then hex colours (with their &), then & codes; any other order leaves
     * pieces such as "&::b" behind.
     */
    public static String stripColor(String input) {
        // Only the codes, and a gradient's style letters, are removed; the text they colour stays
        // in place.
        if (input == null || input.isEmpty()) return "";
        return input
                .replaceAll("&#([\\da-fA-F]{6})(?::#[\\da-fA-F]{6}){1,3}\\s*(:[biulonm]*)?", "")
                .replaceAll("&?#[0-9a-fA-F]{6}", "")
                .replaceAll("&[0-9a-fA-Fk-oK-OrR]", "");
    }

    public static String translate(String input) {
        if (input == null) return "";
        // Every & is replaced, including any that are not followed by a valid code.
        return input.replace("&", "§");
    }

    public static Component withPrefix(String msg) {
        // The prefix is always bold (l) with a three-stop gradient that ends on its first colour,
        // while the message goes through translateToComponent, auto-message lookup included.
        TextColor[] gradient = {TextColor.fromRgb(0xFF512F), TextColor.fromRgb(0xDD2476), TextColor.fromRgb(0xFF512F)};
        Component prefix = createGradientComponent("[Titans]", gradient, "l");
        return Component.literal("").append(prefix).append(Component.literal(" ")).append(translateToComponent(msg));
    }
}
