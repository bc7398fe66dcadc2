// Stand-in for NeoForge's PermissionAPI: gathered node names, grants set by the start, else the node's default.
package net.neoforged.neoforge.server.permission;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.exceptions.UnregisteredPermissionException;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public final class PermissionAPI {
    private static final Set<String> REGISTERED = ConcurrentHashMap.newKeySet();
    /** Player UUID -> node name -> granted value, as set with the start's `perm` verb. */
    private static final Map<UUID, Map<String, Boolean>> GRANTS = new ConcurrentHashMap<>();

    private PermissionAPI() {}

    /**
     * Throws for a node name that was not gathered; otherwise answers the grant set for the player,
     * else the given node's own default resolver.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, Object... context) {
        if (!REGISTERED.contains(node.getNodeName())) throw new UnregisteredPermissionException(node);
        Boolean grant = GRANTS.getOrDefault(player.getUUID(), Map.of()).get(node.getNodeName());
        if (grant != null && node.getType().typeToken() == Boolean.class) return (T) grant;
        return node.getDefaultResolver().resolve(player, player.getUUID(), context);
    }

    /** Stand-in only: called by PermissionGatherEvent.Nodes.addNodes. */
    public static void register(String nodeName) {
        REGISTERED.add(nodeName);
    }

    /** Stand-in only: grants (or denies) a node to a player. */
    public static void setGrant(UUID player, String nodeName, boolean value) {
        GRANTS.computeIfAbsent(player, k -> new ConcurrentHashMap<>()).put(nodeName, value);
    }

}
