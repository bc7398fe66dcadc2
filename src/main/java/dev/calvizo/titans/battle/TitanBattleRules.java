/*
 * Enforces a Titan boss's battle rules in Pixelmon battles and turns a right click or projectile
 * hit on a world Titan into a battle against a per-player copy. The interaction and impact
 * handlers cancel the game's own handling and call startInstancedBattle. That method runs
 * cooldown, rank, team and fee checks, spawns the copy and registers a StandardBattleController.
 * The Pre handler finds the Titan through the battle's wild participant, derives a party or solo
 * policy from the boss's reward conditions and checks every player's team, cancelling on failure.
 * The Post handler detaches the world boss's controller and applies configured terrain, weather
 * and room statuses.
 */
package dev.calvizo.titans.battle;

import com.pixelmonmod.pixelmon.api.events.battles.BattleStartedEvent;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.api.storage.StorageProxy;
import com.pixelmonmod.pixelmon.battles.BattleRegistry;
import com.pixelmonmod.pixelmon.battles.attacks.Attack;
import com.pixelmonmod.pixelmon.battles.controller.BattleController;
import com.pixelmonmod.pixelmon.battles.controller.GlobalStatusController;
import com.pixelmonmod.pixelmon.battles.controller.StandardBattleController;
import com.pixelmonmod.pixelmon.battles.controller.participants.BattleParticipant;
import com.pixelmonmod.pixelmon.battles.controller.participants.PixelmonWrapper;
import com.pixelmonmod.pixelmon.battles.controller.participants.PlayerParticipant;
import com.pixelmonmod.pixelmon.battles.controller.participants.WildPixelmonParticipant;
import com.pixelmonmod.pixelmon.battles.status.ElectricTerrain;
import com.pixelmonmod.pixelmon.battles.status.GrassyTerrain;
import com.pixelmonmod.pixelmon.battles.status.Gravity;
import com.pixelmonmod.pixelmon.battles.status.MagicRoom;
import com.pixelmonmod.pixelmon.battles.status.MistyTerrain;
import com.pixelmonmod.pixelmon.battles.status.PsychicTerrain;
import com.pixelmonmod.pixelmon.battles.status.StatusType;
import com.pixelmonmod.pixelmon.battles.status.Terrain;
import com.pixelmonmod.pixelmon.battles.status.TrickRoom;
import com.pixelmonmod.pixelmon.battles.status.WonderRoom;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;
import com.pixelmonmod.pixelmon.entities.pokeballs.PokeBallEntity;

import dev.calvizo.titans.Titans;
import dev.calvizo.titans.boss.BossSpawner;
import dev.calvizo.titans.config.FeatureConfig;
import dev.calvizo.titans.config.Lang;
import dev.calvizo.titans.config.RankConfig;
import dev.calvizo.titans.config.TitanBossConfig;
import dev.calvizo.titans.party.PartyManager;
import dev.calvizo.titans.rewards.RewardService;
import dev.calvizo.titans.stats.PlayerStatsService;
import dev.calvizo.titans.stats.RankManager;
import dev.calvizo.titans.util.ColorTranslator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Keeps no per-instance state, but the handlers are instance methods, so an instance has to be
 * registered on the event bus; validate and findTitanBoss are static and can be called without
 * one.
 */
public final class TitanBattleRules {
    private static final String NBT_KEY_PARTY_DAMAGE = "titans.partyDamage";

    /**
     * Set by computeRewardPolicy. PARTY_ONLY and SOLO_ONLY limit who may start the battle, while
     * BOTH and NONE let everyone in.
     */
    private enum RewardPolicy { PARTY_ONLY, SOLO_ONLY, BOTH, NONE }

