// Stand-in for Fabric API (see README): written from how launcherguard calls it.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {
    }

    /** Encodes with the serverbound codec and hands the bytes to the game server. */
    public static void send(CustomPacketPayload payload) {
        ClientPacketListener listener = Minecraft.getInstance().getConnection();
        Identifier id = payload.type().id();
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = PayloadTypeRegistry.serverboundPlay().codec(id);
        if (listener == null || codec == null) {
            throw new IllegalStateException("cannot send " + id);
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        listener.getConnection().server().receive(id, bytes);
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        ClientPacketListener listener = Minecraft.getInstance().getConnection();
        return listener != null && PayloadTypeRegistry.serverboundPlay().codec(type.id()) != null
                && listener.getConnection().server().accepts(type.id());
    }

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        // Replaces any handler already set for this id; Fabric API's registerGlobalReceiver
        // instead returns false and keeps the first.
        RECEIVERS.put(type.id(), handler);
    }

    /** A payload from the game server: decoded with the clientbound codec and handed to its receiver. */
    @SuppressWarnings("unchecked")
    public static void receive(Identifier id, byte[] bytes) {
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = PayloadTypeRegistry.clientboundPlay().codec(id);
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(id);
        if (codec == null || handler == null) {
            return;
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        buf.writeBytes(bytes);
        Minecraft client = Minecraft.getInstance();
        // The handler runs right here on the caller's thread, while Fabric API hands play payloads
        // to their handlers on the client thread.
        handler.receive(codec.decode(buf), () -> client);
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();
    }
}
