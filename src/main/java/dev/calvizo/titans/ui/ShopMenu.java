/*
 * Turns the configured shop items into a paged, category-filtered leaderboard-style screen, and
 * handles buying and gifting with shards. getEntries builds an icon and lore for each item in the
 * active category. rebuild adds category tabs in slots 0-7 and the balance in slot 8. onEntryClick
 * maps a clicked slot back to the same filtered list, checks the rank, may open a player picker or
 * the confirmation menu, then calls processPurchase. That method charges, runs the item's
 * commands, refunds if they fail and records the purchase.
 */
package dev.calvizo.titans.ui;

import dev.calvizo.titans.config.EconConfig;
import dev.calvizo.titans.config.FeatureConfig;
import dev.calvizo.titans.config.Lang;
import dev.calvizo.titans.config.ShopConfig;
import dev.calvizo.titans.invader.PunishmentManager;
import dev.calvizo.titans.shop.ShopCommandExecutor;
import dev.calvizo.titans.shop.ShopManager;
import dev.calvizo.titans.stats.PlayerStatsService;
import dev.calvizo.titans.stats.RankManager;
import dev.calvizo.titans.ui.leaderboard.LeaderboardMenu;
import dev.calvizo.titans.util.ColorTranslator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class ShopMenu extends LeaderboardMenu {
    /**
     * "All" means no filter. This value is per open menu and lasts only while this screen is open.
     */
    private String currentCategory = "All";

    public ShopMenu(int id, Inventory inv) {
        super(id, inv);
    }

    private String cat() { return currentCategory == null ? "All" : currentCategory; }

    @Override
    protected List<Entry> getEntries() {
        List<ShopConfig.ShopItem> allItems = ShopConfig.getItems();
        String activeCat = cat();
        // The "All" check is case-sensitive, while the category match is not. onEntryClick repeats
        // this filter so the click indexes line up with the entries.
        List<ShopConfig.ShopItem> filtered = allItems.stream()
                .filter(item -> activeCat.equals("All") || item.category.equalsIgnoreCase(activeCat))
                .collect(Collectors.toList());

        // The best seller is picked across all items, not just the shown category. On a tie in
        // global count, Stream.max keeps the first item in config order.
        String bestSellerId = allItems.stream()
                .max(Comparator.comparingInt(i -> ShopManager.getGlobalCount(i.id)))
                .map(i -> i.id)
                .orElse("");

        return filtered.stream().map(item -> {
            List<String> lore = new ArrayList<>();
            // No badge is shown while nothing has sold, because every count is then 0.
            if (item.id.equals(bestSellerId) && ShopManager.getGlobalCount(item.id) > 0) {
                lore.add(Lang.get("shop.lore_best_seller", "&6&lBEST SELLER"));
            }
            
            // The product is cast to long, which drops the fraction, e.g. 150 × 1.25 = 187.5
            // becomes 187. The same formula is used again at click and purchase time.
            long finalPrice = (long)(item.price * PunishmentManager.getShopPriceMultiplier());
            for (String line : item.lore) {
                lore.add(line.replace("{price}", String.valueOf(finalPrice))
                             .replace("{name}", EconConfig.shardName)
                             .replace("{color}", EconConfig.shardColor));
            }
            lore.add(Lang.get("shop.lore_separator", "&8&m-----------------------"));

            String priceMsg = Lang.get("shop.lore_price", "&fPrice: &e{price} {name}");
            lore.add(priceMsg.replace("{price}", String.valueOf(finalPrice)).replace("{name}", EconConfig.shardName));

            // A limit of -1 means no limit, and its line is left out.
            if (item.playerLimit != -1) {
                String limitMsg = Lang.get("shop.lore_player_limit", "&fYour Limit: &7{current}/{max}");
                lore.add(limitMsg.replace("{current}", String.valueOf(ShopManager.getPlayerCount(viewer.getUUID(), item.id)))
                                 .replace("{max}", String.valueOf(item.playerLimit)));
            }
            if (item.globalLimit != -1) {
                String limitMsg = Lang.get("shop.lore_global_limit", "&fGlobal Stock: &7{current}/{max}");
                lore.add(limitMsg.replace("{current}", String.valueOf(ShopManager.getGlobalCount(item.id)))
                                 .replace("{max}", String.valueOf(item.globalLimit)));
            }
            lore.add(Lang.get("shop.lore_separator", "&8&m-----------------------"));
            lore.add(Lang.get("shop.lore_buy_self", "&eLeft-Click to buy for yourself"));
            if (EconConfig.giftingEnabled) {
                lore.add(Lang.get("shop.lore_gift", "&dRight-Click to gift this item"));
            }

            // An item id not found in the registry shows as stone.
            ItemStack icon = new ItemStack(
                    BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(item.displayItem)).orElse(Items.STONE)
            );
            if (item.enchanted) {
                icon.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            }

            // The entry id comes from the item id, so the same item gets the same UUID on every
            // rebuild.
            return new Entry(UUID.nameUUIDFromBytes(item.id.getBytes()), item.name, lore, false, null, 0.0, icon);
        }).collect(Collectors.toList());
    }

    @Override
    protected void rebuild() {
        // The base layout is built first, and the top-row slots set below then override it.
        super.rebuild();

        // LinkedHashSet keeps first-seen config order and drops exact duplicates, but names that
        // differ only in case become separate tabs.
        Set<String> categories = new LinkedHashSet<>();
        categories.add("All");
        ShopConfig.getItems().forEach(i -> categories.add(i.category));

        int slot = 0;
        String activeCat = cat();
        for (String cat : categories) {
            // At most eight tabs, including "All", fit into slots 0-7. Slot 8 is kept for the
            // balance.
            if (slot > 7) break;
            boolean active = activeCat.equalsIgnoreCase(cat);
            ItemStack icon = new ItemStack(active ? Items.LIME_STAINED_GLASS_PANE : Items.WHITE_STAINED_GLASS_PANE);
            
            String catName = Lang.format(active ? "shop.category_active" : "shop.category_inactive", 
                                     active ? "&a&l{category}" : "&7{category}", 
                                     Map.of("category", cat));
            
            icon.set(DataComponents.CUSTOM_NAME,
                    ColorTranslator.translateToComponent(catName));
            set(slot, icon, () -> { currentCategory = cat; page = 0; rebuild(); });
            slot++;
        }

        long shards = PlayerStatsService.getShards(viewer.getUUID());
        ItemStack bal = new ItemStack(Items.SUNFLOWER);
        bal.set(DataComponents.CUSTOM_NAME,
                Lang.component("shop.balance_item", "&6&lYour Balance: &e{amount} {name}", 
                               Map.of("amount", String.valueOf(shards), "name", EconConfig.shardName)));
        set(8, bal, null);
    }

    @Override
    protected void onEntryClick(Entry entry, ClickContext context) {
        String cat = cat();
        List<ShopConfig.ShopItem> filteredItems = ShopConfig.getItems().stream()
                .filter(item -> cat.equals("All") || item.category.equalsIgnoreCase(cat))
                .collect(Collectors.toList());

        // The clicked slot's position among the entry slots, plus the page offset, gives the index
        // into the filtered list.
        int index = (page * PAGE_SIZE) + ENTRY_SLOTS.indexOf(context.slot());
        // Also rejects a click when the item list has shrunk since the screen was drawn.
        if (index < 0 || index >= filteredItems.size()) return;
        ShopConfig.ShopItem item = filteredItems.get(index);

        if (item.requiredRankId != null && !item.requiredRankId.isEmpty()) {
            RankManager.getCurrentRank(PlayerStatsService.getXp(viewer.getUUID()));
            // An item with a required rank can be bought only once that rank is reached. Its id is
            // shown as-is in the message.
            if (!RankManager.hasAchievedRank(viewer.getUUID(), item.requiredRankId)) {
                viewer.sendSystemMessage(Lang.component("shop.required_rank", "&cYou must reach the rank of &e{rank} &cto purchase this!", Map.of("rank", item.requiredRankId)));
                return;
            }
        }

        long finalPrice = (long)(item.price * PunishmentManager.getShopPriceMultiplier());

        // A right click gifts only when gifting is on. Otherwise it buys for the clicker, like a
        // left click.
        if (context.isRightClick() && EconConfig.giftingEnabled) {
            PlayerSelectionMenu.open(viewer, target -> {
                // The threshold is checked against the multiplied price. At or above it, the
                // confirmation menu opens and shows the target's name.
                if (finalPrice >= ShopConfig.confirmationThreshold) {
                    ShopConfirmationMenu.open(viewer, item.name + " for " + target.getGameProfile().getName(), () -> processPurchase(viewer, item, target));
                } else {
                    processPurchase(viewer, item, target);
                }
            });
        } else {
            if (finalPrice >= ShopConfig.confirmationThreshold) {
                ShopConfirmationMenu.open(viewer, item.name, () -> processPurchase(viewer, item, null));
            } else {
                processPurchase(viewer, item, null);
            }
        }
    }

    private void processPurchase(ServerPlayer player, ShopConfig.ShopItem item, @Nullable ServerPlayer giftTarget) {
        UUID buyerId = player.getUUID();
        UUID receiverId = giftTarget != null ? giftTarget.getUUID() : buyerId;

        // Purchase limits are checked against the receiver, so a gift counts toward the target's
        // limit.
        if (!ShopManager.canPurchase(receiverId, item)) {
            player.sendSystemMessage(formatShopMsg(Lang.get("shop.purchase_failure_limit_player", "&cLimit reached!"), item, item.price));
            return;
        }

        long finalPrice = (long)(item.price * PunishmentManager.getShopPriceMultiplier());
        long balance = PlayerStatsService.getShards(buyerId);
        // A failed check only sends a message. takeShards below still decides whether the buyer is
        // charged.
        if (balance < finalPrice) {
            player.sendSystemMessage(formatShopMsg(Lang.get("shop.purchase_failure_funds", "&cInsufficient funds!"), item, finalPrice));
            return;
        }

        // Only a successful takeShards delivers the item. The early balance check alone is not
        // relied on. If the item's commands fail, the shards are refunded and no purchase is
        // recorded.
        if (PlayerStatsService.takeShards(buyerId, finalPrice)) {
            // Reward commands run for the gift target if there is one, otherwise for the buyer.
            if (!ShopCommandExecutor.run(player.getServer(), player, giftTarget != null ? giftTarget : player, item, finalPrice).success()) {
                PlayerStatsService.addShards(buyerId, finalPrice);
                player.sendSystemMessage(formatShopMsg(Lang.get("shop.purchase_failure_commands", "&cFailed to run this shop item's reward commands. Your shards were refunded."), item, finalPrice));
                return;
            }
            // The purchase is recorded only after the commands succeed, so a refunded attempt does
            // not count toward any limit.
            ShopManager.recordPurchase(receiverId, item);
            player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0f, 1.0f);
            
            if (giftTarget != null) {
                player.sendSystemMessage(Lang.component("shop.gift_sent", "&aYou gifted &e{item} &ato &f{player}&a!", Map.of("item", item.name, "player", giftTarget.getGameProfile().getName())));
                giftTarget.sendSystemMessage(Lang.component("shop.gift_received", "&aYou received a gift: &e{item} &afrom &f{player}&a!", Map.of("item", item.name, "player", player.getGameProfile().getName())));
            } else {
                player.sendSystemMessage(formatShopMsg(Lang.get("shop.purchase_success", "&aSuccess!"), item, finalPrice));
            }
            // Redraws so the balance, stock and limit lines show the new counts.
            rebuild();
        }
    }

    /**
     * Fills the item name, price and currency name and colour into the template before colour
     * translation.
     */
    private Component formatShopMsg(String template, ShopConfig.ShopItem item, long actualPrice) {
        String s = template.replace("{item}", item.name)
                         .replace("{price}", String.valueOf(actualPrice))
                         .replace("{name}", EconConfig.shardName)
                         .replace("{color}", EconConfig.shardColor);
        return ColorTranslator.translateToComponent(s);
    }

    @Override
    protected String titleText() {
        return Lang.get("shop.title", "&#36D1DC:#5B86E5:bTitan Shard Shop");
    }

    @Override
    protected List<String> titleLore() {
        // The total counts every configured item, not only the ones in the active category.
        return List.of(
                Lang.format("shop.title_lore_category", "&7Category: &f{category}", Map.of("category", cat())),
                Lang.format("shop.title_lore_total", "&7Total Items: &f{total}", Map.of("total", String.valueOf(ShopConfig.getItems().size())))
        );
    }

    public static void open(ServerPlayer player) {
        // With the shop feature off, only a message is sent and no menu opens.
        if (!FeatureConfig.shopSystem) {
            player.sendSystemMessage(Lang.component("shop.disabled", "&cThe shard shop is currently disabled."));
            return;
        }
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new ShopMenu(id, inv),
                ColorTranslator.translateToComponent(Lang.get("shop.title", "&#36D1DC:#5B86E5:bTitan Shard Shop"))
        ));
    }
}
