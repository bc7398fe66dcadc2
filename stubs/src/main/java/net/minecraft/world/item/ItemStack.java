// Stand-in for Minecraft's ItemStack: an item, a count and its data components (name, lore, profile, glint).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.ItemLike;

/**
 * Keeps only the components set on this stack in a plain map, so get returns null for anything
 * never set, unlike Minecraft's ItemStack, which also reports the item's default components.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    /**
     * Var int count (0 for an empty stack, then nothing else); else the item id, a flag and the
     * custom name's text, and the lore lines' count and texts. Names and lore come back as plain
     * literal text; an id no constant names decodes to a new Item with that id.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack == null || stack.isEmpty()) { buf.writeVarInt(0); return; }
                buf.writeVarInt(stack.count);
                buf.writeUtf(stack.item.id().toString());
                Component name = stack.get(DataComponents.CUSTOM_NAME);
                buf.writeBoolean(name != null);
                if (name != null) buf.writeUtf(name.getString());
                ItemLore lore = stack.get(DataComponents.LORE);
                List<Component> lines = lore == null ? List.of() : lore.lines();
                buf.writeVarInt(lines.size());
                for (Component line : lines) buf.writeUtf(line.getString());
            },
            buf -> {
                int count = buf.readVarInt();
                if (count <= 0) return EMPTY;
                ResourceLocation id = ResourceLocation.parse(buf.readUtf());
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getOptional(id).orElseGet(() -> new Item(id)), count);
                if (buf.readBoolean()) stack.set(DataComponents.CUSTOM_NAME, Component.literal(buf.readUtf()));
                int n = buf.readVarInt();
                if (n > 0) {
                    List<Component> lines = new ArrayList<>();
                    for (int i = 0; i < n; i++) lines.add(Component.literal(buf.readUtf()));
                    stack.set(DataComponents.LORE, new ItemLore(lines));
                }
                return stack;
            });

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? Items.AIR : item.asItem();
        this.count = count;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void grow(int n) { count += n; }
    public void shrink(int n) { count -= n; }
    /**
     * Always 64 for every item in this stub, where Minecraft's ItemStack uses the item's own
     * limit, such as 16 or 1.
     */
    public int getMaxStackSize() { return 64; }
    public boolean isEmpty() { return this == EMPTY || item == Items.AIR || count <= 0; }

    /** A stack of up to n taken off this one. */
    public ItemStack split(int n) {
        ItemStack part = copyWithCount(Math.min(n, count));
        shrink(part.count);
        return part;
    }

    public ItemStack copy() { return copyWithCount(count); }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, n);
        c.components.putAll(components);
        return c;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    /** Sets (or with null removes) a component; returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }


    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && a.components.equals(b.components);
    }

    /** Stand-in only: one line, e.g. {@code minecraft:book x1 "Party: Foo" | Leader: Steve}. */
    public String describe() {
        if (isEmpty()) return "empty";
        StringBuilder sb = new StringBuilder(item.id() + " x" + count);
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name != null) sb.append(" \"").append(name.getString()).append('"');
        ResolvableProfile profile = get(DataComponents.PROFILE);
        if (profile != null && profile.gameProfile() != null) sb.append(" (head of ").append(profile.gameProfile().getName()).append(')');
        if (Boolean.TRUE.equals(get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE))) sb.append(" (glint)");
        ItemLore lore = get(DataComponents.LORE);
        if (lore != null) for (Component line : lore.lines()) sb.append(" | ").append(line.getString());
        return sb.toString();
    }

    @Override public String toString() { return describe(); }
}