    // Standard validation and party policy check
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onBattleStartPre(BattleStartedEvent.Pre event) {
        // HIGHEST priority lets the cancel below be set before listeners at lower priority run.
        // With battleRules off, every Titan battle starts unchecked.
        if (!FeatureConfig.battleRules) return;
        var bc = event.getBattleController();
        // Null for any battle whose first wild participant is not an active Titan, so ordinary
        // battles leave here untouched.
        BossSpawner.TitanBoss titan = findTitanBoss(bc);
        if (titan == null) return;

        Titans.LOGGER.info("[Titans-Debug] Battle starting vs Titan: {}", titan.displayName);
        TitanBossConfig cfg = BossSpawner.getBossConfig(titan.bossId);
        // A Titan with no config gets neither the policy check nor the team checks.
        if (cfg == null) return;

        // Example: reward conditions TOP_DAMAGE and TOP_PARTY_DAMAGE give BOTH, which passes
        // enforcePartyPolicy at once.
        RewardPolicy policy = computeRewardPolicy(cfg);
        // Party Policy check (PARTY_ONLY / SOLO_ONLY)
        if (!enforcePartyPolicy(event, policy)) {
            Titans.LOGGER.info("[Titans-Debug] Battle cancelled by Party Policy.");
            event.setCanceled(true);
            return;
        }

        // Restriction check (Bans, Levels, etc)
        if (validateRestrictions(cfg, event)) {
            // validateRestrictions returns true when any player broke a rule, so true means
            // cancel; each offender has already been told why by sendRuleMessage.
            Titans.LOGGER.info("[Titans-Debug] Battle cancelled by Restrictions/Bans.");
            event.setCanceled(true);
        }
    }

    // Post event: state cleanup and field effects
    @SubscribeEvent
    public void onBattleStartPost(BattleStartedEvent.Post event) {
        if (!FeatureConfig.battleRules) return;

        // The boss is found again from the controller; no state passes over from the Pre handler.
        BossSpawner.TitanBoss titan = findTitanBoss(event.getBattleController());
        // Keep the real world boss free of any battle controller
        if (titan != null && titan.entity != null && !BossSpawner.isTitanClone(titan.entity)) {
            Titans.LOGGER.info("[Titans-Debug] Ensuring REAL world boss is free after battle initialization.");
            // Only the battleController field is nulled. Clones fail the check above, so the copy
            // that is actually battling is left alone.
            clearBusyState(titan.entity);
        }

        // Apply configured weather, terrain and room statuses
        if (titan != null) {
            TitanBossConfig cfg = BossSpawner.getBossConfig(titan.bossId);
            // applyConfiguredFieldEffects repeats these null checks and also checks
            // FeatureConfig.fieldEffects, so effects can be switched off separately.
            if (cfg != null && cfg.fieldEffects != null) {
                applyConfiguredFieldEffects(event.getBattleController(), cfg);
            }
        }
    }

    // Redirects interaction with a real Titan into an instanced battle
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onTitanInteract(PlayerInteractEvent.EntityInteract event) {
        // Clones return before anything is cancelled, so the game handles them as usual.
        if (event.getTarget() instanceof PixelmonEntity px && BossSpawner.isTitanEntity(px)) {
            if (BossSpawner.isTitanClone(px)) return;
            // The game offers one right click to each hand in turn. Both are cancelled alike, but
            // only the main hand's sends a message or starts a battle.
            boolean mainHand = event.getHand() == InteractionHand.MAIN_HAND;

            // With bossJoin off the world Titan is blocked entirely, whatever battleRules says.
            if (!FeatureConfig.bossJoin) {
                event.setCanceled(true);
                if (mainHand && event.getEntity() instanceof ServerPlayer player) {
                    player.sendSystemMessage(Lang.component(
                            "features.disabled",
                            "&cThe {feature} feature is currently disabled.",
                            Map.of("feature", "Boss joining")
                    ));
                }
                return;
            }
            // With bossJoin on but battleRules off, the event is not cancelled and the game's
            // normal interaction goes ahead on the world boss.
            if (!FeatureConfig.battleRules) return;
            Titans.LOGGER.info("[Titans-Debug] Interaction on REAL Titan. Redirecting to instanced battle...");
            event.setCanceled(true);
            if (mainHand && event.getEntity() instanceof ServerPlayer player) {
                // No Pokemon is passed here, so the participant is built with the constructor that
                // takes only the player.
                startInstancedBattle(player, px, null);
            }
        }
    }

