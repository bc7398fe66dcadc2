/*
 * Runs the whole life of a titan boss. A spawn builds a configured Pokemon entity and stores a
 * TitanBoss in ACTIVE, with a boss bar, a scoreboard and a shadow HP pool; the boss later ends
 * with rewards (endBoss) or without them (removeBossWithoutRewards). Battles use clones made by
 * createInstance. CLONE_TO_MAIN and POKEMON_TO_MAIN map clone entity UUIDs and Pokemon UUIDs back
 * to the main entity, so getActiveBossByAnyId finds the boss from any of them.
 * PixelmonHooks.onBattleDamage scales each hit, passes it through pylons and shields, subtracts it
 * from shadowHp and zeroes the real damage; endBoss runs at zero. Each server tick checks
 * features, expiry, warnings, missing entities, corruption and boss bars, with heavier work every
 * 20 ticks.
 */
package dev.calvizo.titans.boss;

import com.pixelmonmod.api.registry.RegistryValue;
import com.pixelmonmod.pixelmon.Pixelmon;
import com.pixelmonmod.pixelmon.api.battles.BattleEndCause;
import com.pixelmonmod.pixelmon.api.events.CaptureEvent;
import com.pixelmonmod.pixelmon.api.events.PixelmonFaintEvent;
import com.pixelmonmod.pixelmon.api.events.battles.AttackEvent;
import com.pixelmonmod.pixelmon.api.events.battles.BattleEndEvent;
import com.pixelmonmod.pixelmon.api.events.battles.BattleStatStageModifyBattleEvent;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;
import com.pixelmonmod.pixelmon.api.pokemon.ability.AbilityRegistry;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies;
import com.pixelmonmod.pixelmon.battles.BattleRegistry;
import com.pixelmonmod.pixelmon.battles.controller.BattleController;
import com.pixelmonmod.pixelmon.battles.controller.participants.BattleParticipant;
import com.pixelmonmod.pixelmon.battles.controller.participants.PixelmonWrapper;
import com.pixelmonmod.pixelmon.battles.controller.participants.WildPixelmonParticipant;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;

import dev.calvizo.titans.Titans;
import dev.calvizo.titans.config.AnnouncementConfig;
import dev.calvizo.titans.config.FeatureConfig;
import dev.calvizo.titans.config.Lang;
import dev.calvizo.titans.config.ShieldConfig;
import dev.calvizo.titans.config.TitanBossConfig;
import dev.calvizo.titans.damage.DamageService;
import dev.calvizo.titans.damage.SupportMoveClassifier;
import dev.calvizo.titans.invader.InvaderConfig;
import dev.calvizo.titans.invader.InvaderManager;
import dev.calvizo.titans.invader.InvaderSpawner;
import dev.calvizo.titans.invader.PanicManager;
import dev.calvizo.titans.invader.PunishmentManager;
import dev.calvizo.titans.rewards.RewardService;
import dev.calvizo.titans.stats.MasteryManager;
import dev.calvizo.titans.stats.MultiplierService;
import dev.calvizo.titans.stats.PlayerStatsService;
import dev.calvizo.titans.stats.RankManager;
import dev.calvizo.titans.ui.BossSpawnNotifier;
import dev.calvizo.titans.ui.ShieldChatNotifier;
import dev.calvizo.titans.ui.TitanBossScoreboard;
import dev.calvizo.titans.util.Broadcaster;
import dev.calvizo.titans.util.ColorTranslator;
import dev.calvizo.titans.webhook.SpriteResolver;
import dev.calvizo.titans.webhook.WebhookConfig;
import dev.calvizo.titans.webhook.WebhookManager;
import dev.calvizo.titans.webhook.WebhookPayload;
import dev.calvizo.titans.webhook.WebhookService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The annotation registers only the static handlers below on the game event bus; the Pixelmon
 * events in PixelmonHooks need the instance that registerPixelmonHooks puts on Pixelmon's own bus.
 */
@EventBusSubscriber(modid = "titans")
public class BossSpawner {

    /**
     * Records how a boss came to exist. Every tick, spawnFeaturesAllow(TitanBoss) checks the
     * feature flag for this source, so switching a source's flag off also removes bosses that are
     * already alive from that source.
     */
    public enum SpawnSource {
        MANUAL,
        SCHEDULER,
        CONDITION,
        REGISTERED
    }

    /**
     * Level, position and facing for a new boss, built by resolveSpawnTarget from a configured
     * teleport position or from a fallback.
     */
    private record SpawnTarget(ServerLevel level, Vec3 pos, float yaw, float pitch) {
    }

    /**
     * Entity tags are saved with the entity, so these let isTitanEntity, isTitanClone and
     * isInvaderEntity recognise an entity even when the in-memory maps no longer hold its UUID;
     * onEntityJoin then discards such stale entities.
     */
    private static final String TAG_TITAN = "titans_titanboss";
    private static final String TAG_INVADER = "titans_invader";
    private static final String TAG_CLONE = "titans_clone";
    /**
     * Pokemon flags removed by stripVisibleTitanFlags. The names "titanboss", "titan_clone" and
     * "invader" are still checked through hasPokemonFlag, so an entity that carries them from
     * elsewhere is still recognised.
     */
    private static final Set<String> VISIBLE_MARKER_FLAGS = Set.of(
        "titanboss", "titan_clone", "invader", "persistent", "uncatchable"
    );

    /**
     * At 20 server ticks per second, each of these three intervals is one second; they are tested
     * against tickCounter with the modulo operator.
     */
    private static final int PLAYER_SYNC_INTERVAL_TICKS = 20;
    private static final int BOSS_MAINTENANCE_INTERVAL_TICKS = 20;
    private static final int BOSS_BAR_UPDATE_INTERVAL_TICKS = 20;
    /**
     * Holograms rise 0.025 blocks on every third tick of their life.
     */
    private static final int HOLOGRAM_MOVE_INTERVAL_TICKS = 3;
    /**
     * Life of one damage hologram in ticks; tickDamageHolograms counts it down and discards the
     * stand at zero.
     */
    private static final int DAMAGE_HOLOGRAM_TICKS = 20;
    /**
     * Cap on live holograms across all bosses; spawnDamageHologram discards the oldest ones before
     * adding a new one once the list holds this many.
     */
    private static final int MAX_DAMAGE_HOLOGRAMS = 40;
    /**
     * A boss hit more often than this in one tick gets no further holograms in that tick;
     * HOLOGRAM_SPAWNS_THIS_TICK holds the count.
     */
    private static final int MAX_DAMAGE_HOLOGRAMS_PER_BOSS_PER_TICK = 4;

    /**
     * Live bosses keyed by their main entity's UUID. Restoring a missing boss moves its entry to
     * the new entity's UUID. A concurrent map lets endBoss remove entries while onServerTick is
     * inside ACTIVE.values().removeIf without a ConcurrentModificationException.
     */
    private static final Map<UUID, TitanBoss> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Clone entity UUID to main entity UUID; battles against a clone are traced back to the boss
     * through this map.
     */
    private static final Map<UUID, UUID> CLONE_TO_MAIN = new ConcurrentHashMap<>();
    /**
     * Pokemon UUID to main entity UUID. Battle events carry Pokemon rather than entities, so
     * onBattleDamage, onCaptureStart and isTitanWrapper find the boss through this map. Clones
     * copy the boss's Pokemon by NBT and share its key.
     */
    private static final Map<UUID, UUID> POKEMON_TO_MAIN = new ConcurrentHashMap<>();
    /**
     * UUIDs added by markTitanEntity; onEntityJoin keeps a titan-marked entity only when its UUID
     * is in this set, in ACTIVE or in CLONE_TO_MAIN.
     */
    private static final Set<UUID> MANAGED_ENTITY_IDS = ConcurrentHashMap.newKeySet();
    /**
     * Holograms spawned per boss entity during the tick stored in hologramSpawnTick;
     * spawnDamageHologram empties it when the tick changes.
     */
    private static final Map<UUID, Integer> HOLOGRAM_SPAWNS_THIS_TICK = new ConcurrentHashMap<>();
    /**
     * A synchronized list; iterating it still needs its lock, which tickDamageHolograms and
     * spawnDamageHologram take.
     */
    private static final List<Hologram> HOLOGRAMS = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counts onServerTick calls rather than reading the server's tick count; the hologram,
     * maintenance, restoration and corruption intervals are all taken modulo this value.
     */
    private static int tickCounter = 0;
    /**
     * Starts at -1 so the first hologram of the first tick always clears the per-tick counts.
     */
    private static int hologramSpawnTick = -1;

    /**
     * An armor stand showing a damage number, with the ticks it has left before
     * tickDamageHolograms discards it.
     */
    private static class Hologram {
        Entity entity;
        int ticksRemaining = DAMAGE_HOLOGRAM_TICKS;

        Hologram(Entity e) {
            this.entity = e;
        }
    }

    /**
     * State of one boss. shadowHp is the health that matters: battle damage is taken from it while
     * the Pokemon's own health is refilled, and the boss ends when it reaches 0. The entity field
     * changes when a missing boss is restored, but the TitanBoss object and its shadowHp stay the
     * same.
     */
    public static final class TitanBoss {
        public PixelmonEntity entity;
        public final ServerBossEvent bossBar;
        public final String bossId;
        public final String displayName;
        public final String speciesName;
        public final int level;
        public final int maxShadowHp;
        public int shadowHp;
        /**
         * Set by onBattleDamage on each owned hit; endBoss uses it for the {player} and {last_hit}
         * placeholders and the defeat webhook's final blow.
         */
        public UUID lastHitPlayer = null;
        /**
         * onFaint adds a player to every active boss whenever one of their Pokemon faints, whether
         * or not that battle involved the boss.
         */
        public final Set<UUID> faintedPlayers = new HashSet<>();
        /**
         * Long.MAX_VALUE when the boss never despawns; isExpired and the despawn warnings both
         * depend on that sentinel.
         */
        public final long despawnTick;
        public final long spawnTick;
        /**
         * Runtime copies for this boss, sorted so the highest hpThreshold comes first.
         */
        public final List<ShieldConfig> shields = new ArrayList<>();
        public ShieldConfig activeShield = null;
        public TitanBossScoreboard scoreboard = null;
        /**
         * Per-player expiry times in System.currentTimeMillis() milliseconds; expired entries are
         * removed only when they are read.
         */
        private final Map<UUID, Long> perSpawnCooldowns = new ConcurrentHashMap<>();
        /**
         * Lowest milestone percent already announced; starting at 100 makes 75 the first one
         * announced.
         */
        public int lastHealthPercentBroadcast = 100;
        /**
         * Each despawn warning is sent at most once per boss.
         */
        public boolean warned5m = false;
        public boolean warned1m = false;
        /** The tick its entity was first found missing, or -1 while it is there. */
        public long missingSinceTick = -1;
        /**
         * Captured once from the first entity; restoration spawns at these coordinates, position
         * snapping returns the boss here, and chunk release uses them even after the entity is
         * replaced.
         */
        public final ServerLevel spawnLevel;
        public final double startX, startY, startZ;
        public final String palette, form;
        public final SpawnSource spawnSource;

        /**
         * Same as the full constructor with SpawnSource.MANUAL.
         */
        public TitanBoss(PixelmonEntity entity, ServerBossEvent bossBar, String bossId,
                         String displayName, String speciesName, int level,
                         int maxShadowHp, List<ShieldConfig> shieldsFromCfg, int despawnMinutes,
                         long currentTick) {
            this(entity, bossBar, bossId, displayName, speciesName, level, maxShadowHp,
                    shieldsFromCfg, despawnMinutes, currentTick, SpawnSource.MANUAL);
        }

        /**
         * Reads level, position, palette and form from the entity at once, so the entity must
         * already be in a ServerLevel; the cast fails otherwise.
         */
        public TitanBoss(PixelmonEntity entity, ServerBossEvent bossBar, String bossId,
                         String displayName, String speciesName, int level,
                         int maxShadowHp, List<ShieldConfig> shieldsFromCfg, int despawnMinutes,
                         long currentTick, SpawnSource spawnSource) {
            this.entity = entity;
            this.bossBar = bossBar;
            this.bossId = bossId;
            this.displayName = displayName;
            this.speciesName = speciesName;
            this.level = level;
            // At least 1, so the shadowHp / maxShadowHp divisions in updateBar, tryActivateShield
            // and tickHealthMilestones never divide by zero.
            this.maxShadowHp = Math.max(1, maxShadowHp);
            this.shadowHp = this.maxShadowHp;
            this.spawnTick = currentTick;
            // Minutes to ticks: spawning at tick 1000 with 30 minutes gives 1000 + 30 × 60 × 20 =
            // 37000. The 60L keeps the product in long arithmetic. Zero or negative minutes mean
            // no despawn.
            this.despawnTick = (despawnMinutes > 0) ? (currentTick + despawnMinutes * 60L * 20L) : Long.MAX_VALUE;
            this.spawnSource = spawnSource == null ? SpawnSource.MANUAL : spawnSource;
            this.spawnLevel = (ServerLevel) entity.level();
            this.startX = entity.getX();
            this.startY = entity.getY();
            this.startZ = entity.getZ();
            this.palette = entity.getPokemon().getPalette().getName();
            this.form = entity.getPokemon().getForm().getName();

            // Sorted highest threshold first, so thresholds 25, 75, 50 become 75, 50, 25 and
            // tryActivateShield tries the shield for the highest HP band first.
            if (shieldsFromCfg != null) {
                this.shields.addAll(shieldsFromCfg);
                this.shields.sort((a, b) -> Integer.compare(b.hpThreshold, a.hpThreshold));
            }

            // Looks the config up again by id; no scoreboard is made when the config is missing,
            // showScoreboard is off, or the entity's level has no server.
            var cfg = BossSpawner.getBossConfig(bossId);
            if (cfg != null && cfg.showScoreboard && entity.level().getServer() != null) {
                this.scoreboard = new TitanBossScoreboard(entity.level().getServer(), entity.getUUID(), cfg);
            }
        }

