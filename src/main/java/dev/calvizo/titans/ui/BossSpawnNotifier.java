package dev.calvizo.titans.ui;

import com.pixelmonmod.pixelmon.api.pokemon.type.Type;

import dev.calvizo.titans.boss.BossSpawner;
import dev.calvizo.titans.config.AnnouncementConfig;
import dev.calvizo.titans.config.FeatureConfig;
import dev.calvizo.titans.config.Lang;
import dev.calvizo.titans.config.TitanBossConfig;
import dev.calvizo.titans.util.Broadcaster;
import dev.calvizo.titans.util.ColorTranslator;
import dev.calvizo.titans.webhook.SpriteResolver;
import dev.calvizo.titans.webhook.WebhookConfig;
import dev.calvizo.titans.webhook.WebhookManager;
import dev.calvizo.titans.webhook.WebhookPayload;
import dev.calvizo.titans.webhook.WebhookService;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;

/**
 * Central place that fires every notification a fresh Titan should produce:
 * - the title/subtitle screen flash (driven by config)
 * - the broadcast message (driven by config)
 * - the optional webhook payload (driven by webhook config)
 */
public final class BossSpawnNotifier {

    private BossSpawnNotifier() {}

    /**
     * One placeholder map feeds the title flash, the chat lines and the webhook, so every channel
     * shows the same values for the same spawn.
     */
    public static void announce(ServerLevel level,
                                BossSpawner.TitanBoss titan,
                                TitanBossConfig cfg) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("boss_name",    titan.displayName);
        // honour the hide flag so the species isn't leaked via the
        // title screen / chat broadcast.
        String hidden = Lang.get("boss.hidden_species", "???");
        placeholders.put("species",      cfg.hidePokemons ? hidden : titan.speciesName);
        placeholders.put("level",        String.valueOf(titan.level));
        placeholders.put("hp",           String.valueOf(titan.maxShadowHp));
        placeholders.put("world",        level.dimension().location().toString());
        // The (int) cast truncates toward zero, so -3.7 becomes -3 rather than -4.
        placeholders.put("x",            String.valueOf((int) titan.entity.getX()));
        placeholders.put("y",            String.valueOf((int) titan.entity.getY()));
        placeholders.put("z",            String.valueOf((int) titan.entity.getZ()));
        placeholders.put("type",         cfg.hidePokemons ? hidden : getPrimaryType(titan));
        // An explicit recommendedPartySize above 0 wins. Otherwise maxPlayer is used, raised to at
        // least 1, so maxPlayer 0 gives "1".
        placeholders.put("recommended_party",
                String.valueOf(cfg.recommendedPartySize > 0
                        ? cfg.recommendedPartySize
                        : Math.max(1, cfg.maxPlayer)));
        placeholders.put("time",         formatMinutes(cfg.bossDespawn));

        // Play spawn sound if configured
        String sound = AnnouncementConfig.playSpawnSound ? AnnouncementConfig.spawnSound : null;

        // Title flash: the AnnouncementConfig picks which style(s) fire.
        // Title and subtitle are passed as Lang keys, with no hologram.
        Broadcaster.broadcast(level.getServer(),
                AnnouncementConfig.spawnType,
                null,
                "titles.spawn",
                "titles.spawn_sub",
                placeholders,
                sound);

        // Chat message: only sent when the spawn announcement type is
        // CHAT or BOTH.
        if (AnnouncementConfig.spawnType == AnnouncementConfig.NotifyType.CHAT
                || AnnouncementConfig.spawnType == AnnouncementConfig.NotifyType.BOTH) {
            broadcastSpawnChat(level, titan, cfg, placeholders);
        }

        // Webhook: reuses a copy of the same placeholder set.
        WebhookConfig wc = WebhookManager.getConfig();
        if (wc != null && wc.enabled && FeatureConfig.webhooks) {
            // This is a separate map, so anything WebhookPayload.build does to its argument cannot
            // reach the map the title and chat already used.
            Map<String, String> hookPlaceholders = new HashMap<>(placeholders);
            WebhookService.send(
                    WebhookPayload.build(
                            wc.bossSpawnTitle,
                            wc.bossSpawnDescription,
                            hookPlaceholders,
                            cfg.useSprite
                                    ? SpriteResolver.getSpriteUrl(cfg.species, cfg.form, cfg.palette)
                                    : null
                    )
            );
        }
    }

    /**
     * Configurable, click-to-warp spawn broadcast. Each line of the
     * {@code boss_spawn} lang list becomes one chat message; placeholders
     * are substituted in before colour codes are applied. The first line
     * gets the prefix. If a line mentions {@code warp}, that line (and
     * only that line) is wrapped with a {@code RUN_COMMAND} click event
     * running {@code /titans tp <uuid>}.
     */
    private static void broadcastSpawnChat(ServerLevel level,
                                           BossSpawner.TitanBoss titan,
                                           TitanBossConfig cfg,
                                           Map<String, String> placeholders) {
        List<String> lines = Lang.getStringList("boss_spawn");
        // If neither the list nor the line1 key exists, lines stays empty and no chat message is
        // sent.
        if (lines.isEmpty()) {
            // Fall back to the single line1 key if the list is missing.
            String fallback = Lang.get("boss_spawn.line1", null);
            if (fallback != null) lines = List.of(fallback);
        }

        String prefix = Lang.get("prefix", "&7[Titans]");
        // This only flips after a line is actually sent. If the first line is a warp line and
        // teleporting is off, the next line that is sent gets the prefix.
        boolean prefixed = false;
        String teleportCommand = "/titans tp " + titan.entity.getUUID();

        for (String raw : lines) {
            // Only skip the click-warp line when the config disabled
            // teleportation. All other lines still broadcast normally.
            boolean warpLine = raw.toLowerCase(Locale.ROOT).contains("warp");
            if (warpLine && !cfg.teleportable) continue;

            String applied = Broadcaster.applyPlaceholders(raw, placeholders);
            String message = prefixed ? applied : prefix + " " + applied;
            prefixed = true;

            Component component = ColorTranslator.translateToComponent(message);

            if (warpLine) {
                component = component.copy().withStyle(style -> style
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, teleportCommand))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Lang.component("boss_commands.warp_hover",
                                        "&7Click to teleport to the Titan."))));
            }

            level.getServer().getPlayerList().broadcastSystemMessage(component, false);
        }
    }

    /**
     * Returns the registered name of the first listed type. Missing or empty types, or any
     * exception along the lookup chain, give "unknown" so the announcement still goes out.
     */
    private static String getPrimaryType(BossSpawner.TitanBoss titan) {
        try {
            List<Holder<Type>> types = titan.entity.getPokemon().getForm().getTypes();
            if (types == null || types.isEmpty()) return "unknown";
            return types.get(0).getRegisteredName();
        } catch (Exception e) {
            return "unknown";
        }
    }

    private static String formatMinutes(int minutes) {
        // Zero or negative means the boss never times out; 30 becomes "30m".
        if (minutes <= 0) return "No limit";
        return minutes + "m";
    }
}
