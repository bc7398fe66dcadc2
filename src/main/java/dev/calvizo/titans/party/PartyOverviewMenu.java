/*
 * Builds a server-side 6x9 chest view of the viewer's party, with a title, a summary, one head per
 * member and a close button. Each of the 54 slots is a DisplaySlot that refuses placed items, and
 * clicks reach code only through the actions map, which set fills while contents are laid out. The
 * constructor builds the contents once through rebuild, which clears the container and handlers
 * before refilling them. With no party, only the title and edge panes are shown.
 */
package dev.calvizo.titans.party;

import com.mojang.authlib.GameProfile;

import dev.calvizo.titans.util.ColorTranslator;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;

public class PartyOverviewMenu extends AbstractContainerMenu {

    /**
     * 6 x 9 = 54 slots, the size of the GENERIC_9x6 layout.
     */
    private static final int ROWS = 6;
    private static final int COLS = 9;
    private static final int TOTAL_SLOTS = ROWS * COLS;

    /**
     * A slot index is row * 9 + column, so 4 is the middle of the top row and 13 the middle of the
     * second row.
     */
    private static final int TITLE_SLOT = 4;
    private static final int SUMMARY_SLOT = 13;

    private static final int INVITE_SLOT = 29;
    private static final int KICK_SLOT = 30;
    private static final int LEAVE_SLOT = 31;
    private static final int DISBAND_SLOT = 33;

    /**
     * Row 5, column 4: the middle of the bottom row.
     */
    private static final int CLOSE_SLOT = 49;

    /**
     * Holds 21 slot indices; a party larger than that shows only the first 21 members.
     */
    private static final List<Integer> MEMBER_SLOTS = memberSlots();

    private final SimpleContainer container = new SimpleContainer(TOTAL_SLOTS);
    /**
     * Maps a slot index to its click handler; slots with no entry do nothing when clicked.
     */
    private final Map<Integer, Runnable> actions = new HashMap<>();
    private final ServerPlayer viewer;

    private static final DecimalFormat DF = new DecimalFormat("#,###");

