// Stand-in for Minecraft's NBT Tag: a value that a CompoundTag can hold under a key.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
