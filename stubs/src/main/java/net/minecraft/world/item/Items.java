// Stand-in for Minecraft's Items: the item constants the mod names, each registered in BuiltInRegistries.ITEM.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike Minecraft's Items, which defines every vanilla item, this declares only the constants
 * below, each an Item built from its id alone.
 */
public final class Items {
    public static final Item AIR = register("air");
    public static final Item ARROW = register("arrow");
    public static final Item BARRIER = register("barrier");
    public static final Item BEACON = register("beacon");
    public static final Item BLACK_STAINED_GLASS_PANE = register("black_stained_glass_pane");
    /** Not named by the mod; its example shop config displays it. */
    public static final Item BLAZE_POWDER = register("blaze_powder");
    public static final Item BOOK = register("book");
    public static final Item DRAGON_EGG = register("dragon_egg");
    public static final Item GRAY_STAINED_GLASS_PANE = register("gray_stained_glass_pane");
    public static final Item LIME_STAINED_GLASS_PANE = register("lime_stained_glass_pane");
    public static final Item NETHER_STAR = register("nether_star");
    public static final Item PLAYER_HEAD = register("player_head");
    public static final Item RED_STAINED_GLASS_PANE = register("red_stained_glass_pane");
    public static final Item STONE = register("stone");
    public static final Item SUNFLOWER = register("sunflower");
    public static final Item WHITE_STAINED_GLASS_PANE = register("white_stained_glass_pane");
    public static final Item WITHER_SKELETON_SKULL = register("wither_skeleton_skull");

    private Items() {}

    private static Item register(String path) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        return BuiltInRegistries.ITEM.register(id, new Item(id));
    }
}
