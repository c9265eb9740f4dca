/*
 * Takes a client scroll amount and turns it into a one-step change on the server. A large scroll
 * resizes the field handled by MelancholyAndVaingloryHandler, and a small one changes the player's
 * count of passive unseen hands. The count is kept in the player's persistent data and shown on
 * the action bar after each change.
 */
package net.pririrex.iseng.network;

import java.util.List;

import net.pririrex.iseng.events.MelancholyAndVaingloryHandler;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SlothScrollPacket(int delta) implements CustomPacketPayload {
    public static final Type<SlothScrollPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("rezero_tensura", "sloth_scroll"));
    public static final StreamCodec<FriendlyByteBuf, SlothScrollPacket> STREAM_CODEC = StreamCodec.composite(
            StreamCodec.of((FriendlyByteBuf buf, Integer val) -> buf.writeInt(val), (FriendlyByteBuf buf) -> buf.readInt()), SlothScrollPacket::delta, SlothScrollPacket::new);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void handle(final SlothScrollPacket payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.flow().isServerbound() && context.player() instanceof ServerPlayer player) {
                // Only the sign of the delta sets the step: 120 grows the radius by one and -50
                // shrinks it, while 30 adds one hand and 0 counts as a step down.
                if (Math.abs(payload.delta) >= 50) { MelancholyAndVaingloryHandler.adjustHectorFieldRadius(player, payload.delta > 0 ? 1 : -1); return; }
                CompoundTag data = player.getPersistentData();
                // A player without this key starts from 0.
                int hands = data.getInt("rezero_sloth_passive_hands");
                hands += (payload.delta > 0) ? 1 : -1;
                // The count never goes below 0. Reaching 0 also drops the caught entity, clears
                // the grapple flag, and discards this player's hand stands within 64 blocks and
                // the grapple hand.
                if (hands <= 0) { hands = 0; data.remove("rezero_sloth_caught_entity"); data.putBoolean("rezero_sloth_grappling", false); List<ArmorStand> passiveHands = player.level().getEntitiesOfClass(ArmorStand.class, player.getBoundingBox().inflate(64.0), e -> e.getPersistentData().contains("rezero_sloth_passive_hand_owner") && e.getPersistentData().getUUID("rezero_sloth_passive_hand_owner").equals(player.getUUID())); for (ArmorStand hand : passiveHands) hand.discard(); if (data.contains("rezero_sloth_hand_uuid")) { Entity grappleHand = player.serverLevel().getEntity(data.getUUID("rezero_sloth_hand_uuid")); if (grappleHand != null) grappleHand.discard(); data.remove("rezero_sloth_hand_uuid"); } }
                data.putInt("rezero_sloth_passive_hands", hands);
                // The true flag shows the message above the hotbar instead of in chat.
                player.displayClientMessage(Component.literal("§8[Sloth]§r Passive Unseen Hands: " + hands), true);
            }
        });
    }
}
