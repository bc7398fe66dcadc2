/*
 * Builds the player-facing /titans command tree with Brigadier. Each subcommand reads boss,
 * invader, damage, mastery, bounty and bestiary data from static managers and reports it in chat,
 * or first asks TitansNetwork to open a client screen. Access to the root goes through canUseRoot,
 * and each subcommand adds its own FeatureConfig flag check in a requires lambda, so a child is
 * usable only when every flag on its path is true. The flags are read each time a predicate runs,
 * not once at registration. The four bossName subcommands share suggestBossNames and resolve their
 * argument through BossSpawner.getBossByNameOrUuid before reading DamageService, TitanBossManager
 * or RewardService.
 */
package dev.calvizo.titans.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.calvizo.titans.boss.BossSpawner;
import dev.calvizo.titans.boss.TitanBossManager;
import dev.calvizo.titans.config.FeatureConfig;
import dev.calvizo.titans.config.Lang;
import dev.calvizo.titans.config.TitanBossConfig;
import dev.calvizo.titans.damage.DamageService;
import dev.calvizo.titans.rewards.RewardService;
import dev.calvizo.titans.scheduler.BossScheduler;
import dev.calvizo.titans.ui.DamageLogMenu;
import dev.calvizo.titans.util.ColorTranslator;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.exceptions.UnregisteredPermissionException;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

public class TitanPlayerCommand {

    /**
     * Boolean node "titans:use". Its default resolver grants it to players with permission level
     * 4. hasPermission queries it through PermissionAPI.
     */
    private static final PermissionNode<Boolean> TITANS_USE = new PermissionNode<>(
            ResourceLocation.fromNamespaceAndPath("titans", "use"),
            PermissionTypes.BOOLEAN,
            (player, uuid, ctx) -> player.hasPermissions(4)
    );

