/*
 * Carries a single protocol number from client to server under the titans:client_hello id.
 * STREAM_CODEC writes it as a VarInt and reads it back into a new record.
 */
package dev.calvizo.titans.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClientHelloPayload(int protocol) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ClientHelloPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("titans", "client_hello"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientHelloPayload> STREAM_CODEC =
            StreamCodec.ofMember(ClientHelloPayload::write, ClientHelloPayload::read);

    private void write(RegistryFriendlyByteBuf buf) {
        // As a VarInt, values 0 to 127 take one byte and larger values take more.
        buf.writeVarInt(protocol);
    }

    private static ClientHelloPayload read(RegistryFriendlyByteBuf buf) {
        return new ClientHelloPayload(buf.readVarInt());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
