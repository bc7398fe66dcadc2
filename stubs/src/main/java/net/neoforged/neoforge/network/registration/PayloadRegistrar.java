// Stand-in for NeoForge's PayloadRegistrar: keeps each payload type's codec and handler in one static registry.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Versions and optional channels are accepted and ignored: the stand-in client always matches. */
public class PayloadRegistrar {
    private record Entry(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler, boolean toServer) {}

    private static final Map<CustomPacketPayload.Type<?>, Entry> REGISTRY = new ConcurrentHashMap<>();

    public PayloadRegistrar versioned(String version) {
        return this;
    }

    public PayloadRegistrar optional() {
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        REGISTRY.put(type, new Entry(codec, handler, true));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        REGISTRY.put(type, new Entry(codec, handler, false));
        return this;
    }

    /**
     * Stand-in only: encodes the payload with its registered codec into a netty buffer, then decodes
     * a copy of those bytes. Throws for an unregistered type or when the decoder leaves bytes unread.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends CustomPacketPayload> T roundTrip(T payload) {
        Entry entry = entry(payload.type());
        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf(Unpooled.buffer());
        ((StreamCodec) entry.codec()).encode(out, payload);
        RegistryFriendlyByteBuf in = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(ByteBufUtil.getBytes(out.source())));
        T decoded = (T) entry.codec().decode(in);
        if (in.source().isReadable()) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + in.source().readableBytes() + " bytes unread");
        }
        return decoded;
    }

    /**
     * Stand-in only: a payload sent by the player's client. It goes through its codec and then to the
     * server handler, with a context whose player() is that player.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void receiveFromClient(ServerPlayer player, CustomPacketPayload payload) {
        Entry entry = entry(payload.type());
        if (!entry.toServer()) throw new IllegalStateException("Payload " + payload.type().id() + " is not client-to-server");
        IPayloadContext context = () -> player;
        ((IPayloadHandler) entry.handler()).handle(roundTrip(payload), context);
    }


    private static Entry entry(CustomPacketPayload.Type<?> type) {
        Entry entry = REGISTRY.get(type);
        if (entry == null) throw new IllegalStateException("Unregistered payload type " + type.id());
        return entry;
    }
}
