// Stand-in for Pixelmon's UIElementItem: an item that carries a piece of on-screen UI (text, hover text, layout), built with a builder.
package com.pixelmonmod.pixelmon.items;

import com.pixelmonmod.pixelmon.enums.TextJustification;
import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

public class UIElementItem extends Item {
    public static final UIElementItem UI_ELEMENT = BuiltInRegistries.ITEM.register(
        ResourceLocation.fromNamespaceAndPath("pixelmon", "ui_element"), new UIElementItem());

    private UIElementItem() { super(ResourceLocation.fromNamespaceAndPath("pixelmon", "ui_element")); }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private String text = "", hoverText = "";
        private TextJustification justification = TextJustification.LEFT;
        private float textScale = 1f;
        private int posX, posY, zLevel, red = 255, green = 255, blue = 255, alpha = 255;

        public Builder setText(String text) { this.text = text; return this; }
        public Builder setHoverText(String hoverText) { this.hoverText = hoverText; return this; }
        public Builder setTextJustification(TextJustification justification) { this.justification = justification; return this; }
        public Builder setTextScale(float textScale) { this.textScale = textScale; return this; }
        public Builder setPosOverride(int x, int y) { posX = x; posY = y; return this; }
        public Builder setZLevel(int zLevel) { this.zLevel = zLevel; return this; }
        public Builder setColor(int red, int green, int blue, int alpha) {
            this.red = red; this.green = green; this.blue = blue; this.alpha = alpha;
            return this;
        }

        /** A UI element stack named with the text; its lore holds the hover text and the layout. */
        public ItemStack build() {
            ItemStack stack = new ItemStack(UI_ELEMENT);
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(text));
            stack.set(DataComponents.LORE, new ItemLore(List.of(Component.literal(hoverText), Component.literal(
                justification + " scale=" + textScale + " pos=" + posX + "," + posY + " z=" + zLevel
                    + " rgba=" + red + "," + green + "," + blue + "," + alpha))));
            return stack;
        }
    }
}
