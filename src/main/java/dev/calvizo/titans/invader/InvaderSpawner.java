/*
 * Spawns configured invader bosses and drives their behaviour on each server tick. spawnInvader
 * turns an InvaderConfig into a scaled Pixelmon entity in a force-loaded chunk and registers it
 * with BossSpawner as a TitanBoss. It can then ring the boss with End Crystal pylons, change
 * overworld weather and time, play a sound and announce the spawn. onServerTick walks
 * BossSpawner's active bosses, skips those that are not invaders, and keeps per-boss progress in
 * STATES, keyed by the boss entity's UUID. The lookup and despawn helpers search the same
 * active-boss map that the tick handler reads.
 */
package dev.calvizo.titans.invader;

import com.pixelmonmod.api.registry.RegistryValue;
import com.pixelmonmod.pixelmon.api.battles.attack.AttackRegistry;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;
import com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies;
import com.pixelmonmod.pixelmon.battles.attacks.Attack;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;

import dev.calvizo.titans.Titans;
import dev.calvizo.titans.boss.BossSpawner;
import dev.calvizo.titans.config.FeatureConfig;
import dev.calvizo.titans.config.Lang;
import dev.calvizo.titans.config.ShieldConfig;
import dev.calvizo.titans.util.ColorTranslator;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Subscribed on the event bus for the "titans" mod id, so the static onServerTick handler receives
 * ServerTickEvent.Post without any manual registration.
 */
@EventBusSubscriber(modid = "titans")
public class InvaderSpawner {

    /**
     * Matches the argument case-insensitively against either the display name or the UUID string,
     * and only among invaders. If two invaders share a display name, the one returned depends on
     * the map's iteration order.
     */
    public static Optional<BossSpawner.TitanBoss> getInvaderByNameOrUuid(String nameOrUuid) {
        for (BossSpawner.TitanBoss titan : BossSpawner.getActiveBosses().values()) {
            if (BossSpawner.isInvader(titan) && (titan.displayName.equalsIgnoreCase(nameOrUuid) || titan.entity.getUUID().toString().equalsIgnoreCase(nameOrUuid))) {
                return Optional.of(titan);
            }
        }
        return Optional.empty();
    }

    /**
     * Convenience overload that records the spawn source as MANUAL.
     */
    public static void spawnInvader(MinecraftServer server, String invaderId) {
        spawnInvader(server, invaderId, BossSpawner.SpawnSource.MANUAL);
    }

