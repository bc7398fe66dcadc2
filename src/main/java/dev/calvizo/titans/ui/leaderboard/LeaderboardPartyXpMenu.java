/*
 * Builds one party entry per record from PlayerStatsService.getAllParties, keyed by the leader's
 * UUID. Each entry's lore shows the party's XP and its current rank from RankManager. The list is
 * sorted by XP, highest first, and no zero filter is applied, so every party appears. open passes
 * the constructor and the localized window title to the base open.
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
 * Titan Party XP Leaderboard — shows top Party XP.
 */
public class LeaderboardPartyXpMenu extends LeaderboardMenu {

    public LeaderboardPartyXpMenu(int id, Inventory inv) { super(id, inv); }

    @Override
    protected List<Entry> getEntries() {
        List<Entry> list = new ArrayList<>();

        // Each map key is used both as the entry id and as leaderId, so the head shows the leader.
        PlayerStatsService.getAllParties().forEach((leaderId, stats) -> {
            RankConfig.TitanRank rank = RankManager.getCurrentRank(stats.titanXp);
            // getCurrentRank may return null, for example below the first rank, which is then
            // shown as "&7None".
            String rankName = (rank != null) ? rank.name : "&7None";

            List<String> lore = new ArrayList<>();
            lore.add("&fTotal Party XP: &e" + stats.titanXp);
            lore.add("&fParty Rank: " + rankName);

            // isParty true makes the base append a "Party Leader" lore line with the name resolved
            // from the profile cache.
            list.add(new Entry(
                    leaderId,
                    stats.lastKnownName,
                    lore,
                    true,  // This is a party leaderboard
                    leaderId, // Pass leader ID
                    stats.titanXp // Sort by XP
            ));
        });

        // Sort by highest XP first
        list.sort((a, b) -> Double.compare(b.sortValue(), a.sortValue()));
        // The list is sorted before returning because the base ranks entries by list position
        // only.
        return list;
    }

    @Override
    protected String titleText() {
        return Lang.get("leaderboards.party_xp_title_text", "&#36D1DC:#5B86E5:bTop Party XP");
    }

    /**
     * The factory LeaderboardPartyXpMenu::new is called with the container id and inventory when
     * the menu opens.
     */
    public static void open(ServerPlayer player) {
        LeaderboardMenu.open(player, LeaderboardPartyXpMenu::new,
                Lang.component("leaderboards.party_xp_title", "&#36D1DC:#5B86E5:bTitan Leaderboard &7- &fParty XP"));
    }
}
