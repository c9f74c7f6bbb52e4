/*
 * Carries the proof string to the server as a custom payload. The codec writes bare UTF-8 bytes,
 * and decoding reads every remaining byte back as the string, so nothing may follow it in the
 * buffer.
 */
package ru.lorlerel.launcherguard;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ProofPayload(String data) implements CustomPacketPayload {
    /**
     * Registered only in the serverbound direction by the client initializer.
     */
    public static final Type<ProofPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ymine", "proof"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ProofPayload> CODEC =
            StreamCodec.of(
                    (buf, proof) -> buf.writeBytes(proof.data().getBytes(StandardCharsets.UTF_8)),
                    buf -> new ProofPayload(buf.readCharSequence(buf.readableBytes(), StandardCharsets.UTF_8).toString())
            );

    @Override
    public Type<ProofPayload> type() {
        return TYPE;
    }
}