    // Redirects projectile impacts on a real Titan; a thrown Poke Ball brings its Pokemon into the battle
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onPokeBallImpact(ProjectileImpactEvent event) {
        // Any projectile is checked; only hits on a Pixelmon entity go further.
        if (event.getRayTraceResult() instanceof EntityHitResult hit && hit.getEntity() instanceof PixelmonEntity px) {
            if (BossSpawner.isTitanEntity(px)
                    && !BossSpawner.isTitanClone(px)) {
                if (!FeatureConfig.bossJoin) {
                    event.setCanceled(true);
                    // A projectile with no ServerPlayer owner is still cancelled, just without a
                    // message.
                    if (event.getProjectile().getOwner() instanceof ServerPlayer player) {
                        player.sendSystemMessage(Lang.component(
                                "features.disabled",
                                "&cThe {feature} feature is currently disabled.",
                                Map.of("feature", "Boss joining")
                        ));
                    }
                    return;
                }
                if (!FeatureConfig.battleRules) return;
                Titans.LOGGER.info("[Titans-Debug] {} impact on REAL Titan detected. Redirecting to instanced battle...",
                        event.getProjectile().getClass().getSimpleName());
                event.setCanceled(true);
                // A hit by a projectile with no player owner is cancelled but starts nothing, and
                // that projectile is not discarded.
                if (event.getProjectile().getOwner() instanceof ServerPlayer player) {
                    Pokemon thrownPokemon = null;
                    if (event.getProjectile() instanceof PokeBallEntity pokeBall) {
                        // Only a PokeBallEntity carries a Pokemon UUID; any other projectile
                        // starts the battle with thrownPokemon left null.
                        UUID pokeUUID = pokeBall.getPokeUUID();
                        if (pokeUUID != null) {
                            // join() blocks until the party storage future completes.
                            PlayerPartyStorage storage = StorageProxy.getParty(player).join();
                            if (storage != null) thrownPokemon = storage.get(pokeUUID);
                        }
                    }
                    // The projectile is removed before the battle starts, whether or not a Pokemon
                    // was found for it.
                    event.getProjectile().discard();
                    startInstancedBattle(player, px, thrownPokemon);
                }
            }
        }
    }

