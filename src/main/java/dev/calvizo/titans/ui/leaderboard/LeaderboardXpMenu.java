/*
 * Builds one solo entry per player from PlayerStatsService.getAllPlayers, with lore showing total
 * XP, current rank and, when positive, prestige. All players are included, even those with zero
 * XP, and the list is sorted by XP, highest first, because the base ranks by list order. open
 * passes the constructor and the localized window title to the base open.
 */
package dev.calvizo.titans.ui.leaderboard;

import dev.calvizo.titans.config.Lang;
import dev.calvizo.titans.config.RankConfig;
import dev.calvizo.titans.stats.PlayerStatsService;
import dev.calvizo.titans.stats.RankManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;

/**
 * Titan XP Leaderboard — shows top XP, Rank, Prestige.
 */
public class LeaderboardXpMenu extends LeaderboardMenu {

    public LeaderboardXpMenu(int id, Inventory inv) { super(id, inv); }

    @Override
    protected List<Entry> getEntries() {
        List<Entry> list = new ArrayList<>();

        // Get all players from the stats service
        PlayerStatsService.getAllPlayers().forEach((id, stats) -> {
            // getCurrentRank may return null, for example below the first rank, which is then
            // shown as "&7None".
            RankConfig.TitanRank rank = RankManager.getCurrentRank(stats.titanXp);
            String rankName = (rank != null) ? rank.name : "&7None";

            List<String> lore = new ArrayList<>();
            lore.add("&fTotal XP: &e" + stats.titanXp);
            lore.add("&fRank: " + rankName);
            // The prestige line is added only when prestige is above zero, so most new players
            // show two lore lines.
            if (stats.prestige > 0) {
                lore.add("&6Prestige: &l" + stats.prestige);
            }

            // isParty false with a null leaderId makes the base draw the player's own head from
            // the map key.
            list.add(new Entry(
                    id,
                    stats.lastKnownName,
                    lore,
                    false, // This is a player leaderboard
                    null,  // No leader ID
                    stats.titanXp // Sort by XP
            ));
        });

        // Sort by highest XP first
        list.sort((a, b) -> Double.compare(b.sortValue(), a.sortValue()));
        // Ties keep their map iteration order, because List.sort is stable.
        return list;
    }

    @Override
    protected String titleText() {
        return Lang.get("leaderboards.xp_title_text", "&#FFD700:#FFA500:bTop Titan XP");
    }

    /**
     * The factory LeaderboardXpMenu::new is called with the container id and inventory when the
     * menu opens.
     */
    public static void open(ServerPlayer player) {
        LeaderboardMenu.open(player, LeaderboardXpMenu::new,
                Lang.component("leaderboards.xp_title", "&#FFD700:#FFA500:bTitan Leaderboard &7- &fXP"));
    }
}
