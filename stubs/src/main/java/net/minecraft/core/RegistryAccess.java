// Stand-in for Minecraft's RegistryAccess: what Level.registryAccess() returns; registries are reached through BuiltInRegistries.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};
}