    /**
     * Common entry for both redirect handlers, so it repeats the feature checks itself. Checks run
     * in a fixed order: per-spawn cooldown, profile cooldown, rank, team rules, then fee. The
     * first to fail messages the player and returns, and nothing is charged or spawned before the
     * fee step.
     */
    private void startInstancedBattle(ServerPlayer player, PixelmonEntity worldBoss, Pokemon thrownPokemon) {
        if (!FeatureConfig.bossJoin) {
            player.sendSystemMessage(Lang.component(
                    "features.disabled",
                    "&cThe {feature} feature is currently disabled.",
                    Map.of("feature", "Boss joining")
            ));
            return;
        }
        if (!FeatureConfig.battleRules) return;
        // A world entity that is no longer an active Titan starts nothing and sends no message.
        BossSpawner.TitanBoss titan = BossSpawner.getActiveBossByAnyId(worldBoss.getUUID()).orElse(null);
        if (titan == null) return;

        TitanBossConfig cfg = BossSpawner.getBossConfig(titan.bossId);
        if (cfg == null) return;

        String prefixStr = Lang.get("prefix", "&6[Titans]&r");

        // Checks that reject before anything is spawned
        // 1. Per-spawn join cooldown
        long instanceRemain = titan.getPerSpawnCooldownRemaining(player.getUUID());
        // Any positive remainder blocks; the value is shown to the player in seconds.
        if (instanceRemain > 0) {
            player.sendSystemMessage(ColorTranslator.translateToComponent(prefixStr + " &cYou must wait &e" + instanceRemain + "s &cbefore re-joining this specific battle."));
            return;
        }

        // 2. Profile Cooldown (Boss specific per-player cooldown)
        if (cfg.cooldown != null && cfg.cooldown.enabled) {
            // This cooldown is kept by PlayerStatsService under the boss's config name, unlike the
            // per-spawn one held on titan.
            long persistentRemain = PlayerStatsService.getCooldownRemaining(player.getUUID(), cfg.name);
            if (persistentRemain > 0) {
                String msg = Lang.get("cooldown.active", "&c\u00e2\u0161\u00a0 You are on cooldown for this boss! Please wait {time} before joining again.");
                player.sendSystemMessage(ColorTranslator.translateToComponent(prefixStr + " " + msg.replace("{time}", persistentRemain + "s")));
                return;
            }
        }

        // 3. Rank Requirement
        if (cfg.requireRank && cfg.minRank != null && !cfg.minRank.isEmpty()) {
            if (!RankManager.hasAchievedRank(player.getUUID(), cfg.minRank)) {
                String rankName = cfg.minRank;
                // Rank ids are compared ignoring case. When a rank with that id exists, its
                // display name is shown instead of the raw id.
                RankConfig.TitanRank targetRank = RankConfig.getRanks().stream().filter(r -> r.id.equalsIgnoreCase(cfg.minRank)).findFirst().orElse(null);
                if (targetRank != null) rankName = targetRank.name;
                player.sendSystemMessage(ColorTranslator.translateToComponent(prefixStr + " &cYou must be at least rank " + rankName + " &cto fight this boss!"));
                return;
            }
        }

        // What was charged, so that a battle that does not start gives it back.
        BigDecimal charged = BigDecimal.ZERO;
        // Declared outside the try so that the catch can refund into it; it stays null if getParty
        // throws.
        PlayerPartyStorage party = null;
        try {
            party = StorageProxy.getParty(player).join();
            // Returning here happens before any charge, so nothing needs refunding.
            if (party == null) return;

            // 4. Validate team against custom restriction rules (Species Clause, Level cap)
            if (validate(player, party, cfg)) return;

            // 5. Check and charge entry fee
            if (cfg.fee != null && cfg.fee.enabled && cfg.fee.amount > 0) {
                // Example: a fee of 500 against a balance of 499.99 compares below zero and
                // nothing is taken; a balance of exactly 500 passes.
                BigDecimal balance = party.getBalance();
                if (balance.compareTo(BigDecimal.valueOf(cfg.fee.amount)) < 0) {
                    String msg = Lang.get("fee.insufficient_funds", "&c\u00e2\u0161\u00a0 You need {amount} PokeDollars to join this battle! (Current: {balance})");
                    player.sendSystemMessage(ColorTranslator.translateToComponent(prefixStr + " " + msg.replace("{amount}", String.valueOf(cfg.fee.amount)).replace("{balance}", balance.toPlainString())));
                    return;
                }
                // The fee is taken here, before the instance is created and before the pre-battle
                // checks run; a start that is refused or fails refunds it.
                party.take(BigDecimal.valueOf(cfg.fee.amount));
                // Recorded only after take returns, so both refund paths give back exactly what
                // was taken, which is zero when no fee applies.
                charged = BigDecimal.valueOf(cfg.fee.amount);
                String chargedMsg = Lang.get("fee.charged", "&a\u00f0\u0178\u2019\u00b8 You have been charged {amount} PokeDollars to join the battle against {boss_name}!");
                player.sendSystemMessage(ColorTranslator.translateToComponent(prefixStr + " " + chargedMsg.replace("{amount}", String.valueOf(cfg.fee.amount)).replace("{boss_name}", titan.displayName)));
            }

            // Spawn a per-player copy of the boss at the world boss position
            ServerLevel level = (ServerLevel) worldBoss.level();
            // The copy is added to the level first; moveTo then gives it the world boss's
            // coordinates and rotation.
            PixelmonEntity phantom = BossSpawner.createInstance(titan, level);
            level.addFreshEntity(phantom);
            phantom.moveTo(worldBoss.getX(), worldBoss.getY(), worldBoss.getZ(), worldBoss.getYRot(), worldBoss.getXRot());

            // With a thrown ball, the participant is built from that Pokemon; otherwise the
            // player-only constructor is used.
            BattleParticipant p1 = thrownPokemon != null ? new PlayerParticipant(player, thrownPokemon) : new PlayerParticipant(player);
            // The copy, not the world boss, is the wild side, so findTitanBoss later looks the
            // boss up by this copy's UUID.
            BattleParticipant p2 = new WildPixelmonParticipant(phantom);
            BattleParticipant[] teamOne = {p1};
            BattleParticipant[] teamTwo = {p2};
            var bc = new StandardBattleController(teamOne, teamTwo, player.serverLevel().registryAccess());
            // On false, the else branch removes the copy and refunds the fee; no cooldown is set
            // on that path.
            if (BattleRegistry.performPreBattleChecksAndEvents(bc, teamOne, teamTwo)) {
                BattleRegistry.registerBattle(bc);
                bc.update();

                // Set new cooldowns only after successful pre-battle registration
                titan.setPerSpawnCooldown(player.getUUID(), cfg.playerJoinCooldown);
                if (cfg.cooldown != null && cfg.cooldown.enabled) {
                    PlayerStatsService.setCooldown(player.getUUID(), cfg.name, cfg.cooldown.seconds);
                }
                Titans.LOGGER.info("[Titans-Debug] Instanced battle successfully started for {}", player.getGameProfile().getName());
            } else {
                // The unused copy leaves the level and the fee, possibly zero, goes back to the
                // party.
                phantom.discard();
                party.add(charged);
                Titans.LOGGER.warn("[Titans-Debug] FAILED to start instanced battle (pre-battle checks failed).");
            }
        } catch (Throwable t) {
            Titans.LOGGER.error("[Titans-Debug] Critical error during manual battle injection!", t);
            // Any Throwable, including an Error, is logged, the fee is refunded, and the world
            // boss's controller is cleared so it is not left marked as in battle.
            if (party != null) party.add(charged);
            clearBusyState(worldBoss);
        }
    }