    /**
     * Returns without any signal to the caller when either feature switch is off, the id has no
     * config, or the species name does not resolve, so callers cannot tell a skipped spawn from a
     * successful one.
     */
    public static void spawnInvader(MinecraftServer server, String invaderId, BossSpawner.SpawnSource source) {
        if (!FeatureConfig.bossSpawning) return; // Global Master Switch

        if (!FeatureConfig.invaders) return; // Invaders disabled globally

        InvaderConfig cfg = InvaderManager.getInvader(invaderId);
        if (cfg == null) return;

        RegistryValue<com.pixelmonmod.pixelmon.api.pokemon.species.Species> rv = PixelmonSpecies.fromName(cfg.species);
        if (!rv.isInitialized()) return;
        com.pixelmonmod.pixelmon.api.pokemon.species.Species species = rv.getOrThrow();

        // The world comes from the configured teleport position if one is set. The spawn point
        // defaults to the level's shared spawn, and the configured x/y/z replace it even when the
        // world lookup fell back to the overworld.
        ServerLevel level = resolveLevel(server, cfg.teleportPos != null ? cfg.teleportPos.world : null);
        Vec3 pos = new Vec3(level.getSharedSpawnPos().getX(), level.getSharedSpawnPos().getY(), level.getSharedSpawnPos().getZ());

        if (cfg.teleportPos != null)
            pos = new Vec3(cfg.teleportPos.x, cfg.teleportPos.y, cfg.teleportPos.z);

        // Dynamic scaling calculation
        int playerCount = server.getPlayerList().getPlayerCount();
        // Player scaling is fixed at spawn time. With hp 5000, hpPerPlayer 1000, statsPerPlayer
        // 0.1 and 3 players online, shadowMax becomes 8000 and statMult 1.3, so an attack of 200
        // becomes 260. The int casts below truncate fractions.
        int lvl = BossSpawner.resolveBossLevel(cfg);
        int shadowMax = cfg.bossStats.hp;
        double statMult = 1.0;

        if (cfg.scaling.enabled) {
            shadowMax += (playerCount * cfg.scaling.hpPerPlayer);
            statMult += (playerCount * cfg.scaling.statsPerPlayer);
        }

        Pokemon pokemon = PokemonFactory.create(species);
        pokemon.setLevel(lvl);
        pokemon.setNickname(ColorTranslator.translateToComponent("&d&l" + cfg.name));

        // Apply Form & Palette
        if (cfg.palette != null && !cfg.palette.isEmpty()) pokemon.setPalette(cfg.palette);
        if (cfg.form != null && !cfg.form.isEmpty() && !"none".equalsIgnoreCase(cfg.form)) pokemon.setForm(cfg.form);
        // Growth is treated as a percentage. For example, 150 gives size 1.5, and values of 10 or
        // below leave the default size.
        if (cfg.bossStats != null && cfg.bossStats.growth > 10) pokemon.setSize((cfg.bossStats.growth / 100.0));

        // Apply Ability
        if (cfg.bossStats.ability != null && !cfg.bossStats.ability.isEmpty()) {
            // An ability name that is not in the registry resolves to null, and that null is
            // passed to setAbility.
            pokemon.setAbility(com.pixelmonmod.pixelmon.api.pokemon.ability.AbilityRegistry.getAbility(cfg.bossStats.ability).orElse(null));
        }

        // Apply Stats scaled by statMult
        pokemon.getStats().setAttack((int)(cfg.bossStats.attack * statMult));
        // Every battle stat is multiplied by the same statMult, and HP is set separately from the
        // scaled shadowMax.
        pokemon.getStats().setDefense((int)(cfg.bossStats.defence * statMult));
        pokemon.getStats().setSpecialAttack((int)(cfg.bossStats.specialAttack * statMult));
        pokemon.getStats().setSpecialDefense((int)(cfg.bossStats.specialDefence * statMult));
        pokemon.getStats().setSpeed((int)(cfg.bossStats.speed * statMult));

        // Ensure HP is completely filled for spawn
        pokemon.getStats().setHP(shadowMax);
        pokemon.setHealth(shadowMax);

        // The default moveset is replaced only when the config lists moves. Names the
        // AttackRegistry does not know are skipped silently, which can leave the moveset shorter
        // than the list or empty.
        if (cfg.bossStats.moves != null && !cfg.bossStats.moves.isEmpty()) {
            pokemon.getMoveset().clear();
            for (String moveName : cfg.bossStats.moves) {
                AttackRegistry.getAttackBase(moveName).ifPresent(base -> pokemon.getMoveset().add(new Attack(base)));
            }
        }

        PixelmonEntity entity = new PixelmonEntity(level, pokemon);
        entity.moveTo(pos.x, pos.y, pos.z, 0, 0);
        // Persistence keeps the boss from despawning naturally, and the invader mark is applied
        // before the entity is added so that BossSpawner.isInvader already recognises it.
        entity.setPersistenceRequired();
        BossSpawner.markInvader(entity);

        // Force chunk load at the spawn position
        forceChunk(level, pos);

        // The entity is added only after its chunk has been forced, so it lands in a loaded chunk
        // even when no player is nearby.
        level.addFreshEntity(entity);

        // The boss bar is given only to players online at this moment; later joiners are not added
        // here.
        ServerBossEvent bossBar = new ServerBossEvent(ColorTranslator.translateToComponent("&d&l" + cfg.name), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) bossBar.addPlayer(p);

        List<ShieldConfig> shields = BossSpawner.selectConfiguredShields(cfg);

        // shadowMax is stored as the boss's maximum, which onServerTick divides by to get the HP
        // percentage. The current server tick is recorded as the spawn tick.
        BossSpawner.TitanBoss titan = new BossSpawner.TitanBoss(entity, bossBar, invaderId, cfg.name, cfg.species, lvl, shadowMax, shields, cfg.bossDespawn, server.getTickCount(), source);
        BossSpawner.registerTitan(titan, source);

        // Spawn Pylons
        if (FeatureConfig.pylons && cfg.pylons != null && cfg.pylons.enabled && cfg.pylons.count > 0) {
            // The state is created here so the pylon UUIDs are recorded under the boss UUID that
            // onServerTick later reuses through computeIfAbsent.
            ActiveInvaderState state = STATES.computeIfAbsent(titan.entity.getUUID(), k -> new ActiveInvaderState());
            for (int i = 0; i < cfg.pylons.count; i++) {
                double angle = 2 * Math.PI * i / cfg.pylons.count;
                double px = pos.x + cfg.pylons.spawnRadius * Math.cos(angle);
                double pz = pos.z + cfg.pylons.spawnRadius * Math.sin(angle);

                net.minecraft.world.entity.boss.enderdragon.EndCrystal crystal = new net.minecraft.world.entity.boss.enderdragon.EndCrystal(net.minecraft.world.entity.EntityType.END_CRYSTAL, level);
                crystal.moveTo(px, pos.y + 1.0, pz, 0.0F, 0.0F);
                level.addFreshEntity(crystal);
                state.activePylons.add(crystal.getUUID());
            }
            server.getPlayerList().broadcastSystemMessage(Lang.component("invaders.pylon_spawned", "&b&l[PYLONS] &fThe Invader is shielded by {count} crystals! Destroy them!", java.util.Map.of("count", String.valueOf(cfg.pylons.count))), false);
        }

        // Atmosphere and the spawn sound are gated by separate feature flags and only ever act on
        // the overworld.
        if (FeatureConfig.fieldEffects) {
            applyAtmosphere(server, cfg.atmosphere);
        }

        if (FeatureConfig.cinematics) {
            playGlobalSound(server, cfg.atmosphere.spawnSound);
        }

        // The configured announcements are used only when cinematics are on and an announcements
        // block exists. Otherwise the else branch still sends the default message and the join
        // link, so players are always told about the spawn.
        InvaderConfig.Announcements announce = cfg.announcements;
        if (FeatureConfig.cinematics && announce != null) {
            if (announce.enableChat) {
                // An enabled but empty chat list falls back to the default language message
                // instead of sending nothing.
                if (announce.chat != null && !announce.chat.isEmpty()) {
                    for (String line : announce.chat) {
                        server.getPlayerList().broadcastSystemMessage(ColorTranslator.translateToComponent(line), false);
                    }
                } else {
                    server.getPlayerList().broadcastSystemMessage(Lang.component("invaders.default_spawn", "&d&l[INVADER] &6An Overpowered Invader &e{name} &6has appeared! Defeat it or face the consequences!", java.util.Map.of("name", cfg.name)), false);
                }
                // The clickable line runs the teleport subcommand with the configured invader name
                // when a player clicks it.
                Component tpLink = ColorTranslator.translateToComponent(Lang.get("invaders.click_join", "&d&l[CLICK TO JOIN THE FIGHT]"))
                        .copy()
                        .withStyle(style -> style
                                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/titans invaders teleport " + cfg.name))
                                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Lang.component("invaders.click_join_hover", "&7Click to teleport to the invader!")))
                        );
                server.getPlayerList().broadcastSystemMessage(tpLink, false);
            }

