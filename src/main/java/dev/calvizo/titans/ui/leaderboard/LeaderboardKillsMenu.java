/*
 * Fills the most-kills leaderboard: it gathers one entry per player and one per party with at
 * least one kill, then sorts them all by kill count, highest first. Party entries are flagged true
 * and carry their own key as the extra id, while player entries pass false and null. `open` hands
 * this menu's constructor and a localized title to the shared `LeaderboardMenu.open`.
 */
package dev.calvizo.titans.ui.leaderboard;

import dev.calvizo.titans.config.Lang;
import dev.calvizo.titans.stats.PlayerStatsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;

public class LeaderboardKillsMenu extends LeaderboardMenu {
    public LeaderboardKillsMenu(int id, Inventory inv) { super(id, inv); }

    @Override
    protected List<Entry> getEntries() {
        List<Entry> entries = new ArrayList<>();

        Map<UUID, PlayerStatsService.Stats> players = PlayerStatsService.getAllPlayers();
        for (var e : players.entrySet()) {
            var stats = e.getValue();
            // Players with zero or negative kills are left off the board entirely.
            if (stats.kills <= 0) continue;
            entries.add(new Entry(e.getKey(), stats.lastKnownName,
                    List.of("&7Total Kills: &c" + stats.kills), false, null, stats.kills));
        }

        Map<UUID, PlayerStatsService.Stats> parties = PlayerStatsService.getAllParties();
        for (var e : parties.entrySet()) {
            var stats = e.getValue();
            if (stats.kills <= 0) continue;
            entries.add(new Entry(e.getKey(), stats.lastKnownName,
                    List.of("&7Kills: &c" + stats.kills), true, e.getKey(), stats.kills));
        }

        // Sorts descending by the kill count stored as the sort value; the sort is stable, so on a
        // tie players stay ahead of parties and each keeps its map iteration order.
        entries.sort((a, b) -> Double.compare(b.sortValue(), a.sortValue()));
        return entries;
    }

    @Override
    protected String titleText() { return Lang.get("leaderboards.kills_title_text", "&#FF512F:#DD2476:bMost Boss Kills"); }

    public static void open(ServerPlayer player) {
        LeaderboardMenu.open(player, LeaderboardKillsMenu::new, Lang.component("leaderboards.kills_title", "&6Titans &7- &cMost Boss Kills"));
    }
}