    // Validation Logic
    public static boolean validate(ServerPlayer player, PlayerPartyStorage party, TitanBossConfig cfg) {
        // True means the team breaks a rule and must be rejected. False means allowed, which
        // includes battleRules being off or any argument being null.
        if (!FeatureConfig.battleRules) return false;
        if (cfg == null || player == null || party == null) return false;
        return validateConfiguredRules(player, party, cfg);
    }

    /**
     * Stops at the first broken rule and sends one message for it. Party size is checked first.
     * Then each Pokemon is checked for ban list, level, legendary status, species clause, banned
     * held item, item clause and ability, and each of its moves against the ban list and three
     * move clauses.
     */
    private static boolean validateConfiguredRules(ServerPlayer player, PlayerPartyStorage party, TitanBossConfig cfg) {
        Pokemon[] all = party.getAll();
        // Only non-null slots are counted, so empty slots never count toward maxPokemon.
        int partySize = 0;
        for (Pokemon poke : all) {
            if (poke != null) partySize++;
        }

        // maxPokemon of 0 or less means no limit. With maxPokemon 3, four filled slots are
        // rejected.
        if (cfg.strategyRules != null && cfg.strategyRules.maxPokemon > 0 && partySize > cfg.strategyRules.maxPokemon) {
            sendRuleMessage(player, "battle_rules.max_pokemon", "&cYou can only bring &e{max} &cPokemon to this Titan.",
                    Map.of("max", String.valueOf(cfg.strategyRules.maxPokemon)));
            return true;
        }

        // These sets live across the whole loop, so a duplicate is caught on its second
        // occurrence, after the first one passed.
        Set<String> seenSpecies = new HashSet<>();
        Set<String> seenItems = new HashSet<>();
        // Clause names go through normalize, so "Species Clause", "species_clause" and
        // "SPECIES-CLAUSE" all become "speciesclause" and match.
        boolean speciesClause = hasClause(cfg, "species clause");
        boolean itemClause = hasClause(cfg, "item clause");
        boolean ohkoClause = hasClause(cfg, "ohko clause");
        boolean evasionClause = hasClause(cfg, "evasion clause");
        boolean sleepClause = hasClause(cfg, "sleep clause");

        for (Pokemon poke : all) {
            if (poke == null) continue;

            String species = poke.getSpecies().getName();
            // Ban entries and species are both normalized, so case, spaces and punctuation do not
            // matter.
            if (matchesConfigured(cfg.banPokemons, species)) {
                sendRuleMessage(player, "battle_rules.banned_pokemon",
                        "&cYou cannot join with banned Pokemon: &e{pokemon}", Map.of("pokemon", species));
                return true;
            }

            // maxLevel of 0 or less disables the cap. With maxLevel 50, a level 51 Pokemon is
            // rejected and a level 50 one passes.
            if (cfg.strategyRules != null && cfg.strategyRules.maxLevel > 0 && poke.getPokemonLevel() > cfg.strategyRules.maxLevel) {
                sendRuleMessage(player, "battle_rules.max_level",
                        "&cYour &e{pokemon} &cis level &e{level}&c. Max allowed level is &e{max}&c.",
                        Map.of("pokemon", species, "level", String.valueOf(poke.getPokemonLevel()), "max", String.valueOf(cfg.strategyRules.maxLevel)));
                return true;
            }

            // Any one of the three flags blocks the Pokemon when allowLegendaries is false.
            if (cfg.strategyRules != null && !cfg.strategyRules.allowLegendaries && (poke.isLegendary() || poke.isMythical() || poke.isUltraBeast())) {
                sendRuleMessage(player, "battle_rules.legendary_blocked",
                        "&cLegendary, Mythical, and Ultra Beast Pokemon are not allowed for this Titan: &e{pokemon}",
                        Map.of("pokemon", species));
                return true;
            }

            String speciesKey = normalize(species);
            // add returns false for a key already seen. An empty key, from a name with no letters
            // or digits, is exempt from the clause.
            if (speciesClause && !speciesKey.isEmpty() && !seenSpecies.add(speciesKey)) {
                sendRuleMessage(player, "battle_rules.species_clause", "&cSpecies Clause is active. Duplicate Pokemon are not allowed: &e{pokemon}",
                        Map.of("pokemon", species));
                return true;
            }

            // Pokemon with no held item skip both the item ban and the item clause, so empty hands
            // never count as duplicates.
            if (!poke.getHeldItem().isEmpty()) {
                // If this name has a namespace before a colon, normalize keeps only the part after
                // it, so "ns:leftovers" and "leftovers" compare equal.
                String held = poke.getHeldItem().getItem().toString();
                if (matchesConfigured(cfg.banHeldItems, held)) {
                    sendRuleMessage(player, "battle_rules.banned_item", "&cYou cannot join while holding banned item: &e{item}",
                            Map.of("item", held));
                    return true;
                }
                String itemKey = normalize(held);
                if (itemClause && !itemKey.isEmpty() && !seenItems.add(itemKey)) {
                    sendRuleMessage(player, "battle_rules.item_clause", "&cItem Clause is active. Duplicate held items are not allowed: &e{item}",
                            Map.of("item", held));
                    return true;
                }
            }

            String ability = poke.getAbilityName();
            // A null ability skips only this check; the move checks still run.
            if (ability != null && matchesConfigured(cfg.banAbilities, ability)) {
                sendRuleMessage(player, "battle_rules.banned_ability", "&cYou cannot join with banned ability: &e{ability}",
                        Map.of("ability", ability));
                return true;
            }

            // A null moveset, a null attack list and empty move slots are all skipped.
            if (poke.getMoveset() != null && poke.getMoveset().attacks != null) {
                for (Attack attack : poke.getMoveset().attacks) {
                    if (attack == null || attack.getActualMove() == null) continue;
                    String moveName = attack.getActualMove().getAttackName();
                    if (matchesConfigured(cfg.banMoves, moveName)) {
                        sendRuleMessage(player, "battle_rules.banned_move", "&cYou cannot join with banned move: &e{move}",
                                Map.of("move", moveName));
                        return true;
                    }
                    // The clause checks come after the ban list, so a move that is both banned and
                    // under a clause gets the ban message.
                    if (ohkoClause && isOhkoMove(moveName)) {
                        sendRuleMessage(player, "battle_rules.ohko_clause", "&cOHKO Clause is active. This move is not allowed: &e{move}",
                                Map.of("move", moveName));
                        return true;
                    }
                    if (evasionClause && isEvasionMove(moveName)) {
                        sendRuleMessage(player, "battle_rules.evasion_clause", "&cEvasion Clause is active. This move is not allowed: &e{move}",
                                Map.of("move", moveName));
                        return true;
                    }
                    if (sleepClause && isSleepMove(moveName)) {
                        sendRuleMessage(player, "battle_rules.sleep_clause", "&cSleep Clause is active. This move is not allowed: &e{move}",
                                Map.of("move", moveName));
                        return true;
                    }
                }
            }
        }

        // Reached only when every Pokemon passed every check.
        return false;
    }