    /**
     * Registers the literal "titans" with every subcommand chained under it. The root's requires
     * gates the whole tree, so no child is reachable or suggested when canUseRoot is false.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("titans")
                .requires(TitanPlayerCommand::canUseRoot)

                .executes(ctx -> {
                    // getPlayerOrException throws CommandSyntaxException for a non-player source
                    // such as the console, and Brigadier reports that as the command error.
                    var player = ctx.getSource().getPlayerOrException();
                    // The "dashboard" screen key is paired with a runnable that only sends a chat
                    // line pointing at text subcommands. That runnable is what openOrFallback is
                    // given as the alternative to the screen.
                    dev.calvizo.titans.network.TitansNetwork.openOrFallback(player, "dashboard",
                            () -> player.sendSystemMessage(ColorTranslator.translateToComponent("&6&lTitans &7- use &e/titans activebosses&7, &e/titans dps&7, &e/titans leaderboard damage&7, &e/titans shop&7, or install the Titans Client UI for the full dashboard.")));
                    return 1;
                })

                .then(Commands.literal("status")
                        .requires(src -> FeatureConfig.invaders && FeatureConfig.invaderStatus)
                        .executes(ctx -> {
                            var player = ctx.getSource().getPlayerOrException();
                            // Same screen key and fallback menu as "invaders active", so "status"
                            // behaves as a shortcut. Its requires also checks both the invaders
                            // and invaderStatus flags.
                            dev.calvizo.titans.network.TitansNetwork.openOrFallback(player, "invaders", () -> dev.calvizo.titans.ui.InvaderStatusMenu.open(player));
                            return 1;
                        }))

                .then(Commands.literal("invaders")
                        .requires(src -> FeatureConfig.invaders)
                        .then(Commands.literal("active")
                                .requires(src -> FeatureConfig.invaderStatus)
                                .executes(ctx -> {
                                    var player = ctx.getSource().getPlayerOrException();
                                    // Reachable only when both FeatureConfig.invaders (on the
                                    // parent literal) and FeatureConfig.invaderStatus are true.
                                    dev.calvizo.titans.network.TitansNetwork.openOrFallback(player, "invaders", () -> dev.calvizo.titans.ui.InvaderStatusMenu.open(player));
                                    return 1;
                                }))
                        .then(Commands.literal("multipliers")
                                .requires(src -> FeatureConfig.punishments)
                                .executes(ctx -> {
                                    // All six multipliers are read into locals first. The
                                    // sendSuccess lambdas can only capture effectively final
                                    // values, and the numbers stay consistent with each other
                                    // within one run.
                                    double sell = dev.calvizo.titans.invader.PunishmentManager.getSellPriceMultiplier();
                                    double exp = dev.calvizo.titans.invader.PunishmentManager.getExpMultiplier();
                                    double leg = dev.calvizo.titans.invader.PunishmentManager.getLegendarySpawnMultiplier();
                                    double shiny = dev.calvizo.titans.invader.PunishmentManager.getShinySpawnMultiplier();
                                    double shop = dev.calvizo.titans.invader.PunishmentManager.getShopPriceMultiplier();
                                    double titan = dev.calvizo.titans.invader.PunishmentManager.getTitanStatMultiplier();
                                    
                                    // The false argument keeps these lines from being broadcast to
                                    // operators; only the caller sees them.
                                    ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&6&lInvader Multipliers:"), false);
                                    ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&e- Item Sell: &f" + sell + "x"), false);
                                    ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&e- XP Gain: &f" + exp + "x"), false);
                                    ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&e- Legendary Rate: &f" + leg + "x"), false);
                                    ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&e- Shiny Rate: &f" + shiny + "x"), false);
                                    ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&e- Shop Price: &f" + shop + "x"), false);
                                    ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&e- Titan Stats: &f" + titan + "x"), false);
                                    return 1;
                                }))
                        .then(Commands.literal("top")
                                .requires(src -> FeatureConfig.invaderLeaderboards)
                                .executes(ctx -> {
                                    // Asks for at most 10 entries. Ranks below are assigned in the
                                    // returned map's iteration order, so #1 is whichever entry
                                    // that map yields first.
                                    var top = dev.calvizo.titans.invader.InvaderLeaderboardService.getTopDamage(10);
                                    var source = ctx.getSource();
                                    source.sendSuccess(() -> ColorTranslator.translateToComponent("&d&l--- Invader Damage Leaderboard ---"), false);
                                    // Only the header line and "No data yet." are sent when there
                                    // are no entries.
                                    if (top.isEmpty()) {
                                        source.sendSuccess(() -> ColorTranslator.translateToComponent("&7No data yet."), false);
                                    } else {
                                        int rank = 1;
                                        for (var entry : top.entrySet()) {
                                            // Player names come from the leaderboard service
                                            // rather than the online player list, so offline
                                            // players can still appear by name.
                                            String name = dev.calvizo.titans.invader.InvaderLeaderboardService.getPlayerName(entry.getKey());
                                            // The text is built outside the lambda because rank
                                            // changes every iteration and could not be captured.
                                            // Example: third entry with value 1200 becomes "&6#3
                                            // &f<name> &7- &c1200 DMG".
                                            String line = "&6#" + rank + " &f" + name + " &7- &c" + entry.getValue() + " DMG";
                                            source.sendSuccess(() -> ColorTranslator.translateToComponent(line), false);
                                            rank++;
                                        }
                                    }
                                    return 1;
                                })
                        )
                        .then(Commands.literal("dps")
                                .requires(src -> FeatureConfig.damageLogs)
                                .executes(ctx -> {
                                    var player = ctx.getSource().getPlayerOrException();
                                    // Opens the same "damage" screen key as the root "dps"
                                    // command, but its alternative is DamageLogMenu.openForInvader
                                    // instead of DamageLogMenu.open.
                                    dev.calvizo.titans.network.TitansNetwork.openOrFallback(player, "damage", () -> DamageLogMenu.openForInvader(player));
                                    return 1;
                                }))
                        .then(Commands.literal("teleport")
                                .requires(src -> FeatureConfig.bossTeleport)
                                .then(Commands.argument("invaderName", StringArgumentType.greedyString())
                                        .suggests((ctx, builder) -> {
                                            // Suggestions are recomputed on each request from the
                                            // invaders that are active at that moment.
                                            dev.calvizo.titans.invader.InvaderSpawner.getActiveInvaderNames().forEach(builder::suggest);
                                            return builder.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            // invaderName is a greedy string, so names containing
                                            // spaces are taken whole; this is why it must be the
                                            // last argument.
                                            String name = StringArgumentType.getString(ctx, "invaderName");
                                            // Accepts either a display name or a UUID string. The
                                            // result is a BossSpawner.TitanBoss, the same type
                                            // used for bosses.
                                            var invOpt = dev.calvizo.titans.invader.InvaderSpawner.getInvaderByNameOrUuid(name);
                                            if (invOpt.isPresent()) {
                                                // The player is fetched only after a match, so a
                                                // non-player source naming an unknown invader gets
                                                // the failure message rather than an exception.
                                                net.minecraft.server.level.ServerPlayer player = ctx.getSource().getPlayerOrException();
                                                BossSpawner.TitanBoss inv = invOpt.get();
                                                // The level is cast to ServerLevel so teleportTo can
                                                // move the player across dimensions. Position, yaw
                                                // and pitch are copied from the invader entity.
                                                player.teleportTo((net.minecraft.server.level.ServerLevel) inv.entity.level(), inv.entity.getX(), inv.entity.getY(), inv.entity.getZ(), inv.entity.getYRot(), inv.entity.getXRot());
                                                // Broadcast is true here, so operators are also
                                                // informed of the teleport.
                                                ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aTeleported to invader: " + inv.displayName), true);
                                                return 1;
                                            } else {
                                                ctx.getSource().sendFailure(ColorTranslator.translateToComponent("&cNo active invader found with name: " + name));
                                                // Returns 0 on a miss, unlike most other branches in
                                                // this class, which return 1 even when nothing was
                                                // found.
                                                return 0;
                                            }
                                        })
                                )
                        )
                )

                .then(Commands.literal("mastery")
                        .requires(src -> FeatureConfig.mastery)
                        .executes(ctx -> {
                            var player = ctx.getSource().getPlayerOrException();
                            // When openCustomMenu reports true, the screen has been handled and
                            // the chat output below is skipped.
                            if (dev.calvizo.titans.network.TitansNetwork.openCustomMenu(player, "mastery")) return 1;
                            var m = dev.calvizo.titans.stats.MasteryManager.getMastery(player.getUUID());
                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&d&lTitan Mastery"), false);
                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&eUnspent Points: &f" + m.unspentPoints), false);
                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&eTotal Earned: &f" + m.totalPointsEarned), false);
                            // Percentages are computed only for display: level times 5 for
                            // offensive, times 3 for defensive, times 10 for utility. Example:
                            // offensivePower 4 shows "(+20% DMG)".
                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&cOffensive Power: &fLv. " + m.offensivePower + " &7(+" + (m.offensivePower * 5) + "% DMG)"), false);
                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&bDefensive Power: &fLv. " + m.defensivePower + " &7(-" + (m.defensivePower * 3) + "% Taken)"), false);
                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aUtility Loot: &fLv. " + m.utilityLoot + " &7(+" + (m.utilityLoot * 10) + "% Drop)"), false);
                            return 1;
                        }).then(Commands.literal("upgrade")
                            .then(Commands.argument("perk", StringArgumentType.word())
                                .suggests((c, b) -> { b.suggest("offensive"); b.suggest("defensive"); b.suggest("utility"); return b.buildFuture(); })
                                .executes(ctx -> {
                                    var p = ctx.getSource().getPlayerOrException();
                                    String perk = StringArgumentType.getString(ctx, "perk");
                                    // Always tries to spend exactly 1 point on the named perk. The
                                    // boolean result alone picks the success or failure message.
                                    if (dev.calvizo.titans.stats.MasteryManager.spendPoints(p.getUUID(), perk, 1)) {
                                        ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aSuccessfully upgraded " + perk + " mastery!"), false);
                                    } else {
                                        ctx.getSource().sendFailure(ColorTranslator.translateToComponent("&cNot enough mastery points. You need 1 point."));
                                    }
                                    // Returns 1 on both branches, so the command result does not
                                    // reflect whether the upgrade happened.
                                    return 1;
                                })
                            )
                        )
                )

                .then(Commands.literal("bounties")
                        .requires(src -> FeatureConfig.bounties)
                        .executes(ctx -> {
                            var player = ctx.getSource().getPlayerOrException();
                            // Same screen-first pattern as mastery: the chat listing runs only
                            // when the "bounties" screen is not opened.
                            if (dev.calvizo.titans.network.TitansNetwork.openCustomMenu(player, "bounties")) return 1;
                            var dailies = dev.calvizo.titans.stats.BountyManager.getDailies();
                            // Progress is keyed by bounty id for this player. Bounties the player
                            // has not touched simply have no entry.
                            var prog = dev.calvizo.titans.stats.BountyManager.getProgress(player.getUUID());
                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&6&lDaily Bounties"), false);
                            if (dailies.isEmpty()) ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&7No bounties available today."), false);
                            else {
                                for (var b : dailies) {
                                    // getOrDefault does not insert into prog. The fresh
                                    // BountyProgress is only used to format this one line.
                                    var bp = prog.getOrDefault(b.id, new dev.calvizo.titans.stats.BountyManager.BountyProgress());
                                    // Completed bounties show "[COMPLETED]". Otherwise current and
                                    // required amounts are shown, e.g. "[3/10]".
                                    String status = bp.completed ? "&a[COMPLETED]" : "&e[" + bp.currentAmount + "/" + b.requiredAmount + "]";
                                    ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&f- " + b.description + " " + status + " &7(Reward: " + b.rewardMasteryPoints + " MP)"), false);
                                }
                            }
                            return 1;
                        })
                )
                .then(Commands.literal("bestiary")
                        .requires(src -> FeatureConfig.bestiary)
                        .executes(ctx -> {
                            var player = ctx.getSource().getPlayerOrException();
                            // The chat listing below runs only when the "bestiary" screen is not
                            // opened.
                            if (dev.calvizo.titans.network.TitansNetwork.openCustomMenu(player, "bestiary")) return 1;
                            // Records are keyed by boss id, which is why each key is looked up in
                            // TitanBossManager for a display name.
                            var records = dev.calvizo.titans.stats.BestiaryManager.getPlayerRecords(player.getUUID());
                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&2&lTitan Bestiary"), false);
                            if (records.isEmpty()) {
                                ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&7You haven't fought any Titans yet."), false);
                            } else {
                                for (var entry : records.entrySet()) {
                                    var r = entry.getValue();
                                    String bossId = entry.getKey();
                                    var titanCfg = TitanBossManager.getBoss(bossId);
                                    // Falls back to the raw boss id when no config exists for it,
                                    // so records of removed bosses still print.
                                    String displayName = titanCfg != null ? titanCfg.name : bossId;
                                    ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&a" + displayName + " &8| &cKills: &f" + r.killCount + " &8| &cMax DMG: &f" + r.maxDamageDealt), false);
                                }
                            }
                            return 1;
                        })
                )
                .then(Commands.literal("activebosses")
                        .requires(src -> FeatureConfig.bossSpawning)
                        .executes(ctx -> {
                            var player = ctx.getSource().getPlayerOrException();
                            // The same "bosses" screen key is used by "find". Both commands print
                            // chat text only when that screen is not opened.
                            if (dev.calvizo.titans.network.TitansNetwork.openCustomMenu(player, "bosses")) return 1;
                            // getActiveBosses is called twice, once for the emptiness check and
                            // once for the listing.
                            if (BossSpawner.getActiveBosses().isEmpty()) {
                                ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&7No active bosses."), false);
                                return 1;
                            }
                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aActive bosses:"), false);
                            // One line per active boss in the map's iteration order, showing its
                            // shadowHp against maxShadowHp.
                            BossSpawner.getActiveBosses().forEach((uuid, boss) ->
                                    ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&f" + boss.displayName + " &7(Lv." + boss.level + ") - HP: " + boss.shadowHp + "/" + boss.maxShadowHp), false)
                            );
                            return 1;
                        })
                )


                .then(Commands.literal("info")
                        .requires(src -> FeatureConfig.bossSpawning)
                        .then(Commands.argument("bossName", StringArgumentType.greedyString())
                                .suggests(TitanPlayerCommand::suggestBossNames)
                                .executes(TitanPlayerCommand::infoBoss)))

                .then(Commands.literal("time")
                        .requires(src -> FeatureConfig.bossTimers)
                        .executes(ctx -> {
                            // A negative value signals that no next attempt is scheduled, and that
                            // case is reported before any arithmetic.
                            long ticks = BossScheduler.ticksUntilNext(ctx.getSource().getServer());
                            if (ticks < 0) {
                                ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&7Scheduler is disabled or not configured."), false);
                                return 1;
                            }
                            // Converts at 20 ticks per second with integer division. Example: 3725
                            // ticks gives 186 s, shown as "3m 6s".
                            long seconds = ticks / 20L;
                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aNext boss attempt in: &f" + (seconds / 60) + "m " + (seconds % 60) + "s"), false);
                            return 1;
                        }))

                .then(Commands.literal("top")
                        .requires(src -> FeatureConfig.damageLogs)
                        .then(Commands.argument("bossName", StringArgumentType.greedyString())
                                .suggests(TitanPlayerCommand::suggestBossNames)
                                .executes(TitanPlayerCommand::topDamage)))

                .then(Commands.literal("mydamage")
                        .requires(src -> FeatureConfig.damageLogs)
                        .then(Commands.argument("bossName", StringArgumentType.greedyString())
                                .suggests(TitanPlayerCommand::suggestBossNames)
                                .executes(TitanPlayerCommand::myDamage)))

                .then(Commands.literal("rewards")
                        .requires(src -> FeatureConfig.rewardSystem)
                        .then(Commands.argument("bossName", StringArgumentType.greedyString())
                                .suggests(TitanPlayerCommand::suggestBossNames)
                                .executes(TitanPlayerCommand::rewardsInfo)))

                .then(Commands.literal("find")
                        .requires(src -> FeatureConfig.qolRadar)
                        .executes(ctx -> {
                            var player = ctx.getSource().getPlayerOrException();
                            // Lists locations instead of stats, and skips any active boss whose
                            // entity is null.
                            if (dev.calvizo.titans.network.TitansNetwork.openCustomMenu(player, "bosses")) return 1;
                            if (BossSpawner.getActiveBosses().isEmpty()) {
                                ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&7No active bosses."), false);
                                return 1;
                            }
                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aBoss Locations:"), false);
                            BossSpawner.getActiveBosses().forEach((uuid, boss) -> {
                                if (boss.entity != null) {
                                    // The int casts truncate toward zero, so -12.7 becomes -12.
                                    // This string feeds both the message and the suggested /tp
                                    // command.
                                    String loc = (int) boss.entity.getX() + " " + (int) boss.entity.getY() + " " + (int) boss.entity.getZ();
                                    // Lang.component takes a key, a default template and
                                    // placeholder values. copy() yields a mutable component so
                                    // withStyle can attach the click and hover events.
                                    net.minecraft.network.chat.Component msg = Lang.component(
                                            "boss.location_line",
                                            "&f{boss_name} &7- {world} [{location}]",
                                            Map.of(
                                                    "boss_name", boss.displayName,
                                                    "world", boss.entity.level().dimension().location().toString(),
                                                    "location", loc
                                            )
                                    ).copy().withStyle(style -> style
                                            .withClickEvent(new net.minecraft.network.chat.ClickEvent(net.minecraft.network.chat.ClickEvent.Action.SUGGEST_COMMAND, "/tp " + loc))
                                            .withHoverEvent(new net.minecraft.network.chat.HoverEvent(net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT,
                                                    Lang.component("boss.location_hover", "&7Click to prepare teleport command!"))));
                                    // msg is built once per boss and captured by the supplier
                                    // unchanged.
                                    ctx.getSource().sendSuccess(() -> msg, false);
                                }
                            });
                            return 1;
                        }))
                .then(Commands.literal("dps")
                        .requires(src -> FeatureConfig.damageLogs)
                        .executes(ctx -> {
                            var player = ctx.getSource().getPlayerOrException();
                            // The general damage log. The invader variant lives under "invaders
                            // dps".
                            dev.calvizo.titans.network.TitansNetwork.openOrFallback(player, "damage", () -> DamageLogMenu.open(player));
                            return 1;
                        })));
    }

    /**
     * Suggests the display names of active bosses, skipping null entries, bosses without an entity
     * and bosses whose isAlive is false. Shared by info, top, mydamage and rewards.
     */
    private static CompletableFuture<Suggestions> suggestBossNames(
            CommandContext<CommandSourceStack> ctx,
            SuggestionsBuilder builder
    ) {
        for (BossSpawner.TitanBoss boss : BossSpawner.getActiveBosses().values()) {
            if (boss == null || boss.entity == null || !boss.isAlive()) continue;
            builder.suggest(boss.displayName);
        }
        // buildFuture completes at once, because all suggestions were added synchronously above.
        return builder.buildFuture();
    }

