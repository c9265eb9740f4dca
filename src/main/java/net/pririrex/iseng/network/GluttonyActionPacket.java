package net.pririrex.iseng.network;

import io.netty.buffer.ByteBuf;

import net.pririrex.iseng.events.GluttonySkillHandler;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → Server unified action packet for all Gluttony abilities.
 *
 * actionType values:
 *   0 — Submit Name Guess           (targetKey = typed name, extra = empty)
 *   1 — Discard Memory              (targetKey = memory StoredItemData id, extra = empty)
 *   2 — Discard Name                (targetKey = airtagId string, extra = empty)
 *   3 — Select Eclipse Entity       (targetKey = mob entity type ID, extra = variant NBT)
 *   4 — Clear Eclipse Mimicry       (no payload)
 *   5 — Cancel in-progress guess    (no payload)
 *   6 — Create Keen Spear Beast     (no payload)
 *   7 — Lust: Select Target Form
 */
public record GluttonyActionPacket(int actionType, String targetKey, CompoundTag extraTag) implements CustomPacketPayload {

    /**
     * These values travel as raw ints, so existing numbers must not be reassigned. A new action
     * needs a number that GluttonySkillHandler also handles.
     */
    public static final int ACTION_SUBMIT_GUESS        = 0;
    public static final int ACTION_DISCARD_MEMORY      = 1;
    public static final int ACTION_DISCARD_NAME        = 2;
    public static final int ACTION_SELECT_ECLIPSE      = 3;
    public static final int ACTION_CLEAR_ECLIPSE       = 4;
    public static final int ACTION_CANCEL_GUESS        = 5;
    public static final int ACTION_CREATE_BEAST        = 6; // trigger spawn Keen Spear
    public static final int ACTION_SELECT_LUST_FORM = 7;

    public static final CustomPacketPayload.Type<GluttonyActionPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("rezero_tensura", "gluttony_action")
    );

    /**
     * Field order here is the wire order. Every action encodes all three fields, so actions
     * without a payload still send a string and a tag, empty as the class doc lists.
     */
    public static final StreamCodec<ByteBuf, GluttonyActionPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT,          GluttonyActionPacket::actionType,
            ByteBufCodecs.STRING_UTF8,  GluttonyActionPacket::targetKey,
            ByteBufCodecs.COMPOUND_TAG, GluttonyActionPacket::extraTag,
            GluttonyActionPacket::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The action runs on the server thread. If the context player is not a ServerPlayer, the
     * packet is ignored. The action code, key and tag are passed on unchecked.
     */
    public static void handle(GluttonyActionPacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer sp) {
                GluttonySkillHandler.handleClientAction(
                        sp, payload.actionType(), payload.targetKey(), payload.extraTag());
            }
        });
    }
}
