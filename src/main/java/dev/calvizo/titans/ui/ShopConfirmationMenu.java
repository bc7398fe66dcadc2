/*
 * Shows a 9x3 chest-style confirmation screen with a confirm pane, a cancel pane and black filler.
 * A click on the confirm slot closes the screen and runs the supplied action. A click on the
 * cancel slot closes it and reopens the shop. The shown slots refuse all pickup and placement, so
 * the panes cannot be taken.
 */
package dev.calvizo.titans.ui;

import dev.calvizo.titans.config.Lang;

import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

public class ShopConfirmationMenu extends AbstractContainerMenu {
    /**
     * Runs once, on the server, when the confirm slot is clicked.
     */
    private final Runnable confirmAction;
    /**
     * 27 slots match the GENERIC_9x3 layout of three rows of nine.
     */
    private final SimpleContainer container = new SimpleContainer(27);

    public ShopConfirmationMenu(int id, Inventory inv, String itemName, Runnable confirmAction) {
        super(MenuType.GENERIC_9x3, id);
        this.confirmAction = confirmAction;

        // 1. Confirm Button (Lime Glass Pane) – Slot 11
        ItemStack yes = new ItemStack(Items.LIME_STAINED_GLASS_PANE);
        yes.set(DataComponents.CUSTOM_NAME, Lang.component("shop.confirm_yes", "&a&lCONFIRM PURCHASE"));
        yes.set(DataComponents.LORE, new ItemLore(List.of(
                Lang.component("shop.confirm_yes_lore", "&7Click to buy &f{item}", Map.of("item", itemName))
        )));
        container.setItem(11, yes);

        // 2. Cancel Button (Red Glass Pane) – Slot 15
        ItemStack no = new ItemStack(Items.RED_STAINED_GLASS_PANE);
        no.set(DataComponents.CUSTOM_NAME, Lang.component("shop.confirm_no", "&c&lCANCEL"));
        no.set(DataComponents.LORE, new ItemLore(List.of(
                Lang.component("shop.confirm_no_lore", "&7Click to return to shop")
        )));
        container.setItem(15, no);

        // 3. Filler Background
        for (int i = 0; i < 27; i++) {
            // Skips 11 and 15 so the filler does not replace the two buttons. The blank name hides
            // the pane's default name.
            if (i != 11 && i != 15) {
                ItemStack bg = new ItemStack(Items.BLACK_STAINED_GLASS_PANE);
                bg.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
                container.setItem(i, bg);
            }
        }

        // Boilerplate Slots
        for (int i = 0; i < 27; i++) this.addSlot(new GuardedSlot(container, i, 0, 0));
        // The menu slots run 0-26 for the container, 27-53 for the main inventory (inventory
        // indices 9-35) and 54-62 for the hotbar (indices 0-8). Because the container comes first,
        // menu slot ids 11 and 15 are the button slots.
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) this.addSlot(new Slot(inv, c + r * 9 + 9, 0, 0));
        for (int c = 0; c < 9; c++) this.addSlot(new Slot(inv, c, 0, 0));
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Only the server handles clicks, so the action cannot run on the client too.
        if (player.level().isClientSide()) return;
        super.clicked(slotId, button, clickType, player);

        // Any button or click type on slot 11 or 15 counts.
        if (slotId == 11) {
            // The container is closed first, so the action or the reopened shop does not start
            // under this menu.
            player.closeContainer();
            confirmAction.run();
        } else if (slotId == 15) {
            player.closeContainer();
            ShopMenu.open((ServerPlayer) player);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    @Override
    public boolean stillValid(Player player) { return true; }

    private static class GuardedSlot extends Slot {
        public GuardedSlot(Container c, int i, int x, int y) { super(c, i, x, y); }
        @Override
        public boolean mayPlace(ItemStack s) { return false; }
        @Override
        public boolean mayPickup(Player p) { return false; }
    }

    /**
     * The menu provider builds the menu with the id the server assigns when the screen opens.
     */
    public static void open(ServerPlayer player, String itemName, Runnable confirmAction) {
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new ShopConfirmationMenu(id, inv, itemName, confirmAction),
                Lang.component("shop.confirm_title", "&0Confirm Purchase")
        ));
    }
}
