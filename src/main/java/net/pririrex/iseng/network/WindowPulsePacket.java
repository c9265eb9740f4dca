/*
 * Defines a custom network payload that carries one int action, identified as window_pulse in the
 * rezero_tensura namespace.
 */
package net.pririrex.iseng.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WindowPulsePacket(int action) implements CustomPacketPayload {
    
    private static boolean hasSavedState = false;
    private static boolean wasFullscreen = false;
    private static int originalWidth = 854;
    private static int originalHeight = 480;
    private static int originalX = 100;
    private static int originalY = 100;

    public static final Type<WindowPulsePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("rezero_tensura", "window_pulse"));
    /**
     * The action, the record's only field, is written and read with the vanilla four-byte int
     * codec, and the record is rebuilt from it.
     */
    public static final StreamCodec<ByteBuf, WindowPulsePacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, WindowPulsePacket::action,
            WindowPulsePacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final WindowPulsePacket payload, final IPayloadContext context) {
        context.enqueueWork(() -> {});
    }
}
