/*
 * Builds one /titans admin command tree on Brigadier that reads and changes the mod's shared
 * static state: invader heat, invasion events, invaders, bosses and their shields, the boss and
 * invader schedulers, parties, player cooldowns and damage multipliers. Each branch is gated by a
 * requires() predicate built from hasPermission, the global FeatureConfig.adminCommands switch
 * and, for most branches, one feature flag read at the moment the predicate runs. Executors parse
 * their arguments, call the static managers directly and report with sendSuccess or sendFailure.
 * The boss subcommands share BossSpawner.getBossByNameOrUuid for lookup, change shadowHp or shield
 * fields in place, then call updateBar.
 */
package dev.calvizo.titans.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.calvizo.titans.boss.BossSpawner;
import dev.calvizo.titans.boss.TitanBossLoader;
import dev.calvizo.titans.boss.TitanBossManager;
import dev.calvizo.titans.config.FeatureConfig;
import dev.calvizo.titans.config.Lang;
import dev.calvizo.titans.config.ShieldConfig;
import dev.calvizo.titans.invader.InvaderManager;
import dev.calvizo.titans.invader.InvaderScheduler;
import dev.calvizo.titans.invader.InvaderSpawner;
import dev.calvizo.titans.invader.InvasionEventManager;
import dev.calvizo.titans.invader.PanicManager;
import dev.calvizo.titans.invader.PunishmentManager;
import dev.calvizo.titans.party.PartyManager;
import dev.calvizo.titans.party.PartyStorage;
import dev.calvizo.titans.scheduler.BossScheduler;
import dev.calvizo.titans.stats.PlayerStatsService;
import dev.calvizo.titans.util.ColorTranslator;
import dev.calvizo.titans.webhook.WebhookConfig;
import dev.calvizo.titans.webhook.WebhookManager;
import dev.calvizo.titans.webhook.WebhookPayload;
import dev.calvizo.titans.webhook.WebhookService;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.exceptions.UnregisteredPermissionException;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

/**
 * Unified /titans admin command, including:
 * - Invader & panic management
 * - Boss & scheduler management
 * - Party admin tools
 * - Multiplier admin tools
 * - Debug & performance helpers
 *
 * Permission node: titans.admin (defaults to OP level 4)
 */
public class TitanAdminCommand {

    // Permission node: titans.admin
    private static final PermissionNode<Boolean> TITANS_ADMIN = new PermissionNode<>(
            ResourceLocation.fromNamespaceAndPath("titans", "admin"),
            PermissionTypes.BOOLEAN,
            (player, uuid, contexts) -> player.hasPermissions(4) // default behavior
    );

