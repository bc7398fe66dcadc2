/*
 * Builds a Pixelmon UI-element item that shows a boss's name, with its HP and despawn countdown in
 * the hover text. It places the item in a player's inventory, first removing any UI-element stacks
 * already there.
 */
package dev.calvizo.titans.ui;

import com.pixelmonmod.pixelmon.enums.TextJustification;
import com.pixelmonmod.pixelmon.items.UIElementItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class TitanUIOverlay {

    /**
     * The visible text holds only the name; HP and seconds left appear only in the hover text,
     * e.g. "&c120&7 / &c500 HP | &eDespawn in: &f30s".
     */
    public static ItemStack buildBossOverlay(String bossName, int currentHp, int maxHp, int secondsLeft) {
        String hpBar = "&c" + currentHp + "&7 / &c" + maxHp + " HP";
        String timer = "&eDespawn in: &f" + secondsLeft + "s";
        return UIElementItem.builder()
                .setText("⚔ " + bossName)
                .setHoverText(hpBar + " | " + timer)
                .setTextJustification(TextJustification.CENTER)
                .setTextScale(14f)
                .setPosOverride(0, 10)
                .setZLevel(500)
                .setColor(255, 255, 255, 255)
                .build();
    }

    public static void showBossOverlay(ServerPlayer player, String bossName, int currentHp, int maxHp, int secondsLeft) {
        ItemStack overlay = buildBossOverlay(bossName, currentHp, maxHp, secondsLeft);
        // Delivered as an inventory item; a refresh first removes the previous overlay stack.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            // Clears every slot holding any `UIElementItem`, not only overlays built here.
            if (player.getInventory().getItem(i).getItem() instanceof UIElementItem) player.getInventory().setItem(i, ItemStack.EMPTY);
        }
        player.getInventory().add(overlay);
    }
}
