/*
 * Tells the client that an entity should spin for a number of ticks with a given velocity. The
 * client stores this as a time window in a shared map keyed by entity id. handle turns the
 * relative duration into absolute game times on the main thread, using the level's current game
 * time.
 */
package net.pririrex.iseng.network;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GravityKickSpinPacket(int entityId, int durationTicks, float vx, float vy, float vz) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<GravityKickSpinPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("rezero_tensura", "gravity_kick_spin")
    );

    /**
     * Fields go on the wire in the order id, duration, vx, vy, vz, matching the record components.
     */
    public static final StreamCodec<ByteBuf, GravityKickSpinPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT,   GravityKickSpinPacket::entityId,
            ByteBufCodecs.INT,   GravityKickSpinPacket::durationTicks,
            ByteBufCodecs.FLOAT, GravityKickSpinPacket::vx,
            ByteBufCodecs.FLOAT, GravityKickSpinPacket::vy,
            ByteBufCodecs.FLOAT, GravityKickSpinPacket::vz,
            GravityKickSpinPacket::new
    );

    public record SpinData(long startTick, long endTick, float vx, float vy, float vz) {}
    /**
     * A concurrent map keyed by entity id. A new packet for the same id replaces that entity's
     * window, and this handler only adds or replaces entries, never removing them.
     */
    public static final Map<Integer, SpinData> SPINNING_ENTITIES = new ConcurrentHashMap<>();

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(GravityKickSpinPacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            // With no loaded level there is no game time to anchor to, so the packet is dropped.
            if (mc.level != null) {
                long start = mc.level.getGameTime();
                // For example, game time 1000 with a duration of 20 gives a window from 1000 to
                // 1020.
                long end   = start + payload.durationTicks();
                SPINNING_ENTITIES.put(
                        payload.entityId(),
                        new SpinData(start, end, payload.vx(), payload.vy(), payload.vz())
                );
            }
        });
    }
}
