package dev.calvizo.titans.ui.leaderboard;

import dev.calvizo.titans.config.Lang;
import dev.calvizo.titans.stats.PlayerStatsService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;

/**
 * Titan Damage: Ranks solo players and parties by total damage dealt.
 */
public class MostDamageMenu extends LeaderboardMenu {

    // For formatting large numbers
    private static final DecimalFormat DF = new DecimalFormat("#,###");

    public MostDamageMenu(int id, Inventory inv) {
        super(id, inv);
    }

    /**
     * Fetches and sorts all players and parties by 'totalDamage'.
     * @return A sorted list of entries.
     */
    @Override
    protected List<Entry> getEntries() {
        List<Entry> entries = new ArrayList<>();

        // 1. Add all solo players with a score > 0
        Map<UUID, PlayerStatsService.Stats> players = PlayerStatsService.getAllPlayers();
        for (Map.Entry<UUID, PlayerStatsService.Stats> e : players.entrySet()) {
            PlayerStatsService.Stats stats = e.getValue();
            // Zero or negative damage is left off the board.
            if (stats.totalDamage <= 0) continue; // Skip players with no entry

            // Formatted with grouping and no fraction digits, so 1234567 shows as "1,234,567".
            entries.add(new Entry(
                    e.getKey(),
                    stats.lastKnownName,
                    List.of("&7Solo Damage: &c" + DF.format(stats.totalDamage)),
                    false, // isParty=false
                    null,    // leaderId
                    stats.totalDamage // sortValue
            ));
        }

        // 2. Add all parties with a score > 0
        Map<UUID, PlayerStatsService.Stats> parties = PlayerStatsService.getAllParties();
        for (Map.Entry<UUID, PlayerStatsService.Stats> e : parties.entrySet()) {
            PlayerStatsService.Stats stats = e.getValue();
            if (stats.totalDamage <= 0) continue; // Skip parties with no entry

            // The party key is both id and leaderId. The base copies this immutable lore before
            // adding the leader line.
            entries.add(new Entry(
                    e.getKey(),
                    stats.lastKnownName,
                    List.of("&7Party Damage: &c" + DF.format(stats.totalDamage)),
                    true, // isParty=true
                    e.getKey(), // leaderId (same as id)
                    stats.totalDamage // sortValue
            ));
        }

        // 3. Sort all combined entries by damage, descending (highest first)
        entries.sort((a, b) -> Double.compare(b.sortValue(), a.sortValue()));

        // Highest damage first. The stable sort places players before parties on ties, because
        // players are added first.
        return entries;
    }

    @Override
    protected String titleText() {
        return Lang.get("leaderboards.damage_title_text", "&#FF512F:#DD2476:bMost Damage Dealt");
    }

    /**
     * Opens this leaderboard menu for a player.
     * @param player The player to open the menu for.
     */
    public static void open(ServerPlayer player) {
        LeaderboardMenu.open(player, MostDamageMenu::new,
                Lang.component("leaderboards.damage_title", "&6Titans &7- &cMost Damage"));
    }
}
