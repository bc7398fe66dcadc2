// Stand-in for Minecraft's Slot: one menu slot showing a container's slot at a screen position.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    /** Index within the container. */
    private final int slot;
    /** Index within the menu, set by AbstractContainerMenu.addSlot. */
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() { return container.getItem(slot); }
    public boolean hasItem() { return !getItem().isEmpty(); }
    public void set(ItemStack stack) { container.setItem(slot, stack); setChanged(); }
    public ItemStack remove(int amount) { return container.removeItem(slot, amount); }
    public void setChanged() { container.setChanged(); }

    /** Whether a stack may be put here; display slots override this to refuse. */
    public boolean mayPlace(ItemStack stack) { return true; }

    /** Whether the player may take the stack out; display slots override this to refuse. */
    public boolean mayPickup(Player player) { return true; }
}
