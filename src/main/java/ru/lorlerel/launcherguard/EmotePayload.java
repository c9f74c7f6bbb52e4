/*
 * Wraps one string sent to the server, written as bare UTF-8 bytes with no length. The decoder
 * recovers the string only by reading every remaining byte.
 */
package ru.lorlerel.launcherguard;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Эмоция от клиента. Данные — строка UTF-8. */
public record EmotePayload(String data) implements CustomPacketPayload {

    public static final Type<EmotePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ymine", "emote"));

    /**
     * Decoding reads the remaining bytes straight as a character sequence rather than copying them
     * into an array first.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EmotePayload> CODEC = StreamCodec.of(
            (buf, pl) -> buf.writeBytes(pl.data.getBytes(StandardCharsets.UTF_8)),
            buf -> new EmotePayload(buf.readCharSequence(buf.readableBytes(), StandardCharsets.UTF_8).toString()));

    @Override
    public Type<EmotePayload> type() {
        return TYPE;
    }
}
