package net.pririrex.iseng.network;

import io.netty.buffer.ByteBuf;

import net.pririrex.iseng.client.GluttonyClientRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → All clients: broadcast Eclipse Mimicry state so renderers can show correct mob for The Face.
 *
 * If active = false → remove mimicry for this player.
 * If active = true  → store the entityTypeId + disguise variant for render.
 */
public record GluttonyEclipseSyncPacket(
        int playerId,
        boolean active,
        String entityTypeId,      // full entity type ID e.g. "minecraft:zombie"
        CompoundTag variantTag    // saved variant data (empty if no variant)
) implements CustomPacketPayload {

    /**
     * The id must match the one registered for this payload on both sides.
     */
    public static final CustomPacketPayload.Type<GluttonyEclipseSyncPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("rezero_tensura", "gluttony_eclipse_sync")
    );

    /**
     * Wire order is player entity id, active flag, type id string, variant tag. When active is
     * false, the string and tag are still encoded, so they cannot be null.
     */
    public static final StreamCodec<ByteBuf, GluttonyEclipseSyncPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT,          GluttonyEclipseSyncPacket::playerId,
            ByteBufCodecs.BOOL,         GluttonyEclipseSyncPacket::active,
            ByteBufCodecs.STRING_UTF8,  GluttonyEclipseSyncPacket::entityTypeId,
            ByteBufCodecs.COMPOUND_TAG, GluttonyEclipseSyncPacket::variantTag,
            GluttonyEclipseSyncPacket::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * playerId is a network entity id, not a UUID. The renderer update runs on the client main
     * thread.
     */
    public static void handle(GluttonyEclipseSyncPacket payload, IPayloadContext context) {
        context.enqueueWork(() ->
                GluttonyClientRenderer.updateEclipseMimicry(
                        payload.playerId(),
                        payload.active(),
                        payload.entityTypeId(),
                        payload.variantTag()
                )
        );
    }
}
