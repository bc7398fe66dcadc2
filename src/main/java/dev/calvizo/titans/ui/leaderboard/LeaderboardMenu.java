/*
 * Builds a read-only 9x6 chest menu that lists ranked entries supplied by a subclass, with paging,
 * a title icon and a close button. The constructor adds the 54 display slots, backed by one
 * SimpleContainer, then the viewer's 27 inventory slots and 9 hotbar slots, and then calls
 * rebuild. rebuild empties the container and both slot maps, takes the list from getEntries,
 * clamps the page and fills the 28 interior slots with heads or custom icons. It fills the
 * remaining slots with panes and controls. clicked runs only on the server: it looks up the slot
 * in actions first, then in slotToEntry, and afterwards sends the changes to the client.
 */
package dev.calvizo.titans.ui.leaderboard;

import com.mojang.authlib.GameProfile;

import dev.calvizo.titans.util.ColorTranslator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;

/**
 * Base 9x6 leaderboard UI for Titans.
 *
 * - Uses SimpleContainer for the read-only display and real inventory slots for the player.
 * - Clicks are handled server-side only.
 * - Subclasses provide entries; the base handles paging & player head icons.
 * - Supports an optional leaderId so parties show the leader's head.
 */
public abstract class LeaderboardMenu extends AbstractContainerMenu {

    /* ======================= Layout ======================= */

    protected static final int ROWS = 6;
    protected static final int COLS = 9;
    /**
     * 6 rows of 9 give 54 display slots, indices 0 to 53; menu slot ids 0 to 53 are the same
     * indices, and clicked relies on that.
     */
    protected static final int TOTAL_SLOTS = ROWS * COLS;

    /** Where players appear. Keep interior for nice framing. */
    protected static final List<Integer> ENTRY_SLOTS = interiorSlots();
    /** Title / controls. */
    protected static final int TITLE_SLOT = 4;
    /**
     * The bottom row spans slots 45 to 53, so 48 and 50 sit on either side of its centre slot 49.
     */
    protected static final int PREV_SLOT  = 48; // bottom row
    protected static final int NEXT_SLOT  = 50; // bottom row
    protected static final int CLOSE_SLOT = 53; // bottom-right

    /* ======================= Model ======================= */

    public record ClickContext(int slot, boolean isRightClick, boolean isShiftClick) {}

    /**
     * The base menu never reads sortValue: it shows entries in the order getEntries returns them,
     * and rank is list position plus one, so subclasses must sort the list themselves.
     */
    public record Entry(
            UUID id,                 // player or party leader
            String displayName,      // name to show
            List<String> lore,       // lore lines (plain strings; converted elsewhere)
            boolean isParty,         // whether entry is a party stat
            UUID leaderId,           // party leader UUID, may be null
            double sortValue,        // value to sort by (desc)
            @Nullable ItemStack customIcon // optional icon replacing the player head
    ) {
        /**
         * Builds an entry with no custom icon, so rebuild shows it as a player head.
         */
        public Entry(UUID id, String displayName, List<String> lore, boolean isParty, UUID leaderId, double sortValue) {
            this(id, displayName, lore, isParty, leaderId, sortValue, null);
        }
    }

    /** Subclasses provide the data set. */
    protected abstract List<Entry> getEntries();

    /** Title text and optional lore (plain strings). */
    protected abstract String titleText();
    /**
     * Shown under the title book unless a subclass overrides it.
     */
    protected List<String> titleLore() { return List.of("&7Top Players & Parties"); }

    /** Optional: override to react to clicks on a player icon (e.g., open player's stats). */
    protected void onEntryClick(Entry entry, ClickContext ctx) { /* no-op default */ }

    /** Icon hook for subclasses; default: player head. */
    protected Item entryIcon() { return Items.PLAYER_HEAD; }

    /* ======================= State ======================= */

    protected final SimpleContainer container = new SimpleContainer(TOTAL_SLOTS);
    /**
     * Maps a display slot to its click handler; only the prev, next and close controls register
     * one, and rebuild clears it each time.
     */
    protected final Map<Integer, Runnable> actions = new HashMap<>();

    /** Map slots to entries for click context (only for actual entry slots). */
    protected final Map<Integer, Entry> slotToEntry = new HashMap<>();

