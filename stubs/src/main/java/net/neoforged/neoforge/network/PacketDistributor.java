// Stand-in for NeoForge's PacketDistributor: a payload sent to a player goes through its codec and prints on that player's client.
package net.neoforged.neoforge.network;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.StringJoiner;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import standin.Out;

public final class PacketDistributor {
    private PacketDistributor() {}

    /** Each payload is encoded to bytes and decoded again; the client stand-in prints the decoded copy. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        receive(player, PayloadRegistrar.roundTrip(payload));
        for (CustomPacketPayload p : payloads) receive(player, PayloadRegistrar.roundTrip(p));
    }

    private static void receive(ServerPlayer player, CustomPacketPayload decoded) {
        Out.line(player.getScoreboardName(), "[payload] " + describe(decoded));
    }

    /** A record prints as itself; any other payload as its type id and its fields. */
    private static String describe(CustomPacketPayload payload) {
        if (payload instanceof Record) return payload.toString();
        StringJoiner fields = new StringJoiner(", ", payload.type().id() + "[", "]");
        for (Field f : payload.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            try {
                f.setAccessible(true);
                fields.add(f.getName() + "=" + f.get(payload));
            } catch (ReflectiveOperationException | RuntimeException e) {
                fields.add(f.getName() + "=?");
            }
        }
        return fields.toString();
    }
}
