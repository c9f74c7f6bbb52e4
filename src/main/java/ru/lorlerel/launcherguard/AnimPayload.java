/*
 * Receives one string from the server as a custom payload. Encoding writes raw UTF-8 bytes without
 * a length prefix, and decoding reads the whole rest of the buffer, so nothing may follow the
 * string.
 */
package ru.lorlerel.launcherguard;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Анимация игрока от сервера. Данные — строка UTF-8 на весь остаток буфера. */
public record AnimPayload(String data) implements CustomPacketPayload {

    public static final Type<AnimPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ymine", "anim"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AnimPayload> CODEC = StreamCodec.of(
            (buf, pl) -> buf.writeBytes(pl.data.getBytes(StandardCharsets.UTF_8)),
            buf -> read(buf));

    @Override
    public Type<AnimPayload> type() {
        return TYPE;
    }

    /**
     * Copies all readable bytes into a new array before decoding; zero readable bytes give an
     * empty string.
     */
    private static AnimPayload read(RegistryFriendlyByteBuf buf) {
        byte[] b = new byte[buf.readableBytes()];
        buf.readBytes(b);
        return new AnimPayload(new String(b, StandardCharsets.UTF_8));
    }
}
