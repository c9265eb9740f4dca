/*
 * Carries one int day number from server to client, where it starts the day overlay animation.
 * TYPE names the payload iseng:day_change, STREAM_CODEC writes and reads its single field, and
 * handle queues the work and checks the direction before calling the renderer.
 */
package net.pririrex.iseng.network;

import net.pririrex.iseng.client.DayOverlayRenderer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DayChangePacket(int dayNumber) implements CustomPacketPayload {

    public static final Type<DayChangePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("iseng", "day_change")
    );

    /**
     * The day is sent as a fixed 4-byte int and rebuilt through the record constructor; a new
     * record field would not be sent unless it is added here.
     */
    public static final StreamCodec<FriendlyByteBuf, DayChangePacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, DayChangePacket::dayNumber,
            DayChangePacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Only acts when the packet arrives on the client; on the server it does nothing.
     */
    public static void handle(final DayChangePacket payload, final IPayloadContext context) {
        // enqueueWork moves the lambda off the network thread onto the main thread before the
        // renderer is touched.
        context.enqueueWork(() -> {
            // CLIENT HANDLER
            if (context.flow().isClientbound()) {
                ClientHandler.handleDayChange(payload.dayNumber);
            }
        });
    }

    // ================================================================== //
    // CLIENT HANDLER (Inner Class)
    // ================================================================== //

    private static class ClientHandler {
        /**
         * Calling the renderer through this nested class means the JVM loads DayOverlayRenderer
         * only when the clientbound branch runs.
         */
        public static void handleDayChange(int day) {
            DayOverlayRenderer.startAnimation(day);
        }
    }
}
