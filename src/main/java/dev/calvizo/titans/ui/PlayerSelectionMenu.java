/*
 * Lets the viewer pick another online player from a menu and passes the chosen player to a
 * callback supplied by the caller. getEntries builds one entry per online player except the
 * viewer. onEntryClick resolves the clicked entry back to a live player, then closes the menu and
 * invokes the callback.
 */
package dev.calvizo.titans.ui;

import dev.calvizo.titans.config.Lang;
import dev.calvizo.titans.ui.leaderboard.LeaderboardMenu;
import dev.calvizo.titans.util.ColorTranslator;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;

/**
 * Menu to select an online player other than the viewer; the chosen
 * player is handed to the callback.
 */
public class PlayerSelectionMenu extends LeaderboardMenu {

    private final Consumer<ServerPlayer> giftCallback;

    public PlayerSelectionMenu(int id, Inventory inv, Consumer<ServerPlayer> giftCallback) {
        super(id, inv);
        this.giftCallback = giftCallback;
    }

    @Override
    protected List<Entry> getEntries() {
        // Read fresh from the player list on each call. Every entry has sort value 0, and the
        // viewer is excluded by UUID.
        return viewer.getServer().getPlayerList().getPlayers().stream()
                .filter(p -> !p.getUUID().equals(viewer.getUUID()))  // Don't show the viewer
                .map(p -> new Entry(
                        p.getUUID(),
                        p.getGameProfile().getName(),
                        List.of(Lang.get("shop.gift_select_lore", "&7Click to select this player")),
                        false,
                        null,
                        0       // sort value
                ))
                .collect(Collectors.toList());
    }

    @Override
    protected void onEntryClick(Entry entry, ClickContext context) {
        // Looked up again by UUID because the player may have logged off since the list was built.
        // In that case the click does nothing and the menu stays open.
        ServerPlayer target = viewer.getServer().getPlayerList().getPlayer(entry.id());
        if (target != null) {
            // The menu is closed before the callback runs, so anything the callback opens or sends
            // happens after this container is gone.
            viewer.closeContainer();
            giftCallback.accept(target);
        }
    }

    @Override
    protected String titleText() {
        return Lang.get("shop.gift_select_title", "&#36D1DC:#5B86E5:bSelect a Recipient");
    }

    @Override
    protected List<String> titleLore() {
        return List.of(Lang.get("shop.gift_select_title_lore", "&7Pick an online player to receive your gift"));
    }

    public static void open(ServerPlayer player, Consumer<ServerPlayer> giftCallback) {
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new PlayerSelectionMenu(id, inv, giftCallback),
                ColorTranslator.translateToComponent(Lang.get("shop.gift_select_provider_title", "&#36D1DC:#5B86E5:bSelect Gift Recipient"))
        ));
    }
}