        /**
         * True from despawnTick onward; a boss with no despawn reaches Long.MAX_VALUE only in
         * theory.
         */
        public boolean isExpired(long currentTick) {
            return currentTick >= despawnTick;
        }

        public void removeBar() {
            bossBar.removeAllPlayers();
        }

        /**
         * Only shadowHp decides this, not the entity's health.
         */
        public boolean isAlive() {
            return shadowHp > 0;
        }

        /**
         * With a breakable shield up, the bar and HP text track shield HP (300 of 1000 gives
         * progress 0.3). Otherwise they track shadow HP and name any active shield. Both progress
         * values are clamped to 0..1, as ServerBossEvent expects.
         */
        public void updateBar() {
            String shieldTag = "";
            String hpLine;

            if (activeShield != null && activeShield.breakable) {
                int cur = Math.max(0, activeShield.remainingHp);
                int max = Math.max(1, activeShield.shieldHp);
                bossBar.setProgress(Math.max(0f, Math.min(1f, cur / (float) max)));
                shieldTag = " &b[" + activeShield.type + " SHIELD]";
                hpLine = "&b" + cur + "&f/&b" + max + " Shield HP";
            } else {
                bossBar.setProgress(Math.max(0f, Math.min(1f, shadowHp / (float) maxShadowHp)));
                if (activeShield != null) {
                    // The multiplier is clamped to 0..1 and shown as a percent: 0.25 becomes
                    // "x25%".
                    int pct = (int) Math.round(Math.max(0.0, Math.min(1.0, activeShield.multiplier)) * 100.0);
                    shieldTag = " &b[" + activeShield.type + " SHIELD x" + pct + "%]";
                }
                hpLine = "&c" + shadowHp + "&f/&c" + maxShadowHp + " HP";
            }

            // With no entity, level or server the tick is 0, and the timer below is left out.
            long currentTick = (entity != null && entity.level() != null && entity.level().getServer() != null)
                    ? entity.level().getServer().getTickCount() : 0;
            String timeStr = "";
            if (despawnTick != Long.MAX_VALUE && currentTick > 0) {
                // Ticks to mm:ss at 20 ticks per second: 7300 ticks left is 365 seconds, shown as
                // 06:05.
                long ticksLeft = Math.max(0, despawnTick - currentTick);
                long seconds = ticksLeft / 20;
                long mins = seconds / 60;
                long secs = seconds % 60;
                timeStr = String.format(" &f| ⏳ %02d:%02d", mins, secs);
            }

            bossBar.setName(ColorTranslator.translateToComponent(
                "&6" + displayName + shieldTag + " &7(Lv." + level + ") &f| " + hpLine + timeStr
            ));
            // With qolDynamicBossBars off, the color is never changed here and stays as set at
            // creation.
            if (FeatureConfig.qolDynamicBossBars) {
                if (activeShield != null) {
                    bossBar.setColor(BossEvent.BossBarColor.BLUE);
                } else if (entity != null && isInvaderEntity(entity)) {
                    bossBar.setColor(BossEvent.BossBarColor.PURPLE);
                } else {
                    bossBar.setColor(BossEvent.BossBarColor.RED);
                }
            }
        }

        /**
         * One shield at a time: this returns while any shield is active. The HP percent is rounded
         * down, so 2999 of 4000 is 74, which reaches a threshold of 75. The first shield in the
         * sorted list whose active flag is unset and whose threshold is at or above that percent
         * gets activated and announced.
         */
        public void tryActivateShield() {
            if (!FeatureConfig.bossShields) {
                return;
            }
            if (activeShield != null || shields.isEmpty()) {
                return;
            }
            int percent = (int) Math.floor((shadowHp * 100.0) / maxShadowHp);
            for (ShieldConfig s : shields) {
                if (!s.active && percent <= s.hpThreshold) {
                    s.activate();
                    activeShield = s;
                    ShieldChatNotifier.onShieldActivated(this, s);
                    updateBar();
                    break;
                }
            }
        }

        /**
         * Only a broken breakable shield is cleared. The notifier is given the shield before
         * activeShield is reset; a breakable shield still holding announces its remaining percent.
         */
        public void handleShieldProgressAndBreaks() {
            // A null activeShield or an unbreakable one has no progress to report.
            if (activeShield == null) {
                return;
            }
            if (!activeShield.breakable) {
                return;
            }
            if (activeShield.isBroken()) {
                ShieldChatNotifier.onShieldBroken(this, activeShield);
                activeShield = null;
            } else {
                // Whole percent by integer division: 150 of 400 gives 37. getShieldMaxHp is at
                // least 1 for a breakable shield, so the divisor is never 0.
                ShieldChatNotifier.onShieldProgress(this, activeShield, getShieldCurrentHp() * 100 / getShieldMaxHp(), getShieldCurrentHp(), getShieldMaxHp());
            }
            updateBar();
        }

        /**
         * 0 when there is no breakable shield, as updateBar and the shield notifier expect.
         */
        public int getShieldCurrentHp() {
            return (activeShield != null && activeShield.breakable) ? Math.max(0, activeShield.remainingHp) : 0;
        }

        public int getShieldMaxHp() {
            return (activeShield != null && activeShield.breakable) ? Math.max(1, activeShield.shieldHp) : 0;
        }

        /**
         * Zero or negative seconds set no cooldown and leave any existing one unchanged.
         */
        public void setPerSpawnCooldown(UUID playerId, int seconds) {
            if (seconds <= 0) return;
            perSpawnCooldowns.put(playerId, System.currentTimeMillis() + seconds * 1000L);
        }

        /**
         * Remaining whole seconds, rounded down: 2500 ms left gives 2. An expired entry is removed
         * here and counts as no cooldown.
         */
        public long getPerSpawnCooldownRemaining(UUID playerId) {
            Long expire = perSpawnCooldowns.get(playerId);
            if (expire == null) return 0;
            long remain = expire - System.currentTimeMillis();
            if (remain <= 0) {
                perSpawnCooldowns.remove(playerId);
                return 0;
            }
            return remain / 1000L;
        }

        public void resetAllPerSpawnCooldowns() {
            perSpawnCooldowns.clear();
        }
    }

    /**
     * Builds a battle clone by writing the boss Pokemon to NBT and reading it back, so species,
     * level, stats and moves match. It is registered in CLONE_TO_MAIN, tagged as a clone and
     * mapped by Pokemon UUID before it is returned. The clone is not added to any level here.
     * Position snapping in stabilizeTitanEntity applies only to the main entity, so the clone can
     * move.
     */
    public static PixelmonEntity createInstance(TitanBoss parent, ServerLevel level) {
        CompoundTag nbt = new CompoundTag();
        parent.entity.getPokemon().writeToNBT(nbt, level.registryAccess());
        Pokemon clonePoke = PokemonFactory.create(nbt, level.registryAccess());
        stripVisibleTitanFlags(clonePoke);
        PixelmonEntity clone = new PixelmonEntity(level, clonePoke);
        applyEntityGrowth(clone, getBossConfig(parent.bossId));
        clone.copyPosition(parent.entity);
        CLONE_TO_MAIN.put(clone.getUUID(), parent.entity.getUUID());
        markTitanEntity(clone, isInvader(parent), true);
        trackPokemonUuid(clone, parent.entity.getUUID());
        stabilizeTitanEntity(clone, parent, getBossConfig(parent.bossId), true);
        return clone;
    }

    /**
     * Tags an entity as a non-invader titan and adds its UUID to MANAGED_ENTITY_IDS.
     */
    public static void markManaged(PixelmonEntity entity) {
        markTitanEntity(entity, false, false);
    }

    public static void markInvader(PixelmonEntity entity) {
        markTitanEntity(entity, true, false);
    }

    /**
     * Repeating this is harmless because the UUID set and the tag set ignore duplicates;
     * onServerTick calls it again for each boss every maintenance tick. The invader and clone tags
     * are only ever added here, never removed.
     */
    private static void markTitanEntity(PixelmonEntity entity, boolean invader, boolean clone) {
        if (entity == null) return;
        MANAGED_ENTITY_IDS.add(entity.getUUID());
        entity.addTag(TAG_TITAN);
        if (invader) {
            entity.addTag(TAG_INVADER);
        }
        if (clone) {
            entity.addTag(TAG_CLONE);
        }
        stripVisibleTitanFlags(entity.getPokemon());
    }