    /**
     * Zero-based page index; rebuild clamps it to 0..maxPage before use.
     */
    protected int page = 0;
    /**
     * Equals 28, the 4 interior rows times 7 interior columns; ENTRY_SLOTS is declared above, so
     * it is already filled when this runs.
     */
    protected static final int PAGE_SIZE = ENTRY_SLOTS.size();

    /** The player viewing this menu. */
    protected final ServerPlayer viewer;

    /* ======================= Ctor ======================= */

    @SuppressWarnings("resource")
    protected LeaderboardMenu(int containerId, Inventory playerInv) {
        super(MenuType.GENERIC_9x6, containerId);
        // The cast requires a server-side inventory; building this menu from a client player's
        // inventory throws ClassCastException.
        this.viewer = (ServerPlayer) playerInv.player;

        // top 54 (display) - READ-ONLY: block all interaction (place/pickup/quick-move)
        int index = 0;
        // Pixel positions only place slots on screen; 8 and 18 with 18-pixel cells lay out the 9x6
        // grid.
        final int startX = 8;      // left padding inside GUI
        final int startY = 18;     // first row offset
        final int slotSize = 18;

        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                // Row-major order makes display slot r*9+c use container index r*9+c, so slot ids
                // and container indices match.
                addSlot(new DisplaySlot(container, index++, startX + c * slotSize, startY + r * slotSize));
            }
        }

        // player inventory (3 rows)
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                // Inventory indices 9 to 35 are the main 27 slots; they become menu slot ids 54 to
                // 80.
                addSlot(new Slot(playerInv, c + r * 9 + 9, startX + c * slotSize, 139 + r * slotSize));
            }
        }
        // hotbar
        for (int c = 0; c < 9; c++) {
            // Hotbar inventory indices 0 to 8 become menu slot ids 81 to 89, placed below the main
            // inventory rows.
            addSlot(new Slot(playerInv, c, startX + c * slotSize, 197));
        }

        // This runs inside the superclass constructor, so a subclass's getEntries and titleText
        // execute before that subclass's own field initializers; they must not rely on instance
        // fields.
        rebuild();
    }

    /* ======================= UI building ======================= */

    protected void rebuild() {
        // Clearing all three stops a previous page's handlers, entry mappings or items from
        // outliving a page change.
        actions.clear();
        slotToEntry.clear();
        container.clearContent();

        // Title
        set(TITLE_SLOT, icon(Items.BOOK, ColorTranslator.translateToComponent(titleText()), titleLore()), null);

        // Page data
        List<Entry> all = safeList(getEntries());
        int total = all.size();
        // For example, 60 entries give ceil(60/28)=3 pages and maxPage 2; 0 entries give
        // ceil(0)-1=-1, which becomes 0.
        int maxPage = Math.max(0, (int) Math.ceil(total / (double) PAGE_SIZE) - 1);
        page = Math.max(0, Math.min(page, maxPage));

        // On page 2 with 60 entries, from is 56 and to is 60, so 4 entries are drawn and 24 slots
        // get filler panes.
        int from = page * PAGE_SIZE;
        int to = Math.min(from + PAGE_SIZE, total);

        // Players
        int ui = 0;
        for (int i = from; i < to && ui < ENTRY_SLOTS.size(); i++, ui++) {
            Entry e = all.get(i);
            int slot = ENTRY_SLOTS.get(ui);

            // The rank comes from the global list position, so the first entry on page 1 is shown
            // as rank 29.
            MutableComponent title = formatRankName(i + 1, e.displayName);
            ItemStack stack;

            // The icon is copied, so the name and lore are set on the copy and the entry's own
            // stack stays unchanged; its lore is replaced only when the entry has lore lines.
            if (e.customIcon != null) {
                stack = e.customIcon.copy();
                stack.set(DataComponents.CUSTOM_NAME, title);
                if (e.lore != null && !e.lore.isEmpty()) {
                    List<Component> lore = e.lore.stream()
                            .map(ColorTranslator::translateToComponent)
                            .collect(Collectors.toList());
                    stack.set(DataComponents.LORE, new ItemLore(lore));
                }
            } else if (e.isParty) {
                String leaderName = "Unknown";
                if (e.leaderId != null) {
                    leaderName = resolveName(e.leaderId);
                }

                // Copies the lore before appending, so the leader line never lands in the entry's
                // own list.
                List<String> lore = new ArrayList<>(e.lore);
                lore.add("&7(Party Leader: &f" + leaderName + "&7)");

                // A party shows its leader's head when leaderId is set and falls back to the entry
                // id otherwise.
                stack = playerHead(
                        (e.leaderId != null) ? e.leaderId : e.id,
                        e.displayName,
                        title,
                        lore
                );
            } else {
                stack = playerHead(e.id, e.displayName, title, e.lore);
            }

            // Only slots that actually hold an entry are mapped, so clicking a filler pane does
            // nothing in clicked.
            slotToEntry.put(slot, e);
            set(slot, stack, null);
        }

        // Fill empty entry slots
        while (ui < ENTRY_SLOTS.size()) {
            set(ENTRY_SLOTS.get(ui++), icon(Items.GRAY_STAINED_GLASS_PANE, "&8\u258A", List.of()), null);
        }

        // Controls row
        set(PREV_SLOT, icon(Items.ARROW, page > 0 ? "&a\u25C4 Prev" : "&7\u25C4 Prev",
                List.of("&7Page " + (page + 1) + " / " + Math.max(1, maxPage + 1))), () -> {
            // The bound check runs when clicked, so clicking a grey Prev on page 0 does nothing.
            if (page > 0) { page--; rebuild(); }
        });
        set(NEXT_SLOT, icon(Items.ARROW, page < maxPage ? "&aNext \u25BA" : "&7Next \u25BA",
                List.of("&7Page " + (page + 1) + " / " + Math.max(1, maxPage + 1))), () -> {
            // maxPage is captured from this build; rebuild recomputes it for the new page.
            if (page < maxPage) { page++; rebuild(); }
        });
        set(CLOSE_SLOT, icon(Items.BARRIER, "&c\u2716 Close", List.of("&7Return")), () -> viewer.closeContainer());

        // Pad other control slots
        for (int s : new int[]{46, 47, 49, 51, 52}) {
            // These are the bottom-row slots not used by the controls; slot 45 stays empty.
            if (get(s).isEmpty()) set(s, icon(Items.BLACK_STAINED_GLASS_PANE, "&0\u258A", List.of()), null);
        }

        // Pushes the new container contents to the viewing client.
        broadcastChanges();
    }

    /* ===================== UI helpers ===================== */
    private static MutableComponent formatRankName(int rank, String name) {
        // Only ranks 1 to 3 get a suffix; all other ranks get none.
        String emoji = switch (rank) {
            case 1 -> " \uD83D\uDC51"; // crown
            case 2 -> " \uD83E\uDD48"; // silver medal
            case 3 -> " \uD83E\uDD49"; // bronze medal
            default -> "";
        };
        String grad = switch (rank) {
            case 1  -> "&#FFD700:#FFA500"; // gold
            case 2  -> "&#C0C0C0:#AFAFAF"; // silver
            case 3  -> "&#CD7F32:#B87333"; // bronze
            default -> "&#36D1DC:#5B86E5"; // blue
        };

        // The final name is the gradient "#rank" text, a space, the name in a fixed gradient
        // style, then the suffix.
        return Component.empty()
                .append(ColorTranslator.translateToComponent(grad + ":#" + rank))
                .append(Component.literal(" "))
                .append(ColorTranslator.translateToComponent("&#36D1DC:#5B86E5:b" + name))
                .append(Component.literal(emoji));
    }


    protected static void open(
            ServerPlayer player,
            BiFunction<Integer, Inventory, LeaderboardMenu> ctor,
            Component title
    ) {
        // The provider ignores its player argument; the menu takes the viewer from the inventory
        // it is given.
        player.openMenu(new SimpleMenuProvider((id, inv, p) -> ctor.apply(id, inv), title));
    }

    /**
     * Used for both solo entries and parties; for parties the UUID passed in is the leader's.
     */
    protected static ItemStack playerHead(UUID ownerOrLeader, String name, Component display, List<String> loreLines) {
        ItemStack head = new ItemStack(Items.PLAYER_HEAD);
        if (display != null) head.set(DataComponents.CUSTOM_NAME, display);
        if (loreLines != null && !loreLines.isEmpty()) {
            List<Component> lore = loreLines.stream()
                    .map(ColorTranslator::translateToComponent)
                    .collect(Collectors.toList());
            head.set(DataComponents.LORE, new ItemLore(lore));
        }
        // If building the profile throws, the Throwable is swallowed and a plain head with name
        // and lore is still returned.
        try {
            GameProfile gp = new GameProfile(ownerOrLeader, name);
            ResolvableProfile rp = new ResolvableProfile(gp);
            head.set(DataComponents.PROFILE, rp);
        } catch (Throwable ignored) { /* head stays without a profile */ }
        return head;
    }

    protected static ItemStack icon(Item item, Component name, List<String> loreLines) {
        ItemStack it = new ItemStack(item);
        if (name != null) it.set(DataComponents.CUSTOM_NAME, name);
        if (loreLines != null && !loreLines.isEmpty()) {
            List<Component> lore = loreLines.stream()
                    .map(ColorTranslator::translateToComponent)
                    .collect(Collectors.toList());
            it.set(DataComponents.LORE, new ItemLore(lore));
        }
        return it;
    }

    /**
     * Converts the string name through ColorTranslator, then delegates to the Component overload.
     */
    protected static ItemStack icon(Item item, String name, List<String> lore) {
        return icon(item, ColorTranslator.translateToComponent(name), lore);
    }

    /**
     * Out-of-range slots are ignored; a null onClick adds no handler but does not remove one
     * already stored for that slot.
     */
    protected void set(int slot, ItemStack stack, Runnable onClick) {
        if (slot < 0 || slot >= container.getContainerSize()) return;
        container.setItem(slot, stack);
        if (onClick != null) actions.put(slot, onClick);
    }

    /**
     * Returns ItemStack.EMPTY for out-of-range slots, so callers can test isEmpty without bounds
     * checks.
     */
    protected ItemStack get(int slot) {
        if (slot < 0 || slot >= container.getContainerSize()) return ItemStack.EMPTY;
        return container.getItem(slot);
    }

    /**
     * Rows 1 to 4 and columns 1 to 7 give slots 10 to 16, 19 to 25, 28 to 34 and 37 to 43, so page
     * entries fill the interior left to right and top to bottom.
     */
    private static List<Integer> interiorSlots() {
        List<Integer> list = new ArrayList<>();
        for (int r = 1; r < ROWS - 1; r++) {
            for (int c = 1; c < COLS - 1; c++) {
                list.add(r * COLS + c);
            }
        }
        return list;
    }

    /**
     * Lets rebuild treat a null result from getEntries as an empty list.
     */
    private static <T> List<T> safeList(List<T> in) {
        return in == null ? Collections.emptyList() : in;
    }

    /**
     * Helper to resolve a player's name from their UUID.
     */
    protected String resolveName(UUID id) {
        // Returns "Unknown" when there is no server or profile cache, the UUID is not in the
        // cache, or the lookup throws.
        try {
            if (viewer.getServer() == null || viewer.getServer().getProfileCache() == null) {
                return "Unknown";
            }
            return viewer.getServer().getProfileCache().get(id)
                    .map(GameProfile::getName)
                    .orElse("Unknown");
        } catch (Exception e) {
            return "Unknown";
        }
    }

    /* ===================== Menu behavior ===================== */

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Click handlers only run on the server; the client-side call returns at once.
        if (player.level().isClientSide()) return; // always server

        // Vanilla handling runs first: DisplaySlot refuses placing and pickup in the top area,
        // while the player inventory slots behave normally.
        super.clicked(slotId, button, clickType, player);

        // Only the 54 display slots dispatch actions; inventory slots and outside clicks (negative
        // ids) stop here.
        if (slotId < 0 || slotId >= TOTAL_SLOTS) return;

        if (actions.containsKey(slotId)) {
            // finally sends changes even when the action throws.
            try { actions.get(slotId).run(); } finally { broadcastChanges(); }
        } else if (slotToEntry.containsKey(slotId)) {
            // Button 1 is the right mouse button, and QUICK_MOVE is the shift-click type.
            onEntryClick(slotToEntry.get(slotId), new ClickContext(slotId, button == 1, clickType == ClickType.QUICK_MOVE));
            broadcastChanges();
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Returning EMPTY makes a shift-click move nothing between the display and the inventory.
        return ItemStack.EMPTY; // no quick-move into display
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays open no matter where the player is.
        return true;
    }

    /* ===================== Read-only slot for top display ===================== */
    private static final class DisplaySlot extends Slot {
        /**
         * Top-row display slot that refuses both placing and taking items.
         */
        public DisplaySlot(Container c, int i, int x, int y) { super(c, i, x, y); }
        @Override public boolean mayPlace(ItemStack stack) { return false; }
        @Override public boolean mayPickup(Player player) { return false; }
    }
}