    /**
     * Adds the whole tree to the dispatcher in one register call. Nodes nest through then(): a
     * literal or argument only runs its executes() when the parse reaches it. A node that has both
     * executes() and a child, such as "clear", "value" or "player", also runs on its own. Most
     * executors return 1 for success and 0 after sendFailure, so callers that count results can
     * tell the two apart.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The root requirement applies to every path under /titans, because Brigadier checks each
        // node's requirement while parsing. The repeated adminEnabled or adminFeature checks on
        // children therefore only add a feature flag, or restate the root check.
        dispatcher.register(Commands.literal("titans")
                .requires(TitanAdminCommand::adminEnabled)

                // --- Invader / Panic / Event commands ---
                .then(Commands.literal("invaders")
                        .requires(src -> adminFeature(src, FeatureConfig.invaders))

                        .then(Commands.literal("panic")
                                .requires(src -> adminFeature(src, FeatureConfig.panicSystem))
                                .then(Commands.literal("set")
                                        .then(Commands.argument("level", IntegerArgumentType.integer(0, 100))
                                                .executes(ctx -> {
                                                    // IntegerArgumentType.integer(0, 100) rejects values
                                                    // outside 0..100 while parsing, so this executor
                                                    // only sees levels in that range.
                                                    int level = IntegerArgumentType.getInteger(ctx, "level");
                                                    // Admin sets heat by instantly dropping current and increasing to new value
                                                    PanicManager.decreaseHeat(100);
                                                    // The existing order is required: the drop by 100
                                                    // has to run before the increase, so that the
                                                    // increase starts from the lowered value and not
                                                    // from whatever heat was there before. Swapping the
                                                    // two calls would leave heat at or near its floor.
                                                    PanicManager.increaseHeat(level);
                                                    // The second argument of sendSuccess is true for
                                                    // every state-changing subcommand, so the feedback
                                                    // can also be relayed to other operators and logged.
                                                    // Read-only queries such as "get" pass false.
                                                    ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aGlobal Heat Level set to " + level + "%"), true);
                                                    return 1;
                                                })))
                                .then(Commands.literal("get")
                                        .executes(ctx -> {
                                            // The heat level is read inside the supplier, which
                                            // runs when the message is built, not when the command
                                            // tree is registered.
                                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&eGlobal Heat Level is currently: &c" + PanicManager.getHeatLevel() + "%"), false);
                                            return 1;
                                        })))

                        .then(Commands.literal("event")
                                .requires(src -> adminFeature(src, FeatureConfig.invasionEvents))
                                .then(Commands.literal("list")
                                        .executes(ctx -> {
                                            // Only events that InvasionEventManager reports as
                                            // active right now are listed, not every configured
                                            // event.
                                            List<InvasionEventManager.InvasionEventConfig> active = InvasionEventManager.getActiveEvents();
                                            // An empty list produces a single grey notice and no
                                            // header line.
                                            if (active.isEmpty()) {
                                                ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&7No invasion events currently active."), false);
                                            } else {
                                                ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aActive Invasion Events:"), false);
                                                for (InvasionEventManager.InvasionEventConfig ev : active) {
                                                    // One line per event. The targeted invader ids are
                                                    // joined with ", ". An empty target list prints
                                                    // "(Targets: )".
                                                    ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&e- " + ev.name + " &7(Targets: " + String.join(", ", ev.targetInvaders) + ")"), false);
                                                }
                                            }
                                            return 1;
                                        })))

                        .then(Commands.literal("spawn")
                                .requires(src -> adminFeature(src, FeatureConfig.invaders))
                                .then(Commands.argument("invaderId", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            // Tab completion offers every configured invader id.
                                            // The argument itself is a single Brigadier word.
                                            InvaderManager.getIds().forEach(builder::suggest);
                                            return builder.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            String id = StringArgumentType.getString(ctx, "invaderId");
                                            // The executor sends no feedback of its own and
                                            // returns 1 whatever the spawner does. Any message
                                            // about the spawn has to come from InvaderSpawner.
                                            InvaderSpawner.spawnInvader(ctx.getSource().getServer(), id); 
                                            return 1;
                                        })))

                        .then(Commands.literal("despawn")
                                .requires(src -> adminFeature(src, FeatureConfig.invaders))
                                .then(Commands.argument("invaderName", StringArgumentType.greedyString())
                                        .suggests((ctx, builder) -> {
                                            // Suggestions come from invaders currently alive, not
                                            // from configured ids. The argument is greedy, so it
                                            // takes the rest of the input and names that contain
                                            // spaces can be typed.
                                            InvaderSpawner.getActiveInvaderNames().forEach(builder::suggest);
                                            return builder.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            String name = StringArgumentType.getString(ctx, "invaderName");
                                            // The boolean from despawnInvader alone decides the
                                            // branch. The failure text says the argument may be a
                                            // name or a UUID string.
                                            boolean found = InvaderSpawner.despawnInvader(name);
                                            if (found) {
                                                ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&cDespawned invader: " + name), true);
                                            } else {
                                                ctx.getSource().sendFailure(ColorTranslator.translateToComponent("&cNo active invader found with name or UUID: " + name));
                                                // Returning 0 after sendFailure marks the command as
                                                // unsuccessful for callers that check the result,
                                                // such as command blocks.
                                                return 0;
                                            }
                                            return 1;
                                        })))

                        .then(Commands.literal("clear")
                                .requires(src -> adminFeature(src, FeatureConfig.punishments))
                                .then(Commands.argument("invaderName", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            String name = StringArgumentType.getString(ctx, "invaderName");
                                            // Both the punishments and the rewards tied to the
                                            // invader name are cleared. The same name string is
                                            // passed to both calls.
                                            PunishmentManager.clearForInvader(name);
                                            // The reward clear runs even if the invader had no
                                            // punishments. Neither call's outcome is checked
                                            // before success is reported.
                                            PunishmentManager.clearRewards(name);
                                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aCleared punishments/rewards for invader: " + name), true);
                                            return 1;
                                        }))
                                .executes(ctx -> {
                                    // "clear" with no name is its own executes() on the literal.
                                    // It clears every punishment and then calls clearRewards with
                                    // null, where the named branch passes a name.
                                    PunishmentManager.clearAllPunishments();
                                    PunishmentManager.clearRewards(null);
                                    ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aForce-cleared ALL active punishments and rewards."), true);
                                    return 1;
                                }))

                        .then(Commands.literal("list")
                                .requires(src -> adminFeature(src, FeatureConfig.invaders))
                                .executes(ctx -> {
                                    // The list comes from the configured ids, not from live
                                    // invaders. Use "despawn" tab completion to see the live ones.
                                    ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&dAvailable Invaders: &f"
                                            + String.join(", ", InvaderManager.getIds())), false);
                                    return 1;
                                }))

                        .then(Commands.literal("reload")
                                .requires(src -> adminFeature(src, FeatureConfig.invaders))
                                .executes(ctx -> {
                                    // Invader definitions are reloaded first and the scheduler
                                    // second, in separate calls. The reply only confirms that both
                                    // calls returned.
                                    InvaderManager.loadAll();
                                    InvaderScheduler.load();
                                    ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aReloaded invader and scheduler configurations."), true);
                                    return 1;
                                }))

                        .then(Commands.literal("scheduler")
                                .requires(src -> adminFeature(src, FeatureConfig.invaderScheduler))
                                .then(Commands.literal("next")
                                        .executes(ctx -> {
                                            // Ticks left until the next attempt. Example: 3000
                                            // ticks, at 20 ticks per second, is 150 s and prints
                                            // "2m 30s".
                                            long diff = InvaderScheduler.getTicksUntilNext(ctx.getSource().getServer());
                                            // Zero or a negative count means the next attempt is
                                            // already due, so IMMEDIATE is printed instead of a
                                            // countdown.
                                            if (diff <= 0) {
                                                ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&eInvader scheduler attempt: &bIMMEDIATE"), false);
                                            } else {
                                                // Integer division drops partial seconds, and the
                                                // minute and second split below floors as well. For
                                                // example, 1219 ticks gives 60 s and prints "1m 0s".
                                                long sec = diff / 20;
                                                ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&eNext invader scheduler attempt in: &b"
                                                        + (sec / 60) + "m " + (sec % 60) + "s"), false);
                                            }
                                            return 1;
                                        })))
                )

                // --- Boss / scheduler / party / multiplier / debug ---
                .then(Commands.literal("despawn")
                        .requires(src -> adminFeature(src, FeatureConfig.bossSpawning))
                        .then(Commands.argument("bossName", StringArgumentType.greedyString())
                                .suggests(TitanAdminCommand::suggestBossNames)
                                .executes(ctx -> {
                                    // greedyString takes the rest of the line, so display names
                                    // containing spaces can be given without quotes.
                                    String name = StringArgumentType.getString(ctx, "bossName");
                                    // One lookup handles both a display name and a UUID string.
                                    // Heal, damage and the shield subcommands use the same call.
                                    Optional<BossSpawner.TitanBoss> bossOpt = BossSpawner.getBossByNameOrUuid(name);
                                    if (bossOpt.isPresent()) {
                                        BossSpawner.TitanBoss boss = bossOpt.get();
                                        // endBoss receives both the entity's UUID and the boss
                                        // record, so boss.entity is read here to get that UUID.
                                        BossSpawner.endBoss(ctx.getSource().getServer(), boss.entity.getUUID(), boss);
                                        // The message is built after endBoss returns, using the
                                        // displayName still held in the local boss record.
                                        ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&cDespawned boss: " + boss.displayName), true);
                                    } else {
                                        ctx.getSource().sendFailure(ColorTranslator.translateToComponent("&cNo active boss found with name or UUID: " + name));
                                        // A missing boss sends a failure and returns 0 without
                                        // changing any state.
                                        return 0;
                                    }
                                    return 1;
                                })))

                .then(Commands.literal("list")
                        .requires(TitanAdminCommand::adminEnabled)
                        .executes(ctx -> {
                            // This prints configured boss ids from TitanBossManager. Live bosses
                            // and their HP are shown by "debug" instead.
                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aAvailable bosses: &f"
                                    + String.join(", ", TitanBossManager.getIds())), false);
                            return 1;
                        }))

                .then(Commands.literal("webhooktest")
                        .requires(src -> adminFeature(src, FeatureConfig.webhooks))
                        .executes(ctx -> {
                            // The config can be null, and that case is handled in the same guard
                            // as a disabled or blank URL.
                            WebhookConfig wc = WebhookManager.getConfig();
                            // All four conditions lead to the same failure. With the null check
                            // first, the later field reads never run on a null config.
                            if (wc == null || !wc.enabled || wc.webhookUrl == null || wc.webhookUrl.isBlank()) {
                                ctx.getSource().sendFailure(ColorTranslator.translateToComponent("&cWebhook not configured or disabled."));
                                return 0;
                            }
                            // Fixed sample values fill the placeholders that the spawn title and
                            // description templates may reference. There are nine pairs here.
                            // Map.of accepts at most ten, so more than one extra key would need
                            // Map.ofEntries. The resulting map is immutable.
                            Map<String, String> vars = Map.of(
                                    "boss_name", "TestBoss",
                                    "species", "pikachu",
                                    "level", "100",
                                    "hp", "5000",
                                    "world", "overworld",
                                    "x", "0", "y", "64", "z", "0",
                                    "recommended_party", "4"
                            );
                            // The payload is built from the configured boss-spawn title and
                            // description plus the sample variables, and is passed straight to
                            // WebhookService.send. No result of send is examined before success is
                            // reported.
                            WebhookService.send(WebhookPayload.build(
                                    wc.bossSpawnTitle,
                                    wc.bossSpawnDescription,
                                    vars
                            ));
                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aSent test webhook."), true);
                            return 1;
                        }))

                .then(Commands.literal("template")
                        .requires(TitanAdminCommand::adminEnabled)
                        .then(Commands.argument("fileName", StringArgumentType.word())
                                .executes(ctx -> {
                                    String fileName = StringArgumentType.getString(ctx, "fileName");
                                    // fileName is a Brigadier word, limited to letters, digits and
                                    // _ - . +, so it contains no path separator. ".json" is always
                                    // appended. The path is relative to the server's working
                                    // directory, in the folder bosses load from.
                                    Path path = Path.of("config", "titans", "titans", fileName + ".json");
                                    // mkdirs creates config/titans/titans and any missing parents
                                    // under the working directory. Its boolean result is ignored,
                                    // and it is also false when the folder already exists.
                                    path.getParent().toFile().mkdirs();
                                    // The example config is written to the computed path. What
                                    // happens when a file with that name already exists is left to
                                    // TitanBossLoader.
                                    TitanBossLoader.generateExampleConfig(path);
                                    // The printed path is built from the same fileName, so it
                                    // matches the Path above, with "/" as the separator.
                                    ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aGenerated template config at config/titans/titans/" + fileName + ".json"), true);
                                    return 1;
                                })))

                .then(Commands.literal("monitor")
                        .requires(TitanAdminCommand::adminEnabled)
                        .executes(ctx -> {
                            // &8 is dark grey and &m is strikethrough, so the dashes render as a
                            // solid rule that frames the monitor block.
                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&8&m---------------------------------------"), false);
                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&b&lTitans Performance Monitor"), false);
                            
                            // Count active bosses
                            Map<UUID, BossSpawner.TitanBoss> bosses = BossSpawner.getActiveBosses();
                            // Counts live boss records in the shared BossSpawner map at the moment
                            // the command runs.
                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&fActive Bosses: &e" + bosses.size()), false);
                            
                            // Count active minions and pylons across all active invaders
                            int totalMinions = 0;
                            int totalPylons = 0;
                            
                            // Walks every active invader state in the shared STATES map and adds
                            // up the sizes of their minion and pylon collections. With no active
                            // invaders, both totals stay 0.
                            for (InvaderSpawner.ActiveInvaderState state : InvaderSpawner.STATES.values()) {
                                totalMinions += state.activeMinions.size();
                                totalPylons += state.activePylons.size();
                            }
                            
                            // The totals are copied into new locals because a lambda can only
                            // capture effectively final variables. totalMinions and totalPylons
                            // are reassigned in the loop and cannot be used inside the suppliers
                            // directly.
                            String mMsg = "&fActive Minions: &c" + totalMinions;
                            String pMsg = "&fActive Pylons: &b" + totalPylons;
                            
                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent(mMsg), false);
                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent(pMsg), false);
                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&8&m---------------------------------------"), false);
                            return 1;
                        }))

                .then(Commands.literal("toggle")
                        .requires(TitanAdminCommand::adminEnabled)
                        .then(Commands.argument("feature", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // Suggestions list the names FeatureConfig accepts. The
                                    // argument is a single word.
                                    FeatureConfig.featureNames().forEach(builder::suggest);
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> {
                                    String feature = StringArgumentType.getString(ctx, "feature");
                                    try {
                                        // The state is read before toggling, so that the new state
                                        // can be reported as !current without a second lookup.
                                        boolean current = FeatureConfig.isEnabled(feature);
                                        // toggle returns false for a name it does not recognise.
                                        // That is turned into an exception so that an unknown name
                                        // and any exception thrown by isEnabled or toggle share
                                        // the one failure path below.
                                        boolean ok = FeatureConfig.toggle(feature);
                                        if (!ok) throw new IllegalArgumentException(feature);
                                        // Example: if "bossShields" was true, current is true, and
                                        // after a successful toggle the message reports state
                                        // "false".
                                        boolean next = !current;
                                        // Lang.component takes a key, fallback text and
                                        // placeholder values. {feature} and {state} are filled
                                        // from the map.
                                        ctx.getSource().sendSuccess(() ->
                                                Lang.component("features.toggled", "&aToggled feature &e{feature} &ato &e{state}&a!",
                                                        Map.of("feature", feature, "state", String.valueOf(next))), true);
                                    } catch (Exception e) {
                                        // Any exception in the try block, not only the one thrown
                                        // for a false toggle result, produces this invalid-name
                                        // message.
                                        ctx.getSource().sendFailure(Lang.component("features.invalid", "&cInvalid feature name. Check spelling."));
                                    }
                                    return 1;
                                })))

                .then(Commands.literal("scheduler")
                        .requires(src -> adminFeature(src, FeatureConfig.bossScheduler))
                        .then(Commands.literal("toggle")
                                .executes(ctx -> {
                                    // toggle flips the scheduler. The message then calls
                                    // isEnabled, so it shows the state after the flip.
                                    BossScheduler.toggle();
                                    ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aScheduler is now: " +
                                            (BossScheduler.isEnabled() ? "&2ENABLED" : "&4DISABLED")), true);
                                    return 1;
                                }))
                        .then(Commands.literal("next")
                                .executes(ctx -> {
                                    // A negative value is treated as "not running" and ends with a
                                    // failure. Zero passes through and prints "0s".
                                    long ticksLeft = BossScheduler.ticksUntilNext(ctx.getSource().getServer());
                                    if (ticksLeft < 0) {
                                        ctx.getSource().sendFailure(ColorTranslator.translateToComponent("&cScheduler not running."));
                                        return 0;
                                    }
                                    // Only whole seconds are printed, with no minute split. For
                                    // example, 3000 ticks prints "Next attempt in 150s".
                                    long sec = ticksLeft / 20;
                                    ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aNext attempt in " + sec + "s"), false);
                                    return 1;
                                })))

                .then(Commands.literal("heal")
                        .requires(src -> adminFeature(src, FeatureConfig.bossSpawning))
                        .then(Commands.argument("bossName", StringArgumentType.string())
                                .suggests(TitanAdminCommand::suggestBossNames)
                                .executes(ctx -> healBoss(ctx, "full"))
                                .then(Commands.argument("amount", StringArgumentType.word())
                                        .executes(ctx -> healBoss(ctx, StringArgumentType.getString(ctx, "amount"))))))

                .then(Commands.literal("damage")
                        .requires(src -> adminFeature(src, FeatureConfig.bossSpawning))
                        .then(Commands.argument("bossName", StringArgumentType.string())
                                .suggests(TitanAdminCommand::suggestBossNames)
                                .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                        .executes(TitanAdminCommand::damageBoss))))

                .then(Commands.literal("shieldinfo")
                        .requires(src -> adminFeature(src, FeatureConfig.bossSpawning && FeatureConfig.bossShields))
                        .then(Commands.argument("bossName", StringArgumentType.greedyString())
                                .suggests(TitanAdminCommand::suggestBossNames)
                                .executes(TitanAdminCommand::shieldInfo)))
                .then(Commands.literal("breakshield")
                        .requires(src -> adminFeature(src, FeatureConfig.bossSpawning && FeatureConfig.bossShields))
                        .then(Commands.argument("bossName", StringArgumentType.greedyString())
                                .suggests(TitanAdminCommand::suggestBossNames)
                                .executes(TitanAdminCommand::breakShield)))
                .then(Commands.literal("addshield")
                        .requires(src -> adminFeature(src, FeatureConfig.bossSpawning && FeatureConfig.bossShields))
                        .then(Commands.argument("bossName", StringArgumentType.string())
                                .suggests(TitanAdminCommand::suggestBossNames)
                                .then(Commands.argument("type", StringArgumentType.word())
                                        .then(Commands.argument("hpThreshold", IntegerArgumentType.integer(1))
                                                .then(Commands.argument("hp", IntegerArgumentType.integer(1))
                                                        .executes(TitanAdminCommand::addShield))))))
                .then(Commands.literal("resetcooldown")
                        .requires(TitanAdminCommand::adminEnabled)
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> {
                                    // The player argument accepts a name or selector that resolves
                                    // to exactly one online player.
                                    ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
                                    // Reset ALL cooldowns for this player
                                    PlayerStatsService.resetAllCooldowns(player.getUUID());
                                    // Also reset join cooldown
                                    BossSpawner.resetJoinCooldown(player.getUUID());
                                    // With only a player given, all stat cooldowns and the join
                                    // cooldown are cleared for that player's UUID.
                                    ctx.getSource().sendSuccess(() ->
                                            ColorTranslator.translateToComponent("&aReset ALL Titan cooldowns for player &e" +
                                                    player.getGameProfile().getName()), true);
                                    return 1;
                                })
                                .then(Commands.argument("bossId", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            TitanBossManager.getIds().forEach(builder::suggest);
                                            return builder.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            // The player is re-read from the context, because this
                                            // is a separate executor on the deeper bossId node.
                                            ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
                                            String bossId = StringArgumentType.getString(ctx, "bossId");
                                            dev.calvizo.titans.config.TitanBossConfig cfg = TitanBossManager.getBoss(bossId);
                                            // The cooldown key is the config's name when the id is
                                            // known, otherwise the raw id. For example, an unknown
                                            // id "foo" resets the key "foo" unchanged.
                                            String key = cfg != null ? cfg.name : bossId;
                                            // Only the cooldown under this single key is cleared.
                                            // The join cooldown is reset on the next line in this
                                            // branch too.
                                            PlayerStatsService.resetCooldown(player.getUUID(), key);
                                            // Also reset join cooldown
                                            BossSpawner.resetJoinCooldown(player.getUUID());
                                            ctx.getSource().sendSuccess(() ->
                                                    ColorTranslator.translateToComponent("&aReset cooldown for boss &e" + key + " &a(and join cooldown) for player &e" +
                                                            player.getGameProfile().getName()), true);
                                            return 1;
                                        }))))

                .then(Commands.literal("party")
                        .requires(src -> adminFeature(src, FeatureConfig.partySystem))
                        .then(Commands.literal("list")
                                .executes(ctx -> {
                                    // The source is captured in a local so that the forEach lambda
                                    // below can send one line per party.
                                    var src = ctx.getSource();
                                    // The count and the listing each call getAllParties
                                    // separately.
                                    int count = PartyManager.getAllParties().size();
                                    src.sendSuccess(() -> ColorTranslator.translateToComponent(
                                            "&b[Parties] &7There are &a" + count + " &7active parties:"
                                    ), false);
                                    // UUID.toString is always 36 characters, so substring(0, 8) is
                                    // safe and shows the first hex group of the leader's UUID.
                                    PartyManager.getAllParties().values().forEach(party ->
                                            src.sendSuccess(() -> ColorTranslator.translateToComponent(
                                                    "&f• &e" + party.getName()
                                                            + " &7(Leader: &b" + party.getLeader().toString().substring(0, 8)
                                                            + "&7, Members: &a" + party.getMembers().size() + "&7)"
                                            ), false));
                                    return 1;
                                })
                        )
                        .then(Commands.literal("info")
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            var src = ctx.getSource();
                                            String name = StringArgumentType.getString(ctx, "name");
                                            // Party names are matched case-insensitively, and the
                                            // first match wins. If two parties differ only in
                                            // case, map iteration order decides which one is
                                            // shown.
                                            var party = PartyManager.getAllParties().values().stream()
                                                    .filter(p -> p.getName().equalsIgnoreCase(name))
                                                    .findFirst().orElse(null);

                                            // A missing party ends with a failure and 0, before
                                            // any line is printed.
                                            if (party == null) {
                                                src.sendFailure(ColorTranslator.translateToComponent("&cNo party found with that name."));
                                                return 0;
                                            }

                                            // The header and the following lines are sent as
                                            // separate messages, one property each.
                                            src.sendSuccess(() -> ColorTranslator.translateToComponent(
                                                    "&b-----[ &eParty Info: &f" + party.getName() + " &b]-----"
                                            ), false);
                                            // Here the leader is printed as the full UUID, unlike
                                            // the shortened form in "list".
                                            src.sendSuccess(() -> ColorTranslator.translateToComponent(
                                                    "&7Leader: &a" + party.getLeader()), false);
                                            src.sendSuccess(() -> ColorTranslator.translateToComponent(
                                                    "&7Members: &f" + party.getMembers().size()), false);
                                            // The total damage shown is the value "resetdamage"
                                            // sets back to 0.
                                            src.sendSuccess(() -> ColorTranslator.translateToComponent(
                                                    "&7Total Damage: &c" + party.getTotalDamage()), false);
                                            src.sendSuccess(() -> ColorTranslator.translateToComponent(
                                                    "&7Locked In Boss Fight: &e" + party.isLockedInBossFight()), false);
                                            src.sendSuccess(() -> ColorTranslator.translateToComponent(
                                                    "&b-----------------------------------------"), false);
                                            return 1;
                                        })
                                )
                        )
                        .then(Commands.literal("resetdamage")
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            // Matches parties by name in the same
                                            // case-insensitive, first-match way as "info".
                                            var src = ctx.getSource();
                                            String name = StringArgumentType.getString(ctx, "name");

                                            // The whole remaining input is taken as the name, so
                                            // names with spaces work here.
                                            var party = PartyManager.getAllParties().values().stream()
                                                    .filter(p -> p.getName().equalsIgnoreCase(name))
                                                    .findFirst().orElse(null);

                                            // Nothing is changed or saved when no party matches.
                                            if (party == null) {
                                                src.sendFailure(ColorTranslator.translateToComponent("&cParty not found."));
                                                return 0;
                                            }

                                            // The total is set to 0, stored with markDirty() and
                                            // then written through PartyStorage.save(), the same
                                            // as the other party edits.
                                            party.setTotalDamage(0L);
                                            party.markDirty();
                                            PartyStorage.save();

                                            // Success is reported only after the save call
                                            // returns.
                                            src.sendSuccess(() -> ColorTranslator.translateToComponent(
                                                    "&aReset total damage for party &e" + party.getName()), true);
                                            return 1;
                                        })
                                )
                        )
                        .then(Commands.literal("disband")
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            var src = ctx.getSource();
                                            String name = StringArgumentType.getString(ctx, "name");

                                            // Same case-insensitive, first-match lookup as the
                                            // other party subcommands.
                                            var party = PartyManager.getAllParties().values().stream()
                                                    .filter(p -> p.getName().equalsIgnoreCase(name))
                                                    .findFirst().orElse(null);

                                            if (party == null) {
                                                src.sendFailure(ColorTranslator.translateToComponent("&cParty not found."));
                                                return 0;
                                            }

                                            // disbandParty is called with the leader's UUID, not
                                            // with the party object or its name.
                                            PartyManager.disbandParty(party.getLeader());

                                            // The name for the message comes from the party object
                                            // still held in the local variable.
                                            src.sendSuccess(() -> ColorTranslator.translateToComponent(
                                                    "&cDisbanded party &e" + party.getName()), true);
                                            return 1;
                                        })
                                )
                        )
                        .then(Commands.literal("rename")
                                .then(Commands.argument("old", StringArgumentType.word())
                                        .then(Commands.argument("new", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    var src = ctx.getSource();
                                                    // "old" is a single Brigadier word and "new" takes
                                                    // the rest of the input. An old name with spaces
                                                    // cannot be given here, while the new name can
                                                    // contain spaces.
                                                    String oldName = StringArgumentType.getString(ctx, "old");
                                                    String newName = StringArgumentType.getString(ctx, "new");

                                                    // The lookup uses the old name, case-insensitively,
                                                    // and takes the first match.
                                                    var party = PartyManager.getAllParties().values().stream()
                                                            .filter(p -> p.getName().equalsIgnoreCase(oldName))
                                                            .findFirst().orElse(null);

                                                    if (party == null) {
                                                        src.sendFailure(ColorTranslator.translateToComponent("&cParty not found."));
                                                        return 0;
                                                    }

                                                    // The name is changed on the party object, then
                                                    // persisted by the save call that follows.
                                                    party.setName(newName);
                                                    PartyStorage.save();

                                                    // The message echoes oldName as typed, not the
                                                    // party's previous stored spelling.
                                                    src.sendSuccess(() -> ColorTranslator.translateToComponent(
                                                            "&aRenamed party &e" + oldName + " &ato &b" + newName), true);
                                                    return 1;
                                                })
                                        )
                                )
                        )
                        .then(Commands.literal("kick")
                                .then(Commands.argument("party", StringArgumentType.word())
                                        .then(Commands.argument("player", StringArgumentType.word())
                                                .executes(ctx -> {
                                                    // Both party and player are single words, so the
                                                    // party name must not contain spaces.
                                                    var source = ctx.getSource();
                                                    String partyName = StringArgumentType.getString(ctx, "party");
                                                    String playerName = StringArgumentType.getString(ctx, "player");
                                                    // The server is needed to resolve the player name
                                                    // against the live player list.
                                                    MinecraftServer server = ctx.getSource().getServer();

                                                    // The party is resolved before the player, so an
                                                    // unknown party is reported even if the player is
                                                    // also missing.
                                                    var targetParty = PartyManager.getAllParties().values().stream()
                                                            .filter(p -> p.getName().equalsIgnoreCase(partyName))
                                                            .findFirst()
                                                            .orElse(null);

                                                    if (targetParty == null) {
                                                        source.sendFailure(ColorTranslator
                                                                .translateToComponent("&cParty not found."));
                                                        return 0;
                                                    }

                                                    // getPlayerByName only finds online players, so an
                                                    // offline member cannot be kicked this way.
                                                    ServerPlayer target = server.getPlayerList().getPlayerByName(playerName);
                                                    if (target == null) {
                                                        source.sendFailure(ColorTranslator
                                                                .translateToComponent("&cPlayer not found or offline."));
                                                        return 0;
                                                    }

                                                    // Membership is checked by UUID, which is also the
                                                    // key used to remove the member.
                                                    if (!targetParty.getMembers().contains(target.getUUID())) {
                                                        source.sendFailure(ColorTranslator
                                                                .translateToComponent("&cPlayer is not a member of that party."));
                                                        return 0;
                                                    }

                                                    // The member is removed and the party marked dirty.
                                                    // The kicked player and the admin are messaged, and
                                                    // the save call comes last.
                                                    targetParty.removeMember(target.getUUID());
                                                    targetParty.markDirty();
                                                    // The kicked player gets a direct system message
                                                    // naming the party.
                                                    target.sendSystemMessage(ColorTranslator
                                                            .translateToComponent("&cYou have been kicked from party &e" + targetParty.getName()));
                                                    source.sendSuccess(() -> ColorTranslator.translateToComponent(
                                                            "&aKicked &e" + playerName + " &afrom party &b" + targetParty.getName()), true);

                                                    PartyStorage.save();
                                                    return 1;
                                                })
                                        )
                                )
                        )
                )

                .then(Commands.literal("admin")
                        .requires(TitanAdminCommand::adminEnabled)
                        .then(Commands.literal("multiplier")
                                .requires(src -> adminFeature(src, FeatureConfig.multipliers))
                                .then(Commands.literal("global")
                                        .then(Commands.argument("value", DoubleArgumentType.doubleArg(0))
                                                .then(Commands.argument("duration", IntegerArgumentType.integer(1))
                                                        .executes(ctx -> {
                                                            // value must be at least 0 and duration at least 1,
                                                            // both checked by the argument types. Minutes become
                                                            // seconds for the service, so 15 gives 900.
                                                            double val = DoubleArgumentType.getDouble(ctx, "value");
                                                            int mins = IntegerArgumentType.getInteger(ctx, "duration");
                                                            dev.calvizo.titans.stats.MultiplierService.setGlobalMultiplier(val, mins * 60);
                                                            ctx.getSource().sendSuccess(() ->
                                                                    ColorTranslator.translateToComponent("&aGlobal Titan damage multiplier set to &e" + val + "x &afor &e" + mins + " minutes"), true);
                                                            return 1;
                                                        }))
                                                .executes(ctx -> {
                                                    double val = DoubleArgumentType.getDouble(ctx, "value");
                                                    // -1 is passed as the duration here and in the other
                                                    // no-duration branches, and the message calls it
                                                    // permanent.
                                                    dev.calvizo.titans.stats.MultiplierService.setGlobalMultiplier(val, -1);
                                                    ctx.getSource().sendSuccess(() ->
                                                            ColorTranslator.translateToComponent("&aGlobal Titan damage multiplier set to &e" + val + "x &7(Permanent)"), true);
                                                    return 1;
                                                }))
                                        .executes(ctx -> {
                                            // A bare "global" with no value only reads and prints
                                            // the current multiplier.
                                            double val = dev.calvizo.titans.stats.MultiplierService.getGlobalMultiplier();
                                            ctx.getSource().sendSuccess(() ->
                                                    ColorTranslator.translateToComponent("&aCurrent Global Titan damage multiplier: &e" + val + "x"), false);
                                            return 1;
                                        }))
                                .then(Commands.literal("player")
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .then(Commands.argument("value", DoubleArgumentType.doubleArg(0))
                                                        .then(Commands.argument("duration", IntegerArgumentType.integer(1))
                                                                .executes(ctx -> {
                                                                    // EntityArgument.players can match several players,
                                                                    // for example through @a. Each one gets the same
                                                                    // value and duration, and the message reports the
                                                                    // count.
                                                                    var targets = EntityArgument.getPlayers(ctx, "targets");
                                                                    double val = DoubleArgumentType.getDouble(ctx, "value");
                                                                    int mins = IntegerArgumentType.getInteger(ctx, "duration");
                                                                    // One setPlayerMultiplier call per resolved player.
                                                                    // Each is keyed by UUID, so the value does not
                                                                    // depend on the player's name.
                                                                    for (var p : targets) {
                                                                        dev.calvizo.titans.stats.MultiplierService.setPlayerMultiplier(p.getUUID(), val, mins * 60);
                                                                    }
                                                                    ctx.getSource().sendSuccess(() ->
                                                                            ColorTranslator.translateToComponent("&aSet Titan damage multiplier for &e" + targets.size() + " players &ato &e" + val + "x &afor &e" + mins + " minutes"), true);
                                                                    return 1;
                                                                }))
                                                        .executes(ctx -> {
                                                            // The same fan-out as above, with -1 as the
                                                            // duration.
                                                            var targets = EntityArgument.getPlayers(ctx, "targets");
                                                            double val = DoubleArgumentType.getDouble(ctx, "value");
                                                            for (var p : targets) {
                                                                dev.calvizo.titans.stats.MultiplierService.setPlayerMultiplier(p.getUUID(), val, -1);
                                                            }
                                                            ctx.getSource().sendSuccess(() ->
                                                                    ColorTranslator.translateToComponent("&aSet Titan damage multiplier for &e" + targets.size() + " players &ato &e" + val + "x &7(Permanent)"), true);
                                                            return 1;
                                                        }))
                                                .executes(ctx -> {
                                                    // Without a value, each target's current multiplier
                                                    // is printed on its own line.
                                                    var targets = EntityArgument.getPlayers(ctx, "targets");
                                                    for (var p : targets) {
                                                        // val is declared inside the loop, so each supplier
                                                        // captures its own effectively final value.
                                                        double val = dev.calvizo.titans.stats.MultiplierService.getPlayerMultiplier(p.getUUID());
                                                        ctx.getSource().sendSuccess(() ->
                                                                ColorTranslator.translateToComponent("&aMultiplier for &e" + p.getGameProfile().getName() + "&a: &e" + val + "x"), false);
                                                    }
                                                    return 1;
                                                })))
                                .then(Commands.literal("reset")
                                        .executes(ctx -> {
                                            // Only the global multiplier is reset, to 1.0 with
                                            // duration -1. Per-player multipliers are not touched
                                            // by this call.
                                            dev.calvizo.titans.stats.MultiplierService.setGlobalMultiplier(1.0, -1);
                                            ctx.getSource().sendSuccess(() ->
                                                    ColorTranslator.translateToComponent("&aGlobal Titan damage multiplier reset to 1.0x"), true);
                                            return 1;
                                        }))))

                .then(Commands.literal("debug")
                        .requires(TitanAdminCommand::adminEnabled)
                        .executes(ctx -> {
                            // Prints the live boss count, then one line per boss with its tracked
                            // shadowHp over maxShadowHp.
                            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&eActive bosses: "
                                    + BossSpawner.getActiveBosses().size()), false);
                            // forEach walks the shared active-boss map. Each supplier captures its
                            // own boss for its message.
                            BossSpawner.getActiveBosses().forEach((uuid, boss) ->
                                    ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent(
                                            "&7- " + boss.displayName + " HP: " + boss.shadowHp + "/" + boss.maxShadowHp), false));
                            return 1;
                        }))
        );
    }

    // ----------------------------------------
    // Helper suggestion and utility methods
    // ----------------------------------------

    private static CompletableFuture<Suggestions> suggestBossNames(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        // Only bosses with a non-null record, a non-null entity and isAlive() true are suggested.
        // Entries that are still in the map but no longer alive are skipped.
        for (BossSpawner.TitanBoss boss : BossSpawner.getActiveBosses().values()) {
            if (boss != null && boss.entity != null && boss.isAlive()) {
                // Display names are suggested. Since the lookup also accepts a UUID string, typing
                // a UUID works even though none is suggested.
                builder.suggest(boss.displayName);
            }
        }
        // buildFuture completes at once, because the suggestions come from in-memory state.
        return builder.buildFuture();
    }

    /**
     * Handles both heal forms: with no amount the caller passes "full", otherwise the raw amount
     * word. For example, with maxShadowHp 5000, shadowHp 4200 and amount 1000, HP becomes
     * min(5000, 5200) = 5000.
     */
    private static int healBoss(CommandContext<CommandSourceStack> ctx, String amountArg) {
        // The heal and damage nodes use StringArgumentType.string(), so a boss name with spaces
        // must be quoted there.
        String name = StringArgumentType.getString(ctx, "bossName");
        Optional<BossSpawner.TitanBoss> opt = BossSpawner.getBossByNameOrUuid(name);
        if (opt.isEmpty()) {
            ctx.getSource().sendFailure(ColorTranslator.translateToComponent("&cNo active boss found with name or UUID: " + name));
            return 0;
        }
        BossSpawner.TitanBoss boss = opt.get();
        // "full" matches in any case and sets HP straight to the maximum without parsing.
        if (amountArg.equalsIgnoreCase("full")) {
            boss.shadowHp = boss.maxShadowHp;
        } else {
            try {
                // Anything other than "full" must parse as an int. Otherwise the catch block sends
                // a failure, returns 0 and leaves HP unchanged.
                int healAmount = Integer.parseInt(amountArg);
                // The heal is capped at maxShadowHp, so over-healing cannot push HP past the
                // maximum.
                boss.shadowHp = Math.min(boss.maxShadowHp, boss.shadowHp + healAmount);
            } catch (NumberFormatException e) {
                ctx.getSource().sendFailure(ColorTranslator.translateToComponent("&cInvalid amount: " + amountArg));
                return 0;
            }
        }
        // updateBar runs after the HP change, so the shown bar matches the new value.
        boss.updateBar();
        ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aBoss " + boss.displayName + " healed. Current HP: " + boss.shadowHp + "/" + boss.maxShadowHp), true);
        return 1;
    }

