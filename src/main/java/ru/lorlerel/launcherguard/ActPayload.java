/*
 * Carries one string in both directions as a custom play payload. The codec writes the string's
 * UTF-8 bytes with no length prefix, and decoding reads every remaining readable byte back as the
 * string.
 */
package ru.lorlerel.launcherguard;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Театр. Одна полезная нагрузка для обоих направлений;
 * данные — строка UTF-8 на весь остаток буфера.
 */
public record ActPayload(String data) implements CustomPacketPayload {

    /**
     * The client initializer registers this id for both the serverbound and the clientbound
     * direction.
     */
    public static final Type<ActPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ymine", "act"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ActPayload> CODEC = StreamCodec.of(
            (buf, pl) -> buf.writeBytes(pl.data.getBytes(StandardCharsets.UTF_8)),
            buf -> read(buf));

    @Override
    public Type<ActPayload> type() {
        return TYPE;
    }

    /**
     * Copies every readable byte, so the string must be the last thing in its buffer; an empty
     * buffer yields an empty string.
     */
    private static ActPayload read(RegistryFriendlyByteBuf buf) {
        byte[] b = new byte[buf.readableBytes()];
        buf.readBytes(b);
        return new ActPayload(new String(b, StandardCharsets.UTF_8));
    }
}
