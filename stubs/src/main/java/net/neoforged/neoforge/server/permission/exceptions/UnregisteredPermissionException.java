// Stand-in for NeoForge's UnregisteredPermissionException: thrown when a node name was not gathered at server start.
package net.neoforged.neoforge.server.permission.exceptions;

import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public class UnregisteredPermissionException extends RuntimeException {
    public UnregisteredPermissionException(PermissionNode<?> node) {
        super("Permission node " + node.getNodeName() + " was not registered");
    }
}