    /**
     * Subtracts an integer amount of at least 1 from shadowHp, flooring at 0. For example, HP 300
     * with amount 500 becomes 0. Only the stored value and the bar change here; no end-of-boss
     * call is made.
     */
    private static int damageBoss(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "bossName");
        int dmg = IntegerArgumentType.getInteger(ctx, "amount");
        Optional<BossSpawner.TitanBoss> opt = BossSpawner.getBossByNameOrUuid(name);
        if (opt.isEmpty()) {
            ctx.getSource().sendFailure(ColorTranslator.translateToComponent("&cNo active boss found with name or UUID: " + name));
            return 0;
        }
        BossSpawner.TitanBoss boss = opt.get();
        // Math.max keeps HP from going negative when the damage is larger than the remaining HP.
        boss.shadowHp = Math.max(0, boss.shadowHp - dmg);
        boss.updateBar();
        ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&cBoss " + boss.displayName + " damaged. Current HP: " + boss.shadowHp + "/" + boss.maxShadowHp), true);
        return 1;
    }

    /**
     * Reports the boss's current active shield, or a plain notice when it has none. Having no
     * shield still counts as success and returns 1.
     */
    private static int shieldInfo(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "bossName");
        Optional<BossSpawner.TitanBoss> opt = BossSpawner.getBossByNameOrUuid(name);
        if (opt.isEmpty()) {
            ctx.getSource().sendFailure(ColorTranslator.translateToComponent("&cNo active boss found with name or UUID: " + name));
            return 0;
        }
        BossSpawner.TitanBoss boss = opt.get();
        if (boss.activeShield == null) {
            ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&eBoss " + boss.displayName + " has no active shield."), false);
            return 1;
        }
        ShieldConfig s = boss.activeShield;
        // Unbreakable shields show ∞ instead of numbers. For example, a breakable shield with 40
        // of 100 left prints "HP=40/100" along with its type and multiplier.
        String msg = "&bShield Info for " + boss.displayName + ": &fType=" + s.type + " &fHP=" + (s.breakable ? s.remainingHp + "/" + s.shieldHp : "∞") + " &fMultiplier=" + s.multiplier + "x";
        ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent(msg), false);
        return 1;
    }

    /**
     * Forces the active shield to break. A boss with no active shield is reported as a failure.
     */
    private static int breakShield(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "bossName");
        Optional<BossSpawner.TitanBoss> opt = BossSpawner.getBossByNameOrUuid(name);
        if (opt.isEmpty()) {
            ctx.getSource().sendFailure(ColorTranslator.translateToComponent("&cNo active boss found with name or UUID: " + name));
            return 0;
        }
        BossSpawner.TitanBoss boss = opt.get();
        if (boss.activeShield == null) {
            ctx.getSource().sendFailure(ColorTranslator.translateToComponent("&cBoss " + boss.displayName + " has no active shield."));
            return 0;
        }
        // Force break, an unbreakable shield too, by reducing remaining HP to 0 and letting the
        // boss process the break
        boss.activeShield.breakable = true;
        boss.activeShield.remainingHp = 0;
        // The two fields are set first so that handleShieldProgressAndBreaks sees a breakable
        // shield at 0 HP and runs the boss's own break handling. Calling it before them would not
        // trigger the break.
        boss.handleShieldProgressAndBreaks();
        ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aShield broken for boss " + boss.displayName), true);
        return 1;
    }

    /**
     * Builds a new breakable shield from the arguments and appends it to boss.shields.
     * activeShield is left as it is. hpThreshold and hp are each at least 1, checked by the
     * argument types.
     */
    private static int addShield(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "bossName");
        String type = StringArgumentType.getString(ctx, "type");
        int hpThreshold = IntegerArgumentType.getInteger(ctx, "hpThreshold");
        int hp = IntegerArgumentType.getInteger(ctx, "hp");
        Optional<BossSpawner.TitanBoss> opt = BossSpawner.getBossByNameOrUuid(name);
        if (opt.isEmpty()) {
            ctx.getSource().sendFailure(ColorTranslator.translateToComponent("&cNo active boss found with name or UUID: " + name));
            return 0;
        }
        BossSpawner.TitanBoss boss = opt.get();
        ShieldConfig shield = new ShieldConfig();
        // The type is stored upper-cased, for example "barrier" becomes "BARRIER". The message
        // below echoes the type as typed.
        shield.type = type.toUpperCase();
        shield.hpThreshold = hpThreshold;
        shield.breakable = true;
        shield.shieldHp = hp;
        // remainingHp starts equal to shieldHp, so a new shield begins full. The multiplier is
        // fixed at 1.0.
        shield.remainingHp = hp;
        shield.multiplier = 1.0;
        boss.shields.add(shield);
        // The bar is refreshed after the shield is added, as with the HP edits.
        boss.updateBar();
        ctx.getSource().sendSuccess(() -> ColorTranslator.translateToComponent("&aAdded shield to boss " + boss.displayName + ": type=" + type + ", hpThreshold=" + hpThreshold + ", hp=" + hp), true);
        return 1;
    }

    /**
     * Both the permission check and the global admin-commands switch must pass. Turning off
     * adminCommands hides the whole tree even from operators.
     */
    private static boolean adminEnabled(CommandSourceStack src) {
        return hasPermission(src) && FeatureConfig.adminCommands;
    }

    /**
     * The feature flag is passed in by value, so each requires lambda reads the current flag every
     * time it runs.
     */
    private static boolean adminFeature(CommandSourceStack src, boolean enabled) {
        return adminEnabled(src) && enabled;
    }

    /**
     * Public so that other code can reuse the same permission rule as the command tree.
     */
    public static boolean hasPermission(CommandSourceStack source) {
        // Check the titans.admin node for players; fall back to OP level 4.
        try {
            // getPlayerOrException throws CommandSyntaxException for sources that are not players,
            // which sends them to the outer catch.
            ServerPlayer player = source.getPlayerOrException();
            try {
                // For players, the node value from the permission API decides. The node's default
                // resolver grants it to players with permission level 4.
                return PermissionAPI.getPermission(player, TITANS_ADMIN);
            } catch (UnregisteredPermissionException e) {
                // Node not registered: fall back to vanilla permission check
                return source.hasPermission(4);
            }
        } catch (CommandSyntaxException e) {
            // Not a player (console or command block)
            return source.hasPermission(4);
        }
    }
}