            // A title is sent if either the main or the subtitle text is non-empty. The timing
            // packet goes first and the subtitle before the main title, because the client shows a
            // stored subtitle only when the main title arrives.
            if (announce.enableTitle && announce.title != null && (!announce.title.main.isEmpty() || !announce.title.sub.isEmpty())) {
                net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket mainPkt = new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(ColorTranslator.translateToComponent(announce.title.main));
                net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket subPkt = new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(ColorTranslator.translateToComponent(announce.title.sub));
                net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket timesPkt = new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(announce.title.fadeIn, announce.title.stay, announce.title.fadeOut);
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    player.connection.send(timesPkt);
                    player.connection.send(subPkt);
                    player.connection.send(mainPkt);
                }
            }
        } else {
            // Fallback default announcements
            server.getPlayerList().broadcastSystemMessage(Lang.component("invaders.default_spawn", "&d&l[INVADER] &6An Overpowered Invader &e{name} &6has appeared! Defeat it or face the consequences!", java.util.Map.of("name", cfg.name)), false);
            Component tpLink = ColorTranslator.translateToComponent(Lang.get("invaders.click_join", "&d&l[CLICK TO JOIN THE FIGHT]"))
                    .copy()
                    .withStyle(style -> style
                            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/titans invaders teleport " + cfg.name))
                            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Lang.component("invaders.click_join_hover", "&7Click to teleport to the invader!")))
                    );
            server.getPlayerList().broadcastSystemMessage(tpLink, false);
        }
    }

    /**
     * A null or blank world, an unparsable id, or a dimension that is not loaded all resolve to
     * the overworld. The last two also log a warning.
     */
    private static ServerLevel resolveLevel(MinecraftServer server, String world) {
        if (world != null && !world.isBlank()) {
            try {
                ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(world));
                ServerLevel level = server.getLevel(key);
                if (level != null) return level;
                Titans.LOGGER.warn("[Titans] Configured invader world {} is not loaded; using overworld", world);
            } catch (Exception e) {
                Titans.LOGGER.warn("[Titans] Invalid invader world {}; using overworld", world);
            }
        }
        return server.overworld();
    }

    /**
     * Converts block coordinates to chunk coordinates, flooring first so negative positions round
     * the right way: x = −0.5 floors to −1, giving chunk −1, and x = 33.7 gives block 33, chunk 2.
     */
    private static void forceChunk(ServerLevel level, Vec3 pos) {
        int cx = SectionPos.blockToSectionCoord((int) Math.floor(pos.x));
        int cz = SectionPos.blockToSectionCoord((int) Math.floor(pos.z));
        level.setChunkForced(cx, cz, true);
    }

    // --- Management Methods ---
    public static boolean despawnInvader(String nameOrUuid) {
        // Resolves the target through the same name-or-UUID lookup and hands teardown to
        // BossSpawner.endBoss, taking the server from the entity's level. Returns false when no
        // invader matched.
        Optional<BossSpawner.TitanBoss> target = getInvaderByNameOrUuid(nameOrUuid);
        if (target.isPresent()) {
            BossSpawner.TitanBoss titan = target.get();
            BossSpawner.endBoss(titan.entity.level().getServer(), titan.entity.getUUID(), titan);
            return true;
        }
        return false;
    }

    /**
     * Collects the display names of active invaders in map iteration order. Duplicate names appear
     * as many times as they occur.
     */
    public static List<String> getActiveInvaderNames() {
        List<String> names = new ArrayList<>();
        for (BossSpawner.TitanBoss titan : BossSpawner.getActiveBosses().values()) {
            if (BossSpawner.isInvader(titan)) {
                names.add(titan.displayName);
            }
        }
        return names;
    }

    /**
     * The arguments to setWeatherParameters are clear time, weather time, raining and thundering.
     * RAIN and THUNDER set 6000 ticks of weather, CLEAR sets 6000 clear ticks, and any other value
     * leaves the weather alone.
     */
    private static void applyAtmosphere(MinecraftServer server, InvaderConfig.Atmosphere atmosphere) {
        ServerLevel level = server.overworld();
        if (atmosphere.weather.equalsIgnoreCase("RAIN")) level.setWeatherParameters(0, 6000, true, false);
        else if (atmosphere.weather.equalsIgnoreCase("THUNDER")) level.setWeatherParameters(0, 6000, true, true);
        else if (atmosphere.weather.equalsIgnoreCase("CLEAR")) level.setWeatherParameters(6000, 0, false, false);

        // These match the vanilla day, night and midnight times (1000, 13000 and 18000 ticks). An
        // unrecognised time value leaves the clock unchanged.
        if (atmosphere.time.equalsIgnoreCase("DAY")) level.setDayTime(1000L);
        else if (atmosphere.time.equalsIgnoreCase("NIGHT")) level.setDayTime(13000L);
        else if (atmosphere.time.equalsIgnoreCase("MIDNIGHT")) level.setDayTime(18000L);
    }

    /**
     * Sends the sound to each online player at their own position on the ambient channel, at
     * volume and pitch 1. A null id or "none" does nothing, and any exception from parsing or
     * playback is swallowed.
     */
    public static void playGlobalSound(MinecraftServer server, String soundId) {
        if (soundId == null || soundId.equalsIgnoreCase("none")) return;
        try {
            ResourceLocation loc = ResourceLocation.parse(soundId);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                player.playNotifySound(BuiltInRegistries.SOUND_EVENT.get(loc), SoundSource.AMBIENT, 1.0f, 1.0f);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Victory sounds reuse the same broadcast path as spawn sounds.
     */
    public static void playVictorySound(MinecraftServer server, String soundId) {
        playGlobalSound(server, soundId);
    }

    /**
     * Only the weather is reset, to 6000 ticks of clear skies; the time of day set by the
     * atmosphere stays as it is.
     */
    public static void cleanupAtmosphere(MinecraftServer server) {
        ServerLevel level = server.overworld();
        level.setWeatherParameters(6000, 0, false, false); // Reset weather, keep day
    }

    /**
     * Mutable progress for one active invader. currentPhaseIndex −1 means no phase has been
     * entered, minionsSpawned is a one-shot flag, and lastHazardTick starts at 0, so the first
     * hazard fires once the server tick count reaches its interval.
     */
    public static class ActiveInvaderState {
        public long lastHazardTick = 0;
        public int currentPhaseIndex = -1;
        public boolean minionsSpawned = false;
        public List<java.util.UUID> activeMinions = new ArrayList<>();
        public List<java.util.UUID> activePylons = new ArrayList<>();
    }
    /**
     * A concurrent map from boss entity UUID to state. Entries are created on spawn or on the
     * first tick and removed once BossSpawner no longer lists the UUID.
     */
    public static final java.util.Map<java.util.UUID, ActiveInvaderState> STATES = new java.util.concurrent.ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // All timing below uses the server tick count, so it advances with server ticks and not
        // with wall-clock time.
        long now = server.getTickCount();

        // Cleanup STATES
        STATES.keySet().removeIf(uuid -> BossSpawner.getActiveBosses().get(uuid) == null);

        // States of bosses no longer active are dropped first. Then every active invader gets its
        // phases, minions and hazards each tick.
        for (BossSpawner.TitanBoss titan : BossSpawner.getActiveBosses().values()) {
            if (!BossSpawner.isInvader(titan)) continue;
            // The boss config is looked up by the stored id and cast to InvaderConfig. A boss
            // whose config has been removed is skipped for this tick.
            InvaderConfig cfg = (InvaderConfig) BossSpawner.getBossConfig(titan.bossId);
            if (cfg == null) continue;

            ActiveInvaderState state = STATES.computeIfAbsent(titan.entity.getUUID(), k -> new ActiveInvaderState());

            // Every 100 ticks, about 5 seconds at 20 ticks per second, the overworld weather and
            // time are forced back to the invader's atmosphere.
            if (now % 100 == 0 && FeatureConfig.fieldEffects) { // Re-apply atmosphere every 5s
                applyAtmosphere(server, cfg.atmosphere);
            }

            // For example, shadowHp 2500 of a maximum of 10000 gives 25.0, which the phase and
            // minion thresholds compare against as a percentage.
            double hpPercent = (titan.shadowHp * 100.0 / titan.maxShadowHp);

            // 1. Phase Support
            if (FeatureConfig.phases && cfg.phases != null && !cfg.phases.isEmpty()) {
                for (int i = 0; i < cfg.phases.size(); i++) {
                    InvaderConfig.PhaseConfig phase = cfg.phases.get(i);
                    // Any phase with a higher index than the current one fires once its threshold
                    // is reached, in list order. With thresholds [75, 50] and HP falling to 40% in
                    // one tick, both fire and the index ends at 1. With [50, 75] at 70%, only
                    // index 1 fires, and index 0 can never fire afterwards.
                    if (state.currentPhaseIndex < i && hpPercent <= phase.hpThresholdPercent) {
                        state.currentPhaseIndex = i;
                        if (phase.newForm != null && !phase.newForm.isEmpty()) {
                            titan.entity.getPokemon().setForm(phase.newForm);
                        }
                        if (phase.newPalette != null && !phase.newPalette.isEmpty()) {
                            titan.entity.getPokemon().setPalette(phase.newPalette);
                        }
                        if (phase.newMoves != null && !phase.newMoves.isEmpty()) {
                            // Phase moves replace the whole moveset, and unknown move names are
                            // skipped.
                            titan.entity.getPokemon().getMoveset().clear();
                            for (String moveName : phase.newMoves) {
                                AttackRegistry.getAttackBase(moveName).ifPresent(base -> titan.entity.getPokemon().getMoveset().add(new Attack(base)));
                            }
                        }
                        if (phase.announcement != null && !phase.announcement.isEmpty()) {
                            server.getPlayerList().broadcastSystemMessage(ColorTranslator.translateToComponent(phase.announcement), false);
                        }
                        if (FeatureConfig.cinematics) {
                            // Every phase entered plays the same fixed wither-spawn sound,
                            // regardless of the invader's configured sounds.
                            playGlobalSound(server, "minecraft:entity.wither.spawn");
                        }
                    }
                }
            }

            // 2. Minions Support
            if (FeatureConfig.minions && cfg.minions != null && !cfg.minions.isEmpty() && !state.minionsSpawned) {
                // A single flag covers all minion configs. In the tick where it is first set,
                // every config whose threshold is already met still spawns, but configs reached
                // later never do. With thresholds 80 and 40 and HP at 70%, only the first group
                // ever appears. The warning is broadcast even if the species fails to resolve.
                for (InvaderConfig.MinionConfig minionCfg : cfg.minions) {
                    if (hpPercent <= minionCfg.hpThresholdPercent) {
                        state.minionsSpawned = true;
                        server.getPlayerList().broadcastSystemMessage(Lang.component("invaders.minions_spawned", "&c&l[WARNING] &6The Invader has summoned reinforcements!"), false);

                        RegistryValue<com.pixelmonmod.pixelmon.api.pokemon.species.Species> rv = PixelmonSpecies.fromName(minionCfg.species);
                        if (rv.isInitialized()) {
                            com.pixelmonmod.pixelmon.api.pokemon.species.Species species = rv.getOrThrow();
                            for (int i = 0; i < minionCfg.count; i++) {
                                Pokemon pokemon = PokemonFactory.create(species);
                                pokemon.setLevel(minionCfg.level);
                                if (minionCfg.palette != null && !minionCfg.palette.isEmpty()) pokemon.setPalette(minionCfg.palette);
                                if (minionCfg.form != null && !minionCfg.form.isEmpty()) pokemon.setForm(minionCfg.form);
                                // Only attack, defense and HP are scaled, starting from the stats
                                // created for the species and level. For example, a multiplier of
                                // 1.5 turns 120 attack into 180, and the int cast truncates.
                                pokemon.getStats().setAttack((int)(pokemon.getStats().getAttack() * minionCfg.statsMultiplier));
                                pokemon.getStats().setDefense((int)(pokemon.getStats().getDefense() * minionCfg.statsMultiplier));
                                pokemon.getStats().setHP((int)(pokemon.getStats().getHP() * minionCfg.statsMultiplier));

                                PixelmonEntity minion = new PixelmonEntity(titan.entity.level(), pokemon);
                                // Each minion is placed at a random offset from −5 up to just
                                // under 5 blocks on x and z, at the boss's own height.
                                double offsetX = (Math.random() - 0.5) * 10;
                                double offsetZ = (Math.random() - 0.5) * 10;
                                minion.moveTo(titan.entity.getX() + offsetX, titan.entity.getY(), titan.entity.getZ() + offsetZ, 0, 0);

                                if (minionCfg.despawnWithBoss) {
                                    // The flag embeds the boss's UUID, tying the minion to this
                                    // particular boss.
                                    minion.getPokemon().addFlag("invader_minion_" + titan.entity.getUUID().toString());
                                }

                                titan.entity.level().addFreshEntity(minion);
                                state.activeMinions.add(minion.getUUID());
                            }
                        }
                    }
                }
            }

            // 3. Hazards Support
            if (FeatureConfig.hazards && cfg.hazards != null && !cfg.hazards.isEmpty()) {
                for (InvaderConfig.HazardConfig hazard : cfg.hazards) {
                    // All hazards share one lastHazardTick, and each compares it against its own
                    // interval. A 10-second interval is 200 ticks, so it first fires at tick 200.
                    // Once one hazard fires, the others in the same tick see now ≥ now + interval
                    // as false unless their interval is 0.
                    if (now >= state.lastHazardTick + (hazard.intervalSeconds * 20L)) {
                        state.lastHazardTick = now;
                        // Trigger hazard logic
                        List<ServerPlayer> nearbyPlayers = titan.entity.level().getEntitiesOfClass(ServerPlayer.class, titan.entity.getBoundingBox().inflate(hazard.radius));
                        // The hazard message goes to the whole server, but only when at least one
                        // player is in range. A hazard type that matches neither branch below
                        // still produces the message but no effect.
                        if (!nearbyPlayers.isEmpty()) {
                            server.getPlayerList().broadcastSystemMessage(Lang.component("invaders.hazard_used", "&5&l[HAZARD] &dThe Invader used a {hazard}!", java.util.Map.of("hazard", hazard.type.replace("_", " "))), false);
                            for (ServerPlayer p : nearbyPlayers) {
                                if (hazard.type.equalsIgnoreCase("GRAVITY_WELL")) {
                                    // Amplifier 2 is Slowness III, and it lasts 100 ticks (5
                                    // seconds), as does the jump effect.
                                    p.addEffect(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 100, 2));
                                    p.addEffect(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.JUMP, 100, 128)); // prevent jumping
                                    p.sendSystemMessage(Lang.component("invaders.gravity_crush", "&cThe gravity crushes you down!"));
                                } else if (hazard.type.equalsIgnoreCase("ABYSSAL_PULSE")) {
                                    // Amplifier 1 is Poison II, for the configured number of
                                    // ticks.
                                    p.addEffect(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.POISON, hazard.effectDurationTicks, 1));
                                    p.sendSystemMessage(Lang.component("invaders.abyssal_pulse", "&cYou are afflicted by the abyssal pulse!"));
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
