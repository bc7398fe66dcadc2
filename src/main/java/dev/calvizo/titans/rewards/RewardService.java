/*
 * Hands out rewards when a boss fight ends. distributeRewards gathers per-player damage and
 * support totals from DamageService, ranks them and folds damage into party totals. It then
 * credits stats and XP to each damager, walks the configured reward entries and sends each entry,
 * by its condition string, to a helper that picks the recipients. Every chosen online player goes
 * through giveRewardsWithMessage, which rolls each reward's probability, runs the winning commands
 * from a server command source and sends a chat message built from Lang. resolveRewardList decides
 * whether entries come from a tier JSON file or from the boss config itself.
 */
package dev.calvizo.titans.rewards;

import com.google.gson.Gson;

import dev.calvizo.titans.Titans;
import dev.calvizo.titans.boss.BossSpawner;
import dev.calvizo.titans.config.AnnouncementConfig;
import dev.calvizo.titans.config.FeatureConfig;
import dev.calvizo.titans.config.Lang;
import dev.calvizo.titans.config.TitanBossConfig;
import dev.calvizo.titans.damage.DamageService;
import dev.calvizo.titans.invader.InvaderLeaderboardService;
import dev.calvizo.titans.invader.InvaderManager;
import dev.calvizo.titans.invader.PanicManager;
import dev.calvizo.titans.party.Party;
import dev.calvizo.titans.party.PartyManager;
import dev.calvizo.titans.stats.BestiaryManager;
import dev.calvizo.titans.stats.BountyManager;
import dev.calvizo.titans.stats.MasteryManager;
import dev.calvizo.titans.stats.PlayerStatsService;
import dev.calvizo.titans.stats.RankManager;
import dev.calvizo.titans.util.Broadcaster;
import dev.calvizo.titans.util.ColorTranslator;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class RewardService {
  private RewardService() {}

  /**
   * Formats thresholds and support totals with grouping separators in the default locale, for
   * example 12500 becomes "12,500" with a comma separator.
   */
  private static final DecimalFormat DF = new DecimalFormat("#,###");
  /**
   * Parses reward tier files as a whole TitanBossConfig, of which resolveRewardList keeps only
   * rewardList.
   */
  private static final Gson GSON = new Gson();

  /**
   * fromDespawn true means the boss left without being killed. That skips the heat decrease, the
   * first-hit, top-damage and kill stats, bestiary kills, bounty kills, the last-hit XP bonus and
   * LAST_HIT entries. Damage XP, the top-damage XP bonus, every other condition and the closing
   * broadcast still run.
   */
  public static void distributeRewards(
      MinecraftServer server, BossSpawner.TitanBoss titan, TitanBossConfig cfg, boolean fromDespawn) {

    // Checked before anything else, so with the feature off nothing is logged, credited or
    // broadcast.
    if (!FeatureConfig.rewardSystem) return;

    // resolveRewardList already returns an empty list for a null cfg, so the check below also
    // catches that case.
    List<TitanBossConfig.RewardEntry> rewardList = resolveRewardList(cfg);
    // With no entries the method returns here, so no damage XP, stats, bestiary or bounty progress
    // and no defeat broadcast happen at all.
    if (titan == null || cfg == null || rewardList == null || rewardList.isEmpty()) {
      Titans.LOGGER.info("[Titans] No rewards configured for this boss.");
      return;
    }

    // bossId, the entity UUID, keys the DamageService maps. titan.bossId is a separate key passed
    // to the bestiary, bounty and invader services.
    UUID bossId = titan.entity.getUUID();
    UUID lastHitPlayer = titan.lastHitPlayer;

    Map<UUID, Long> damageMap = DamageService.getDamageMapForBoss(bossId);
    List<Map.Entry<UUID, Long>> sortedDamage = new ArrayList<>(damageMap.entrySet());
    // Descending by damage. List.sort is stable, so ties keep the order in which the map yielded
    // them.
    sortedDamage.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));

    Map<UUID, Long> supportMap = DamageService.getSupportMapForBoss(bossId);
    List<Map.Entry<UUID, Long>> sortedSupport = new ArrayList<>(supportMap.entrySet());
    sortedSupport.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));

    // The LinkedHashSet keeps first-seen order and drops duplicates, so a player found in several
    // sources is rewarded once per PARTICIPATION, RANDOM_LUCK or SURVIVAL entry.
    Set<UUID> participantIds = new LinkedHashSet<>(DamageService.getParticipantIds(bossId));
    participantIds.addAll(damageMap.keySet());
    participantIds.addAll(supportMap.keySet());

    // Keys are party leader UUIDs, or the player's own UUID for players without a party.
    Map<UUID, Long> partyDamage = aggregatePartyDamage(damageMap);
    List<Map.Entry<UUID, Long>> sortedPartyDamage = new ArrayList<>(partyDamage.entrySet());
    sortedPartyDamage.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));

    String bossName = cfg.name != null ? cfg.name : "Titan";

    Titans.LOGGER.info("[Titans] Distributing rewards for boss {} ({} entries, fromDespawn={}, participants={})",
        bossId, rewardList.size(), fromDespawn, participantIds.size());

    // Null when nobody dealt damage; pid.equals(null) is then false for everyone, so no top-damage
    // bonus is paid.
    UUID topDamagePlayer = sortedDamage.isEmpty() ? null : sortedDamage.get(0).getKey();
    boolean isInvader = BossSpawner.isInvader(titan);

    // Heat drops only when an invader boss is actually killed, not when it despawns.
    if (isInvader && !fromDespawn) {
      PanicManager.decreaseHeat(InvaderManager.getInvader(titan.bossId).panic.heatDecreaseOnSuccess);
    }

    // Kill stats count once per party, and shared bounties credit each player once per boss.
    Set<UUID> partyKills = new HashSet<>(), bountyCredited = new HashSet<>();
    // First hit and top damage each name one player, so each call gets its own fresh set rather
    // than sharing partyKills.
    if (!fromDespawn) {
      creditStat(bossId, DamageService.getFirstDamager(bossId), new HashSet<>(), PlayerStatsService::addFirstHit, PlayerStatsService::addPartyFirstHit);
      creditStat(bossId, topDamagePlayer, new HashSet<>(), PlayerStatsService::addTopDamage, PlayerStatsService::addPartyTopDamage);
    }

    // 1. XP distribution
    for (Map.Entry<UUID, Long> entry : damageMap.entrySet()) {
      // Damage is recorded for the bestiary and bounties on every path, including despawn.
      UUID pid = entry.getKey();
      long dmg = entry.getValue();

      BestiaryManager.recordDamage(pid, titan.bossId, dmg);
      BountyManager.processDamage(pid, titan.bossId, dmg);
      if (!fromDespawn) {
        BestiaryManager.recordKill(pid, titan.bossId);
        BountyManager.processKill(pid, titan.bossId, bountyCredited);
        // partyKills is shared across the whole loop, so a party with three damagers gets one
        // party kill, while each solo player gets their own kill.
        creditStat(bossId, pid, partyKills, PlayerStatsService::addKill, PlayerStatsService::addPartyKill);
      }

      if (isInvader) {
        ServerPlayer sp = server.getPlayerList().getPlayer(pid);
        String pName = sp != null ? sp.getGameProfile().getName() : "Unknown";
        // Offline players are still recorded on the invader leaderboard, under the name "Unknown".
        InvaderLeaderboardService.addDamage(pid, pName, dmg);
      }

      // Example: 2,350 damage with xpPerDmg 4 gives floor(23.5 × 4) = 94 XP.
      long dmgXp = (long) Math.floor((dmg / 100.0) * cfg.xpPerDmg);
      long totalToAward = dmgXp;

      // The last-hit bonus needs a real kill, but the top-damage bonus below is paid even on
      // despawn.
      if (!fromDespawn && pid.equals(lastHitPlayer)) totalToAward += cfg.lastHitXp;
      if (pid.equals(topDamagePlayer)) totalToAward += cfg.topDamageXp;

      // The compound assignment casts back to long and truncates, so 94 becomes 117.5 and then
      // 117.
      if (titan.faintedPlayers.contains(pid)) {
        totalToAward *= 1.25;
      }

      // Zero XP, for example from tiny damage that floors to 0, is not sent to awardXp.
      if (totalToAward > 0) {
        awardXp(server, pid, totalToAward, "Titan Defeat: " + bossName);
      }
    }

    // 2. Condition-based reward entries
    for (TitanBossConfig.RewardEntry entry : rewardList) {
      // Case and spacing are ignored, so " top_damage " matches TOP_DAMAGE. A null condition
      // becomes "" and falls to the default warning.
      String cond = (entry.condition == null ? "" : entry.condition.trim()).toUpperCase(Locale.ROOT);

      // Only LAST_HIT is dropped on despawn; FIRST_HIT, TOP_DAMAGE and the rest still pay.
      if (fromDespawn && "LAST_HIT".equals(cond)) {
        Titans.LOGGER.info("[Titans] Skipping 'LAST_HIT' because boss despawned");
        continue;
      }

      switch (cond) {
        // The first damager must be online now; offline winners get nothing, and nothing is held
        // for them.
        case "FIRST_HIT" -> {
          UUID first = DamageService.getFirstDamager(bossId);
          if (first != null) {
            ServerPlayer p = server.getPlayerList().getPlayer(first);
            if (p != null) {
              giveRewardsWithMessage(server, p, entry, "rewards.first_hit", Map.of("boss_name", bossName));
            }
          }
        }
        // Besides the personal reward, the killer gets a named announcement on top of the generic
        // one sent at the end.
        case "LAST_HIT" -> {
          if (lastHitPlayer != null) {
            ServerPlayer p = server.getPlayerList().getPlayer(lastHitPlayer);
            if (p != null) {
              giveRewardsWithMessage(server, p, entry, "rewards.last_hit", Map.of("boss_name", bossName));

              Broadcaster.broadcast(server,
                  AnnouncementConfig.defeatType,
                  "announcements.last_hit",
                  "titles.defeat",
                  "titles.defeat_sub",
                  Map.of("player", p.getGameProfile().getName(), "boss_name", bossName),
                  AnnouncementConfig.playDefeatSound ? AnnouncementConfig.defeatSound : null
              );
            }
          }
        }
        case "TOP_DAMAGE" -> applyTopDamage(entry, sortedDamage, server, bossName);
        case "MIN_DAMAGE" -> {
          // A negative threshold counts as 0, so every player with a damage entry qualifies.
          long threshold = Math.max(0, entry.threshold);
          for (var e : damageMap.entrySet()) {
            if (e.getValue() >= threshold) {
              ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
              if (p != null) {
                giveRewardsWithMessage(server, p, entry, "rewards.min_damage",
                    Map.of("threshold", DF.format(threshold), "boss_name", bossName));
              }
            }
          }
        }
        // Includes players known only through getParticipantIds who have no damage or support
        // entry.
        case "PARTICIPATION" -> {
          for (UUID pid : participantIds) {
            ServerPlayer p = server.getPlayerList().getPlayer(pid);
            if (p != null) {
              giveRewardsWithMessage(server, p, entry, "rewards.participation", Map.of("boss_name", bossName));
            }
          }
        }
        // Each participant rolls separately. A threshold of 25 gives each one about a 25% chance,
        // and a threshold of 0 or less skips the roll so everyone wins.
        case "RANDOM_LUCK" -> {
          for (UUID pid : participantIds) {
            if (entry.threshold > 0 && !roll(entry.threshold)) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(pid);
            if (p != null) {
              giveRewardsWithMessage(server, p, entry, "rewards.random_luck", Map.of("boss_name", bossName));
            }
          }
        }
        // Gives no items or commands; it only sends an announcement, with no sound.
        case "GLOBAL_BROADCAST" -> {
          Broadcaster.broadcast(server,
              AnnouncementConfig.defeatType,
              "rewards.global_broadcast",
              "titles.defeat",
              "titles.defeat_sub",
              Map.of("boss_name", bossName),
              null
          );
        }
        // Support-based conditions
        case "TOP_SUPPORT", "BEST_SUPPORT" -> applyTopSupport(entry, sortedSupport, server, bossName);
        // Anyone with a support entry qualifies, whatever its value.
        case "SUPPORT_PARTICIPATION" -> {
          for (UUID pid : supportMap.keySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(pid);
            if (p != null) {
              giveRewardsWithMessage(server, p, entry, "rewards.support_participation", Map.of("boss_name", bossName));
            }
          }
        }
        // Same rule as MIN_DAMAGE, applied to support totals.
        case "MIN_SUPPORT" -> {
          long threshold = Math.max(0, entry.threshold);
          for (var e : supportMap.entrySet()) {
            if (e.getValue() >= threshold) {
              ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
              if (p != null) {
                giveRewardsWithMessage(server, p, entry, "rewards.min_support",
                    Map.of("threshold", DF.format(threshold), "boss_name", bossName));
              }
            }
          }
        }
        // Survival: participants none of whose Pokemon fainted during the fight
        case "SURVIVAL" -> {
          // Reuses the participation message key, so survivors see the same text as PARTICIPATION.
          for (UUID pid : participantIds) {
            ServerPlayer p = server.getPlayerList().getPlayer(pid);
            if (p != null && !titan.faintedPlayers.contains(pid)) {
              giveRewardsWithMessage(server, p, entry, "rewards.participation", Map.of("boss_name", bossName));
            }
          }
        }
        // Party-based
        case "TOP_PARTY_DAMAGE" -> applyTopPartyDamage(entry, sortedPartyDamage, server, bossName);
        // Party conditions below all work from party totals keyed by leader UUID, or by the
        // player's own UUID when solo.
        case "ALL_PARTY_MEMBERS" -> applyAllPartyMembers(entry, sortedPartyDamage, server, bossName);
        case "PARTY_LEADER_ONLY" -> applyTopPartyLeader(entry, sortedPartyDamage, server, bossName);
        case "PARTY_RANK_RANGE" -> applyPartyRankRange(entry, sortedPartyDamage, server, bossName);
        case "PARTY_RANDOM" -> applyRandomParty(entry, partyDamage, server, bossName);
        // An unknown condition is only logged; the remaining entries are still processed.
        default -> Titans.LOGGER.warn("[Titans] Unknown reward condition: {}", cond);
      }
    }

    // Sent once per call after all entries, whether the boss was killed or despawned.
    Broadcaster.broadcast(server,
        AnnouncementConfig.defeatType,
        "announcements.generic",
        "titles.defeat",
        "titles.defeat_sub",
        Map.of("boss_name", bossName),
        AnnouncementConfig.playDefeatSound ? AnnouncementConfig.defeatSound : null
    );
  }

  /**
   * The tier file is read from disk on every call, at config/titans/reward_tiers/<tier>.json
   * relative to the server's working directory. A missing file, an unreadable file or a tier with
   * an empty list all fall back to cfg.rewardList.
   */
  public static List<TitanBossConfig.RewardEntry> resolveRewardList(TitanBossConfig cfg) {
    if (cfg == null) return Collections.emptyList();
    // A tier is used only when useRewardTiers is on and rewardTier names a file.
    if (cfg.useRewardTiers && cfg.rewardTier != null && !cfg.rewardTier.isBlank()) {
      Path file = Path.of("config", "titans", "reward_tiers", cfg.rewardTier + ".json");
      if (Files.exists(file)) {
        try {
          String json = Files.readString(file, StandardCharsets.UTF_8);
          TitanBossConfig tier = GSON.fromJson(json, TitanBossConfig.class);
          // A tier that parses but has no entries falls back to the inline list without a warning.
          if (tier != null && tier.rewardList != null && !tier.rewardList.isEmpty()) {
            return tier.rewardList;
          }
        } catch (Exception e) {
          // Any read or parse error is logged, and execution continues to the inline fallback.
          Titans.LOGGER.warn("[Titans] Failed to load reward tier {}", file, e);
        }
      } else {
        Titans.LOGGER.warn("[Titans] Reward tier '{}' is enabled but {} does not exist; falling back to inline rewards.",
            cfg.rewardTier, file);
      }
    }

    // Never returns null, so callers only need to check for emptiness.
    return cfg.rewardList == null ? Collections.emptyList() : cfg.rewardList;
  }

  /**
   * The chat message is sent after giveRewards whether or not any of its rolls won.
   */
  private static void giveRewardsWithMessage(MinecraftServer server, ServerPlayer player,
                                             TitanBossConfig.RewardEntry entry, String langPath, Map<String, String> placeholders) {
    // Logic: Give the rewards
    giveRewards(server, player, entry);

    // Logic: Handle Chat Notification
    String prefix = Lang.get("prefix", "&7[Titans]");
    // Built-in texts are used when the prefix or the message key is missing from the language
    // data.
    String raw = Lang.get(langPath, "You have received a reward!");

    // Replace {player} and any other custom placeholders
    String msgStr = prefix + " " + raw.replace("{player}", player.getGameProfile().getName());

    // The {player} name is replaced first, then each caller-supplied key in the form {key}.
    for (Map.Entry<String, String> ph : placeholders.entrySet()) {
      msgStr = msgStr.replace("{" + ph.getKey() + "}", ph.getValue());
    }

    // Color codes such as &7 are translated only after every substitution, so codes inside
    // substituted values take effect too.
    player.sendSystemMessage(ColorTranslator.translateToComponent(msgStr));
  }

  /**
   * Each roll in the entry is decided independently, so one player can win several of them from a
   * single entry.
   */
  private static void giveRewards(MinecraftServer server, ServerPlayer player, TitanBossConfig.RewardEntry entry) {
    if (player == null || entry == null || entry.rewards == null) return;

    final String playerName = player.getGameProfile().getName();

    for (TitanBossConfig.RewardRoll roll : entry.rewards) {
      // Probability is a percentage, scaled by the player's mastery loot multiplier. 100 or more
      // always wins without rolling. Zero or a negative value never wins, because roll draws from
      // 0 up to but not including 100.
      double prob = Math.max(0, roll.probability) * MasteryManager.getLootDropMultiplier(player.getUUID());
      // Example: probability 40 with a multiplier of 1.5 gives 60, which wins when the draw is
      // below 60; 80 × 1.5 = 120 wins without a draw.
      boolean win = prob >= 100 || roll(prob);

      // A roll with no commands still draws, but gives nothing.
      if (!win || roll.commands == null || roll.commands.isEmpty()) continue;

      for (String raw : roll.commands) {
        // A null command string expands to an empty command.
        String cmd = expandPlaceholders(raw, playerName);

        // Logging of each command depends on the qolLootLog flag; the command runs either way.
        if (FeatureConfig.qolLootLog) {
          Titans.LOGGER.info("[Titans] Reward command for {}: {}", playerName, cmd);
        }

        // Runs from a server source with permission level 4
        server.getCommands().performPrefixedCommand(
            server.createCommandSourceStack()
                .withLevel(server.overworld())
                .withPermission(4),
            cmd
        );
      }
    }
  }

  /**
   * Rank "2-4" rewards ranks 2 to 4 (indexes 1 to 3), and "3" rewards only rank 3. "4-2" raises
   * the upper bound to 4, so only rank 4 is rewarded. Ranks past the end of the list reward
   * nobody. If the first number fails to parse, the default rank 1 applies. If only the second
   * fails, "to" stays 1, and a start above 1 then rewards nobody.
   */
  private static void applyTopDamage(TitanBossConfig.RewardEntry entry, List<Map.Entry<UUID, Long>> sortedDamage, MinecraftServer server, String bossName) {
    if (sortedDamage.isEmpty()) return;
    int from = 1, to = 1;

    if (entry.rank != null && !entry.rank.isBlank()) {
      try {
        String[] parts = entry.rank.split("-");
        from = Math.max(1, Integer.parseInt(parts[0].trim()));
        to = parts.length > 1 ? Math.max(from, Integer.parseInt(parts[1].trim())) : from;
      } catch (Exception ignored) {}
    }

    int startIdx = Math.max(0, from - 1);
    int endIdx = Math.min(sortedDamage.size() - 1, to - 1);

    for (int i = startIdx; i <= endIdx; i++) {
      UUID pid = sortedDamage.get(i).getKey();
      ServerPlayer p = server.getPlayerList().getPlayer(pid);
      if (p != null) {
        giveRewardsWithMessage(server, p, entry, "rewards.top_damage", Map.of("rank", String.valueOf(i + 1), "boss_name", bossName));
      }
    }
  }

  /**
   * Uses the same rank parsing and bounds as applyTopDamage, over support totals, and also puts
   * the formatted support value into the message.
   */
  private static void applyTopSupport(TitanBossConfig.RewardEntry entry, List<Map.Entry<UUID, Long>> sortedSupport, MinecraftServer server, String bossName) {
    if (sortedSupport.isEmpty()) return;
    int from = 1, to = 1;

    if (entry.rank != null && !entry.rank.isBlank()) {
      try {
        String[] parts = entry.rank.split("-");
        from = Math.max(1, Integer.parseInt(parts[0].trim()));
        to = parts.length > 1 ? Math.max(from, Integer.parseInt(parts[1].trim())) : from;
      } catch (Exception ignored) {}
    }

    int startIdx = Math.max(0, from - 1);
    int endIdx = Math.min(sortedSupport.size() - 1, to - 1);

    for (int i = startIdx; i <= endIdx; i++) {
      UUID pid = sortedSupport.get(i).getKey();
      ServerPlayer p = server.getPlayerList().getPlayer(pid);
      if (p != null) {
        giveRewardsWithMessage(server, p, entry, "rewards.top_support",
            Map.of("rank", String.valueOf(i + 1), "support", DF.format(sortedSupport.get(i).getValue()), "boss_name", bossName));
      }
    }
  }

  // ── Party reward helpers ──────────────────────────────────

  /**
   * Aggregate per-player damage into per-party totals.
   * Players without a party remain keyed by their own UUID,
   * treated as "solo parties" so they can still win these rewards.
   */
  private static Map<UUID, Long> aggregatePartyDamage(Map<UUID, Long> playerDamage) {
    Map<UUID, Long> result = new HashMap<>();
    for (var e : playerDamage.entrySet()) {
      UUID playerId = e.getKey();
      long dmg = e.getValue();
      // Membership is looked up now, at reward time, so the parties as they stand when rewards are
      // handed out decide the grouping.
      Party party = PartyManager.getParty(playerId);
      if (party != null) {
        // Aggregate under party leader's UUID
        result.merge(party.getLeader(), dmg, Long::sum);
      } else {
        // Solo player — treat them as their own "party"
        result.merge(playerId, dmg, Long::sum);
      }
    }
    return result;
  }

  /**
   * The top key is a leader UUID, or a solo player's UUID. For a party, every currently online
   * member is rewarded, including members who dealt no damage, and the whole server sees the
   * announcement.
   */
  private static void applyTopPartyDamage(TitanBossConfig.RewardEntry entry,
      List<Map.Entry<UUID, Long>> sortedPartyDamage, MinecraftServer server, String bossName) {
    if (sortedPartyDamage.isEmpty()) return;
    UUID topId = sortedPartyDamage.get(0).getKey();

    Party topParty = PartyManager.getParty(topId);
    if (topParty != null) {
      String leaderName = "Unknown";
      ServerPlayer lp = server.getPlayerList().getPlayer(topId);
      if (lp != null) leaderName = lp.getGameProfile().getName();

      Broadcaster.broadcast(server,
          AnnouncementConfig.defeatType,
          "announcements.top_party",
          "titles.defeat",
          "titles.defeat_sub",
          Map.of("party", topParty.getName(), "player", leaderName, "boss_name", bossName),
          AnnouncementConfig.playDefeatSound ? AnnouncementConfig.defeatSound : null
      );

      for (UUID member : topParty.getMembers()) {
        ServerPlayer p = server.getPlayerList().getPlayer(member);
        if (p != null) {
          giveRewardsWithMessage(server, p, entry, "rewards.party_top_damage",
              Map.of("party", topParty.getName(), "boss_name", bossName));
        }
      }
    } else {
      // Solo player acts as their own party
      ServerPlayer p = server.getPlayerList().getPlayer(topId);
      if (p != null) {
        giveRewardsWithMessage(server, p, entry, "rewards.top_damage", Map.of("rank", "1", "boss_name", bossName));
      }
    }
  }

  private static void applyAllPartyMembers(TitanBossConfig.RewardEntry entry,
      List<Map.Entry<UUID, Long>> sortedPartyDamage, MinecraftServer server, String bossName) {
    // Solo keys return no party and are skipped, so this condition rewards only players who are in
    // parties.
    for (var e : sortedPartyDamage) {
      Party party = PartyManager.getParty(e.getKey());
      if (party == null) continue;
      for (UUID member : party.getMembers()) {
        ServerPlayer p = server.getPlayerList().getPlayer(member);
        if (p != null) {
          giveRewardsWithMessage(server, p, entry, "rewards.party_all_members",
              Map.of("party", party.getName(), "boss_name", bossName));
        }
      }
    }
  }

  /**
   * Whoever owns the top key gets the reward: the leader of the top party, or the top solo player.
   */
  private static void applyTopPartyLeader(TitanBossConfig.RewardEntry entry,
      List<Map.Entry<UUID, Long>> sortedPartyDamage, MinecraftServer server, String bossName) {
    if (sortedPartyDamage.isEmpty()) return;
    UUID topLeader = sortedPartyDamage.get(0).getKey();
    ServerPlayer p = server.getPlayerList().getPlayer(topLeader);
    if (p != null) {
      giveRewardsWithMessage(server, p, entry, "rewards.party_leader_only", Map.of("boss_name", bossName));
    }
  }

  /**
   * Unlike applyTopDamage, a single number without "-" is ignored, leaving rank 1, and the numbers
   * are not trimmed, so "2 - 3" fails to parse. "2-3" rewards parties ranked 2 and 3. Solo entries
   * are skipped but still take up a rank.
   */
  private static void applyPartyRankRange(TitanBossConfig.RewardEntry entry,
      List<Map.Entry<UUID, Long>> sortedPartyDamage, MinecraftServer server, String bossName) {
    if (sortedPartyDamage.isEmpty()) return;
    int from = 1, to = 1;
    try {
      if (entry.rank != null && entry.rank.contains("-")) {
        String[] parts = entry.rank.split("-");
        from = Integer.parseInt(parts[0]);
        to   = Integer.parseInt(parts[1]);
      }
    } catch (Exception ignored) {}

    // The upper bound is clamped to the number of parties, so a range past the end rewards only
    // the parties that exist; a range from 0 starts at rank 1.
    for (int i = Math.max(0, from - 1); i < Math.min(to, sortedPartyDamage.size()); i++) {
      Party party = PartyManager.getParty(sortedPartyDamage.get(i).getKey());
      if (party == null) continue;
      for (UUID member : party.getMembers()) {
        ServerPlayer p = server.getPlayerList().getPlayer(member);
        if (p != null) {
          giveRewardsWithMessage(server, p, entry, "rewards.party_rank_range",
              Map.of("rank", String.valueOf(i + 1), "party", party.getName(), "boss_name", bossName));
        }
      }
    }
  }

  /**
   * Picks uniformly among all keys, not weighted by damage. If a solo player's key is chosen, no
   * party exists and nobody is rewarded.
   */
  private static void applyRandomParty(TitanBossConfig.RewardEntry entry,
      Map<UUID, Long> partyDamage, MinecraftServer server, String bossName) {
    if (partyDamage.isEmpty()) return;
    List<UUID> leaders = new ArrayList<>(partyDamage.keySet());
    UUID chosenLeader = leaders.get(ThreadLocalRandom.current().nextInt(leaders.size()));
    Party party = PartyManager.getParty(chosenLeader);
    if (party == null) return;
    for (UUID member : party.getMembers()) {
      ServerPlayer p = server.getPlayerList().getPlayer(member);
      if (p != null) {
        giveRewardsWithMessage(server, p, entry, "rewards.party_random",
            Map.of("party", party.getName(), "boss_name", bossName));
      }
    }
  }

  /**
   * Supports both the {player} and %player% forms of the name placeholder.
   */
  private static String expandPlaceholders(String raw, String playerName) {
    if (raw == null) return "";
    return raw.replace("{player}", playerName).replace("%player%", playerName);
  }

  /**
   * The draw is uniform in [0, 100), so a chance of 25 succeeds about a quarter of the time, and
   * 100 or more always succeeds.
   */
  private static boolean roll(double chance) {
    return ThreadLocalRandom.current().nextDouble(100.0) < chance;
  }

  /**
   * Credits a kill, first-hit or top-damage stat where DamageService credits the player's damage:
   * the party's record (keyed by its leader) when the boss shares party damage, else the player's
   * own. A party already in partiesDone is not credited again.
   */
  private static void creditStat(UUID bossId, UUID pid, Set<UUID> partiesDone, Consumer<UUID> solo, Consumer<UUID> party) {
    Party p = pid != null && DamageService.shouldCountAsPartyDamage(bossId, pid) ? PartyManager.getParty(pid) : null;
    // Set.add returns false for a leader already present, which is how a second crediting of the
    // same party is dropped.
    if (p == null) solo.accept(pid);
    else if (partiesDone.add(p.getLeader())) party.accept(p.getLeader());
  }

  /**
   * XP for a party member is credited to the party's record (keyed by the leader) through the
   * same XP rules, and the member's share is added to xpContributions. Rank processing runs only
   * if the credited player is online.
   */
  private static void awardXp(MinecraftServer server, UUID playerId, long amount, String reason) {
    Party party = PartyManager.getParty(playerId);
    if (party != null) {
      UUID partyId = party.getLeader();
      PlayerStatsService.addXp(partyId, amount, reason, true);
      PlayerStatsService.Stats partyStats = PlayerStatsService.getParty(partyId);
      // Keeps a running total per member; 94 XP followed by 30 XP leaves 124 recorded for that
      // member.
      partyStats.xpContributions.put(playerId, partyStats.xpContributions.getOrDefault(playerId, 0L) + amount);

      ServerPlayer leader = server.getPlayerList().getPlayer(partyId);
      // Party rank changes run only when the leader is online; an offline leader is skipped even
      // when the member who earned the XP is online.
      if (leader != null) RankManager.processXpChange(leader, true);
    } else {
      PlayerStatsService.addXp(playerId, amount, reason);
      ServerPlayer player = server.getPlayerList().getPlayer(playerId);
      if (player != null) RankManager.processXpChange(player, false);
    }
  }
}
