// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; sent packets print what they show.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import standin.Out;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public void send(Packet packet) {
        String line = packet.describe();
        if (line != null) Out.line(player.getScoreboardName(), line);
    }
}
