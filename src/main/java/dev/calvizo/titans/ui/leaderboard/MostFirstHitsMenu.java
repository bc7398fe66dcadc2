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
 * Titan First Hits: Ranks solo players and parties by first hits.
 */
public class MostFirstHitsMenu extends LeaderboardMenu {

    public MostFirstHitsMenu(int id, Inventory inv) { super(id, inv); }

    @Override
    protected List<Entry> getEntries() {
        List<Entry> entries = new ArrayList<>();

        // 1. Add all solo players with a score > 0
        Map<UUID, PlayerStatsService.Stats> players = PlayerStatsService.getAllPlayers();
        for (Map.Entry<UUID, PlayerStatsService.Stats> e : players.entrySet()) {
            PlayerStatsService.Stats stats = e.getValue();
            // Zero or negative counts are left off the board.
            if (stats.firstHits <= 0) continue; // Skip players with no entry

            entries.add(new Entry(
                    e.getKey(),
                    stats.lastKnownName,
                    List.of("&7Total First Hits: &e" + stats.firstHits),
                    false, // isParty=false
                    null,    // leaderId
                    stats.firstHits // sortValue
            ));
        }

        // 2. Add all parties with a score > 0
        Map<UUID, PlayerStatsService.Stats> parties = PlayerStatsService.getAllParties();
        for (Map.Entry<UUID, PlayerStatsService.Stats> e : parties.entrySet()) {
            PlayerStatsService.Stats stats = e.getValue();
            if (stats.firstHits <= 0) continue; // Skip parties with no entry

            // The party key is both id and leaderId. The base resolves the leader's name and
            // copies this immutable lore.
            entries.add(new Entry(
                    e.getKey(),
                    stats.lastKnownName,
                    List.of("&7First Hits: &e" + stats.firstHits),
                    true, // isParty=true
                    e.getKey(), // leaderId (same as id)
                    stats.firstHits // sortValue
            ));
        }

        // 3. Sort all combined entries by firstHits, descending (highest first)
        entries.sort((a, b) -> Double.compare(b.sortValue(), a.sortValue()));

        // Descending by first hits. On equal counts, players stay ahead of parties because they
        // are added first and the sort is stable.
        return entries;
    }

    @Override
    protected String titleText() {
        return Lang.get("leaderboards.first_hits_title_text", "&#FF512F:#DD2476:bMost First Hits");
    }

    public static void open(ServerPlayer player) {
        LeaderboardMenu.open(player, MostFirstHitsMenu::new,
                Lang.component("leaderboards.first_hits_title", "&6Titans &7- &eMost First Hits"));
    }
}