    /**
     * Lang.format fills the placeholders into the key's text or the fallback. The prefix is added
     * in front before colour codes are translated.
     */
    private static void sendRuleMessage(ServerPlayer player, String key, String fallback, Map<String, String> placeholders) {
        String prefixStr = Lang.get("prefix", "&6[Titans]&r");
        String body = Lang.format(key, fallback, placeholders);
        player.sendSystemMessage(ColorTranslator.translateToComponent(prefixStr + " " + body));
    }

    /**
     * A null or empty list matches nothing, so an unset ban list bans nothing.
     */
    private static boolean matchesConfigured(List<String> configured, String value) {
        if (configured == null || configured.isEmpty() || value == null) return false;
        String normalizedValue = normalize(value);
        for (String entry : configured) {
            if (normalizedValue.equals(normalize(entry))) return true;
        }
        return false;
    }

    /**
     * Clauses are opt-in: a null config or clause list turns none of them on.
     */
    private static boolean hasClause(TitanBossConfig cfg, String clause) {
        if (cfg == null || cfg.battleClauses == null) return false;
        String normalizedClause = normalize(clause);
        for (String entry : cfg.battleClauses) {
            if (normalize(entry).equals(normalizedClause)) return true;
        }
        return false;
    }

    /**
     * Names are normalized first, so "Sheer Cold" and "sheer_cold" both become "sheercold".
     */
    private static boolean isOhkoMove(String moveName) {
        String n = normalize(moveName);
        return n.equals("sheercold") || n.equals("horndrill") || n.equals("fissure") || n.equals("guillotine");
    }

