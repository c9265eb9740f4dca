/*
 * Defines a unique skill with five modes, one per ring, and its mode ids and display names follow
 * the same 0 to 4 order. Stepping through modes stores the new index under "mode" in the instance
 * tag. Pressing the skill on the server stores the pressed mode the same way and then passes it to
 * PrideSkillHandler.handleSkillPressed, which holds all of the ring behaviour. Activation is
 * always allowed and costs nothing.
 */
package com.pelromex.rezerotensura.skills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.pririrex.iseng.events.PrideSkillHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public class PrideSkill extends Skill {

    public PrideSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/skill/pride.png");
    }

    public MutableComponent getSkillDescription() {
        return Component.empty();
    }

    // Lima mode untuk lima cincin
    public int getModes(ManasSkillInstance instance) {
        // This count must match the modulus 5 and the wrap value 4 in nextMode.
        return 5;
    }

    // ID unik per cincin
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "scarlet_pinky_ring";
            case 1 -> "amethyst_thumb_ring";
            case 2 -> "jade_index_ring";
            case 3 -> "amber_middle_ring";
            case 4 -> "azure_ring_finger";
            // Modes outside 0..4 get the id "default", and getModeName returns an empty name for
            // them.
            default -> "default";
        };
    }

    // Navigasi mode dengan wrap-around
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean forward) {
        int next;
        if (forward) {
            // Forward from 4 gives (4+1)%5 = 0, so the index wraps back to the first ring.
            next = (currentMode + 1) % 5;
        } else {
            // Backward from 0 wraps to 4. For any input in 0..4 the result stays in 0..4.
            next = (currentMode - 1) < 0 ? 4 : (currentMode - 1);
        }
        // Writing the new index to the tag keeps the selected ring stored on the instance itself.
        instance.getOrCreateTag().putInt("mode", next);
        return next;
    }

    // Nama mode
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.literal("Scarlet Pinky Ring");
            case 1 -> Component.literal("Amethyst Thumb Ring");
            case 2 -> Component.literal("Jade Index Ring");
            case 3 -> Component.literal("Amber Middle Ring");
            case 4 -> Component.literal("Azure Ring Finger");
            default -> Component.empty();
        };
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    // Tekan skill → jalankan handler sesuai mode
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // Client calls and non-player entities return before the tag is touched, so only a
        // ServerPlayer reaches the handler.
        if (!(entity instanceof ServerPlayer serverPlayer)) return;

        instance.getOrCreateTag().putInt("mode", mode);
        // The mode is passed unchanged, and the final argument is always false.
        PrideSkillHandler.handleSkillPressed(instance, serverPlayer, mode, false);
    }

    // Biaya magicule 0
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Both the magicule cost and the aura cost are zero for every ring.
        return 0.0D;
    }

    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }
}
