// Stand-in for Minecraft's MinecraftServer: three levels, the player list, commands, scoreboard and the tick count; the start drives it.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Map<String, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Scoreboard scoreboard = new Scoreboard();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    public MinecraftServer() {
        levels.put("overworld", new ServerLevel(this, Level.OVERWORLD, "overworld"));
        levels.put("nether", new ServerLevel(this, Level.NETHER, "nether"));
        levels.put("end", new ServerLevel(this, Level.END, "end"));
    }

    public PlayerList getPlayerList() { return playerList; }
    public ServerLevel overworld() { return levels.get("overworld"); }
    /** The level with this dimension key (compared by id), or null. */
    public ServerLevel getLevel(ResourceKey<Level> key) {
        for (ServerLevel l : levels.values()) if (l.dimension().location().equals(key.location())) return l;
        return null;
    }
    /** Stand-in only: a level by short name (overworld|nether|end), or null. */
    public ServerLevel getLevelByName(String shortName) { return levels.get(shortName.toLowerCase(Locale.ROOT)); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public int getTickCount() { return tickCount; }
    public Commands getCommands() { return commands; }
    public CommandSourceStack createCommandSourceStack() { return CommandSourceStack.console(this); }
    public Scoreboard getScoreboard() { return scoreboard; }
    public GameProfileCache getProfileCache() { return profileCache; }

    /** Queues work for the server thread; it runs at the start of the next tick (or runPendingTasks). */
    public void execute(Runnable task) { tasks.add(task); }

    /** Stand-in only: runs the work queued through execute. */
    public void runPendingTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    /** Stand-in only: one server tick — queued work, tick count + 1, ServerTickEvent.Pre, entity tick counts, ServerTickEvent.Post. */
    public void tickOnce() {
        runPendingTasks();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel l : levels.values()) for (Entity e : l.getAllEntities()) e.tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Stand-in only: an offline-mode player joins in the overworld at spawn (op level 4 when op) and PlayerLoggedInEvent is posted. */
    public ServerPlayer login(String name, boolean op) {
        ServerPlayer existing = playerList.getPlayerByName(name);
        if (existing != null) return existing;
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(id, name);
        profileCache.add(profile);
        ServerLevel level = overworld();
        ServerPlayer player = new ServerPlayer(this, level, profile);
        var spawn = level.getSharedSpawnPos();
        player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0f, 0f);
        playerList.setOpLevel(id, op ? 4 : 0);
        playerList.addPlayer(player);
        level.addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Stand-in only: posts PlayerLoggedOutEvent, closes the player's menu and removes it from the list, its level and boss bars. */
    public void logout(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.closeContainer();
        ServerBossEvent.playerLeft(player);
        playerList.removePlayer(player);
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }
}
