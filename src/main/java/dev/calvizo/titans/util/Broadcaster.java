package dev.calvizo.titans.util;

import dev.calvizo.titans.config.AnnouncementConfig;
import dev.calvizo.titans.config.Lang;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Centralised player-message delivery.
 *
 * <h3>Responsibilities</h3>
 * <ul>
 *   <li>Reads message keys from {@link Lang}</li>
 *   <li>Applies {@code {placeholders}} from a runtime map</li>
 *   <li>Translates colour codes via {@link ColorTranslator}</li>
 *   <li>Dispatches to all online players (or a single player)</li>
 *   <li>Respects the given {@link AnnouncementConfig.NotifyType}</li>
 *   <li>Optionally plays a sound effect to all players</li>
 * </ul>
 *
 * <h3>Placeholder syntax</h3>
 * Placeholders in message keys use {@code {name}} syntax:<br>
 * {@code &aA titan {name} spawned at {location}!}<br>
 * Call sites supply a {@code Map<String,String>}.
 */
public final class Broadcaster {

    private Broadcaster() {}

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Broadcasts an event to all online players according to the given notification type.
     * Titles are sent for {@code TITLE} and {@code BOTH}; chat for {@code CHAT} and {@code BOTH}.
     *
     * @param server           the running server
     * @param type             notification preference
     * @param chatLangPath     Lang key for chat message (may be null to skip chat)
     * @param titleLangPath    Lang key for the title line
     * @param subtitleLangPath Lang key for the subtitle line
     * @param placeholders     {@code {name}} → replacement value
     * @param soundEffect      ResourceLocation string (e.g. {@code minecraft:entity.wither.spawn}),
     *                         or null for no sound
     */
    public static void broadcast(
            MinecraftServer server,
            AnnouncementConfig.NotifyType type,
            String chatLangPath,
            String titleLangPath,
            String subtitleLangPath,
            Map<String, String> placeholders,
            @Nullable String soundEffect
    ) {
        // NONE returns before the sound step, so a configured sound is also skipped; any other
        // type plays the sound, even CHAT-only.
        if (type == AnnouncementConfig.NotifyType.NONE) return;

        // ── Sound ─────────────────────────────────────────────────────────────
        if (soundEffect != null && !soundEffect.isEmpty()) {
            // Parsed once, outside the per-player loop. A malformed or unregistered id plays
            // nothing, and the chat and titles below still go out.
            try {
                ResourceLocation loc = ResourceLocation.parse(soundEffect);
                SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(loc);
                if (sound != null) server.getPlayerList().getPlayers().forEach(p ->
                        p.playNotifySound(sound, SoundSource.AMBIENT, 1f, 1f));
            } catch (RuntimeException ignored) {
            }
        }

        // ── Chat ──────────────────────────────────────────────────────────────
        if (chatLangPath != null &&
                (type == AnnouncementConfig.NotifyType.CHAT || type == AnnouncementConfig.NotifyType.BOTH)) {

            // The null default means a missing chat key skips chat entirely, whereas missing title
            // keys below fall back to "" and are still sent.
            String raw = Lang.get(chatLangPath, null);
            if (raw != null) {
                // Placeholders are applied only to the message, never to the prefix; both still go
                // through colour translation together.
                String prefix = Lang.get("prefix", "&7[Titans]");
                String msg    = prefix + " " + applyPlaceholders(raw, placeholders);
                // The false flag sends to chat rather than the action-bar overlay.
                server.getPlayerList().broadcastSystemMessage(
                        ColorTranslator.translateToComponent(msg), false);
            }
        }

        // ── Title / Subtitle ──────────────────────────────────────────────────
        if (type == AnnouncementConfig.NotifyType.TITLE || type == AnnouncementConfig.NotifyType.BOTH) {
            // An absent key yields an empty title, and the title packets are still sent to every
            // player.
            String rawTitle    = Lang.get(titleLangPath, "");
            String rawSubtitle = Lang.get(subtitleLangPath, "");

            Component titleComp    = ColorTranslator.translateToComponent(applyPlaceholders(rawTitle, placeholders));
            Component subtitleComp = ColorTranslator.translateToComponent(applyPlaceholders(rawSubtitle, placeholders));

            broadcastTitle(server, titleComp, subtitleComp);
        }
    }

    /**
     * Sends a title + subtitle to all online players using configured timing.
     */
    public static void broadcastTitle(MinecraftServer server,
                                       Component title, Component subtitle) {
        // Packets are built once and reused for every player; the timing packet goes first so
        // these fade and stay values govern this title.
        ClientboundSetTitlesAnimationPacket anim = new ClientboundSetTitlesAnimationPacket(
                AnnouncementConfig.fadeIn, AnnouncementConfig.stay, AnnouncementConfig.fadeOut);
        ClientboundSetTitleTextPacket      titlePkt    = new ClientboundSetTitleTextPacket(title);
        ClientboundSetSubtitleTextPacket   subtitlePkt = new ClientboundSetSubtitleTextPacket(subtitle);

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.connection.send(anim);
            player.connection.send(titlePkt);
            player.connection.send(subtitlePkt);
        }
    }

    /**
     * Sends a private notification to a single player, respecting the notification type.
     */
    public static void sendPrivate(ServerPlayer player,
                                   AnnouncementConfig.NotifyType type,
                                   String chatLangPath,
                                   String titleLangPath,
                                   String subtitleLangPath,
                                   Map<String, String> placeholders) {
        // This private path has no sound step.
        if (type == AnnouncementConfig.NotifyType.NONE) return;

        if (chatLangPath != null &&
                (type == AnnouncementConfig.NotifyType.CHAT || type == AnnouncementConfig.NotifyType.BOTH)) {
            // As in broadcast, a missing chat key silently skips chat.
            String raw    = Lang.get(chatLangPath, null);
            if (raw != null) {
                String prefix = Lang.get("prefix", "&7[Titans]");
                player.sendSystemMessage(
                        ColorTranslator.translateToComponent(prefix + " " + applyPlaceholders(raw, placeholders)));
            }
        }

        if (type == AnnouncementConfig.NotifyType.TITLE || type == AnnouncementConfig.NotifyType.BOTH) {
            String rawTitle    = Lang.get(titleLangPath, "");
            String rawSubtitle = Lang.get(subtitleLangPath, "");
            Component title    = ColorTranslator.translateToComponent(applyPlaceholders(rawTitle, placeholders));
            Component subtitle = ColorTranslator.translateToComponent(applyPlaceholders(rawSubtitle, placeholders));

            // Same packet order as broadcastTitle: timing, then title, then subtitle.
            player.connection.send(new ClientboundSetTitlesAnimationPacket(
                    AnnouncementConfig.fadeIn, AnnouncementConfig.stay, AnnouncementConfig.fadeOut));
            player.connection.send(new ClientboundSetTitleTextPacket(title));
            player.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /**
     * Replaces {@code {key}} tokens in a string with values from the map.
     */
    public static String applyPlaceholders(String raw, Map<String, String> placeholders) {
        // A null template gives "" so callers always get an empty component rather than a failure.
        if (raw == null) return "";
        String result = raw;
        // The map must not be null, and a null value makes String.replace throw. Entries apply in
        // map order, so a value containing another {key} may or may not be expanded. Example:
        // {name}→"Rex" turns "A titan {name} spawned" into "A titan Rex spawned". Values may carry
        // & codes, which are coloured afterwards.
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            result = result.replace("{" + e.getKey() + "}", e.getValue());
        }
        return result;
    }
}
