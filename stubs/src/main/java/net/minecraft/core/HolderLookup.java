// Stand-in for Minecraft's HolderLookup: only its Provider, the registry access handed to NBT and battle code.
package net.minecraft.core;

public interface HolderLookup {
    /** Carries nothing here; the mod only passes it along (Level.registryAccess() to Pixelmon). */
    interface Provider {}
}