    /**
     * Resolves bossName to an active boss and prints one multi-line summary. A miss is reported
     * through sendSuccess and still returns 1.
     */
    private static int infoBoss(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "bossName");
        Optional<BossSpawner.TitanBoss> bossOpt = BossSpawner.getBossByNameOrUuid(name);
        if (bossOpt.isEmpty()) {
            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&cNo active boss found with that name or UUID."), false);
            return 1;
        }

        BossSpawner.TitanBoss boss = bossOpt.get();

        // Shield current and max HP are shown only when a shield is active; otherwise the text is
        // "None".
        String shieldInfo = (boss.activeShield != null)
                ? boss.activeShield.type + " [" + boss.getShieldCurrentHp() + "/" + boss.getShieldMaxHp() + "]"
                : "None";

        // Remaining lifetime is the despawn tick minus the server's current tick count. It can be
        // negative once that tick has passed.
        long ticksLeft = boss.despawnTick - ctx.getSource().getServer().getTickCount();
        // Clamping keeps the timer from showing negative values. Example: 600 ticks left gives 30
        // s; -30 ticks gives -1 from the division, clamped to 0.
        long seconds = Math.max(0, ticksLeft / 20L);

        // Embedded \n separators let one sendSuccess call carry every field as a single component.
        ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent(
                "&6Boss Info:\n" +
                       "&eName: &f" + boss.displayName + "\n" +
                       "&eSpecies: &f" + boss.speciesName + "\n" +
                       "&eLevel: &f" + boss.level + "\n" +
                       "&eHP: &f" + boss.shadowHp + "/" + boss.maxShadowHp + "\n" +
                       "&eShield: &f" + shieldInfo + "\n" +
                       "&eDespawn Timer: &f" + (seconds / 60) + "m " + (seconds % 60) + "s"
        ), false);

       return 1;
    }

    /**
     * Shows up to five players ranked by damage against the resolved boss. Damage is looked up by
     * the boss entity's UUID, not by boss id.
     */
    private static int topDamage(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "bossName");
        Optional<BossSpawner.TitanBoss> bossOpt = BossSpawner.getBossByNameOrUuid(name);
        if (bossOpt.isEmpty()) {
            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&cNo active boss found with that name or UUID."), false);
            return 1;
        }

        BossSpawner.TitanBoss boss = bossOpt.get();
        var dmgMap = DamageService.getDamageMapForBoss(boss.entity.getUUID());
        // Covers both a null map and an empty one, so a boss nobody has hit gets a message instead
        // of a bare header.
        if (dmgMap == null || dmgMap.isEmpty()) {
            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&cNo damage records for this boss."), false);
            return 1;
        }

        ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&6Top Damage:"), false);

        // Sorts entries by damage, highest first, and keeps the first five. The explicit type
        // witness makes the comparator work on UUID keys with Long values.
        dmgMap.entrySet().stream()
                .sorted(Map.Entry.<UUID, Long>comparingByValue().reversed())
                .limit(5)
                .forEach(entry -> {
                    // Uses the online player's name when they are connected, otherwise falls back
                    // to the UUID string.
                    String playerName = Optional.ofNullable(ctx.getSource().getServer().getPlayerList().getPlayer(entry.getKey()))
                            .map(p -> p.getName().getString())
                            .orElse(entry.getKey().toString());
                    ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&e" + playerName + ": &f" + entry.getValue()), false);
                });

        return 1;
    }

    /**
     * Declares CommandSyntaxException because getPlayerOrException can throw it when the source is
     * not a player.
     */
    private static int myDamage(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String name = StringArgumentType.getString(ctx, "bossName");
        Optional<BossSpawner.TitanBoss> bossOpt = BossSpawner.getBossByNameOrUuid(name);
        if (bossOpt.isEmpty()) {
            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&cNo active boss found with that name or UUID."), false);
            return 1;
        }

        BossSpawner.TitanBoss boss = bossOpt.get();
        // The boss lookup runs first, so a non-player with an unknown boss name gets the not-found
        // message rather than an error.
        UUID playerId = ctx.getSource().getPlayerOrException().getUUID();
        // Returns the caller's damage against this boss entity's UUID and prints it as is.
        long dmg = DamageService.getDamageForPlayer(boss.entity.getUUID(), playerId);

        ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aYour damage: &f" + dmg), false);
        return 1;
    }

    /**
     * Lists the reward commands configured for the resolved boss's id, as produced by
     * RewardService.resolveRewardList.
     */
    private static int rewardsInfo(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "bossName");
        Optional<BossSpawner.TitanBoss> bossOpt = BossSpawner.getBossByNameOrUuid(name);
        if (bossOpt.isEmpty()) {
            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&cNo active boss found with that name or UUID."), false);
            return 1;
        }

        BossSpawner.TitanBoss boss = bossOpt.get();
        // Config lookup uses boss.bossId, the config key, rather than the display name that was
        // typed.
        TitanBossConfig cfg = TitanBossManager.getBoss(boss.bossId);

        List<TitanBossConfig.RewardEntry> rewards = RewardService.resolveRewardList(cfg);

        // Either a missing config or an empty reward list produces the same message.
        if (cfg == null || rewards.isEmpty()) {
            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&cNo rewards defined for this boss."), false);
            return 1;
        }

        ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&6Potential Rewards:"), false);
        // Walks three levels: each entry's rewards, then each reward's commands. Only the command
        // strings are printed, one line per command.
        rewards.forEach(cond -> cond.rewards.forEach(reward ->
                reward.commands.forEach(cmd -> ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&7- " + cmd), false))
        ));
        return 1;
    }

    /**
     * Players are checked against TITANS_USE through PermissionAPI. If the node was never
     * registered, PermissionAPI throws and level 4 is required instead. Non-player sources fail
     * getPlayerOrException and also need level 4.
     */
    private static boolean hasPermission(CommandSourceStack src) {
        try {
            var player = src.getPlayerOrException();
            try {
                return PermissionAPI.getPermission(player, TITANS_USE);
            } catch (UnregisteredPermissionException e) {
                return src.hasPermission(4);
            }
        } catch (CommandSyntaxException e) {
            return src.hasPermission(4);
        }
    }

    /**
     * Grants root access on either path: player commands enabled and TITANS_USE granted, or admin
     * commands enabled and the admin permission check passing. With both flags off, the whole tree
     * is hidden from everyone.
     */
    private static boolean canUseRoot(CommandSourceStack src) {
        return (FeatureConfig.playerCommands && hasPermission(src))
                || (FeatureConfig.adminCommands && TitanAdminCommand.hasPermission(src));
    }
}
