// Stand-in for Minecraft's Level: a dimension holding entities, weather, day time and a random source.
package net.minecraft.world.level;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import standin.Out;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(path));
    }

    protected final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final RandomSource random = RandomSource.create();
    private boolean raining, thundering;
    private int clearWeatherTime, rainTime;
    private long dayTime = 1000L;

    protected Level(MinecraftServer server, ResourceKey<Level> dimension) { this.server = server; this.dimension = dimension; }

    public MinecraftServer getServer() { return server; }
    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return false; }
    public RandomSource getRandom() { return random; }
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
    public BlockPos getSharedSpawnPos() { return new BlockPos(0, 64, 0); }

    /** Posts EntityJoinLevelEvent; the entity is added only when the event is not cancelled (and it was not removed meanwhile). */
    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled() || entity.isRemoved()) return false;
        entities.put(entity.getUUID(), entity);
        return true;
    }

    /** Called by Entity.remove: drops the entity and posts EntityLeaveLevelEvent if this level held it. */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity.getUUID(), entity)) NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    /** Stand-in only: moves an entity (a teleported player) into this level without join/leave events. */
    public void transferEntity(Entity entity) {
        Level old = entity.level();
        if (old != null && old != this) old.entities.remove(entity.getUUID(), entity);
        entity.setLevel(this);
        entities.put(entity.getUUID(), entity);
    }

    public Entity getEntity(UUID id) { return id == null ? null : entities.get(id); }
    /** Every entity in this level, players included, in the order they joined. */
    public List<Entity> getAllEntities() { return new ArrayList<>(entities.values()); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) if (type.isInstance(e) && box.contains(e.position())) out.add(type.cast(e));
        return out;
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    /** Prints "[sound] ..." to players in this level within hearing range (16 blocks, more when louder), except the given player. */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        double range = 16.0 * Math.max(1f, volume);
        for (ServerPlayer p : players()) {
            if (p == except || p.position().distanceToSqr(new net.minecraft.world.phys.Vec3(x, y, z)) > range * range) continue;
            Out.line(p.getScoreboardName(), "[sound] " + sound + " " + source.name().toLowerCase(Locale.ROOT) + " " + volume + " " + pitch);
        }
    }

    public boolean isThundering() { return raining && thundering; }
    public void setDayTime(long t) { dayTime = t; }

    /** Clear-weather ticks, rain ticks, raining, thundering. */
    public void setWeatherParameters(int clearTime, int rainTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime; this.rainTime = rainTime; this.raining = raining; this.thundering = thundering;
    }

    /** Stand-in only: "weather=rain|thunder|clear time=N" for the dev server's world listing. */
    public String describeWeather() {
        String w = isThundering() ? "thunder" : raining ? "rain" : "clear";
        return "weather=" + w + " (clear " + clearWeatherTime + "t, rain " + rainTime + "t) time=" + dayTime;
    }
}
