/*
 * Carries three text fields, action, target and data, under the titans:menu_action id. Each field
 * is written and read in that order as a UTF string capped at MAX_TEXT, and a null field is sent
 * as an empty string.
 */
package dev.calvizo.titans.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MenuActionPayload(String action,
                                String target,
                                String data) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<MenuActionPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("titans", "menu_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MenuActionPayload> STREAM_CODEC =
            StreamCodec.ofMember(MenuActionPayload::write, MenuActionPayload::read);

    /**
     * The same cap is used on both sides; a longer string makes the write or read throw instead of
     * being truncated.
     */
    private static final int MAX_TEXT = 512;

    private void write(RegistryFriendlyByteBuf buf) {
        // This order must match read, because the fields have no tags and are decoded by position
        // alone.
        writeText(buf, action);
        writeText(buf, target);
        writeText(buf, data);
    }

    private static MenuActionPayload read(RegistryFriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the three reads fill action, target and data
        // in write order.
        return new MenuActionPayload(
                readText(buf),
                readText(buf),
                readText(buf)
        );
    }

    private static void writeText(RegistryFriendlyByteBuf buf, String value) {
        // Null becomes "", so a round trip of a null field arrives as an empty string, not null.
        buf.writeUtf(value == null ? "" : value, MAX_TEXT);
    }

    private static String readText(RegistryFriendlyByteBuf buf) {
        return buf.readUtf(MAX_TEXT);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
