/*
 * Sends one float to the client, where handle writes it unchanged and unclamped into
 * GlitchOverlay.currentIntensity on the main thread.
 */
package net.pririrex.iseng.network;

import io.netty.buffer.ByteBuf;

import net.pririrex.iseng.client.GlitchOverlay;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GlitchPacket(float intensity) implements CustomPacketPayload {
    public static final Type<GlitchPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("rezero_tensura", "glitch_effect"));
    /**
     * The float is encoded as four bytes. The single record component is read when writing and
     * passed to the constructor when reading.
     */
    public static final StreamCodec<ByteBuf, GlitchPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, GlitchPacket::intensity,
            GlitchPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(GlitchPacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            GlitchOverlay.currentIntensity = payload.intensity();
        });
    }
}
