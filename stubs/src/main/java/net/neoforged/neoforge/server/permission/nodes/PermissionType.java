// Stand-in for NeoForge's PermissionType: names the value type a permission node answers.
package net.neoforged.neoforge.server.permission.nodes;

public record PermissionType<T>(Class<T> typeToken, String typeName) {
}
