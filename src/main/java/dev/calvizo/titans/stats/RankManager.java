/*
 * Maps an XP total onto the configured rank list, which these lookups treat as sorted by ascending
 * xpRequired, and reacts to XP changes in player or party records from PlayerStatsService.
 * processXpChange compares the current rank with the record's highest recorded rank and rewards
 * each newly passed rank once. At the last rank it awards mastery levels from the surplus XP.
 * prestige resets a player who is at or past the last rank and then calls processXpChange again.
 * Rewards are server commands run at permission level 4 with the player name filled in.
 */
package dev.calvizo.titans.stats;

import dev.calvizo.titans.config.Lang;
import dev.calvizo.titans.config.RankConfig;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public final class RankManager {
    private RankManager() {}

    /**
     * Stops at the first unreached rank, so it returns the last one reached, or null below the
     * first threshold. Example: thresholds 0, 100 and 500 with 250 XP give the second rank.
     */
    public static RankConfig.TitanRank getCurrentRank(long xp) {
        List<RankConfig.TitanRank> ranks = RankConfig.getRanks();
        RankConfig.TitanRank current = null;
        for (var rank : ranks) {
            if (xp >= rank.xpRequired) {
                current = rank;
            } else {
                break;
            }
        }
        return current;
    }

    /**
     * Zero-based index of the current rank; 0 is also returned when no rank is reached or the list
     * is empty.
     */
    public static int getRankLevel(long xp) {
        List<RankConfig.TitanRank> ranks = RankConfig.getRanks();
        int level = 0;
        for (int i = 0; i < ranks.size(); i++) {
            if (xp >= ranks.get(i).xpRequired) {
                level = i;
            } else {
                break;
            }
        }
        return level;
    }

    /**
     * Counts whole masteryXpPerLevel steps above the last rank's requirement. Example: last rank
     * at 5,000 and 1,000 per level, so 7,500 XP gives 2.
     */
    public static int getMasteryLevel(long xp) {
        List<RankConfig.TitanRank> ranks = RankConfig.getRanks();
        if (ranks.isEmpty()) return 0;
        long maxRankXp = ranks.get(ranks.size() - 1).xpRequired;
        if (xp < maxRankXp) return 0;
        
        long overflow = xp - maxRankXp;
        return (int) (overflow / RankConfig.masteryXpPerLevel);
    }

    /**
     * Returns null once xp meets or passes the last rank.
     */
    public static RankConfig.TitanRank getNextRank(long xp) {
        List<RankConfig.TitanRank> ranks = RankConfig.getRanks();
        for (var rank : ranks) {
            if (rank.xpRequired > xp) {
                return rank;
            }
        }
        return null;
    }

    /**
     * Must run after XP changes to hand out rank and mastery rewards; it reads the party record or
     * the personal record for the actor's UUID, chosen by isParty.
     */
    public static void processXpChange(ServerPlayer actor, boolean isParty) {
        if (!dev.calvizo.titans.config.FeatureConfig.rankSystem) return;
        UUID id = actor.getUUID();
        var stats = isParty ? dev.calvizo.titans.stats.PlayerStatsService.getParty(id) : dev.calvizo.titans.stats.PlayerStatsService.get(id);
        long xp = stats.titanXp;
        
        List<RankConfig.TitanRank> ranks = RankConfig.getRanks();
        RankConfig.TitanRank currentRank = getCurrentRank(xp);
        String currentRankId = (currentRank != null) ? currentRank.id : null;
        
        // 1. Check for Rank Ups
        String highestAchievedId = stats.highestRankId;
        
        // Only when the current rank is above the highest one recorded so far
        if (currentRankId != null && isHigherRank(currentRankId, highestAchievedId)) {
            // Compares each rank against the highest rank recorded before this pass, so jumping
            // from rank 1 to rank 3 rewards ranks 2 and 3 in list order, and highestRankId ends at
            // the last one reached.
            boolean reachedAnyNew = false;
            for (var r : ranks) {
                if (xp >= r.xpRequired && isHigherRank(r.id, highestAchievedId)) {
                    stats.highestRankId = r.id;
                    reachedAnyNew = true;
                    runRewardCommands(actor, r.commands);
                    playRankUpEffects(actor);
                    if (isParty) {
                        actor.sendSystemMessage(Lang.component("rank.party_rank_up", "&b&lPARTY RANK UP! &7Your party is now: {rank}", Map.of("rank", r.name)));
                    } else {
                        actor.sendSystemMessage(Lang.component("rank.rank_up", "&a&lRANK UP! &7You are now: {rank}", Map.of("rank", r.name)));
                    }
                }
            }
            // The new highest rank reaches disk only through the throttled autosave.
            if (reachedAnyNew) {
                PlayerStatsService.maybeAutosave();
            }
        }

        // 2. Check for Mastery Levels (only at the highest rank)
        if (ranks.isEmpty()) return;
        // Mastery counts only while the current rank is the last one in the list.
        if (currentRankId != null && currentRankId.equals(ranks.get(ranks.size() - 1).id)) {
            int currentMastery = getMasteryLevel(xp);
            // Jumping several levels at once runs the mastery commands once and records only the
            // new level.
            if (currentMastery > stats.highestMastery) {
                stats.highestMastery = currentMastery;
                runRewardCommands(actor, RankConfig.masteryCommands);
                actor.sendSystemMessage(Lang.component("rank.mastery_up", "&6&lMASTERY UP! &7You reached &eMastery Level {level}&7!", Map.of("level", String.valueOf(currentMastery))));
                playRankUpEffects(actor);
            }
        }
    }

    /**
     * Works on the personal record only. It resets XP, highest rank and mastery and raises
     * prestige, which addXp turns into 10% more XP per level. It then saves at once, and
     * processXpChange grants any rank whose requirement is 0.
     */
    public static void prestige(ServerPlayer player) {
        UUID pid = player.getUUID();
        var stats = dev.calvizo.titans.stats.PlayerStatsService.get(pid);
        List<RankConfig.TitanRank> ranks = RankConfig.getRanks();
        if (ranks.isEmpty()) return;
        long maxRankXp = ranks.get(ranks.size() - 1).xpRequired;

        if (stats.titanXp >= maxRankXp) {
            stats.prestige++;
            stats.titanXp = 0;
            stats.highestRankId = null;
            stats.highestMastery = 0;
            player.sendSystemMessage(Lang.component("rank.prestige", "&6&lPRESTIGE! &7You have reset your rank for a permanent &e1.1x XP Boost&7!"));
            player.sendSystemMessage(Lang.component("rank.prestige_current", "&7Current Prestige: &e{prestige}", Map.of("prestige", String.valueOf(stats.prestige))));
            playRankUpEffects(player);
            PlayerStatsService.save();
            
            // Trigger processXpChange to ensure rank 0 rewards if any
            processXpChange(player, false);
        } else {
            player.sendSystemMessage(Lang.component("rank.prestige_need_max", "&cYou must reach the maximum rank before you can prestige!"));
        }
    }

    /**
     * Checks personal XP, so after a prestige reset, ranks reached earlier count as not achieved;
     * an unknown id returns false.
     */
    public static boolean hasAchievedRank(UUID playerId, String rankId) {
        long xp = PlayerStatsService.getXp(playerId);
        RankConfig.TitanRank target = null;
        for (var r : RankConfig.getRanks()) {
            if (r.id.equals(rankId)) {
                target = r;
                break;
            }
        }
        if (target == null) return false;
        return xp >= target.xpRequired;
    }

    /**
     * Each command gets {player} replaced with the profile name and runs from a server command
     * source at permission level 4; nothing runs when there is no server or the list is null.
     */
    private static void runRewardCommands(ServerPlayer player, List<String> commands) {
        MinecraftServer server = player.getServer();
        if (server == null || commands == null) return;
        for (String cmd : commands) {
            String finalCmd = cmd.replace("{player}", player.getGameProfile().getName());
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withPermission(4), finalCmd);
        }
    }

    /**
     * The null player argument sends the sound to everyone nearby, the player included; particles
     * are spawned only on a server level.
     */
    private static void playRankUpEffects(ServerPlayer player) {
        if (!dev.calvizo.titans.config.FeatureConfig.qolRankCelebration) return;
        
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), 
            SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 1.0f, 1.0f);
        
        if (player.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, 
                player.getX(), player.getY() + 1, player.getZ(), 
                100, 0.5, 0.5, 0.5, 0.5);
            sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, 
                player.getX(), player.getY() + 1, player.getZ(), 
                50, 0.5, 0.5, 0.5, 0.1);
        }
    }

    /**
     * Compares list positions; an id not in the list counts as -1, so a null or unknown old id
     * makes any listed new rank higher.
     */
    private static boolean isHigherRank(String newRankId, String oldRankId) {
        if (oldRankId == null) return true;
        List<RankConfig.TitanRank> ranks = RankConfig.getRanks();
        int newIdx = -1;
        int oldIdx = -1;
        for (int i = 0; i < ranks.size(); i++) {
            if (ranks.get(i).id.equals(newRankId)) newIdx = i;
            if (ranks.get(i).id.equals(oldRankId)) oldIdx = i;
        }
        return newIdx > oldIdx;
    }
}
