// Stand-in for Pixelmon's StorageProxy: hands out each player's party, kept in a static map by player UUID.
package com.pixelmonmod.pixelmon.api.storage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerPlayer;

public final class StorageProxy {
    private static final Map<UUID, PlayerPartyStorage> PARTIES = new ConcurrentHashMap<>();

    private StorageProxy() {}

    /** The player's party (made empty on first use), as an already completed future. */
    public static CompletableFuture<PlayerPartyStorage> getParty(ServerPlayer player) { return getParty(player.getUUID()); }

    public static CompletableFuture<PlayerPartyStorage> getParty(UUID playerId) {
        return CompletableFuture.completedFuture(PARTIES.computeIfAbsent(playerId, PlayerPartyStorage::new));
    }
}