    private static boolean isEvasionMove(String moveName) {
        String n = normalize(moveName);
        return n.equals("doubleteam") || n.equals("minimize");
    }

    private static boolean isSleepMove(String moveName) {
        String n = normalize(moveName);
        return n.equals("spore") || n.equals("sleeppowder") || n.equals("hypnosis") || n.equals("darkvoid")
                || n.equals("lovelykiss") || n.equals("sing") || n.equals("grasswhistle") || n.equals("yawn");
    }

    /**
     * Trims, lowercases with Locale.ROOT, drops everything up to the first colon, then keeps only
     * a to z and 0 to 9. Example: " ns:Sleep Powder " becomes "sleeppowder". A colon in last place
     * is not cut, so "foo:" becomes "foo". Null becomes "".
     */
    private static String normalize(String value) {
        if (value == null) return "";
        String out = value.trim().toLowerCase(Locale.ROOT);
        int colon = out.indexOf(':');
        if (colon >= 0 && colon < out.length() - 1) {
            out = out.substring(colon + 1);
        }
        return out.replaceAll("[^a-z0-9]", "");
    }

    /**
     * Terrain comes first, then weather, then rooms. The rooms need an active Pokemon as their
     * source, so with none found only terrain and weather are applied.
     */
    private void applyConfiguredFieldEffects(BattleController bc, TitanBossConfig cfg) {
        if (!FeatureConfig.fieldEffects || bc == null || cfg == null || cfg.fieldEffects == null) return;
        GlobalStatusController globalStatuses = bc.globalStatusController();
        if (globalStatuses == null) return;

        Terrain terrain = configuredTerrain(cfg.fieldEffects.terrain);
        if (terrain != null) {
            globalStatuses.triggerTerrainChange(terrain);
        }
        String weather = cfg.fieldEffects.weather == null ? "" : cfg.fieldEffects.weather.trim();
        // Any weather value other than blank or "none" leads to the same call below, and only on a
        // StandardBattleController.
        if (!weather.isBlank() && !weather.equalsIgnoreCase("none") && bc instanceof StandardBattleController standardBattle) {
            standardBattle.setOverworldWeatherAsBattleWeatherDuringBattle();
        }

        // The first non-null active Pokemon becomes the source of every room status added below.
        PixelmonWrapper source = bc.getActivePokemon().stream().filter(Objects::nonNull).findFirst().orElse(null);
        if (source == null) return;

        // Each status is added only when not already present, so a status already on the field is
        // not added twice.
        if (cfg.fieldEffects.gravity && !globalStatuses.hasStatus(StatusType.Gravity)) {
            globalStatuses.addGlobalStatus(source, new Gravity());
        }
        if (cfg.fieldEffects.trickRoom && !globalStatuses.hasStatus(StatusType.TrickRoom)) {
            globalStatuses.addGlobalStatus(source, new TrickRoom());
        }
        if (cfg.fieldEffects.magicRoom && !globalStatuses.hasStatus(StatusType.MagicRoom)) {
            globalStatuses.addGlobalStatus(source, new MagicRoom());
        }
        if (cfg.fieldEffects.wonderRoom && !globalStatuses.hasStatus(StatusType.WonderRoom)) {
            globalStatuses.addGlobalStatus(source, new WonderRoom());
        }
    }

    /**
     * Short and full names both work after normalize; for example "Electric Terrain" becomes
     * "electricterrain" and gives ElectricTerrain. Null or blank becomes "" and gives no terrain
     * without a warning, while an unknown name is logged and also gives none.
     */
    private Terrain configuredTerrain(String terrain) {
        String key = normalize(terrain);
        return switch (key) {
            case "electric", "electricterrain" -> new ElectricTerrain(5);
            case "grassy", "grassyterrain" -> new GrassyTerrain(5);
            case "misty", "mistyterrain" -> new MistyTerrain(5);
            case "psychic", "psychicterrain" -> new PsychicTerrain(5);
            case "clear", "none", "" -> null;
            default -> {
                Titans.LOGGER.warn("[Titans] Unknown fieldEffects.terrain '{}'", terrain);
                yield null;
            }
        };
    }

