/*
 * Handles an empty client-to-server payload that makes a Sloth user's idle passive hands strike.
 * On the server thread it checks that the Sloth or Witch of Sloth skill is in the active preset
 * and that no melee strike happened in the last two ticks. It then gathers the player's idle hand
 * armor stands within 30 blocks and picks the nearest visible living target in a cone ahead. Each
 * idle hand gets that target's UUID, or the block point the look ray reaches if there is no
 * target, plus a ten-tick strike counter in its persistent data.
 */
package net.pririrex.iseng.network;

import com.pelromex.rezerotensura.registry.ModSkills;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SlothLeftClickPacket() implements CustomPacketPayload {
    public static final Type<SlothLeftClickPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("rezero_tensura", "sloth_left_click"));
    /**
     * The payload has no fields, so the unit codec writes nothing and every decode gives this one
     * instance.
     */
    public static final StreamCodec<FriendlyByteBuf, SlothLeftClickPacket> STREAM_CODEC = StreamCodec.unit(new SlothLeftClickPacket());
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void handle(final SlothLeftClickPacket payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // The work is queued onto the main thread, and anything other than a serverbound
            // packet from a server player is ignored.
            if (context.flow().isServerbound() && context.player() instanceof ServerPlayer player) {
                IAbility ability = TensuraStorages.getAbilityFrom(player);
                boolean hasSloth = ability.isAbilityInActivePreset(ModSkills.SLOTH.get()) || ability.isAbilityInActivePreset(ModSkills.WITCH_OF_SLOTH.get());
                if (!hasSloth) return;
                // A click within two ticks of the stored last melee strike is dropped: with the
                // strike at tick 100, a click at tick 102 returns and one at tick 103 goes on.
                if (player.level().getGameTime() - player.getPersistentData().getLong("rezero_sloth_last_melee_strike") <= 2) return;
                // A hand counts as idle when this player owns it and it has neither a target UUID
                // nor a strike counter, so hands that are already striking are skipped.
                List<ArmorStand> passiveHands = player.level().getEntitiesOfClass(ArmorStand.class, player.getBoundingBox().inflate(30.0), e -> e.getPersistentData().contains("rezero_sloth_passive_hand_owner") && e.getPersistentData().getUUID("rezero_sloth_passive_hand_owner").equals(player.getUUID()) && !e.getPersistentData().contains("rezero_sloth_target_uuid") && !e.getPersistentData().contains("rezero_sloth_strike_ticks"));
                if (passiveHands.isEmpty()) return;
                ArmorStand hand = passiveHands.get(0);
                Vec3 start = player.getEyePosition();
                Vec3 look = player.getLookAngle();
                Vec3 end = start.add(look.scale(37.5));
                // The box runs from the eye to 37.5 blocks ahead and is widened by 15 on every
                // side; it only narrows the search, and the loop below checks range and angle.
                AABB area = new AABB(start, end).inflate(15.0);
                List<LivingEntity> targets = player.level().getEntitiesOfClass(LivingEntity.class, area, e -> e != player && e.isAlive() && e.getBoundingBox().minY >= (player.getY() - 2.0) && !(e instanceof ArmorStand));
                LivingEntity closest = null; double closestDist = Double.MAX_VALUE;
                for (LivingEntity t : targets) {
                    if (player.hasLineOfSight(t)) {
                        Vec3 targetDir = t.position().add(0, t.getBbHeight() / 2.0f, 0).subtract(start).normalize();
                        double dist = t.distanceToSqr(player); double threshold = 0.5;
                        // Distance is squared and measured from the player's position, so the
                        // range limit is 37.5 squared, 1406.25. A dot product above 0.5 keeps only
                        // targets within 60 degrees of the look direction.
                        if (dist <= 37.5 * 37.5 && look.dot(targetDir) > threshold && dist < closestDist) { closestDist = dist; closest = t; }
                    }
                }
                if (closest != null) {
                    for (ArmorStand h : passiveHands) {
                        h.getPersistentData().putUUID("rezero_sloth_strike_target", closest.getUUID());
                        h.getPersistentData().putInt("rezero_sloth_strike_ticks", 10);
                        h.getPersistentData().putBoolean("rezero_sloth_strike_dealer", true); 
                    }
                } else {
                    // With no target, the ray from the eye to the end point stops at the first
                    // block collider and ignores fluids; if it hits nothing, it gives the ray's
                    // end point.
                    HitResult hit = player.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                    Vec3 hitPos = hit.getLocation();
                    for (ArmorStand h : passiveHands) {
                        h.getPersistentData().putDouble("rezero_sloth_strike_x", hitPos.x);
                        h.getPersistentData().putDouble("rezero_sloth_strike_y", hitPos.y);
                        h.getPersistentData().putDouble("rezero_sloth_strike_z", hitPos.z);
                        h.getPersistentData().putInt("rezero_sloth_strike_ticks", 10);
                        h.getPersistentData().putBoolean("rezero_sloth_strike_dealer", true); 
                    }
                }
            }
        });
    }
}
