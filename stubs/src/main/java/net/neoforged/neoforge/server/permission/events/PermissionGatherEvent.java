// Stand-in for NeoForge's PermissionGatherEvent: Nodes is posted by the start at server start to gather node names.
package net.neoforged.neoforge.server.permission.events;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public abstract class PermissionGatherEvent extends Event {
    public static class Nodes extends PermissionGatherEvent {
        private final List<PermissionNode<?>> nodes = new ArrayList<>();

        /** Records the nodes here and registers their names with PermissionAPI. */
        public void addNodes(PermissionNode<?>... added) {
            for (PermissionNode<?> node : added) {
                nodes.add(node);
                PermissionAPI.register(node.getNodeName());
            }
        }

        public List<PermissionNode<?>> getNodes() {
            return List.copyOf(nodes);
        }
    }
}
