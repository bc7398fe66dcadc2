// Stand-in for Minecraft's Item: an item kind, known by its id.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final ResourceLocation id;

    public Item(ResourceLocation id) { this.id = id; }

    public ResourceLocation id() { return id; }

    @Override public Item asItem() { return this; }

    @Override public String toString() { return id.toString(); }
}
