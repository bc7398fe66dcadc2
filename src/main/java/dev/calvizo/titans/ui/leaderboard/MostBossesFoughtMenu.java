package dev.calvizo.titans.ui.leaderboard;

import dev.calvizo.titans.config.Lang;
import dev.calvizo.titans.stats.PlayerStatsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;

/**
 * Titan Bosses Fought: Ranks solo players and parties by bosses fought.
 */
public class MostBossesFoughtMenu extends LeaderboardMenu {

    public MostBossesFoughtMenu(int id, Inventory inv) {
        super(id, inv);
    }

    /**
     * Fetches and sorts all players and parties by 'bossesFought'.
     * @return A sorted list of entries.
     */
    @Override
    protected List<Entry> getEntries() {
        // Players and parties compete for the same ranks in one combined list.
        List<Entry> entries = new ArrayList<>();

        // 1. Add all solo players with a score > 0
        Map<UUID, PlayerStatsService.Stats> players = PlayerStatsService.getAllPlayers();
        for (Map.Entry<UUID, PlayerStatsService.Stats> e : players.entrySet()) {
            PlayerStatsService.Stats stats = e.getValue();
            // Zero or negative counts are left off the board entirely.
            if (stats.bossesFought <= 0) continue; // Skip players with no entry

            entries.add(new Entry(
                    e.getKey(),
                    stats.lastKnownName,
                    List.of("&7Total Bosses Fought: &a" + stats.bossesFought),
                    false, // isParty=false
                    null,    // leaderId
                    stats.bossesFought // sortValue
            ));
        }

        // 2. Add all parties with a score > 0
        Map<UUID, PlayerStatsService.Stats> parties = PlayerStatsService.getAllParties();
        for (Map.Entry<UUID, PlayerStatsService.Stats> e : parties.entrySet()) {
            PlayerStatsService.Stats stats = e.getValue();
            if (stats.bossesFought <= 0) continue; // Skip parties with no entry

            // The party key serves as both id and leaderId, so the base resolves the leader's name
            // and head. This List.of lore is immutable, and the base copies it before appending.
            entries.add(new Entry(
                    e.getKey(),
                    stats.lastKnownName,
                    List.of("&7Bosses Fought: &a" + stats.bossesFought),
                    true, // isParty=true
                    e.getKey(), // leaderId (same as id)
                    stats.bossesFought // sortValue
            ));
        }

        // 3. Sort all combined entries by bosses fought, descending (highest first)
        entries.sort((a, b) -> Double.compare(b.sortValue(), a.sortValue()));

        // Descending by count. Because the sort is stable and players are added first, players
        // rank ahead of parties on equal counts.
        return entries;
    }

    @Override
    protected String titleText() {
        return Lang.get("leaderboards.fights_title_text", "&#FF512F:#DD2476:bMost Bosses Fought");
    }

    /**
     * Opens this leaderboard menu for a player.
     * @param player The player to open the menu for.
     */
    public static void open(ServerPlayer player) {
        LeaderboardMenu.open(player, MostBossesFoughtMenu::new,
                Lang.component("leaderboards.fights_title", "&6Titans &7- &bMost Bosses Fought"));
    }
}
