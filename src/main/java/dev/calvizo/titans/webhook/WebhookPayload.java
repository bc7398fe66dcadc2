package dev.calvizo.titans.webhook;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.calvizo.titans.util.Broadcaster;

import java.util.List;
import java.util.Map;

/**
 * Builds Discord webhook bodies: one embed with a title, a description, an optional thumbnail
 * and optional fields. The result is handed to {@link WebhookService#send}.
 */
public final class WebhookPayload {

    /** One embed field; inline fields sit side by side in Discord. */
    public record Field(String name, String value, boolean inline) {}

    private WebhookPayload() {}

    public static JsonObject build(String title, String description, Map<String, String> placeholders) {
        return build(title, description, placeholders, null, List.of());
    }

    public static JsonObject build(String title, String description, Map<String, String> placeholders, String imageUrl) {
        return build(title, description, placeholders, imageUrl, List.of());
    }

    /**
     * {key} tokens in the title and description are filled from the map, which is only read, so
     * an immutable map is fine. A null or blank image URL gives no thumbnail, and an empty or
     * null field list gives no fields.
     */
    public static JsonObject build(String title, String description, Map<String, String> placeholders,
                                   String imageUrl, List<Field> fields) {
        Map<String, String> vars = placeholders != null ? placeholders : Map.of();
        JsonObject embed = new JsonObject();
        embed.addProperty("title", Broadcaster.applyPlaceholders(title, vars));
        embed.addProperty("description", Broadcaster.applyPlaceholders(description, vars));
        if (imageUrl != null && !imageUrl.isBlank()) {
            JsonObject thumbnail = new JsonObject();
            thumbnail.addProperty("url", imageUrl);
            embed.add("thumbnail", thumbnail);
        }
        if (fields != null && !fields.isEmpty()) {
            JsonArray array = new JsonArray();
            for (Field f : fields) {
                JsonObject field = new JsonObject();
                field.addProperty("name", f.name());
                field.addProperty("value", f.value());
                field.addProperty("inline", f.inline());
                array.add(field);
            }
            embed.add("fields", array);
        }
        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        JsonObject body = new JsonObject();
        body.add("embeds", embeds);
        return body;
    }
}