    public PartyOverviewMenu(int id, Inventory inv) {
        super(MenuType.GENERIC_9x6, id);
        // The cast requires the opening player to be a ServerPlayer; any other player type makes
        // it throw.
        this.viewer = (ServerPlayer) inv.player;

        int idx = 0;
        // Slot positions in pixels are x = 8 + 18 * column and y = 18 + 18 * row, e.g. slot 13
        // (row 1, column 4) sits at (80, 36).
        int startX = 8, startY = 18, spacing = 18;
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                // idx runs from 0 to 53 in row order, so menu slot ids match container indices,
                // which the actions keys rely on.
                this.addSlot(new DisplaySlot(container, idx++, startX + c * spacing, startY + r * spacing));
            }
        }

        rebuild();
    }

    public static void open(ServerPlayer player) {
        // The factory builds a fresh menu on each open, so the contents reflect the party state at
        // that moment.
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new PartyOverviewMenu(id, inv),
                ColorTranslator.translateToComponent("&#36D1DC:#5B86E5:bParty Overview")
        ));
    }

    private void rebuild() {
        // Both are cleared so a handler from an earlier layout cannot fire on a slot that now
        // shows something else.
        actions.clear();
        container.clearContent();

        Party party = PartyManager.getParty(viewer.getUUID());
        // Without a party, the view has only the title and edge panes, and no close button.
        if (party == null) {
            set(TITLE_SLOT, icon(Items.BOOK, "&#FF7E79:#FF3D3D:bNo Party",
                    List.of("&#36D1DC:#5B86E5:bUse &a/party create <name>")), null);
            fillEdges();
            broadcastChanges();
            return;
        }

        boolean isLeader = viewer.getUUID().equals(party.getLeader());

        set(TITLE_SLOT, icon(Items.BOOK,
                "&#36D1DC:#5B86E5:bParty: &#FFD700:#FFA500:" + party.getName(),
                List.of("&#F7971E:#FFD200:Leader: " + resolveName(party.getLeader()))), null);

        List<String> summaryLore = new ArrayList<>();
        summaryLore.add("&#36D1DC:#5B86E5:bMembers: " + party.getMembers().size());
        summaryLore.add("&#FF7E79:#FF3D3D:bTotal Damage: " + DF.format(party.getTotalDamage()));
        summaryLore.add("&#F7971E:#FFD200:Status: " + (party.isLockedInBossFight() ? "&#96D4CA:#290000:bIn Boss Fight" : "&#7C65A9:#96D4CA:bIdle"));
        set(SUMMARY_SLOT, icon(Items.BOOK, "&#FFD700:#FFA500:bSummary", summaryLore), null);

        Set<UUID> members = party.getMembers();
        int slotIndex = 0;
        // Heads follow the member set's iteration order, which for a hash set is not sorted or
        // stable.
        for (UUID id : members) {
            if (slotIndex >= MEMBER_SLOTS.size()) break;

            boolean leader = id.equals(party.getLeader());
            ServerPlayer sp = viewer.server.getPlayerList().getPlayer(id);
            double hpPct = (sp != null && sp.getMaxHealth() > 0F) ? (sp.getHealth() / sp.getMaxHealth()) * 100.0 : 0.0;

            String name = resolveName(id);
            List<String> lore = new ArrayList<>();
            lore.add(leader ? "&#FFD700:#FFA500:b★ Leader" : "Member");
            lore.add("&7Status: " + (sp != null ? "&aOnline" : "&4Offline"));
            // Every head shows the same party-wide total, not that member's own damage.
            lore.add("&cParty Damage: " + DF.format(party.getTotalDamage()));

            ItemStack head = playerHead(id, name,
                    ColorTranslator.translateToComponent((leader ? "&#FFD700:#FFA500:b★ " : "") + name),
                    lore);

            set(MEMBER_SLOTS.get(slotIndex++), head, null);
        }
        // Pads the unused member slots with gray panes, e.g. 3 members leave 18 panes.
        while (slotIndex < MEMBER_SLOTS.size()) {
            set(MEMBER_SLOTS.get(slotIndex++), icon(Items.GRAY_STAINED_GLASS_PANE, "&7▊", List.of()), null);
        }

        set(CLOSE_SLOT, icon(Items.BARRIER, "&c✖ Close", List.of()), () -> viewer.closeContainer());

        fillEdges();
        broadcastChanges();
    }

    /**
     * The PROFILE component carries the UUID and name so the client can resolve the head's skin;
     * for offline players the name is the 8-character UUID prefix from resolveName.
     */
    private static ItemStack playerHead(UUID playerId, String playerName, Component displayName, List<String> loreLines) {
        ItemStack head = new ItemStack(Items.PLAYER_HEAD);
        if (displayName != null) head.set(DataComponents.CUSTOM_NAME, displayName);
        if (loreLines != null && !loreLines.isEmpty()) {
            List<Component> lore = loreLines.stream().map(ColorTranslator::translateToComponent).collect(Collectors.toList());
            head.set(DataComponents.LORE, new ItemLore(lore));
        }
        head.set(DataComponents.PROFILE, new ResolvableProfile(
                new GameProfile(playerId, playerName)
        ));
        return head;
    }

    private static ItemStack icon(Item item, String name, List<String> loreLines) {
        ItemStack it = new ItemStack(item);
        it.set(DataComponents.CUSTOM_NAME, ColorTranslator.translateToComponent(name));
        if (loreLines != null && !loreLines.isEmpty()) {
            List<Component> lore = loreLines.stream().map(ColorTranslator::translateToComponent).collect(Collectors.toList());
            it.set(DataComponents.LORE, new ItemLore(lore));
        }
        return it;
    }

    /**
     * Out-of-range slots are ignored; a null onClick leaves the slot without a handler.
     */
    private void set(int slot, ItemStack stack, Runnable onClick) {
        if (slot < 0 || slot >= container.getContainerSize()) return;
        container.setItem(slot, stack);
        if (onClick != null) actions.put(slot, onClick);
    }

    private void fillEdges() {
        // The bottom row on both sides of the close button at 49; only empty slots are filled, so
        // nothing already set is overwritten.
        int[] edges = new int[]{46,47,48,50,51,52};
        for (int s : edges) {
            if (get(s).isEmpty()) set(s, icon(Items.BLACK_STAINED_GLASS_PANE, "▊", List.of()), null);
        }
    }

    private ItemStack get(int slot) {
        return (slot >= 0 && slot < container.getContainerSize()) ? container.getItem(slot) : ItemStack.EMPTY;
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player p) {
        // super.clicked is never called, so no click moves items; on the server, a slot with a
        // handler runs it, and changes are sent even if it throws.
        if (p.level().isClientSide()) return;
        if (actions.containsKey(slotId)) {
            try { actions.get(slotId).run(); } finally { broadcastChanges(); }
        }

    }

    @Override
    public ItemStack quickMoveStack(Player p, int idx) { return ItemStack.EMPTY; }

    /**
     * Always true, so distance or other checks never close the view.
     */
    @Override
    public boolean stillValid(Player p) { return true; }

    private static List<Integer> memberSlots() {
        List<Integer> list = new ArrayList<>();
        // Rows 2 to 4 and columns 1 to 7, e.g. row 2, column 1 gives 19, producing 19–25, 28–34
        // and 37–43.
        for (int r = 2; r <= 4; r++) {
            for (int c = 1; c <= 7; c++) {
                int slot = r * COLS + c;
                list.add(slot);
            }
        }
        return list;
    }

    /**
     * Uses the online player's profile name, otherwise the first 8 characters of the UUID string;
     * a null id gives "Unknown".
     */
    private String resolveName(UUID id) {
        if (id == null) return "Unknown";
        ServerPlayer p = viewer.server.getPlayerList().getPlayer(id);
        if (p != null) return p.getGameProfile().getName();
        return id.toString().substring(0, 8);
    }

    private static final class DisplaySlot extends Slot {
        public DisplaySlot(Container c, int i, int x, int y) { super(c, i, x, y); }
        /**
         * Refusing placement keeps players from putting their own items into the display slots.
         */
        @Override public boolean mayPlace(ItemStack s) { return false; }
    }
}