    // Helpers
    private boolean enforcePartyPolicy(BattleStartedEvent.Pre event, RewardPolicy policy) {
        // An empty reward list yields NONE, which puts no party or solo restriction on the battle.
        if (policy == RewardPolicy.BOTH || policy == RewardPolicy.NONE) return true;
        // A single player who is in a party makes the whole battle a party battle.
        boolean isPartyBattle = isAnyParticipantInParty(event.getBattleController());
        if (policy == RewardPolicy.PARTY_ONLY && !isPartyBattle) {
            broadcastToParticipants(event.getBattleController(), "&cOnly members in a party can battle this boss. Use &l/party create&r.");
            return false;
        }
        if (policy == RewardPolicy.SOLO_ONLY && isPartyBattle) {
            broadcastToParticipants(event.getBattleController(), "&cYou cannot fight this boss while in a party. Use &l/party leave&r.");
            return false;
        }
        return true;
    }

    private RewardPolicy computeRewardPolicy(TitanBossConfig cfg) {
        var rewards = RewardService.resolveRewardList(cfg);
        // A reward counts as a party reward when its condition contains PARTY_ (PARTY_*,
        // TOP_PARTY_DAMAGE, ALL_PARTY_MEMBERS), ignoring case. A null condition counts as solo.
        boolean hasSolo = rewards.stream().anyMatch(r -> !isPartyCondition(r.condition));
        boolean hasParty = rewards.stream().anyMatch(r -> isPartyCondition(r.condition));
        // Example: TOP_DAMAGE alone gives SOLO_ONLY, ALL_PARTY_MEMBERS alone gives PARTY_ONLY, and
        // both together give BOTH.
        if (hasSolo && hasParty) return RewardPolicy.BOTH;
        if (hasParty) return RewardPolicy.PARTY_ONLY;
        if (hasSolo) return RewardPolicy.SOLO_ONLY;
        return RewardPolicy.NONE;
    }

    private boolean validateRestrictions(TitanBossConfig cfg, BattleStartedEvent.Pre event) {
        // The AtomicBoolean lets the callback set the flag. join() waits for each callback, so the
        // flag is settled before it is read. The loop never breaks early, so every player is
        // checked and each offender gets their own message.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        for (var p : event.getBattleController().participants()) {
            if (p instanceof PlayerParticipant pp) {
                ServerPlayer sp = pp.player;
                StorageProxy.getParty(sp).thenAccept(playerParty -> {
                    if (validate(sp, playerParty, cfg)) { cancelled.set(true); }
                }).join();
            }
        }
        return cancelled.get();
    }

    /**
     * Only the first wild participant is looked at: if it is not an active Titan the result is
     * null, even when a later one is.
     */
    public static BossSpawner.TitanBoss findTitanBoss(BattleController bc) {
        for (var p : bc.participants()) {
            if (p instanceof WildPixelmonParticipant wp) {
                return BossSpawner.getActiveBossByAnyId(wp.getEntity().getUUID()).orElse(null);
            }
        }
        return null;
    }

    private boolean isAnyParticipantInParty(BattleController bc) {
        for (var p : bc.participants()) {
            // True as soon as any one player participant is in a party.
            if (p instanceof PlayerParticipant pp && PartyManager.isInParty(pp.player.getUUID())) return true;
        }
        return false;
    }

    private boolean isPartyCondition(String cond) {
        // Example: " top_party_damage " is trimmed and uppercased to "TOP_PARTY_DAMAGE", which
        // contains PARTY_; "PARTY" without the underscore does not.
        return cond != null && cond.trim().toUpperCase(Locale.ROOT).contains("PARTY_");
    }

    private void broadcastToParticipants(BattleController bc, String msg) {
        // The component is built once and sent to each player participant. This prefix differs
        // from the Lang prefix used by the other messages.
        Component comp = prefix(msg);
        for (var p : bc.participants()) {
            if (p instanceof PlayerParticipant pp) pp.player.sendSystemMessage(comp);
        }
    }

    private void clearBusyState(PixelmonEntity e) {
        // Only drops the controller reference on the entity; nothing here ends a battle.
        e.battleController = null;
    }

    private String norm(String s) { return s == null ? "" : s.trim().toLowerCase(Locale.ROOT).replace(' ', '_'); }
    private Component prefix(String msg) { return ColorTranslator.translateToComponent("&#36D1DC:#5B86E5:[Titans] " + msg); }
}
