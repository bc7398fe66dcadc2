package dev.calvizo.titans.webhook;

import java.util.Locale;

/**
 * Builds animated sprite URLs from a species name and form, with the shiny set picked by palette.
 */
public final class SpriteResolver {

    private SpriteResolver() {}

    public static String getSpriteUrl(
            String species,
            String form,
            String palette
    ) {
        if (species == null || species.isBlank()) {
            return "";
        }

        // Lowercases and turns spaces and hyphens into underscores, e.g. "Tapu Koko" becomes
        // "tapu_koko".
        String clean =
                species.toLowerCase(Locale.ROOT)
                        .replace(" ", "_")
                        .replace("-", "_");
        // A form other than none or default is added after a hyphen, e.g. "giratina-origin".
        if (form != null && !form.isBlank() && !form.equalsIgnoreCase("none") && !form.equalsIgnoreCase("default")) {
            clean += "-" + form.toLowerCase(Locale.ROOT).replace(" ", "_");
        }

        boolean shiny =
                palette != null &&
                        palette.equalsIgnoreCase("shiny");

        // Only palette "shiny" (any case) picks the shiny folder; null or other palettes use the
        // normal one.
        if (shiny) {
            return "https://play.pokemonshowdown.com/sprites/ani-shiny/" +
                    clean +
                    ".gif";
        }

        return "https://play.pokemonshowdown.com/sprites/ani/" +
                clean +
                ".gif";
    }
}
