package dev.calvizo.titans.perms;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

/**
 * Holds the mod's boolean permission nodes, each with an id under the "titans" namespace such as
 * "titans:use", and registers them when the server gathers permission nodes.
 */
@EventBusSubscriber(modid = "titans")
public final class ModPermissions {
    private ModPermissions() {}

    /**
     * Every node's default resolver returns false regardless of player, so even operators lack
     * these until a permission handler grants them.
     */
    public static final PermissionNode<Boolean> TITANS_USE =
            new PermissionNode<>(
                    ResourceLocation.fromNamespaceAndPath("titans", "use"),
                    PermissionTypes.BOOLEAN,
                    (player, uuid, contexts) -> false // default for everyone
            );

    public static final PermissionNode<Boolean> TITANS_TIMER =
            new PermissionNode<>(
                    ResourceLocation.fromNamespaceAndPath("titans", "timer"),
                    PermissionTypes.BOOLEAN,
                    (player, uuid, contexts) -> false // default: no one
            );

    public static final PermissionNode<Boolean> TITANS_ADMIN =
            new PermissionNode<>(
                    ResourceLocation.fromNamespaceAndPath("titans", "admin"),
                    PermissionTypes.BOOLEAN,
                    (player, uuid, contexts) -> false // default: no one
            );

    public static final PermissionNode<Boolean> TITANS_JOIN =
            new PermissionNode<>(
                    ResourceLocation.fromNamespaceAndPath("titans", "join"),
                    PermissionTypes.BOOLEAN,
                    (player, uuid, contexts) -> false
            );

    public static final PermissionNode<Boolean> TITANS_LEADERBOARD =
            new PermissionNode<>(
                    ResourceLocation.fromNamespaceAndPath("titans", "leaderboard"),
                    PermissionTypes.BOOLEAN,
                    (player, uuid, contexts) -> false
            );

    public static final PermissionNode<Boolean> TITANS_TELEPORT =
            new PermissionNode<>(
                    ResourceLocation.fromNamespaceAndPath("titans", "teleport"),
                    PermissionTypes.BOOLEAN,
                    (player, uuid, contexts) -> false
            );

    @SubscribeEvent
    public static void onGatherPermissionNodes(final PermissionGatherEvent.Nodes event) {
        event.addNodes(TITANS_USE);
        event.addNodes(TITANS_ADMIN);
        event.addNodes(TITANS_JOIN);
        event.addNodes(TITANS_LEADERBOARD);
        event.addNodes(TITANS_TELEPORT);
        event.addNodes(TITANS_TIMER);
    }
}
