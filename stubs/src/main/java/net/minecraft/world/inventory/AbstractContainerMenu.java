// Stand-in for Minecraft's AbstractContainerMenu: an open menu's slots and the base click handling.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Menus are opened through ServerPlayer.openMenu and driven by the start's {@code click}, which
 * calls {@link #clicked}. Subclasses override clicked and call super for the base handling below,
 * which honours each slot's mayPickup/mayPlace; quickMoveStack answers shift-clicks.
 */
public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    /** The stack held on the cursor. */
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }




    /** Moves a shift-clicked slot's stack elsewhere; returns what was moved or EMPTY. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** Sends slot changes to the viewer; the start prints the menu when asked, so nothing is sent here. */
    public void broadcastChanges() {}

    /** Called when the menu closes: a stack still on the cursor goes back to the inventory. */
    public void removed(Player player) {
        if (!carried.isEmpty()) player.getInventory().add(carried);
        carried = ItemStack.EMPTY;
    }

    /**
     * Base handling. PICKUP (button 0 all, 1 half/one) takes from or puts onto a slot; QUICK_MOVE
     * calls quickMoveStack; SWAP exchanges with hotbar slot {@code button}; THROW drops one (button
     * 1: all). Slot ids outside the menu (e.g. -999) drop the cursor stack.
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (slotId < 0 || slotId >= slots.size()) {
            if (clickType == ClickType.PICKUP) carried = ItemStack.EMPTY;
            return;
        }
        Slot slot = slots.get(slotId);
        ItemStack inSlot = slot.getItem();
        switch (clickType) {
            case QUICK_MOVE -> quickMoveStack(player, slotId);
            case PICKUP -> {
                if (carried.isEmpty()) {
                    if (!inSlot.isEmpty() && slot.mayPickup(player)) carried = slot.remove(button == 1 ? (inSlot.getCount() + 1) / 2 : inSlot.getCount());
                } else if (slot.mayPlace(carried)) {
                    if (inSlot.isEmpty()) {
                        slot.set(carried.split(button == 1 ? 1 : carried.getCount()));
                    } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                        int n = Math.min(button == 1 ? 1 : carried.getCount(), inSlot.getMaxStackSize() - inSlot.getCount());
                        inSlot.grow(n);
                        carried.shrink(n);
                        slot.setChanged();
                    } else if (slot.mayPickup(player)) {
                        slot.set(carried);
                        carried = inSlot;
                    }
                }
                if (carried.isEmpty()) carried = ItemStack.EMPTY;
            }
            case SWAP -> {
                Inventory inv = player.getInventory();
                ItemStack hotbar = inv.getItem(button);
                if (slot.mayPickup(player) && (hotbar.isEmpty() || slot.mayPlace(hotbar))) {
                    inv.setItem(button, inSlot);
                    slot.set(hotbar);
                }
            }
            case THROW -> {
                if (!inSlot.isEmpty() && slot.mayPickup(player)) slot.remove(button == 1 ? inSlot.getCount() : 1);
            }
            default -> { }
        }
    }

    /** Stand-in only: one line per non-empty slot, "slot N: item xcount "name" | lore...". */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        for (Slot s : slots) if (s.hasItem()) lines.add("slot " + s.index + ": " + s.getItem().describe());
        return lines;
    }
}
