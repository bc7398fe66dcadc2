// Stand-in for Minecraft's PlayerList: the online players and op levels.
package net.minecraft.server.players;

import java.util.*;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import standin.Chat;
import standin.Out;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Integer> opLevels = new HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
    public List<ServerPlayer> getPlayers() { return players; }
    public int getPlayerCount() { return players.size(); }
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getScoreboardName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Stand-in only: called by MinecraftServer.login/logout. */
    public void addPlayer(ServerPlayer p) { players.add(p); }
    public void removePlayer(ServerPlayer p) { players.remove(p); }

    /**
     * Op levels live only in this map and are never saved, unlike Minecraft, which keeps its op
     * list in ops.json.
     */
    public void setOpLevel(UUID id, int level) { if (level <= 0) opLevels.remove(id); else opLevels.put(id, level); }
    public int getOpLevel(UUID id) { return opLevels.getOrDefault(id, 0); }

    /** Sends the message to every online player and the console (overlay: action bar). */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        Out.line("console", Chat.render(message));
        for (ServerPlayer p : new ArrayList<>(players)) p.displayClientMessage(message, overlay);
    }
}
