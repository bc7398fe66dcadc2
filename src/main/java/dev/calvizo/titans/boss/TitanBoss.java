/*
 * Holds one live boss: its Pixelmon entity, its boss bar, fixed identity fields, and a separate
 * shadow HP pool that starts full, together with the configured shields in order and the one
 * currently active. updateBar redraws the bar's progress and two-line title from shadowHp and the
 * active shield. checkShieldBreak clears a broken breakable shield, announces the break to every
 * player in the boss's level and redraws the bar.
 */
package dev.calvizo.titans.boss;

import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;

import dev.calvizo.titans.config.ShieldConfig;
import dev.calvizo.titans.util.ColorTranslator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class TitanBoss {

    public final PixelmonEntity entity;
    public final ServerBossEvent bossBar;

    public final String bossId;
    public final String displayName;
    public final String speciesName;
    public final int level;

    /**
     * Shadow HP is tracked apart from the entity's own health; shadowHp starts equal to this value
     * and is public so other code can lower it.
     */
    public final int maxShadowHp;
    public int shadowHp;

    // Shield config, sorted by hpThreshold (highest first)
    public final List<ShieldConfig> shields = new ArrayList<>();
    /**
     * Null means no shield is up; the getters below then report 0 HP and type NONE.
     */
    public ShieldConfig activeShield = null;

    public TitanBoss(PixelmonEntity entity,
            ServerBossEvent bossBar,
            String bossId,
            String displayName,
            String speciesName,
            int level,
            int maxShadowHp,
            List<ShieldConfig> shieldsFromCfg) {
        this.entity = entity;
        this.bossBar = bossBar;
        this.bossId = bossId;
        this.displayName = displayName;
        this.speciesName = speciesName;
        this.level = level;
        this.maxShadowHp = maxShadowHp;
        this.shadowHp = maxShadowHp;

        if (shieldsFromCfg != null) {
            this.shields.addAll(shieldsFromCfg);
            // Sorted descending, so thresholds 75, 25, 50 become 75, 50, 25; a null list leaves
            // shields empty.
            this.shields.sort((a, b) -> Integer.compare(b.hpThreshold, a.hpThreshold));
        }
    }

    public void updateBar() {
        // Clamped to 0..1: with a maximum of 6000, a shadowHp of -200 shows 0 and 1500 shows 0.25.
        float progress = Math.max(0f, Math.min(1f, shadowHp / (float) maxShadowHp));

        String shieldTag = "";
        if (activeShield != null) {
            if (activeShield.breakable) {
                // Breakable shields show remaining/total, with remaining floored at 0 so an
                // overkill hit never prints a negative number.
                shieldTag = " &b[" + activeShield.type + " SHIELD "
                        + Math.max(0, activeShield.remainingHp) + "/" + activeShield.shieldHp + "]";
            } else {
                shieldTag = " &b[" + activeShield.type + " SHIELD]";
            }
        }

        bossBar.setProgress(progress);
        bossBar.setName(
                ColorTranslator.translateToComponent(
                        "&6" + displayName
                        + shieldTag
                        + " &7(Lv." + level + ")\n"
                        + "&c" + shadowHp + "&f / &c" + maxShadowHp + " HP"
                )
        );
    }

    public void removeBar() {
        bossBar.removeAllPlayers();
    }

    // =========================
    // Shield helper API
    // =========================

    public boolean hasShieldSystem() {
        // True if a shield is active or the list holds any, so a boss with configured shields
        // reports true before any of them activates.
        return activeShield != null || !shields.isEmpty();
    }

    public int getShieldCurrentHp() {
        return (activeShield != null) ? activeShield.remainingHp : 0;
    }

    public int getShieldMaxHp() {
        return (activeShield != null) ? activeShield.shieldHp : 0;
    }

    public String getShieldType() {
        return (activeShield != null) ? activeShield.type : "NONE";
    }

    public void checkShieldBreak() {
        if (activeShield == null) return;
        // Unbreakable shields are never cleared here; a breakable one clears only once isBroken is
        // true, and the bar is redrawn after the announcement so the shield tag drops off.
        if (activeShield.breakable && activeShield.isBroken()) {
            broadcastShieldBreak(activeShield);
            activeShield = null;
            updateBar();
        }
    }

    private void broadcastShieldActivation(ShieldConfig s) {
        sayAll("&b[" + displayName + "] &f" + s.type + " Shield has activated!");
    }

    private void broadcastShieldBreak(ShieldConfig s) {
        sayAll("&b[" + displayName + "] &f" + s.type + " Shield has been shattered!");
    }

    private void sayAll(String msg) {
        // Messages reach only players in the entity's own level, and nothing is sent if that level
        // is not a ServerLevel.
        if (entity.level() instanceof ServerLevel lvl) {
            for (ServerPlayer p : lvl.players()) {
                p.sendSystemMessage(ColorTranslator.translateToComponent(msg));
            }
        }
    }
}