    /**
     * Checks in order: the in-memory maps, the titan tag, the Pokemon UUID map, then the Pokemon
     * flag. The maps answer for live bosses; the tag and flag catch entities loaded from saved
     * data. A failure reading the Pokemon is ignored, and the flag check still runs.
     */
    public static boolean isTitanEntity(PixelmonEntity entity) {
        if (entity == null) return false;
        UUID id = entity.getUUID();
        if (MANAGED_ENTITY_IDS.contains(id) || ACTIVE.containsKey(id) || CLONE_TO_MAIN.containsKey(id)) {
            return true;
        }
        if (entity.getTags().contains(TAG_TITAN)) {
            return true;
        }
        try {
            UUID pokemonId = entity.getPokemon().getUUID();
            if (POKEMON_TO_MAIN.containsKey(pokemonId)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return hasPokemonFlag(entity, "titanboss");
    }

    /**
     * True when the entity is a mapped clone, or carries the clone tag or the clone Pokemon flag.
     */
    public static boolean isTitanClone(PixelmonEntity entity) {
        if (entity == null) return false;
        UUID id = entity.getUUID();
        return CLONE_TO_MAIN.containsKey(id)
            || entity.getTags().contains(TAG_CLONE)
            || hasPokemonFlag(entity, "titan_clone");
    }

    /**
     * Checks only the tag and the flag, not the boss config; isInvader(TitanBoss) adds the config
     * check.
     */
    public static boolean isInvaderEntity(PixelmonEntity entity) {
        return entity != null
            && (entity.getTags().contains(TAG_INVADER)
            || hasPokemonFlag(entity, "invader"));
    }

    /**
     * Each flag is checked and removed on its own, so a failure on one still lets the others be
     * removed.
     */
    public static void stripVisibleTitanFlags(Pokemon pokemon) {
        if (pokemon == null) {
            return;
        }
        for (String flag : VISIBLE_MARKER_FLAGS) {
            try {
                if (pokemon.hasFlag(flag)) {
                    pokemon.removeFlag(flag);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Any failure reading the Pokemon counts as no flag.
     */
    private static boolean hasPokemonFlag(PixelmonEntity entity, String flag) {
        if (entity == null || flag == null) {
            return false;
        }
        try {
            return entity.getPokemon().hasFlag(flag);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Removes all three tags and the visible flags; the entity can still count as a titan if its
     * UUID remains in one of the maps.
     */
    private static void clearTitanMarkers(PixelmonEntity entity) {
        if (entity == null) return;
        entity.removeTag(TAG_TITAN);
        entity.removeTag(TAG_INVADER);
        entity.removeTag(TAG_CLONE);
        stripVisibleTitanFlags(entity.getPokemon());
    }

    /**
     * Skipped when the Pokemon UUID is null or cannot be read.
     */
    private static void trackPokemonUuid(PixelmonEntity entity, UUID mainId) {
        if (entity == null || mainId == null) return;
        try {
            UUID pokemonId = entity.getPokemon().getUUID();
            if (pokemonId != null) {
                POKEMON_TO_MAIN.put(pokemonId, mainId);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Drops only this entity's own entries. Its Pokemon UUID mapping goes only when it points at
     * this entity: a clone's Pokemon is copied from the boss's and shares its UUID, so that
     * mapping stays for the other battles and goes with the main in clearMappingsForMain.
     */
    private static void untrackEntity(PixelmonEntity entity) {
        if (entity == null) return;
        UUID entityId = entity.getUUID();
        MANAGED_ENTITY_IDS.remove(entityId);
        CLONE_TO_MAIN.remove(entityId);
        clearTitanMarkers(entity);
        try {
            UUID pokemonId = entity.getPokemon().getUUID();
            if (pokemonId != null) {
                // The two-argument remove deletes the mapping only when its value equals this
                // entity's UUID.
                POKEMON_TO_MAIN.remove(pokemonId, entityId);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Drops every mapping that points at the boss or is keyed by it, which includes all its clones
     * and its Pokemon UUID.
     */
    private static void clearMappingsForMain(UUID mainId) {
        if (mainId == null) return;
        MANAGED_ENTITY_IDS.remove(mainId);
        CLONE_TO_MAIN.entrySet().removeIf(entry -> mainId.equals(entry.getKey()) || mainId.equals(entry.getValue()));
        POKEMON_TO_MAIN.entrySet().removeIf(entry -> mainId.equals(entry.getKey()) || mainId.equals(entry.getValue()));
    }

    /**
     * Accepts a main entity UUID, a clone entity UUID or a Pokemon UUID. It tries ACTIVE directly,
     * then the clone map, then the Pokemon map. A mapping whose boss is no longer in ACTIVE gives
     * empty.
     */
    public static Optional<TitanBoss> getActiveBossByAnyId(UUID id) {
        if (id == null) return Optional.empty();
        TitanBoss direct = ACTIVE.get(id);
        if (direct != null) {
            return Optional.of(direct);
        }
        UUID mainId = CLONE_TO_MAIN.get(id);
        if (mainId != null) {
            TitanBoss byClone = ACTIVE.get(mainId);
            if (byClone != null) {
                return Optional.of(byClone);
            }
        }
        mainId = POKEMON_TO_MAIN.get(id);
        if (mainId != null) {
            TitanBoss byPokemon = ACTIVE.get(mainId);
            if (byPokemon != null) {
                return Optional.of(byPokemon);
            }
        }
        return Optional.empty();
    }

    /**
     * Only one boss may be active at a time: the player is told so and null is returned. An
     * unknown boss id or species also returns null, but with no message. Unless teleportPos is
     * configured, the boss appears one block out on x and z from the player.
     */
    public static TitanBoss spawnBossFromConfig(ServerPlayer executor, String bossId) {
        if (!FeatureConfig.bossSpawning || !FeatureConfig.manualBossSpawns) {
            executor.sendSystemMessage(Lang.component("features.disabled", "&cThe {feature} feature is currently disabled.", Map.of("feature", "Manual boss spawning")));
            return null;
        }
        if (!ACTIVE.isEmpty()) {
            executor.sendSystemMessage(ColorTranslator.translateToComponent("&cA Titan is already active!"));
            return null;
        }
        TitanBossConfig cfg = TitanBossManager.getBoss(bossId);
        if (cfg == null) {
            return null;
        }

        RegistryValue<Species> rv = PixelmonSpecies.fromName(cfg.species);
        if (!rv.isInitialized()) {
            return null;
        }
        Species species = rv.getOrThrow();

        SpawnTarget spawn = resolveSpawnTarget(executor.getServer(), executor.serverLevel(), executor.position().add(1, 0, 1), cfg);
        ServerLevel level = spawn.level();
        Vec3 pos = spawn.pos();
        // An empty or null configured name falls back to the species' translated name.
        String name = (cfg.name != null && !cfg.name.isEmpty()) ? cfg.name : species.getTranslatedName().getString();
        int lvl = resolveBossLevel(cfg);
        double statMult = PunishmentManager.getTitanStatMultiplier();
        // Configured HP is scaled by the punishment stat multiplier and truncated: 5000 at 1.2
        // gives 6000. Without a configured HP the pool is 6000, and the multiplier does not apply.
        int shadowMax = (cfg.bossStats != null && cfg.bossStats.hp > 0) ? (int) (cfg.bossStats.hp * statMult) : 6000;

        Pokemon pokemon = createConfiguredPokemon(species, cfg, name, lvl, shadowMax, statMult);

        PixelmonEntity entity = new PixelmonEntity(level, pokemon);
        entity.moveTo(pos.x, pos.y, pos.z, spawn.yaw(), spawn.pitch());
        entity.setPersistenceRequired();
        // Marked and tracked before addFreshEntity, so when onEntityJoin runs for it the UUID is
        // already in MANAGED_ENTITY_IDS and the entity is kept.
        markManaged(entity);
        trackPokemonUuid(entity, entity.getUUID());
        stabilizeTitanEntity(entity, null, cfg, true);
        // Keeps the boss's chunk loaded; endBoss, removeBossWithoutRewards and clearAll release it
        // at the stored start position.
        forceChunk(level, pos);
        level.addFreshEntity(entity);
        applyEntityGrowth(entity, cfg);
        applyFieldEffects(level, cfg);

        ServerBossEvent bossBar = new ServerBossEvent(
            ColorTranslator.translateToComponent(name),
            BossEvent.BossBarColor.RED,
            BossEvent.BossBarOverlay.PROGRESS
        );
        // The first viewers are the players in the spawn level; onServerTick rebuilds the viewer
        // list every 20 ticks.
        for (ServerPlayer p : level.players()) {
            bossBar.addPlayer(p);
        }

        // This constructor leaves the source as MANUAL. spawnFeaturesAllow then ties the boss to
        // manualBossSpawns for as long as it lives.
        TitanBoss titan = new TitanBoss(
            entity, bossBar, bossId, name, cfg.species, lvl, shadowMax,
            selectConfiguredShields(cfg), cfg.bossDespawn, executor.getServer().getTickCount()
        );
        ACTIVE.put(entity.getUUID(), titan);
        BossSpawnNotifier.announce(level, titan, cfg);
        playConfiguredCinematic(executor.getServer(), cfg, false);
        // Opens the damage log under the main entity UUID; endBoss finishes and clears it under
        // the same key.
        DamageService.startLog(entity.getUUID(), bossId, name, cfg.species, lvl, shadowMax);
        return titan;
    }
    /**
     * Leaves the source as MANUAL. This path does not check manualBossSpawns at spawn, but the
     * per-tick feature check for MANUAL bosses does.
     */
    public static TitanBoss spawnBossFromConfig(MinecraftServer server, String bossId) {
        return spawnBossFromConfig(server, bossId, SpawnSource.MANUAL);
    }

    /**
     * Works like the player version without chat messages; it falls back to the overworld's shared
     * spawn position and stores the given source on the boss.
     */
    private static TitanBoss spawnBossFromConfig(MinecraftServer server, String bossId, SpawnSource source) {
        if (!FeatureConfig.bossSpawning) {
            return null;
        }
        if (!ACTIVE.isEmpty()) {
            return null;
        }
        TitanBossConfig cfg = TitanBossManager.getBoss(bossId);
        if (cfg == null) {
            return null;
        }

        RegistryValue<Species> rv = PixelmonSpecies.fromName(cfg.species);
        if (!rv.isInitialized()) {
            return null;
        }
        Species species = rv.getOrThrow();

        ServerLevel fallbackLevel = server.overworld();
        BlockPos fallbackSpawn = fallbackLevel.getSharedSpawnPos();

        SpawnTarget spawn = resolveSpawnTarget(server, fallbackLevel, new Vec3(fallbackSpawn.getX(), fallbackSpawn.getY(), fallbackSpawn.getZ()), cfg);
        ServerLevel level = spawn.level();
        Vec3 pos = spawn.pos();
        String name = (cfg.name != null && !cfg.name.isEmpty()) ? cfg.name : species.getTranslatedName().getString();
        int lvl = resolveBossLevel(cfg);
        double statMult = PunishmentManager.getTitanStatMultiplier();
        int shadowMax = (cfg.bossStats != null && cfg.bossStats.hp > 0) ? (int) (cfg.bossStats.hp * statMult) : 6000;

        Pokemon pokemon = createConfiguredPokemon(species, cfg, name, lvl, shadowMax, statMult);

        PixelmonEntity entity = new PixelmonEntity(level, pokemon);
        entity.moveTo(pos.x, pos.y, pos.z, spawn.yaw(), spawn.pitch());
        entity.setPersistenceRequired();
        markManaged(entity);
        trackPokemonUuid(entity, entity.getUUID());
        stabilizeTitanEntity(entity, null, cfg, true);
        forceChunk(level, pos);
        level.addFreshEntity(entity);
        applyEntityGrowth(entity, cfg);
        applyFieldEffects(level, cfg);

        ServerBossEvent bossBar = new ServerBossEvent(
            ColorTranslator.translateToComponent(name),
            BossEvent.BossBarColor.RED,
            BossEvent.BossBarOverlay.PROGRESS
        );
        for (ServerPlayer p : level.players()) {
            bossBar.addPlayer(p);
        }

        TitanBoss titan = new TitanBoss(
            entity, bossBar, bossId, name, cfg.species, lvl, shadowMax,
            selectConfiguredShields(cfg), cfg.bossDespawn, server.getTickCount(), source
        );
        ACTIVE.put(entity.getUUID(), titan);
        BossSpawnNotifier.announce(level, titan, cfg);
        playConfiguredCinematic(server, cfg, false);
        DamageService.startLog(entity.getUUID(), bossId, name, cfg.species, lvl, shadowMax);
        return titan;
    }

    /**
     * Each source's flag is checked here and again every tick, so a boss from this path is removed
     * if bossScheduler is switched off later.
     */
    public static TitanBoss spawnBossFromScheduler(MinecraftServer server, String bossId) {
        if (!FeatureConfig.bossSpawning || !FeatureConfig.bossScheduler) {
            Titans.LOGGER.debug("[Titans] Blocked scheduled boss spawn for {} because boss spawning or boss scheduler is disabled.", bossId);
            return null;
        }
        return spawnBossFromConfig(server, bossId, SpawnSource.SCHEDULER);
    }

    public static TitanBoss spawnBossFromCondition(MinecraftServer server, String bossId) {
        if (!FeatureConfig.bossSpawning || !FeatureConfig.spawnConditions) {
            Titans.LOGGER.debug("[Titans] Blocked conditional boss spawn for {} because boss spawning or spawn conditions are disabled.", bossId);
            return null;
        }
        return spawnBossFromConfig(server, bossId, SpawnSource.CONDITION);
    }

    /**
     * Without teleportPos the fallback is used with zero yaw and pitch. A configured world must
     * parse as a resource location and be loaded; otherwise a warning is logged and the fallback
     * level is used, but still with the configured coordinates and facing.
     */
    private static SpawnTarget resolveSpawnTarget(MinecraftServer server, ServerLevel fallbackLevel,
                                                  Vec3 fallbackPos, TitanBossConfig cfg) {
        if (cfg == null || cfg.teleportPos == null) {
            return new SpawnTarget(fallbackLevel, fallbackPos, 0f, 0f);
        }

        ServerLevel level = fallbackLevel;
        String world = cfg.teleportPos.world;
        if (world != null && !world.isBlank()) {
            try {
                ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(world));
                ServerLevel configuredLevel = server.getLevel(key);
                if (configuredLevel != null) {
                    level = configuredLevel;
                } else {
                    Titans.LOGGER.warn("[Titans] Configured boss world {} is not loaded; using {}", world, fallbackLevel.dimension().location());
                }
            } catch (Exception e) {
                Titans.LOGGER.warn("[Titans] Invalid boss world {}; using {}", world, fallbackLevel.dimension().location());
            }
        }

        return new SpawnTarget(level, new Vec3(cfg.teleportPos.x, cfg.teleportPos.y, cfg.teleportPos.z),
            cfg.teleportPos.yaw, cfg.teleportPos.pitch);
    }

    /**
     * Floors before casting because the cast truncates toward zero: x = -0.5 floors to block -1,
     * which lies in chunk -1, while truncation would give block 0 in chunk 0.
     */
    private static void forceChunk(ServerLevel level, Vec3 pos) {
        int cx = SectionPos.blockToSectionCoord((int) Math.floor(pos.x));
        int cz = SectionPos.blockToSectionCoord((int) Math.floor(pos.z));
        level.setChunkForced(cx, cz, true);
    }

    /**
     * Defaults to 100. A positive levelCap either raises the level to the cap or limits it to the
     * cap: level 80 with cap 100 becomes 100 when raising and stays 80 otherwise, and level 120
     * with cap 100 becomes 100 when not raising. The result is never below 1.
     */
    public static int resolveBossLevel(TitanBossConfig cfg) {
        int lvl = (cfg != null && cfg.bossStats != null && cfg.bossStats.level > 0) ? cfg.bossStats.level : 100;
        if (cfg != null && cfg.levelCap > 0) {
            lvl = cfg.raiseToLevelCap ? Math.max(lvl, cfg.levelCap) : Math.min(lvl, cfg.levelCap);
        }
        return Math.max(1, lvl);
    }

    /**
     * Each battle stat is the configured value times statMult, truncated. HP stat and current
     * health both become shadowMax, so the battle HP matches the pool. Without bossStats, only
     * level, nickname, palette, form and growth are applied. An unknown ability or a failing
     * moveset replacement is logged and skipped, and the rest is still applied.
     */
    private static Pokemon createConfiguredPokemon(Species species, TitanBossConfig cfg, String name, int lvl,
                                                   int shadowMax, double statMult) {
        Pokemon pokemon = PokemonFactory.create(species);
        pokemon.setLevel(lvl);
        pokemon.setNickname(ColorTranslator.translateToComponent(name));
        if (isConfiguredValue(cfg.palette)) {
            pokemon.setPalette(cfg.palette);
        }
        if (isConfiguredValue(cfg.form)) {
            pokemon.setForm(cfg.form);
        }
        applyPokemonGrowth(pokemon, cfg);

        if (cfg.bossStats != null) {
            pokemon.getStats().setAttack((int) (cfg.bossStats.attack * statMult));
            pokemon.getStats().setDefense((int) (cfg.bossStats.defence * statMult));
            pokemon.getStats().setSpecialAttack((int) (cfg.bossStats.specialAttack * statMult));
            pokemon.getStats().setSpecialDefense((int) (cfg.bossStats.specialDefence * statMult));
            pokemon.getStats().setSpeed((int) (cfg.bossStats.speed * statMult));
            pokemon.getStats().setHP(shadowMax);
            pokemon.setHealth(shadowMax);

            if (isConfiguredValue(cfg.bossStats.ability)) {
                AbilityRegistry.getAbility(cfg.bossStats.ability)
                    .ifPresentOrElse(
                        pokemon::setAbility,
                        () -> Titans.LOGGER.warn("[Titans] Unknown Titan ability '{}' for {}", cfg.bossStats.ability, name)
                    );
            }
            if (cfg.bossStats.moves != null && !cfg.bossStats.moves.isEmpty()) {
                try {
                    pokemon.getMoveset().replaceWith(cfg.bossStats.moves);
                } catch (Exception e) {
                    Titans.LOGGER.warn("[Titans] Failed to apply configured moves {} to {}", cfg.bossStats.moves, name, e);
                }
            }
        }

        return pokemon;
    }

    /**
     * Null, blank, "none" and "default" (in any letter case) all mean not set.
     */
    private static boolean isConfiguredValue(String value) {
        return value != null
            && !value.isBlank()
            && !value.equalsIgnoreCase("none")
            && !value.equalsIgnoreCase("default");
    }

    /**
     * growth is a percent: 250 gives size 2.5. Values of 10 or less leave the size unchanged.
     */
    private static void applyPokemonGrowth(Pokemon pokemon, TitanBossConfig cfg) {
        if (pokemon == null || cfg == null || cfg.bossStats == null) {
            return;
        }
        int configuredGrowth = cfg.bossStats.growth;
        if (configuredGrowth <= 10) {
            return;
        }

        double scale = configuredGrowth / 100.0;
        if (!Double.isFinite(scale) || scale <= 0) {
            return;
        }

        pokemon.setSize(scale);
    }

    /**
     * Each boss gets fresh copies, so shield damage never changes the shared config objects. When
     * shieldRandom is set the list is shuffled first. A positive shieldNumber keeps only that
     * many: 4 configured with shieldNumber 2 keeps the first 2. The TitanBoss constructor sorts
     * the result by threshold anyway.
     */
    public static List<ShieldConfig> selectConfiguredShields(TitanBossConfig cfg) {
        if (cfg == null || cfg.bossStats == null || cfg.bossStats.shields == null || cfg.bossStats.shields.isEmpty()) {
            return Collections.emptyList();
        }

        List<ShieldConfig> source = new ArrayList<>(cfg.bossStats.shields);
        if (cfg.bossStats.shieldRandom) {
            Collections.shuffle(source);
        }

        int limit = cfg.bossStats.shieldNumber > 0 ? Math.min(cfg.bossStats.shieldNumber, source.size()) : source.size();
        List<ShieldConfig> selected = new ArrayList<>(limit);
        for (int i = 0; i < limit; i++) {
            selected.add(copyShield(source.get(i)));
        }
        return selected;
    }

    /**
     * Copies only the configured fields and starts the runtime state inactive with 0 remaining HP.
     */
    private static ShieldConfig copyShield(ShieldConfig original) {
        ShieldConfig copy = new ShieldConfig();
        copy.hpThreshold = original.hpThreshold;
        copy.type = original.type;
        copy.multiplier = original.multiplier;
        copy.breakable = original.breakable;
        copy.shieldHp = original.shieldHp;
        copy.active = false;
        copy.remainingHp = 0;
        return copy;
    }

    /**
     * Uses the same growth rule as applyPokemonGrowth but changes no size here; it only refreshes
     * the entity's dimensions so the hitbox follows the size already set on the Pokemon. A failure
     * is logged, and the spawn goes on.
     */
    private static void applyEntityGrowth(PixelmonEntity entity, TitanBossConfig cfg) {
        if (entity == null || cfg == null || cfg.bossStats == null) {
            return;
        }
        int configuredGrowth = cfg.bossStats.growth;
        if (configuredGrowth <= 10) {
            return;
        }

        double scale = configuredGrowth / 100.0;
        if (!Double.isFinite(scale) || scale <= 0) {
            return;
        }

        try {
            entity.refreshDimensions();
        } catch (Exception e) {
            Titans.LOGGER.warn("[Titans] Failed to apply Titan growth scale {} to {}", scale, cfg.name, e);
        }
    }

    /**
     * With no config found, visual death is prevented by default.
     */
    private static boolean preventVisualDeath(TitanBoss titan) {
        TitanBossConfig cfg = titan == null ? null : getBossConfig(titan.bossId);
        return cfg == null || cfg.preventVisualDeath;
    }

    /**
     * Falls back to the boss's config when none is passed, and counts as unpushable when no config
     * is found.
     */
    private static boolean unpushable(TitanBoss titan, TitanBossConfig cfg) {
        if (cfg == null && titan != null) {
            cfg = getBossConfig(titan.bossId);
        }
        return cfg == null || cfg.unpushable;
    }

    /**
     * Keeps an entity in place and alive. It always marks the entity persistent. Health is
     * refilled only when asked and allowed by preventVisualDeath, or when there is no config. When
     * unpushable, motion and fall distance are zeroed. Only the current main entity is snapped
     * back, and only once it strays more than 0.4 blocks (0.16 is 0.4 squared) from the start
     * position.
     */
    private static void stabilizeTitanEntity(PixelmonEntity entity, @Nullable TitanBoss titan,
                                             @Nullable TitanBossConfig cfg, boolean refillHealth) {
        if (entity == null || entity.isRemoved()) {
            return;
        }

        entity.setPersistenceRequired();
        if (refillHealth && (cfg == null || cfg.preventVisualDeath)) {
            refillEntityHealth(entity, titan);
        }

        if (!unpushable(titan, cfg)) {
            return;
        }

        // Motion below this squared speed is left as it is, which avoids resetting it again on
        // every tick.
        if (entity.getDeltaMovement().lengthSqr() > 1.0e-6) {
            entity.setDeltaMovement(Vec3.ZERO);
        }
        if (entity.fallDistance != 0.0f) {
            entity.fallDistance = 0.0f;
        }
        if (titan != null && entity == titan.entity) {
            double dx = entity.getX() - titan.startX;
            double dy = entity.getY() - titan.startY;
            double dz = entity.getZ() - titan.startZ;
            if ((dx * dx) + (dy * dy) + (dz * dz) > 0.16) {
                entity.moveTo(titan.startX, titan.startY, titan.startZ, entity.getYRot(), entity.getXRot());
            }
        }
    }

    /**
     * Refills the entity's own health to its maximum, then the Pokemon's health; a failure on the
     * entity side does not stop the Pokemon refill.
     */
    private static void refillEntityHealth(PixelmonEntity entity, @Nullable TitanBoss titan) {
        try {
            float maxHealth = entity.getMaxHealth();
            if (maxHealth > 0 && entity.getHealth() < maxHealth) {
                entity.setHealth(maxHealth);
            }
        } catch (Throwable ignored) {
        }
        refillPokemonHealth(entity.getPokemon(), titan);
    }

    /**
     * The target is the larger of the Pokemon's max health and the boss's shadow pool: a max of
     * 300 with a 6000 pool sets health to 6000. Health is only ever raised, never lowered.
     */
    private static void refillPokemonHealth(Pokemon pokemon, @Nullable TitanBoss titan) {
        if (pokemon == null) {
            return;
        }
        try {
            int maxHp = Math.max(1, pokemon.getMaxHealth());
            if (titan != null) {
                maxHp = Math.max(maxHp, titan.maxShadowHp);
            }
            if (pokemon.getHealth() < maxHp) {
                pokemon.setHealth(maxHp);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Arguments are clear time, weather time, raining and thundering, with 6000 ticks being five
     * minutes. Snow, hail and sandstorm can only map to rain, which is logged. Unknown names are
     * logged and change nothing.
     */
    private static void applyFieldEffects(ServerLevel level, TitanBossConfig cfg) {
        if (!FeatureConfig.fieldEffects) {
            return;
        }
        if (level == null || cfg == null || cfg.fieldEffects == null || cfg.fieldEffects.weather == null) {
            return;
        }

        String weather = cfg.fieldEffects.weather.trim().toLowerCase(Locale.ROOT);
        if (weather.isEmpty() || weather.equals("none")) {
            return;
        }

        switch (weather) {
            case "rain" -> level.setWeatherParameters(0, 6000, true, false);
            case "thunder", "storm", "thunderstorm" -> level.setWeatherParameters(0, 6000, true, true);
            case "clear", "sun", "sunny" -> level.setWeatherParameters(6000, 0, false, false);
            case "snow", "hail", "sandstorm" -> {
                level.setWeatherParameters(0, 6000, true, false);
                Titans.LOGGER.info("[Titans] Field effect weather '{}' uses vanilla rain in this Minecraft version.", cfg.fieldEffects.weather);
            }
            default -> Titans.LOGGER.warn("[Titans] Unknown fieldEffects.weather '{}' for {}", cfg.fieldEffects.weather, cfg.name);
        }
    }

    /**
     * The intro plays on spawn and the outro only on defeat in endBoss. Both go to every online
     * player, not just those near the boss.
     */
    private static void playConfiguredCinematic(MinecraftServer server, TitanBossConfig cfg, boolean outro) {
        if (!FeatureConfig.cinematics) {
            return;
        }
        if (server == null || cfg == null || cfg.cinematics == null || !cfg.cinematics.enabled) {
            return;
        }

        String sound = outro ? cfg.cinematics.outroSound : cfg.cinematics.introSound;
        String title = outro ? cfg.cinematics.outroTitle : cfg.cinematics.introTitle;
        playGlobalSound(server, sound);
        sendGlobalTitle(server, title, "");
    }

    /**
     * An invalid id is caught and logged, so a bad sound never stops the spawn or the defeat
     * handling.
     */
    private static void playGlobalSound(MinecraftServer server, String soundId) {
        if (soundId == null || soundId.isBlank() || soundId.equalsIgnoreCase("none")) {
            return;
        }
        try {
            ResourceLocation loc = ResourceLocation.parse(soundId);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                player.playNotifySound(BuiltInRegistries.SOUND_EVENT.get(loc), SoundSource.AMBIENT, 1.0f, 1.0f);
            }
        } catch (Exception e) {
            Titans.LOGGER.warn("[Titans] Failed to play cinematic sound {}", soundId, e);
        }
    }

    /**
     * Timing is 10 ticks fade-in, 60 ticks shown and 20 ticks fade-out. Timing and subtitle are
     * sent before the main title packet, which makes the title appear with them.
     */
    private static void sendGlobalTitle(MinecraftServer server, String title, String subtitle) {
        if (title == null || title.isBlank()) {
            return;
        }
        ClientboundSetTitleTextPacket mainPkt = new ClientboundSetTitleTextPacket(ColorTranslator.translateToComponent(title));
        ClientboundSetSubtitleTextPacket subPkt = new ClientboundSetSubtitleTextPacket(ColorTranslator.translateToComponent(subtitle == null ? "" : subtitle));
        ClientboundSetTitlesAnimationPacket timesPkt = new ClientboundSetTitlesAnimationPacket(10, 60, 20);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.connection.send(timesPkt);
            player.connection.send(subPkt);
            player.connection.send(mainPkt);
        }
    }

    /**
     * Each non-blank command runs from a server command source at permission level 4 in the
     * overworld, after expansion. Top and first damager are read from the damage log by main UUID
     * and become "Unknown" without one.
     */
    private static void runBossDefeatCommands(MinecraftServer server, TitanBoss titan, TitanBossConfig cfg,
                                              @Nullable UUID mainId) {
        if (!FeatureConfig.rewardSystem) {
            return;
        }
        if (server == null || titan == null || cfg == null || cfg.bossDefeatCommands == null || cfg.bossDefeatCommands.isEmpty()) {
            return;
        }
        String top = mainId == null ? "Unknown" : DamageService.getTopDamagerName(server, mainId);
        String first = mainId == null ? "Unknown" : DamageService.getPlayerName(server, DamageService.getFirstDamager(mainId));
        String last = DamageService.getPlayerName(server, titan.lastHitPlayer);
        for (String raw : cfg.bossDefeatCommands) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            String cmd = expandBossCommand(raw, titan, cfg, top, first, last);
            if (FeatureConfig.qolLootLog) {
                Titans.LOGGER.info("[Titans] Boss defeat command for {}: {}", titan.displayName, cmd);
            }
            server.getCommands().performPrefixedCommand(
                server.createCommandSourceStack()
                    .withLevel(server.overworld())
                    .withPermission(4),
                cmd
            );
        }
    }

    /**
     * Both {name} and %name% forms are replaced. {player} and {last_hit} both become the final
     * hitter. The species comes from the config and falls back to the boss's stored species name.
     */
    private static String expandBossCommand(String raw, TitanBoss titan, TitanBossConfig cfg,
                                            String top, String first, String last) {
        return raw
            .replace("{player}", last)
            .replace("%player%", last)
            .replace("{boss_name}", titan.displayName)
            .replace("%boss_name%", titan.displayName)
            .replace("{boss_id}", titan.bossId)
            .replace("%boss_id%", titan.bossId)
            .replace("{species}", cfg.species == null ? titan.speciesName : cfg.species)
            .replace("%species%", cfg.species == null ? titan.speciesName : cfg.species)
            .replace("{top_damage}", top)
            .replace("%top_damage%", top)
            .replace("{first_hit}", first)
            .replace("%first_hit%", first)
            .replace("{last_hit}", last)
            .replace("%last_hit%", last);
    }

    /**
     * For example, 37.2 engine damage with a multiplier of 1.1 and rank 5 (+0.1) gives 1.2 × 37.2
     * = 44.64, which becomes 45. The player's offensive mastery multiplies the sum. Any positive
     * hit deals at least 1, even with a multiplier of 0 or below.
     */
    private static int scaleDamage(double engineDamage, @Nullable UUID playerId) {
        if (engineDamage <= 0) {
            return 0;
        }

        // The base multiplier is read even for hits with no owning player; the rank and mastery
        // parts need a player.
        double multiplier = MultiplierService.getFinalMultiplier(playerId);
        if (playerId != null) {
            // Each rank level adds 0.02 to the damage multiplier.
            multiplier += RankManager.getRankLevel(PlayerStatsService.getXp(playerId)) * 0.02;
            // Applied after the rank bonus, so mastery scales both the base multiplier and the
            // rank part.
            multiplier *= MasteryManager.getOffensiveMultiplier(playerId);
        }

        // A negative multiplier is clamped to 0 here, and the floor of 1 below still applies.
        double damage = engineDamage * Math.max(0.0, multiplier);
        // Rounds up a real fraction only: 100 at 1.1 is 110, not 111 from 110.00000000000001.
        return Math.max(1, (int) Math.ceil(damage - 1e-9));
    }

    /**
     * While shadow HP remains and the config prevents visual death, the death is cancelled and the
     * entity refilled; the boss is passed only when this entity is the main one, so clones are not
     * snapped back. Otherwise the boss ends through endBoss. A mapped clone whose boss is gone is
     * only untracked.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof PixelmonEntity px)) return;

        UUID entityId = px.getUUID();
        TitanBoss t = getActiveBossByAnyId(entityId).orElse(null);
        if (t != null) {
            if (t.shadowHp > 0 && preventVisualDeath(t)) {
                event.setCanceled(true);
                stabilizeTitanEntity(px, t.entity == px ? t : null, getBossConfig(t.bossId), true);
                return;
            }
            // A clone's death ends the boss under the current main entity's UUID, which is the key
            // ACTIVE uses.
            UUID mainId = (t.entity != null) ? t.entity.getUUID() : entityId;
            endBoss(px.level().getServer(), mainId, t);
        } else if (CLONE_TO_MAIN.containsKey(entityId)) {
            untrackEntity(px);
        }
    }

    /**
     * Only titan- or invader-marked Pixelmon are handled. If their spawn feature is off, they are
     * unmarked and discarded. If their UUID is tracked, they are kept. Anything else marked is a
     * leftover from an earlier boss and is discarded. Cancelling the event keeps it out of the
     * level.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof PixelmonEntity px)) return;

        boolean titanMarker = isTitanEntity(px);
        boolean invaderMarker = isInvaderEntity(px);
        if (!titanMarker && !invaderMarker) {
            return;
        }
        // With bossSpawning off, every marked entity is discarded here; with only invaders off,
        // only invader-marked ones are.
        if (!spawnFeaturesAllow(invaderMarker)) {
            Titans.LOGGER.info("[Titans] Removing Titan/Invader entity {} because its spawn feature is disabled.", px.getUUID());
            clearTitanMarkers(px);
            px.discard();
            event.setCanceled(true);
            return;
        }

        UUID id = px.getUUID();
        boolean managed = MANAGED_ENTITY_IDS.contains(id) || ACTIVE.containsKey(id) || CLONE_TO_MAIN.containsKey(id);
        if (managed) {
            return;
        }

        Titans.LOGGER.info(
            "[Titans] Removing stale unmanaged Titan/Invader entity {} at {}, {}, {}",
            id,
            (int) px.getX(),
            (int) px.getY(),
            (int) px.getZ()
        );
        px.discard();
        event.setCanceled(true);
    }

    /**
     * Clones are untracked whenever they leave a level, whether removed or unloaded. A main entity
     * leaving changes nothing here; onServerTick notices it is missing, restores it and in the end
     * ends the boss.
     */
    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof PixelmonEntity px)) return;
        if (!isTitanEntity(px)) return;

        UUID id = px.getUUID();
        if (CLONE_TO_MAIN.containsKey(id) || isTitanClone(px)) {
            untrackEntity(px);
            return;
        }

        UUID mainId = CLONE_TO_MAIN.getOrDefault(id, id);
        if (ACTIVE.containsKey(mainId)) {
            TitanBoss t = ACTIVE.get(mainId);
            // 300 ticks is 15 seconds after spawn; only in this window is the removal logged, and
            // the boss stays active either way.
            if (event.getLevel().getServer().getTickCount() - t.spawnTick <= 300) {
                Titans.getLogger().warn("[Titans] Detected external removal of boss {} during safety window. Mod will keep event active.", t.displayName);
            }
        }
    }

    /**
     * Any damage to a titan entity outside battle is zeroed and cancelled; battle damage reaches
     * shadowHp only through onBattleDamage.
     */
    @SubscribeEvent
    public static void onWorldDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof PixelmonEntity px)) return;
        if (isTitanEntity(px)) {
            event.setAmount(0);
            event.setCanceled(true);
        }
    }

    /**
     * Holograms advance every tick, and disabled bosses are swept every 20 ticks. Then, for each
     * boss, removeIf runs a fixed order: feature check, stabilising, expiry, despawn warnings,
     * missing-entity handling, and finally corruption, bar and viewer updates. Returning true
     * drops the boss from ACTIVE.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        tickCounter++;
        boolean maintenanceTick = (tickCounter % BOSS_MAINTENANCE_INTERVAL_TICKS) == 0;
        tickDamageHolograms();
        if (maintenanceTick) {
            removeDisabledActiveBosses(event.getServer());
        }

        boolean syncViewers = (tickCounter % PLAYER_SYNC_INTERVAL_TICKS) == 0;
        boolean updateBossBar = (tickCounter % BOSS_BAR_UPDATE_INTERVAL_TICKS) == 0;
        // endBoss and restoration change ACTIVE from inside this removeIf. The ConcurrentHashMap
        // view keeps iterating without throwing, with weakly consistent results.
        ACTIVE.values().removeIf(t -> {
            PixelmonEntity e = t.entity;
            long currentTick = event.getServer().getTickCount();
            long ticksActive = currentTick - t.spawnTick;

            if (!spawnFeaturesAllow(t)) {
                Titans.LOGGER.info(
                    "[Titans] Removing active Titan/Invader {} because the {} feature path is disabled.",
                    t.displayName,
                    t.spawnSource.name().toLowerCase(Locale.ROOT)
                );
                // A boss whose feature path is off is removed with no rewards, broadcast or
                // webhook.
                removeBossWithoutRewards(event.getServer(), e != null ? e.getUUID() : null, t);
                return true;
            }

            if (e != null) {
                TitanBossConfig cfg = getBossConfig(t.bossId);
                // Tags are re-applied and health refilled only on maintenance ticks; motion and
                // position are held every tick.
                if (maintenanceTick) {
                    markTitanEntity(e, isInvader(t), false);
                }
                stabilizeTitanEntity(e, t, cfg, maintenanceTick);
            }

            // Expiry goes through endBoss, which sees shadowHp above 0 and handles it as a
            // despawn: despawn rewards, broadcast and webhook.
            if (t.isExpired(currentTick)) {
                endBoss(event.getServer(), e != null ? e.getUUID() : null, t);
                return true;
            }

            // Checked once a second, so a warning goes out within 20 ticks of its window opening.
            if (maintenanceTick) {
                tickDespawnWarnings(event.getServer(), t, currentTick);
            }

            // An entity gets 20 ticks after spawn before it counts as missing. After 6000 ticks
            // (5 minutes at 20 ticks per second) missing, counted from the loss, the boss ends.
            if (ticksActive > 20 && (e == null || !e.isAlive() || e.isRemoved())) {
                // Counting starts at the first tick the entity is found missing; a tick where it
                // is present resets it below.
                if (t.missingSinceTick < 0) t.missingSinceTick = currentTick;
                if (currentTick - t.missingSinceTick > 6000) {
                    // The warning is logged only when HP remained; endBoss runs either way.
                    if (t.shadowHp > 0) {
                        Titans.getLogger().warn("[Titans] Boss {} entity was missing for too long. Terminating event.", t.displayName);
                    }
                    endBoss(event.getServer(), e != null ? e.getUUID() : null, t);
                    return true;
                }

                // Restoration is tried whenever tickCounter is a multiple of 100, about every five
                // seconds while the entity is missing. Between attempts, and after failures, the
                // boss stays in ACTIVE.
                if (tickCounter % 100 == 0) {
                    Titans.getLogger().warn("[Titans] Boss {} entity is missing. Attempting restoration at {}, {}, {}", t.displayName, t.startX, t.startY, t.startZ);
                    try {
                        RegistryValue<Species> rv = PixelmonSpecies.fromName(t.speciesName);
                        if (rv.isInitialized()) {
                            Species species = rv.getOrThrow();
                            TitanBossConfig cfg = getBossConfig(t.bossId);
                            double statMult = PunishmentManager.getTitanStatMultiplier();
                            // With a config, the Pokemon is rebuilt at the stored level, name and
                            // maxShadowHp, using the stat multiplier in force now. Without one,
                            // the species is rebuilt with the stored level, name, palette and
                            // form. shadowHp stays on the reused TitanBoss and is not reset.
                            Pokemon p = cfg != null
                                ? createConfiguredPokemon(species, cfg, t.displayName, t.level, t.maxShadowHp, statMult)
                                : PokemonFactory.create(species);
                            if (cfg == null) {
                                p.setLevel(t.level);
                                p.setNickname(ColorTranslator.translateToComponent(t.displayName));
                                if (isConfiguredValue(t.palette)) p.setPalette(t.palette);
                                if (isConfiguredValue(t.form)) p.setForm(t.form);
                            }

                            PixelmonEntity restored = new PixelmonEntity(t.spawnLevel, p);
                            restored.moveTo(t.startX, t.startY, t.startZ, 0, 0);
                            restored.setPersistenceRequired();
                            // Marked and tracked before addFreshEntity, so onEntityJoin keeps the
                            // restored entity.
                            markTitanEntity(restored, isInvader(t), false);
                            trackPokemonUuid(restored, restored.getUUID());
                            // The boss is passed while t.entity still names the old entity, so
                            // this call refills health without snapping the new entity's position.
                            stabilizeTitanEntity(restored, t, cfg, true);
                            forceChunk(t.spawnLevel, new Vec3(t.startX, t.startY, t.startZ));
                            t.spawnLevel.addFreshEntity(restored);
                            applyEntityGrowth(restored, cfg);

                            // ACTIVE moves from the old entity UUID to the new one, and the old
                            // entity's own mappings are dropped. The TitanBoss object is reused,
                            // so its HP, shields and cooldowns carry over.
                            PixelmonEntity oldEntity = t.entity;
                            UUID oldId = oldEntity != null ? oldEntity.getUUID() : null;
                            t.entity = restored;
                            if (oldId != null) {
                                ACTIVE.remove(oldId);
                                untrackEntity(oldEntity);
                            }
                            ACTIVE.put(restored.getUUID(), t);
                            Titans.getLogger().info("[Titans] Restored boss {} successfully.", t.displayName);
                        }
                    } catch (Exception ex) {
                        Titans.getLogger().error("[Titans] Failed to restore boss entity", ex);
                    }
                }
                return false;
            }

            // The entity is present, so any missing-since mark is cleared.
            t.missingSinceTick = -1;
            if (e != null) {
                // tickCorruption does its own 40-tick check.
                tickCorruption(t, e);
                // The bar and scoreboard refresh once a second, as well as on each hit through
                // onBattleDamage.
                if (updateBossBar) {
                    t.updateBar();
                    DamageService.updateScoreboardNow(e.getUUID());
                }

                // The viewer list is rebuilt from scratch: invader bars go to every online player,
                // titan bars only to players in the boss's current level.
                if (syncViewers) {
                    if (e.level() instanceof ServerLevel sl) {
                        t.bossBar.removeAllPlayers();
                        for (ServerPlayer p : isInvader(t) ? event.getServer().getPlayerList().getPlayers() : sl.players()) {
                            t.bossBar.addPlayer(p);
                        }
                    }
                }
            }

            return false;
        });
    }

    /**
     * Uses the REGISTERED source, which the per-tick feature check removes only when bossSpawning
     * is off, or when invaders are off for an invader.
     */
    public static void registerTitan(TitanBoss titan) {
        registerTitan(titan, SpawnSource.REGISTERED);
    }

    /**
     * Adopts a TitanBoss built elsewhere: it is marked, tracked, stabilised, stored in ACTIVE and
     * given a damage log. Unlike spawnBossFromConfig, it forces no chunk, announces nothing and
     * plays no cinematic.
     */
    public static void registerTitan(TitanBoss titan, SpawnSource source) {
        if (titan == null || titan.entity == null) {
            return;
        }
        markTitanEntity(titan.entity, isInvader(titan), false);
        trackPokemonUuid(titan.entity, titan.entity.getUUID());
        stabilizeTitanEntity(titan.entity, titan, getBossConfig(titan.bossId), true);
        ACTIVE.put(titan.entity.getUUID(), titan);
        DamageService.startLog(titan.entity.getUUID(), titan.bossId, titan.displayName, titan.speciesName, titan.level, titan.maxShadowHp);
    }

    /**
     * bossSpawning gates everything; invaders additionally need the invaders flag.
     */
    private static boolean spawnFeaturesAllow(boolean invader) {
        if (!FeatureConfig.bossSpawning) {
            return false;
        }
        return !invader || FeatureConfig.invaders;
    }

    /**
     * A null boss counts as allowed. Otherwise the master flags come first, then each source's own
     * flag.
     */
    private static boolean spawnFeaturesAllow(TitanBoss titan) {
        if (titan == null) {
            return true;
        }
        boolean invader = isInvader(titan);
        if (!spawnFeaturesAllow(invader)) {
            return false;
        }
        return switch (titan.spawnSource) {
            // Manual invaders need no flag beyond the master flags; manual titans need
            // manualBossSpawns.
            case MANUAL -> invader || FeatureConfig.manualBossSpawns;
            case SCHEDULER -> invader ? FeatureConfig.invaderScheduler : FeatureConfig.bossScheduler;
            // Condition spawns need spawnConditions; condition invaders also need
            // invaderScheduler.
            case CONDITION -> FeatureConfig.spawnConditions && (!invader || FeatureConfig.invaderScheduler);
            case REGISTERED -> true;
        };
    }

    /**
     * The entity's marker decides first. Otherwise the config decides, and getBossConfig tries
     * titan configs before invader configs, so an id found among titan configs never counts as an
     * invader by config.
     */
    public static boolean isInvader(TitanBoss titan) {
        if (titan == null) {
            return false;
        }
        if (titan.entity != null && isInvaderEntity(titan.entity)) {
            return true;
        }
        return getBossConfig(titan.bossId) instanceof InvaderConfig;
    }

    /**
     * Ids are gathered first and removed afterward, so ACTIVE is not changed while it is being
     * iterated. Each id is taken out of ACTIVE before cleanup, so a concurrent removal leaves null
     * and is skipped.
     */
    public static void removeDisabledActiveBosses(MinecraftServer server) {
        List<UUID> removeIds = new ArrayList<>();
        for (var entry : ACTIVE.entrySet()) {
            if (!spawnFeaturesAllow(entry.getValue())) {
                removeIds.add(entry.getKey());
            }
        }

        for (UUID id : removeIds) {
            TitanBoss titan = ACTIVE.remove(id);
            if (titan == null) {
                continue;
            }
            Titans.LOGGER.info(
                "[Titans] Removing active Titan/Invader {} because the {} feature path is disabled.",
                titan.displayName,
                titan.spawnSource.name().toLowerCase(Locale.ROOT)
            );
            removeBossWithoutRewards(server, id, titan);
        }
    }

    /**
     * Releases the forced chunk, clears invader atmosphere, removes the bar and scoreboard, ends
     * battles involving the boss or its clones, kills and discards the entity, and closes its
     * damage logs with false. It does not remove the boss from ACTIVE; both callers do that
     * themselves.
     */
    private static void removeBossWithoutRewards(MinecraftServer server, @Nullable UUID mainId, TitanBoss titan) {
        if (titan == null) {
            return;
        }

        if (titan.spawnLevel != null) {
            int cx = SectionPos.blockToSectionCoord((int) Math.floor(titan.startX));
            int cz = SectionPos.blockToSectionCoord((int) Math.floor(titan.startZ));
            titan.spawnLevel.setChunkForced(cx, cz, false);
        }
        if (server != null && isInvader(titan)) {
            InvaderSpawner.cleanupAtmosphere(server);
        }

        titan.removeBar();
        if (titan.scoreboard != null) {
            titan.scoreboard.clear();
        }

        if (server != null && mainId != null) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                BattleController bc = BattleRegistry.getBattle(p);
                if (bc != null) {
                    // A wild participant matches when its entity is the main entity or a clone
                    // mapped to it. This lookup needs CLONE_TO_MAIN, so battles must end before
                    // clearMappingsForMain runs below.
                    boolean involvesBoss = bc.participants().stream().anyMatch(part ->
                        part instanceof WildPixelmonParticipant wp &&
                            CLONE_TO_MAIN.getOrDefault(wp.getEntity().getUUID(), wp.getEntity().getUUID()).equals(mainId)
                    );
                    if (involvesBoss) {
                        bc.endBattle(BattleEndCause.ENTITY_DESPAWN);
                    }
                }
            }
        }

        if (titan.entity != null) {
            UUID entityId = titan.entity.getUUID();
            untrackEntity(titan.entity);
            clearTitanMarkers(titan.entity);
            if (titan.entity.isAlive()) {
                titan.entity.kill();
            }
            titan.entity.discard();
            DamageService.finishLog(entityId, false);
            DamageService.clear(entityId);
        }
        if (mainId != null) {
            DamageService.finishLog(mainId, false);
            DamageService.clear(mainId);
            clearMappingsForMain(mainId);
        }
    }

    /**
     * Must be called once for the faint, capture, battle, support and damage hooks to run at all;
     * the class annotation covers only the static handlers.
     */
    public static void registerPixelmonHooks() {
        Pixelmon.EVENT_BUS.register(new PixelmonHooks());
    }

    /**
     * Looks up by main entity UUID only; getActiveBossByAnyId also accepts clone and Pokemon
     * UUIDs.
     */
    public static Optional<TitanBoss> getActiveBossOptional(UUID id) {
        return Optional.ofNullable(ACTIVE.get(id));
    }

    /**
     * Matches the display name ignoring case, or the main entity UUID as text; when several match,
     * the first found in map order wins.
     */
    public static Optional<TitanBoss> getBossByNameOrUuid(String input) {
        if (input == null || input.isBlank()) {
            return Optional.empty();
        }
        return ACTIVE.values().stream()
            .filter(b -> b.displayName.equalsIgnoreCase(input) ||
                (b.entity != null && b.entity.getUUID().toString().equalsIgnoreCase(input)))
            .findFirst();
    }

    /**
     * With mainId, the boss is taken out of ACTIVE, and a second call for the same boss finds
     * nothing and returns. Without mainId, the caller's boss is used, and onServerTick's removeIf
     * drops it. shadowHp above 0 means despawn and 0 means defeat; rewards run for both, while
     * defeat commands, the outro and the defeat webhook run only on defeat.
     */
    public static void endBoss(MinecraftServer server, @Nullable UUID mainId, @Nullable TitanBoss titanFromCaller) {
        TitanBoss titan = (mainId != null) ? ACTIVE.remove(mainId) : titanFromCaller;
        if (titan == null) {
            return;
        }
        if (mainId != null) {
            ACTIVE.remove(mainId);
        }

        if (titan.spawnLevel != null) {
            int cx = SectionPos.blockToSectionCoord((int) Math.floor(titan.startX));
            int cz = SectionPos.blockToSectionCoord((int) Math.floor(titan.startZ));
            titan.spawnLevel.setChunkForced(cx, cz, false);
        }

        titan.removeBar();
        if (titan.scoreboard != null) {
            titan.scoreboard.clear();
        }

        // Battles are ended before the mappings are cleared, since matching clones needs
        // CLONE_TO_MAIN.
        if (mainId != null) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                BattleController bc = BattleRegistry.getBattle(p);
                if (bc != null) {
                    boolean involvesBoss = bc.participants().stream().anyMatch(part ->
                        part instanceof WildPixelmonParticipant wp &&
                            CLONE_TO_MAIN.getOrDefault(wp.getEntity().getUUID(), wp.getEntity().getUUID()).equals(mainId)
                    );
                    if (involvesBoss) {
                        bc.endBattle(BattleEndCause.ENTITY_DESPAWN);
                    }
                }
            }
        }

        if (titan.entity != null) {
            UUID entityId = titan.entity.getUUID();
            untrackEntity(titan.entity);
            clearTitanMarkers(titan.entity);
            if (titan.entity.isAlive()) {
                titan.entity.kill();
            }
            // An invader's minions flagged to despawn with it go with it.
            InvaderSpawner.ActiveInvaderState minionState = InvaderSpawner.STATES.get(entityId);
            // Only minions carrying the flag "invader_minion_" followed by this boss's entity UUID
            // are discarded; other tracked minions stay.
            if (minionState != null) {
                for (UUID minionId : minionState.activeMinions) {
                    if (titan.entity.level().getEntity(minionId) instanceof PixelmonEntity minion
                            && minion.getPokemon().hasFlag("invader_minion_" + entityId)) {
                        minion.discard();
                    }
                }
            }
            titan.entity.discard();
            // Clears by the entity's own UUID, which also covers calls where mainId is null.
            clearMappingsForMain(entityId);
        }

        TitanBossConfig cfg = getBossConfig(titan.bossId);
        // Decided before rewards and announcements, so every step below treats the end the same
        // way.
        boolean isDespawn = (titan.shadowHp > 0);

        // Rewards, commands and webhooks read the damage log, which is finished and cleared only
        // at the end.
        if (cfg != null) {
            RewardService.distributeRewards(server, titan, cfg, isDespawn);
        }

        if (cfg != null && !isDespawn) {
            runBossDefeatCommands(server, titan, cfg, mainId);
            playConfiguredCinematic(server, cfg, true);
        }

        if (cfg != null) {
            if (isDespawn) {
                Broadcaster.broadcast(server, AnnouncementConfig.despawnType, "boss.despawned", "titles.despawn",
                    "titles.despawn_sub", Map.of("boss_name", titan.displayName), null);
                sendDespawnWebhook(titan, cfg);
            } else if (mainId != null) {
                sendDefeatWebhook(server, mainId, titan, cfg);
            }
        }

        if (cfg instanceof InvaderConfig invCfg) {
            InvaderSpawner.cleanupAtmosphere(server);
            if (titan.shadowHp <= 0) {
                PunishmentManager.addReward(invCfg);
                InvaderSpawner.playVictorySound(server, invCfg.atmosphere.victorySound);
            } else {
                // Remaining HP as a percent against the punishment threshold: 3000 of 10000 is
                // 30%, which is above a threshold of 25 and adds a punishment and heat; 2000 of
                // 10000 is 20% and adds none.
                if (((titan.shadowHp * 100.0) / titan.maxShadowHp) > invCfg.punishment.thresholdPercent) {
                    PunishmentManager.addPunishment(invCfg);
                    PanicManager.increaseHeat(invCfg.panic.heatIncreaseOnFailure);
                    InvaderSpawner.playGlobalSound(server, invCfg.atmosphere.failureSound);
                }
            }
        }

        // The damage log is finished with true here, unlike the false used by removal without
        // rewards.
        if (mainId != null) {
            DamageService.finishLog(mainId, true);
            DamageService.clear(mainId);
            clearMappingsForMain(mainId);
        }
    }

    /**
     * Bosses are killed without rewards, their chunks are released, damage holograms are
     * discarded and every map is emptied.
     */
    public static void clearAll() {
        for (TitanBoss t : ACTIVE.values()) {
            if (t.spawnLevel != null) {
                t.spawnLevel.setChunkForced(SectionPos.blockToSectionCoord((int) Math.floor(t.startX)), SectionPos.blockToSectionCoord((int) Math.floor(t.startZ)), false);
            }
            t.removeBar();
            if (t.scoreboard != null) {
                t.scoreboard.clear();
            }
            if (t.entity != null) {
                UUID entityId = t.entity.getUUID();
                untrackEntity(t.entity);
                clearTitanMarkers(t.entity);
                t.entity.kill();
                t.entity.discard();
                // The damage log is finished with false, as with the other removal that gives no
                // rewards.
                DamageService.finishLog(t.entity.getUUID(), false);
                DamageService.clear(t.entity.getUUID());
                clearMappingsForMain(entityId);
            }
        }
        // Holograms are discarded under no boss in particular, since the whole list is cleared.
        HOLOGRAMS.forEach(h -> { if (h.entity != null) h.entity.discard(); });
        HOLOGRAMS.clear();
        ACTIVE.clear();
        CLONE_TO_MAIN.clear();
        POKEMON_TO_MAIN.clear();
        MANAGED_ENTITY_IDS.clear();
        HOLOGRAM_SPAWNS_THIS_TICK.clear();
    }

    /**
     * Global join cooldowns, in epoch milliseconds, that outlive any single boss; each boss keeps
     * its own per-spawn cooldowns besides these.
     */
    private static final Map<UUID, Long> JOIN_COOLDOWNS = new ConcurrentHashMap<>();

    /**
     * Zero or negative seconds leave any existing cooldown unchanged.
     */
    public static void updateJoinCooldown(UUID playerId, int seconds) {
        if (seconds <= 0) return;
        JOIN_COOLDOWNS.put(playerId, System.currentTimeMillis() + seconds * 1000L);
    }

    /**
     * Also clears the player's per-spawn cooldown on every active boss, which /titans join and
     * right-click battles check.
     */
    public static void resetJoinCooldown(UUID playerId) {
        JOIN_COOLDOWNS.remove(playerId);
        ACTIVE.values().forEach(t -> t.perSpawnCooldowns.remove(playerId));
    }

    /**
     * Clears every global cooldown and every active boss's per-spawn cooldowns.
     */
    public static void resetAllJoinCooldowns() {
        JOIN_COOLDOWNS.clear();
        ACTIVE.values().forEach(TitanBoss::resetAllPerSpawnCooldowns);
    }

    /**
     * Remaining whole seconds, rounded down; an expired entry is removed here and counts as none.
     */
    public static long getJoinCooldownRemaining(UUID playerId) {
        Long expire = JOIN_COOLDOWNS.get(playerId);
        if (expire == null) return 0;
        long remain = expire - System.currentTimeMillis();
        if (remain <= 0) {
            JOIN_COOLDOWNS.remove(playerId);
            return 0;
        }
        return remain / 1000L;
    }

    /**
     * Returns the live map itself, so a caller's changes change ACTIVE.
     */
    public static Map<UUID, TitanBoss> getActiveBosses() {
        return ACTIVE;
    }

    /**
     * Sent only when the webhook config exists and is enabled and the webhooks feature is on.
     * Names come from the damage log under the main UUID, so this has to run before
     * DamageService.clear in endBoss.
     */
    private static void sendDefeatWebhook(MinecraftServer server, UUID mainId, TitanBoss titan, TitanBossConfig cfg) {
        WebhookConfig wc = WebhookManager.getConfig();
        if (wc == null || !wc.enabled || !FeatureConfig.webhooks) return;

        String top = DamageService.getTopDamagerName(server, mainId);
        String support = DamageService.getTopSupportName(server, mainId);
        String first = DamageService.getPlayerName(server, DamageService.getFirstDamager(mainId));
        String last = DamageService.getPlayerName(server, titan.lastHitPlayer);
        int participants = DamageService.getParticipantCount(mainId);

        Map<String, String> placeholders = Map.of(
            "boss_name", titan.displayName,
            "top_damage", top,
            "top_support", support,
            "first_hit", first,
            "last_hit", last,
            "participants", String.valueOf(participants)
        );

        List<WebhookPayload.Field> fields = List.of(
            new WebhookPayload.Field("MVP", top, true),
            new WebhookPayload.Field("Best Support", support, true),
            new WebhookPayload.Field("First Hit", first, true),
            new WebhookPayload.Field("Final Blow", last, true),
            new WebhookPayload.Field("Participants", String.valueOf(participants), true)
        );

        // The sprite URL is added only when useSprite is set; otherwise the payload gets null.
        String spriteUrl = cfg.useSprite
            ? SpriteResolver.getSpriteUrl(cfg.species, cfg.form, cfg.palette)
            : null;

        WebhookService.send(WebhookPayload.build(
            wc.bossDefeatTitle,
            wc.bossDefeatDescription,
            placeholders,
            spriteUrl,
            fields
        ));
    }

    /**
     * Entries with no entity or a removed one are dropped. Turning qolDamageHolograms off discards
     * all remaining holograms on the next tick. Each live hologram counts down its 20 ticks and
     * rises 0.025 blocks on every third tick, about six steps in all.
     */
    private static void tickDamageHolograms() {
        synchronized (HOLOGRAMS) {
            Iterator<Hologram> it = HOLOGRAMS.iterator();
            while (it.hasNext()) {
                Hologram hologram = it.next();
                if (hologram.entity == null || hologram.entity.isRemoved() || !FeatureConfig.qolDamageHolograms) {
                    if (hologram.entity != null && !hologram.entity.isRemoved()) {
                        hologram.entity.discard();
                    }
                    it.remove();
                    continue;
                }

                hologram.ticksRemaining--;
                if (hologram.ticksRemaining <= 0) {
                    hologram.entity.discard();
                    it.remove();
                } else if ((tickCounter % HOLOGRAM_MOVE_INTERVAL_TICKS) == 0) {
                    hologram.entity.moveTo(hologram.entity.getX(), hologram.entity.getY() + 0.025, hologram.entity.getZ());
                }
            }
        }
    }

    /**
     * At most 4 holograms per boss per tick: the count resets whenever tickCounter moves on, so
     * the fifth and later hits in one tick show nothing. The stand is invisible, silent and
     * without gravity, so only its name shows, 0.65 blocks above the boss's hitbox.
     */
    private static void spawnDamageHologram(PixelmonEntity entity, int amount) {
        if (!FeatureConfig.qolDamageHolograms) {
            return;
        }
        if (amount <= 0 || !(entity.level() instanceof ServerLevel level)) {
            return;
        }

        UUID entityId = entity.getUUID();
        if (hologramSpawnTick != tickCounter) {
            HOLOGRAM_SPAWNS_THIS_TICK.clear();
            hologramSpawnTick = tickCounter;
        }
        int spawnedThisTick = HOLOGRAM_SPAWNS_THIS_TICK.merge(entityId, 1, Integer::sum);
        if (spawnedThisTick > MAX_DAMAGE_HOLOGRAMS_PER_BOSS_PER_TICK) {
            return;
        }

        ArmorStand stand = EntityType.ARMOR_STAND.create(level);
        if (stand == null) {
            return;
        }

        stand.moveTo(entity.getX(), entity.getY() + entity.getBbHeight() + 0.65, entity.getZ(), entity.getYRot(), 0);
        stand.setInvisible(true);
        stand.setNoGravity(true);
        stand.setSilent(true);
        stand.setCustomNameVisible(true);
        stand.setCustomName(Lang.component("boss.damage_hologram", "&c-{amount}", Map.of("amount", String.valueOf(amount))));
        level.addFreshEntity(stand);
        synchronized (HOLOGRAMS) {
            // Oldest first: the list is filled in spawn order, so index 0 is the oldest hologram.
            while (HOLOGRAMS.size() >= MAX_DAMAGE_HOLOGRAMS) {
                Hologram oldest = HOLOGRAMS.remove(0);
                if (oldest.entity != null && !oldest.entity.isRemoved()) {
                    oldest.entity.discard();
                }
            }
            HOLOGRAMS.add(new Hologram(stand));
        }
    }

    /**
     * Announces at most one milestone per call, in order, and does not skip ahead. A hit that
     * drops the boss from 80% to 40% announces 75% and sets the mark to 75; the next hit, still at
     * or below 50%, announces 50%. Percent is rounded down.
     */
    private static void tickHealthMilestones(MinecraftServer server, TitanBoss titan) {
        if (!FeatureConfig.qolHealthMilestones) {
            return;
        }
        if (titan.maxShadowHp <= 0) return;
        int percent = (int) Math.floor((titan.shadowHp * 100.0) / titan.maxShadowHp);
        int[] milestones = {75, 50, 25, 10};

        for (int milestone : milestones) {
            if (titan.lastHealthPercentBroadcast > milestone && percent <= milestone) {
                titan.lastHealthPercentBroadcast = milestone;
                server.getPlayerList().broadcastSystemMessage(
                    Lang.component("boss.health_milestone", "&6{boss_name} &cis down to &e{percent}% &cHP!",
                        Map.of("boss_name", titan.displayName, "percent", String.valueOf(milestone))),
                    false
                );
                break;
            }
        }
    }

    /**
     * Tick counts at 20 per second: 6000 ticks is five minutes and 1200 ticks one minute. A boss
     * with no despawn never gets warnings.
     */
    private static void tickDespawnWarnings(MinecraftServer server, TitanBoss titan, long currentTick) {
        if (!FeatureConfig.qolDespawnWarnings) {
            return;
        }
        if (titan.despawnTick == Long.MAX_VALUE) return;
        long ticksLeft = titan.despawnTick - currentTick;

        // A boss that lives less than 5 minutes from spawn gets no 5-minute warning.
        if (!titan.warned5m && ticksLeft <= 6000 && ticksLeft > 1200 && titan.despawnTick - titan.spawnTick >= 6000) {
            titan.warned5m = true;
            server.getPlayerList().broadcastSystemMessage(
                Lang.component("boss.despawn_warning_5m", "&e{boss_name} &7will despawn in &c5 minutes&7!",
                    Map.of("boss_name", titan.displayName)),
                false
            );
        }

        // The five-minute window stops above 1200 ticks, so the two warnings never fire on the
        // same check.
        if (!titan.warned1m && ticksLeft <= 1200 && ticksLeft > 0) {
            titan.warned1m = true;
            server.getPlayerList().broadcastSystemMessage(
                Lang.component("boss.despawn_warning_1m", "&e{boss_name} &7will despawn in &c1 minute&7!",
                    Map.of("boss_name", titan.displayName)),
                false
            );
        }
    }

    /**
     * Runs every 40 ticks, once per two seconds, and only with both the feature and the boss's
     * corruption config enabled. Particles spread 0.35 × radius around the boss, so radius 8
     * spreads 2.8 blocks. Players within the radius (distance squared at most 64 for radius 8) get
     * the effect for 60 ticks at amplifier 0, renewed before it runs out.
     */
    private static void tickCorruption(TitanBoss titan, PixelmonEntity entity) {
        if (!FeatureConfig.corruption) {
            return;
        }
        if ((tickCounter % 40) != 0) {
            return;
        }
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }

        TitanBossConfig cfg = getBossConfig(titan.bossId);
        if (cfg == null || cfg.corruption == null || !cfg.corruption.enabled) {
            return;
        }

        double radius = Math.max(0.0, cfg.corruption.radius);
        int density = Math.max(0, cfg.corruption.particleDensity);
        if (density > 0) {
            level.sendParticles(corruptionParticle(cfg.corruption.particleType), entity.getX(), entity.getY() + 1.0, entity.getZ(),
                density, radius * 0.35, 0.75, radius * 0.35, 0.02);
        }

        Optional<Holder<MobEffect>> effect = corruptionEffect(cfg.corruption.effectType);
        // With no known effect or a zero radius, only particles are shown.
        if (effect.isEmpty() || radius <= 0) {
            return;
        }

        double radiusSq = radius * radius;
        for (ServerPlayer player : level.players()) {
            if (player.position().distanceToSqr(entity.position()) <= radiusSq) {
                player.addEffect(new MobEffectInstance(effect.get(), 60, 0, true, true));
            }
        }
    }

    /**
     * Null, blank and unknown names give empty, which means particles only; matching ignores case
     * and surrounding spaces.
     */
    private static Optional<Holder<MobEffect>> corruptionEffect(String effectType) {
        String key = effectType == null ? "" : effectType.trim().toLowerCase(Locale.ROOT);
        return switch (key) {
            case "slowness", "slow", "movement_slowdown" -> Optional.of(MobEffects.MOVEMENT_SLOWDOWN);
            case "weakness" -> Optional.of(MobEffects.WEAKNESS);
            case "mining_fatigue", "dig_slowdown" -> Optional.of(MobEffects.DIG_SLOWDOWN);
            case "blindness" -> Optional.of(MobEffects.BLINDNESS);
            case "darkness" -> Optional.of(MobEffects.DARKNESS);
            case "poison" -> Optional.of(MobEffects.POISON);
            case "wither" -> Optional.of(MobEffects.WITHER);
            case "hunger" -> Optional.of(MobEffects.HUNGER);
            default -> Optional.empty();
        };
    }

    /**
     * Only particle types that are themselves ParticleOptions can be used; ash is returned for
     * blank ids, for types that need extra data and for ids that fail to parse, and a warning is
     * logged only for the parse failure.
     */
    private static ParticleOptions corruptionParticle(String particleType) {
        if (particleType == null || particleType.isBlank()) {
            return ParticleTypes.ASH;
        }
        try {
            ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.get(ResourceLocation.parse(particleType));
            if (type instanceof ParticleOptions options) {
                return options;
            }
        } catch (Exception e) {
            Titans.LOGGER.warn("[Titans] Invalid corruption particle type '{}'; using minecraft:ash.", particleType);
        }
        return ParticleTypes.ASH;
    }

    /**
     * The duration placeholder is the configured bossDespawn value in minutes, not the time the
     * boss actually lived.
     */
    private static void sendDespawnWebhook(TitanBoss titan, TitanBossConfig cfg) {
        WebhookConfig wc = WebhookManager.getConfig();
        if (wc == null || !wc.enabled || !FeatureConfig.webhooks) return;

        Map<String, String> placeholders = Map.of(
            "boss_name", titan.displayName,
            "duration", String.valueOf(cfg.bossDespawn)
        );

        String spriteUrl = cfg.useSprite
            ? SpriteResolver.getSpriteUrl(cfg.species, cfg.form, cfg.palette)
            : null;

        WebhookService.send(WebhookPayload.build(
            wc.bossDespawnTitle,
            wc.bossDespawnDescription,
            placeholders,
            spriteUrl
        ));
    }

    /**
     * Titan configs are tried first and invader configs second; the result is null when the id
     * matches neither.
     */
    public static TitanBossConfig getBossConfig(String bossId) {
        TitanBossConfig cfg = TitanBossManager.getBoss(bossId);
        return cfg != null ? cfg : InvaderManager.getInvader(bossId);
    }

    /**
     * An instance handler registered on Pixelmon's event bus by registerPixelmonHooks; every
     * method returns at once when nothing it needs is active.
     */
    public static final class PixelmonHooks {
        /**
         * Adds the fainted Pokemon's owner to every active boss, even when the faint happened in
         * an unrelated battle.
         */
        @SubscribeEvent
        public void onFaint(PixelmonFaintEvent.Post event) {
            if (ACTIVE.isEmpty()) {
                return;
            }
            ServerPlayer owner = event.getPokemon().getOwnerPlayer();
            if (owner != null) {
                ACTIVE.values().forEach(t -> t.faintedPlayers.add(owner.getUUID()));
            }
        }

        /**
         * Blocks capture of any Pokemon whose UUID resolves to a boss; clones carry the boss's
         * Pokemon UUID and are blocked too.
         */
        @SubscribeEvent
        public void onCaptureStart(CaptureEvent.StartCapture event) {
            if (ACTIVE.isEmpty()) {
                return;
            }
            if (event.getPokemon() != null) {
                if (getActiveBossByAnyId(event.getPokemon().getUUID()).isPresent()) {
                    event.setCanceled(true);
                }
            }
        }

        /**
         * Every clone in an ending battle is untracked and discarded. The main entity is not a
         * clone, so it stays in the world.
         */
        @SubscribeEvent
        public void onBattleEnd(BattleEndEvent event) {
            if (event.getBattleController() == null) {
                return;
            }
            for (BattleParticipant participant : event.getBattleController().participants()) {
                if (participant instanceof WildPixelmonParticipant wp && wp.getEntity() instanceof PixelmonEntity entity) {
                    if (isTitanClone(entity)) {
                        untrackEntity(entity);
                        if (!entity.isRemoved()) {
                            entity.discard();
                        }
                    }
                }
            }
        }

        /**
         * Support points go to the player whose Pokemon used the move, when the battle holds a
         * boss and the move's classification accepts the target: any target, only the boss, or
         * only non-boss Pokemon.
         */
        @SubscribeEvent
        public void onSupportMove(AttackEvent.Use event) {
            if (ACTIVE.isEmpty()) {
                return;
            }
            if (!FeatureConfig.supportTracking) {
                return;
            }

            TitanBoss titan = findTitanInBattle(event.getBattleController());
            if (titan == null || titan.entity == null) {
                return;
            }

            ServerPlayer owner = ownerOf(event.user);
            if (owner == null) {
                return;
            }

            SupportMoveClassifier.classify(event.attack.getAttackName()).ifPresent(result -> {
                boolean targetIsBoss = isTitanWrapper(event.target, titan);
                boolean validTarget = switch (result.targetRule()) {
                    case ANY -> true;
                    case BOSS -> targetIsBoss;
                    case NON_BOSS -> !targetIsBoss;
                };
                if (!validTarget) {
                    return;
                }
                DamageService.recordSupport(
                    titan.entity.getUUID(),
                    owner.getUUID(),
                    owner.getGameProfile().getName(),
                    result.points(),
                    result.category()
                );
            });
        }

        /**
         * Lowering a boss stat earns 55 points per stage: -2 gives 110. Raising another player's
         * Pokemon earns 45 per stage: +1 gives 45. Changes made by the boss's own side, self-buffs
         * and buffs to the player's own Pokemon earn nothing.
         */
        @SubscribeEvent
        public void onBattleStatChange(BattleStatStageModifyBattleEvent.Post event) {
            if (ACTIVE.isEmpty()) {
                return;
            }
            if (!FeatureConfig.supportTracking) {
                return;
            }

            int amount = event.getAmount();
            if (amount == 0) {
                return;
            }

            TitanBoss titan = findTitanInBattle(event.getBattleController());
            if (titan == null || titan.entity == null) {
                return;
            }

            ServerPlayer sourceOwner = ownerOf(event.getSource());
            if (sourceOwner == null || isTitanWrapper(event.getSource(), titan)) {
                return;
            }

            boolean targetIsBoss = isTitanWrapper(event.getTarget(), titan);
            if (amount < 0 && targetIsBoss) {
                DamageService.recordSupport(
                    titan.entity.getUUID(),
                    sourceOwner.getUUID(),
                    sourceOwner.getGameProfile().getName(),
                    Math.abs((long) amount) * 55L,
                    "boss_debuff"
                );
            } else if (amount > 0 && !targetIsBoss && event.getSource() != event.getTarget()) {
                ServerPlayer targetOwner = ownerOf(event.getTarget());
                if (targetOwner != null && !targetOwner.getUUID().equals(sourceOwner.getUUID())) {
                    DamageService.recordSupport(
                        titan.entity.getUUID(),
                        sourceOwner.getUUID(),
                        sourceOwner.getGameProfile().getName(),
                        amount * 45L,
                        "ally_buff"
                    );
                }
            }
        }

        /**
         * The order matters: shield activation, scaling, pylon reduction, then the shield, the
         * log, and shadow HP. The event's damage is then set to 0 and health refilled, so
         * Pixelmon's own HP bar never drops. When the boss is the attacker instead, only the
         * target owner's defensive mastery applies.
         */
        @SubscribeEvent
        public void onBattleDamage(AttackEvent.Damage event) {
            if (ACTIVE.isEmpty()) {
                return;
            }
            TitanBoss titan = getActiveBossByAnyId(event.target.getOriginalPokemon().getUUID()).orElse(null);
            if (titan == null || titan.entity == null) {
                // The boss hitting a player's Pokemon: that player's defensive mastery scales the hit.
                ServerPlayer targetOwner = event.target.getOriginalPokemon().getOwnerPlayer();
                // The attacking Pokemon must itself resolve to a boss, main or clone, for the
                // defensive multiplier to apply.
                if (targetOwner != null && getActiveBossByAnyId(event.user.getOriginalPokemon().getUUID()).isPresent()) {
                    event.damage *= MasteryManager.getDefensiveMultiplier(targetOwner.getUUID());
                }
                return;
            }
            UUID mainEntityId = titan.entity.getUUID();

            // Runs with shadowHp from before this hit, so a threshold crossed by the previous hit
            // raises its shield now, in time to affect this one.
            titan.tryActivateShield();

            // A hit from an unowned or unreadable Pokemon still lowers shadow HP but records no
            // damage, first hit or last hitter.
            ServerPlayer owner = null;
            try {
                owner = event.user.getOriginalPokemon().getOwnerPlayer();
            } catch (Throwable ignored) {
            }
            UUID ownerId = owner != null ? owner.getUUID() : null;
            int amount = scaleDamage(event.damage, ownerId);

            // Each living pylon of an invader takes damageReductionPerPylon off the hit; pylons
            // that are gone or dead are dropped first. 3 pylons at 0.3 leave 1000 as 100.
            InvaderSpawner.ActiveInvaderState pylonState = InvaderSpawner.STATES.get(mainEntityId);
            InvaderConfig pylonCfg = InvaderManager.getInvader(titan.bossId);
            if (pylonState != null && !pylonState.activePylons.isEmpty() && pylonCfg != null && pylonCfg.pylons != null) {
                pylonState.activePylons.removeIf(id -> {
                    Entity pylon = titan.entity.level().getEntity(id);
                    return pylon == null || !pylon.isAlive();
                });
                // The factor is floored at 0, so enough pylons block the hit entirely; the result
                // is truncated to a whole number.
                amount = (int) (amount * Math.max(0, 1 - pylonState.activePylons.size() * pylonCfg.pylons.damageReductionPerPylon));
            }

            if (titan.activeShield != null) {
                ShieldConfig s = titan.activeShield;
                // A breakable shield takes the hit. While it holds, nothing reaches shadow HP. If
                // it counts as broken after this hit, the part below zero carries over: 50 shield
                // HP left and a hit of 80 leave -30, so 30 reaches shadow HP.
                if (s.breakable) {
                    s.remainingHp -= amount;
                    titan.handleShieldProgressAndBreaks();
                    if (!s.isBroken()) {
                        event.damage = 0.0;
                        refillPokemonHealth(event.target.getOriginalPokemon(), titan);
                        return;
                    } else {
                        amount = Math.max(0, -s.remainingHp);
                    }
                } else {
                    // An unbreakable shield scales the hit and truncates: 200 at 0.25 gives 50.
                    amount = (int) (amount * s.multiplier);
                }
            }

            if (owner != null) {
                DamageService.recordFirstHit(mainEntityId, owner.getUUID());
                // Logged damage is capped at the HP left, so overkill is not credited: a 100 hit
                // on 40 remaining logs 40.
                DamageService.recordDamage(mainEntityId, owner.getUUID(), owner.getGameProfile().getName(), Math.min(amount, titan.shadowHp), titan.shadowHp);
                titan.lastHitPlayer = owner.getUUID();
            }

            titan.shadowHp = Math.max(0, titan.shadowHp - amount);
            spawnDamageHologram(titan.entity, amount);
            tickHealthMilestones(titan.entity.level().getServer(), titan);
            titan.updateBar();
            // Zeroing the event damage and refilling the target keeps the battle Pokemon at full
            // health; only shadowHp falls.
            event.damage = 0.0;
            refillPokemonHealth(event.target.getOriginalPokemon(), titan);
            stabilizeTitanEntity(titan.entity, titan, getBossConfig(titan.bossId), true);

            // Reaching 0 ends the boss as a defeat, closing its battles and giving out rewards.
            if (titan.shadowHp <= 0) {
                endBoss(titan.entity.level().getServer(), mainEntityId, titan);
            }
        }

        /**
         * Returns the boss for the first wild participant whose entity resolves to one, or null.
         */
        private TitanBoss findTitanInBattle(@Nullable BattleController bc) {
            if (bc == null) {
                return null;
            }
            for (BattleParticipant participant : bc.participants()) {
                if (participant instanceof WildPixelmonParticipant wp) {
                    TitanBoss titan = getActiveBossByAnyId(wp.getEntity().getUUID()).orElse(null);
                    if (titan != null) {
                        return titan;
                    }
                }
            }
            return null;
        }

        /**
         * Resolves the wrapper's Pokemon UUID to a main entity UUID through the Pokemon map, then
         * the clone map, then the UUID itself, and compares the result with the boss's current
         * main entity UUID.
         */
        private boolean isTitanWrapper(@Nullable PixelmonWrapper wrapper, TitanBoss titan) {
            if (wrapper == null || titan == null || titan.entity == null) {
                return false;
            }
            try {
                UUID id = wrapper.getOriginalPokemon().getUUID();
                UUID mainId = POKEMON_TO_MAIN.getOrDefault(id, CLONE_TO_MAIN.getOrDefault(id, id));
                return mainId.equals(titan.entity.getUUID());
            } catch (Throwable ignored) {
                return false;
            }
        }

        /**
         * Null for a missing wrapper, a wild Pokemon, or any failure reading the owner.
         */
        @Nullable
        private ServerPlayer ownerOf(@Nullable PixelmonWrapper wrapper) {
            if (wrapper == null) {
                return null;
            }
            try {
                return wrapper.getOriginalPokemon().getOwnerPlayer();
            } catch (Throwable ignored) {
                return null;
            }
        }
    }
}
