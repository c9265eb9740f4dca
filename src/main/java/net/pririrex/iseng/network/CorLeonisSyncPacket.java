/*
 * Carries a vision flag and a list of subordinate ids, positions and hitbox sizes, encoded field
 * by field by hand. handle runs on the client main thread through enqueueWork and replaces two
 * static fields with the decoded values. Both fields are volatile, so any thread reading them sees
 * the latest reference.
 */
package net.pririrex.iseng.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CorLeonisSyncPacket(
        boolean visionActive,
        List<SubordinatePos> subordinates
) implements CustomPacketPayload {

    public static final Type<CorLeonisSyncPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("rezero_tensura", "cor_leonis_sync")
    );

    public record SubordinatePos(int entityId, double x, double y, double z, float width, float height) {}

    public static final StreamCodec<ByteBuf, CorLeonisSyncPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeBoolean(p.visionActive());
                        // The count goes before the entries so the decoder knows how many 36-byte
                        // records follow: an int of 4 bytes, three doubles of 24 and two floats of
                        // 8. Two subordinates therefore make 1 + 4 + 72 = 77 bytes in all.
                        buf.writeInt(p.subordinates().size());
                        for (SubordinatePos pos : p.subordinates()) {
                            buf.writeInt(pos.entityId());
                            buf.writeDouble(pos.x());
                            buf.writeDouble(pos.y());
                            buf.writeDouble(pos.z());
                            buf.writeFloat(pos.width());
                            buf.writeFloat(pos.height());
                        }
                    },
                    buf -> {
                        // Reads must follow the writer's order exactly: flag, count, then id, x,
                        // y, z, width and height for each entry.
                        boolean active = buf.readBoolean();
                        int size = buf.readInt();
                        // Math.max keeps a negative count from reaching the ArrayList constructor,
                        // which would throw. With a negative count the loop then reads no entries.
                        List<SubordinatePos> list = new ArrayList<>(Math.max(0, size));
                        for (int i = 0; i < size; i++) {
                            int id = buf.readInt();
                            double x = buf.readDouble();
                            double y = buf.readDouble();
                            double z = buf.readDouble();
                            float w = buf.readFloat();
                            float h = buf.readFloat();
                            list.add(new SubordinatePos(id, x, y, z, w, h));
                        }
                        return new CorLeonisSyncPacket(active, list);
                    }
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CorLeonisSyncPacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            clientVisionActive = payload.visionActive();
            // The decoded list replaces the previous one wholesale rather than being merged with
            // it.
            clientSubordinates = payload.subordinates();
        });
    }

    // ── Client state ──────────────────────────────────────────────────────────
    public static volatile boolean clientVisionActive = false;
    /**
     * Starts as an empty list, so readers see no subordinates until the first packet arrives.
     */
    public static volatile List<SubordinatePos> clientSubordinates =
            Collections.emptyList();
}
