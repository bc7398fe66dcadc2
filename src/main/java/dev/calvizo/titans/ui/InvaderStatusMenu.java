/*
 * Lists each active invader punishment and reward as a menu entry, with its effects or multipliers
 * and the time left. A summary of the current global multipliers goes in the title slot.
 * getEntries reads both lists from PunishmentManager at call time, punishments first. rebuild
 * reads the combined multiplier getters after the parent has laid out the page. The open method
 * wraps the menu in a provider so it can be shown to a player.
 */
package dev.calvizo.titans.ui;

import dev.calvizo.titans.invader.InvaderConfig;
import dev.calvizo.titans.invader.PunishmentManager;
import dev.calvizo.titans.ui.leaderboard.LeaderboardMenu;
import dev.calvizo.titans.util.ColorTranslator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * GUI to show current Invader status and active blessings/punishments.
 */
public class InvaderStatusMenu extends LeaderboardMenu {

    public InvaderStatusMenu(int id, Inventory inv) {
        super(id, inv);
    }

    @Override
    protected List<Entry> getEntries() {
        List<Entry> entries = new ArrayList<>();
        // One wall-clock reading is shared by all entries, so their countdowns are computed
        // against the same instant.
        long now = System.currentTimeMillis();

        // Add Punishments
        List<PunishmentManager.ActivePunishment> punishments = PunishmentManager.getActivePunishments();
        for (PunishmentManager.ActivePunishment p : punishments) {
            List<String> lore = new ArrayList<>();
            // Milliseconds to whole seconds, truncated: 125900 ms left gives 125 s, shown as
            // 02:05.
            long remain = (p.expiryTimestamp - now) / 1000;
            long mins = remain / 60;
            long secs = remain % 60;
            
            lore.add("&8&m-----------------------");
            lore.add("&c&lEffects:");
            // A punishment with no listed types still gets one effect line, so the list under the
            // heading is never empty.
            if (p.types.isEmpty()) {
                lore.add(" &7- General Scarcity");
            } else {
                for (InvaderConfig.PunishmentType type : p.types) {
                    lore.add(" &7- " + type.getDisplayName());
                }
            }
            lore.add("");
            lore.add("&fRemaining: &e" + String.format("%02d:%02d", mins, secs));
            lore.add("&8&m-----------------------");

            ItemStack icon = new ItemStack(Items.WITHER_SKELETON_SKULL);
            // Each entry gets a fresh random id every time getEntries runs, so ids do not identify
            // the same punishment across rebuilds. Every sort value is 0, and the skull item
            // supplies the icon.
            entries.add(new Entry(UUID.randomUUID(), "&#FF4B2B:#FF416C:l PUNISHMENT: " + p.invaderName, lore, false, null, 0, icon));
        }

        // Add Rewards
        List<PunishmentManager.ActiveReward> rewards = PunishmentManager.getActiveRewards();
        for (PunishmentManager.ActiveReward r : rewards) {
            List<String> lore = new ArrayList<>();
            long remain = (r.expiryTimestamp - now) / 1000;
            long mins = remain / 60;
            long secs = remain % 60;

            lore.add("&8&m-----------------------");
            lore.add("&a&lStats Multipliers:");
            // Multipliers are appended as raw doubles, so 1.5 shows as 1.5x, unlike the
            // two-decimal format used in the summary card.
            lore.add(" &7- Sell Price: &f" + r.sellPriceMultiplier + "x");
            lore.add(" &7- XP Gain: &f" + r.expMultiplier + "x");
            lore.add(" &7- Shiny Rate: &f" + r.shinySpawnMultiplier + "x");
            lore.add(" &7- Catch Rate: &f" + r.catchRateMultiplier + "x");
            lore.add("");
            lore.add("&fRemaining: &e" + String.format("%02d:%02d", mins, secs));
            lore.add("&8&m-----------------------");

            ItemStack icon = new ItemStack(Items.NETHER_STAR);
            // Rewards use a nether star and come after all punishments, since they are added to
            // the list later.
            entries.add(new Entry(UUID.randomUUID(), "&#11998e:#38ef7d:l BLESSING: " + r.invaderName, lore, false, null, 0, icon));
        }

        return entries;
    }

    @Override
    protected String titleText() {
        return "&#00c6ff:#0072ff:bInvader Status & Blessings";
    }

    public static void open(ServerPlayer player) {
        player.openMenu(new SimpleMenuProvider(
            (id, inv, p) -> new InvaderStatusMenu(id, inv),
            ColorTranslator.translateToComponent("&#00c6ff:#0072ff:bInvader Status")
        ));
    }

    @Override
    protected void rebuild() {
        super.rebuild();
        // Built by hand rather than with the icon helper: name and lore are set through data
        // components before the card replaces the title slot.
        ItemStack summary = new ItemStack(Items.BEACON);
        summary.set(DataComponents.CUSTOM_NAME, ColorTranslator.translateToComponent("&#00c6ff:#0072ff:l GLOBAL INVADER STATUS"));
        
        List<Component> lore = new ArrayList<>();
        // These are the live global values from PunishmentManager. This card shows shop prices,
        // where each reward entry shows catch rate instead.
        double sell = PunishmentManager.getSellPriceMultiplier();
        double exp = PunishmentManager.getExpMultiplier();
        double shiny = PunishmentManager.getShinySpawnMultiplier();
        double shop = PunishmentManager.getShopPriceMultiplier();

        lore.add(ColorTranslator.translateToComponent("&8&m-----------------------"));
        lore.add(ColorTranslator.translateToComponent("&fCurrent Multipliers:"));
        lore.add(ColorTranslator.translateToComponent(" &e- Item Sell: &f" + String.format("%.2f", sell) + "x"));
        lore.add(ColorTranslator.translateToComponent(" &e- XP Gain: &f" + String.format("%.2f", exp) + "x"));
        lore.add(ColorTranslator.translateToComponent(" &e- Shiny Rate: &f" + String.format("%.2f", shiny) + "x"));
        lore.add(ColorTranslator.translateToComponent(" &e- Shop Prices: &f" + String.format("%.2f", shop) + "x"));
        lore.add(ColorTranslator.translateToComponent("&8&m-----------------------"));

        summary.set(DataComponents.LORE, new ItemLore(lore));
        set(TITLE_SLOT, summary, null);
    }
}
