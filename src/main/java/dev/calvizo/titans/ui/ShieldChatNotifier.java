/*
 * Sends chat announcements about a titan boss's shield to every player on the server. Each public
 * event method first checks that the boss is alive in a server level and that shield announcements
 * are set to chat. It then builds a placeholder map from the boss and shield, fills a localized
 * template and broadcasts the result. Activation messages also carry a hover tooltip chosen by the
 * shield type.
 */
package dev.calvizo.titans.ui;

import dev.calvizo.titans.boss.BossSpawner;
import dev.calvizo.titans.config.AnnouncementConfig;
import dev.calvizo.titans.config.Lang;
import dev.calvizo.titans.config.ShieldConfig;
import dev.calvizo.titans.util.ColorTranslator;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Formats and broadcasts shield progress / activation / break messages.
 */
public final class ShieldChatNotifier {

    /**
     * Only static methods, so the class is never instantiated.
     */
    private ShieldChatNotifier() {
    }

    /* --------------------------------------------------------------------- */
    /*  PUBLIC API                                                          */
    /* --------------------------------------------------------------------- */

    /**
     * Announces shield activation with a hover description.
     */
    public static void onShieldActivated(BossSpawner.TitanBoss boss, ShieldConfig shield) {
        if (!isValid(boss) || !shouldBroadcast()) return;

        Map<String, String> placeholders = placeholders(boss, shield);
        Component tooltip = ColorTranslator.translateToComponent(getTooltip(shield.type));
        
        // The HP template is used only for a breakable shield with positive HP, e.g. shieldHp 500
        // gives "[500/500]". An unbreakable shield, or one with shieldHp 0, gets the
        // damage-multiplier template instead.
        String raw = shield.breakable && shield.shieldHp > 0
                ? Lang.get("shield.activated_breakable", "&b* &f{boss_name} &bis protected by a &l{shield_type}&r&b shield! &7[{current_hp}/{max_hp}]")
                : Lang.get("shield.activated_multiplier", "&b* &f{boss_name} &bis protected by a &l{shield_type}&r&b shield! &7(x{damage_percent}% damage)");

        // translateToComponent returns a plain Component, and copy() gives a MutableComponent so
        // withStyle can attach the hover tooltip.
        Component msg = ColorTranslator.translateToComponent(apply(raw, placeholders))
                .copy()
                .withStyle(style -> style.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, tooltip)));

        broadcastComp(boss, msg);
    }

    /**
     * Broadcasts percentage progress toward shield break.
     */
    public static void onShieldProgress(BossSpawner.TitanBoss boss, ShieldConfig shield, int percent, int cur, int max) {
        if (!isValid(boss) || !shouldBroadcast()) return;
        // Clamps the percentage into 0..100, so 130 is shown as 100 and -5 as 0.
        percent = Math.max(0, Math.min(100, percent));

        Map<String, String> placeholders = placeholders(boss, shield);
        // Overwrites the current_hp and max_hp defaults from placeholders() with the caller's
        // values, which are not clamped.
        placeholders.put("percent", String.valueOf(percent));
        placeholders.put("current_hp", String.valueOf(cur));
        placeholders.put("max_hp", String.valueOf(max));

        String tpl = Lang.get("shield.progress", "&b{shield_type} shield &7is at &b{percent}%&7 [{current_hp}/{max_hp}] on &f{boss_name}&7.");
        broadcast(boss, apply(tpl, placeholders));
    }

    /**
     * Announces a shield break.
     */
    public static void onShieldBroken(BossSpawner.TitanBoss boss, ShieldConfig shield) {
        if (!isValid(boss) || !shouldBroadcast()) return;

        String tpl = Lang.get("shield.broken", "&cThe &l{shield_type}&r&c shield protecting &f{boss_name}&c has shattered!");
        broadcast(boss, apply(tpl, placeholders(boss, shield)));
    }

    /* --------------------------------------------------------------------- */
    /*  INTERNAL HELPERS                                                    */
    /* --------------------------------------------------------------------- */

    private static boolean isValid(BossSpawner.TitanBoss boss) {
        // A dead or missing entity, or one in a client level, suppresses every announcement.
        return boss != null
                && boss.entity != null
                && boss.entity.isAlive()
                && boss.entity.level() instanceof ServerLevel;
    }

    /**
     * True only for the CHAT and BOTH announcement modes, so any other mode sends nothing here.
     */
    private static boolean shouldBroadcast() {
        return AnnouncementConfig.shieldType == AnnouncementConfig.NotifyType.CHAT
                || AnnouncementConfig.shieldType == AnnouncementConfig.NotifyType.BOTH;
    }

    private static Map<String, String> placeholders(BossSpawner.TitanBoss boss, ShieldConfig shield) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("boss_name", boss.displayName);
        placeholders.put("shield_type", shield.type);
        // Negative HP values are shown as 0.
        placeholders.put("current_hp", String.valueOf(Math.max(0, shield.remainingHp)));
        placeholders.put("max_hp", String.valueOf(Math.max(0, shield.shieldHp)));

        // The multiplier is clamped to 0..1 before scaling, so 0.255 becomes 26 and 1.7 becomes
        // 100.
        int pct = (int) Math.round(Math.max(0.0, Math.min(1.0, shield.multiplier)) * 100.0);
        placeholders.put("damage_percent", String.valueOf(pct));

        return placeholders;
    }

    private static String getTooltip(String type) {
        String key = "shield.tooltip_default";
        String fallback = "&7This shield reduces incoming damage.\\n&7To break it faster, use super-effective attacks!";
        
        // Matching is case-insensitive. A null or unknown type keeps the default key and text.
        if (type != null) {
            if (type.equalsIgnoreCase("MAGIC")) {
                key = "shield.tooltip_magic";
                fallback = "&7Magic shields are highly resistant to special attacks.\\n&7Use &cPhysical&7 attacks to shatter it!";
            } else if (type.equalsIgnoreCase("PHYSICAL")) {
                key = "shield.tooltip_physical";
                fallback = "&7Physical shields deflect blunt force.\\n&7Use &bSpecial&7 attacks to bypass it!";
            } else if (type.equalsIgnoreCase("ELEMENTAL")) {
                key = "shield.tooltip_elemental";
                fallback = "&7Elemental shields are unstable.\\n&7Use attacks matching the boss's &eweakness&7!";
            }
        }
        // The fallback texts hold a literal backslash-n, and this turns it into a real newline in
        // localized and fallback text alike.
        return Lang.get(key, fallback).replace("\\n", "\n");
    }

    /**
     * A null template yields an empty string. Tokens with no entry in the map stay in the text
     * unchanged.
     */
    private static String apply(String raw, Map<String, String> placeholders) {
        String result = raw == null ? "" : raw;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return result;
    }

    private static void broadcast(BossSpawner.TitanBoss boss, String msg) {
        broadcastComp(boss, ColorTranslator.translateToComponent(msg == null ? "" : msg));
    }

    /**
     * The message goes to every player on the server, not only players in the boss's level.
     */
    private static void broadcastComp(BossSpawner.TitanBoss boss, Component comp) {
        try {
            if (!(boss.entity.level() instanceof ServerLevel lvl)) return;
            MinecraftServer server = lvl.getServer();
            if (server == null) return;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                p.sendSystemMessage(comp);
            }
        } catch (Throwable ignored) {
        }
    }
}
