package dev.calvizo.titans.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.pixelmonmod.pixelmon.api.storage.StorageProxy;
import com.pixelmonmod.pixelmon.battles.BattleRegistry;
import com.pixelmonmod.pixelmon.battles.controller.BattleController;
import com.pixelmonmod.pixelmon.battles.controller.StandardBattleController;
import com.pixelmonmod.pixelmon.battles.controller.participants.BattleParticipant;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;

import dev.calvizo.titans.battle.TitanBattleRules;
import dev.calvizo.titans.boss.BossSpawner;
import dev.calvizo.titans.config.FeatureConfig;
import dev.calvizo.titans.config.Lang;
import dev.calvizo.titans.config.RankConfig;
import dev.calvizo.titans.config.TitanBossConfig;
import dev.calvizo.titans.stats.PlayerStatsService;
import dev.calvizo.titans.stats.RankManager;
import dev.calvizo.titans.util.ColorTranslator;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.exceptions.UnregisteredPermissionException;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

/**
 * /titans join - join the nearest boss's battle (if allowed).
 */
public final class JoinCommand {

    /**
     * Without a permission handler, the default resolver grants this node only to level 4 players.
     */
    private static final PermissionNode<Boolean> TITANS_JOIN = new PermissionNode<>(
            ResourceLocation.fromNamespaceAndPath("titans", "join"),
            PermissionTypes.BOOLEAN,
            (player, uuid, ctx) -> player.hasPermissions(4)
    );

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("titans")
                        .requires(src -> hasPermission(src) && FeatureConfig.playerCommands && FeatureConfig.bossJoin)
                        .then(Commands.literal("join")
                                .requires(src -> hasPermission(src) && FeatureConfig.playerCommands && FeatureConfig.bossJoin)
                                .executes(JoinCommand::execute)
                        )
        );
    }

    private static int execute(CommandContext<CommandSourceStack> ctx) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // A false result from require ends the command with 0 before any lookup.
        if (!FeatureConfig.require(ctx.getSource(), FeatureConfig.bossJoin, "Boss joining")) return 0;
        // Non-player sources throw here, and Brigadier reports that as a command failure.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        String prefix = Lang.get("prefix", "&6[Titans]&r");

        // 1. Find the nearest active boss within its allowed distance
        BossSpawner.TitanBoss nearest = null;
        // Starting at MAX_VALUE lets the first boss in range win. The strict comparison below
        // keeps the earlier boss on a tie.
        double bestDist = Double.MAX_VALUE;
        TitanBossConfig nearestCfg = null;

        for (Map.Entry<java.util.UUID, BossSpawner.TitanBoss> e : BossSpawner.getActiveBosses().entrySet()) {
            BossSpawner.TitanBoss boss = e.getValue();
            if (boss == null || boss.entity == null) continue;

            // Bosses with no config are skipped and can never be joined.
            TitanBossConfig cfg = BossSpawner.getBossConfig(boss.bossId);
            if (cfg == null || cfg.maxJoinDistance == -2) continue; // Disabled

            // Distance is in blocks and uses the live shared entity, not a battle clone.
            double dist = player.distanceTo(boss.entity);
            // -1 means infinite distance
            if (cfg.maxJoinDistance != -1 && dist > cfg.maxJoinDistance) continue;

            if (dist < bestDist) {
                bestDist = dist;
                nearest = boss;
                nearestCfg = cfg;
            }
        }

        // nearest and nearestCfg are only ever assigned together, so both are null or both are
        // set.
        if (nearest == null || nearestCfg == null) {
            player.sendSystemMessage(ColorTranslator.translateToComponent(prefix + " &cNo active boss nearby (or joining disabled)."));
            return 1;
        }

        PixelmonEntity bossEntity = nearest.entity;
        TitanBossConfig cfg = nearestCfg;

        // 2. Check Per-Instance (Specific Spawn) Cooldown
        long instanceRemain = nearest.getPerSpawnCooldownRemaining(player.getUUID());
        // The remaining time is printed as seconds.
        if (instanceRemain > 0) {
            player.sendSystemMessage(ColorTranslator.translateToComponent(prefix + " &cYou must wait &e" + instanceRemain + "s &cbefore re-joining this specific battle."));
            return 1;
        }

        // 3. Check Persistent Cooldown
        if (cfg.cooldown != null && cfg.cooldown.enabled) {
            long persistentRemain = PlayerStatsService.getCooldownRemaining(player.getUUID(), cfg.name);
            if (persistentRemain > 0) {
                String msg = Lang.get("cooldown.active", "&c⚠ You are on cooldown for this boss! Please wait {time} before joining again.");
                player.sendSystemMessage(ColorTranslator.translateToComponent(prefix + " " + msg.replace("{time}", persistentRemain + "s")));
                return 1;
            }
        }

        // 4. Check Rank Requirement for Joining
        if (cfg.requireRank && cfg.minRank != null && !cfg.minRank.isEmpty()) {
            if (!RankManager.hasAchievedRank(player.getUUID(), cfg.minRank)) {
                String rankName = cfg.minRank;
                // Rank ids match case-insensitively. If no rank matches, the raw id is shown
                // instead of a display name.
                RankConfig.TitanRank targetRank = RankConfig.getRanks().stream().filter(r -> r.id.equalsIgnoreCase(cfg.minRank)).findFirst().orElse(null);
                if (targetRank != null) rankName = targetRank.name;
                player.sendSystemMessage(ColorTranslator.translateToComponent(prefix + " &cYou must be at least rank " + rankName + " &cto fight this boss!"));
                return 1;
            }
        }

        // nearest is reassigned in the search loop, so it cannot be captured by the lambda
        // directly. This final copy exists for the party callback.
        BossSpawner.TitanBoss finalNearest = nearest;

        // Fetch the player's party
        StorageProxy.getParty(player).thenAccept(party -> {
            // A missing party ends the join with no message.
            if (party == null) return;

            // 5. Validate battle rules
            if (TitanBattleRules.validate(player, party, cfg)) {
                return;
            }

            // 6. Check Max Players constraints. Each join fights its own clone, so the running
            // battles against this boss are those with one of its clones (or the boss) in them.
            List<BattleController> existing = player.getServer().getPlayerList().getPlayers().stream()
                    .map(BattleRegistry::getBattle).filter(Objects::nonNull).distinct()
                    .filter(bc -> TitanBattleRules.findTitanBoss(bc) == finalNearest).toList();
            if (!existing.isEmpty()) {
                // Only player participants count toward maxPlayer; the boss side is not counted.
                int playerCount = 0;
                for (BattleParticipant p : existing.stream().flatMap(bc -> bc.participants().stream()).toList()) {
                    if (p.isPlayer()) {
                        playerCount++;
                    }
                }

                // A maxPlayer of zero or less means no player limit.
                if (cfg.maxPlayer > 0 && playerCount >= cfg.maxPlayer
                        && !TitanBattleRules.validate(player, party, cfg)) {
                    // Check if they are a VIP due to Warrior Rank rule
                    if (!RankManager.hasAchievedRank(player.getUUID(), "warrior")) {
                        player.sendSystemMessage(ColorTranslator.translateToComponent(prefix + " &cThis battle has reached the maximum number of players (&e" + cfg.maxPlayer + "&c)."));
                        return;
                    } else {
                        player.sendSystemMessage(ColorTranslator.translateToComponent(prefix + " &b&lVIP! &7You have bypassed the player limit due to your &bWarrior &7rank!"));
                    }
                }
            }

            // 7. Check Boss Fee (only charge when starting a NEW battle, not joining an existing one)
            java.math.BigDecimal charged = java.math.BigDecimal.ZERO;
            if (existing.isEmpty() && cfg.fee != null && cfg.fee.enabled && cfg.fee.amount > 0) {
                // The fee is charged only when the boss has no battle yet. Joining an existing
                // battle is free.
                java.math.BigDecimal balance = party.getBalance();
                // A balance equal to the fee passes. With a fee of 500, a balance of 499.99 is
                // refused.
                if (balance.compareTo(java.math.BigDecimal.valueOf(cfg.fee.amount)) < 0) {
                    String msg = Lang.get("fee.insufficient_funds", "&c⚠ You need {amount} PokeDollars to join this battle! (Current: {balance})");
                    player.sendSystemMessage(ColorTranslator.translateToComponent(prefix + " " + msg.replace("{amount}", String.valueOf(cfg.fee.amount)).replace("{balance}", balance.toPlainString())));
                    return;
                }
                
                // Take the fee from the player's party balance
                party.take(java.math.BigDecimal.valueOf(cfg.fee.amount));
                charged = java.math.BigDecimal.valueOf(cfg.fee.amount);
                // By this point the fee has already been taken, before joinBattle runs. A battle
                // that the pre-battle checks refuse gives it back below.
                String chargedMsg = Lang.get("fee.charged", "&a💸 You have been charged {amount} PokeDollars to join the battle against {boss_name}!");
                player.sendSystemMessage(ColorTranslator.translateToComponent(prefix + " " + chargedMsg.replace("{amount}", String.valueOf(cfg.fee.amount)).replace("{boss_name}", finalNearest.displayName)));
            }

            // 8. Join the Battle
            if (!joinBattle(player, finalNearest, cfg, bossEntity, prefix)) {
                party.add(charged);
            }
        });

        return 1;
    }

    /**
     * Clones the active boss, spawns it, and starts a 1v1 battle with the player. Returns false
     * when the pre-battle checks refuse the battle.
     */
    private static boolean joinBattle(ServerPlayer player, BossSpawner.TitanBoss nearest, TitanBossConfig cfg,
                                    PixelmonEntity bossEntity, String prefix) {
        // Clone boss for PvE
        PixelmonEntity battleTarget = BossSpawner.createInstance(nearest, (ServerLevel) bossEntity.level());
        ((ServerLevel) bossEntity.level()).addFreshEntity(battleTarget);
        // Each join spawns its own clone at the shared boss's position. Players fight separate
        // copies while the shared boss entity stays out of battle.
        battleTarget.moveTo(bossEntity.getX(), bossEntity.getY(), bossEntity.getZ(),
                bossEntity.getYRot(), bossEntity.getXRot());

        // Create a 1v1 battle: Player vs Boss Clone (Titan Boss Battle)
        com.pixelmonmod.pixelmon.battles.controller.participants.PlayerParticipant p1 =
                new com.pixelmonmod.pixelmon.battles.controller.participants.PlayerParticipant(player);

        // Team one holds only the joining player, so each controller is a 1v1 against the clone.
        BattleParticipant[] teamOne = { p1 };
        BattleParticipant[] teamTwo = {
            new com.pixelmonmod.pixelmon.battles.controller.participants.WildPixelmonParticipant(battleTarget)
        };

        BattleController bc = new StandardBattleController(teamOne, teamTwo, player.serverLevel().registryAccess());

        // Run pre-battle checks and events before registering the battle
        if (BattleRegistry.performPreBattleChecksAndEvents(bc, teamOne, teamTwo)) {
            // The battle is registered and both cooldowns are set only when the pre-battle checks
            // pass. A refused start leaves the cooldowns unchanged.
            BattleRegistry.registerBattle(bc);
            bc.update();

            // Set a per-spawn cooldown for THIS player (prevents re-joining this specific spawn)
            nearest.setPerSpawnCooldown(player.getUUID(), cfg.playerJoinCooldown);

            // Also set the persistent cooldown if configured for this boss
            if (cfg.cooldown != null && cfg.cooldown.enabled) {
                // Persistent cooldowns are keyed by player UUID and boss name, the same key the
                // join check reads.
                PlayerStatsService.setCooldown(player.getUUID(), cfg.name, cfg.cooldown.seconds);
            }

            player.sendSystemMessage(ColorTranslator.translateToComponent(prefix + " &aYou have started a battle with &e" + nearest.displayName + "&a!"));

            // Force another update if the player is not yet registered as in battle
            if (!BattleRegistry.inBattle(player)) {
                // A second update runs only if the registry does not yet report the player as in
                // battle.
                bc.update();
            }
            return true;
        } else {
            // The unused clone is removed so refused starts leave no extra boss entity in the
            // world.
            battleTarget.discard();
            player.sendSystemMessage(ColorTranslator.translateToComponent(prefix + " &cUnable to start battle (failed pre-battle checks)."));
            return false;
        }
    }

    /**
     * Non-player sources, and setups where the node is unregistered, fall back to permission level
     * 4.
     */
    private static boolean hasPermission(CommandSourceStack src) {
        try {
            ServerPlayer player = src.getPlayerOrException();
            try {
                return PermissionAPI.getPermission(player, TITANS_JOIN);
            } catch (UnregisteredPermissionException e) {
                return src.hasPermission(4);
            }
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            return src.hasPermission(4);
        }
    }
}
