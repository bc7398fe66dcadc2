// Stand-in for Minecraft's ResourceKey: an id within a named registry (e.g. minecraft:dimension / minecraft:overworld).
package net.minecraft.resources;

import net.minecraft.core.Registry;

/** Equal when both registry name and location are equal, so a key built twice finds the same level. */
public record ResourceKey<T>(ResourceLocation registry, ResourceLocation location) {
    private static final ResourceLocation ROOT = ResourceLocation.withDefaultNamespace("root");

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation location) {
        return new ResourceKey<>(registryKey.location(), location);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation name) {
        return new ResourceKey<>(ROOT, name);
    }

    @Override public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }
}
