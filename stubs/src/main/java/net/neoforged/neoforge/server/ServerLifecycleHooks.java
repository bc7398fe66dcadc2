// Stand-in for NeoForge's ServerLifecycleHooks: answers the running stand-in server.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {}

    /** The running server, or null before start and after stop. */
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Stand-in only: the start sets the server when it builds it and clears it (null) after stop. */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
