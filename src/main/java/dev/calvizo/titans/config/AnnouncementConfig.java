/*
 * Holds the server-wide settings for event announcements, read from
 * config/titans/announcements.yml into public static fields that other code reads directly. load
 * creates the directory, writes the bundled default YAML if the file is absent, then parses the
 * file and overwrites each field. Any missing key falls back to its built-in value. Until load
 * runs, or if it fails early, the field initializers stay in effect.
 */
package dev.calvizo.titans.config;

import dev.calvizo.titans.Titans;

import info.pixelmon.repack.org.spongepowered.yaml.internal.snakeyaml.Yaml;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public final class AnnouncementConfig {
    private AnnouncementConfig() {}

    /**
     * Values are read from the *_type keys by parseType, which ignores case.
     */
    public enum NotifyType {
        CHAT, TITLE, BOTH, NONE
    }

    private static final Path CONFIG_PATH = Path.of("config", "titans", "announcements.yml");

    public static NotifyType spawnType = NotifyType.CHAT;
    public static NotifyType defeatType = NotifyType.CHAT;
    public static NotifyType despawnType = NotifyType.CHAT;
    public static NotifyType rankUpType = NotifyType.BOTH;
    public static NotifyType shieldType = NotifyType.CHAT;

    /**
     * Title timing in ticks, from title_fade_in, title_stay and title_fade_out; at 20 ticks per
     * second the default stay of 70 lasts 3.5 seconds.
     */
    public static int fadeIn = 10;
    public static int stay = 70;
    public static int fadeOut = 20;

    public static boolean playSpawnSound = true;
    public static String spawnSound = "minecraft:entity.ender_dragon.growl";

    public static boolean playDefeatSound = true;
    public static String defeatSound = "minecraft:ui.toast.challenge_complete";

    /**
     * Written verbatim only when the file does not exist, so changing it never touches an existing
     * file; its values mirror the field initializers and the fallbacks in load.
     */
    private static final String DEFAULT_YAML = """
            # Titans Announcement Configuration
            # types: CHAT, TITLE, BOTH, NONE

            # How should these events be broadcasted to the server?
            spawn_type: "CHAT"
            defeat_type: "CHAT"
            despawn_type: "CHAT"
            rank_up_type: "BOTH"
            shield_type: "CHAT"

            # Title Settings (in Minecraft ticks, 20 ticks = 1 second)
            title_fade_in: 10
            title_stay: 70
            title_fade_out: 20

            # Global Sound Settings
            play_spawn_sound: true
            spawn_sound: "minecraft:entity.ender_dragon.growl"

            play_defeat_sound: true
            defeat_sound: "minecraft:ui.toast.challenge_complete"

            # You can customize the specific Title/Subtitle text in lang.yml
            """;

    public static void load() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            if (!Files.exists(CONFIG_PATH)) {
                Files.writeString(CONFIG_PATH, DEFAULT_YAML);
            }

            try (InputStream in = Files.newInputStream(CONFIG_PATH)) {
                // An empty file parses to null, and every field then keeps its current value. A
                // key holding the wrong type, such as title_stay: "long", throws a
                // ClassCastException that the outer catch logs, leaving the fields after it
                // unchanged.
                Map<String, Object> data = new Yaml().load(in);
                if (data != null) {
                    spawnType = parseType(data.get("spawn_type"), NotifyType.CHAT);
                    defeatType = parseType(data.get("defeat_type"), NotifyType.CHAT);
                    despawnType = parseType(data.get("despawn_type"), NotifyType.CHAT);
                    rankUpType = parseType(data.get("rank_up_type"), NotifyType.BOTH);
                    shieldType = parseType(data.get("shield_type"), NotifyType.CHAT);

                    // Any YAML number is accepted and cut down by intValue, so 12.9 becomes 12.
                    fadeIn = ((Number) data.getOrDefault("title_fade_in", 10)).intValue();
                    stay = ((Number) data.getOrDefault("title_stay", 70)).intValue();
                    fadeOut = ((Number) data.getOrDefault("title_fade_out", 20)).intValue();

                    playSpawnSound = (Boolean) data.getOrDefault("play_spawn_sound", true);
                    spawnSound = (String) data.getOrDefault("spawn_sound", "minecraft:entity.ender_dragon.growl");

                    playDefeatSound = (Boolean) data.getOrDefault("play_defeat_sound", true);
                    defeatSound = (String) data.getOrDefault("defeat_sound", "minecraft:ui.toast.challenge_complete");
                }
            }
            Titans.LOGGER.info("[Titans] Loaded announcements.yml");
        } catch (Exception e) {
            Titans.LOGGER.error("[Titans] Failed to load announcements.yml", e);
        }
    }

    /**
     * Upper-casing the text lets "title" match TITLE; a missing key or an unknown name such as
     * "popup" yields def instead of failing the load.
     */
    private static NotifyType parseType(Object obj, NotifyType def) {
        if (obj == null) return def;
        try {
            return NotifyType.valueOf(obj.toString().toUpperCase());
        } catch (Exception e) {
            return def;
        }
    }
}
