// Stand-in for Minecraft's MenuProvider: what ServerPlayer.openMenu takes — a title and a way to build the menu.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
