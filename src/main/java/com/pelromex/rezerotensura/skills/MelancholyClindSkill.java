/*
 * Gives a two-mode unique skill. Its toggle drives a shared field flag, and its key presses
 * dispatch to one of two MelancholyAndVaingloryHandler actions. Toggling on or off writes
 * "rezero_hector_field_active" in persistent data, the same key MelancholyHectorSkill writes, and
 * then resyncs the Melancholy sphere for a ServerPlayer. Presses store the chosen mode in the
 * instance tag, then run teleportation for mode 0 and dissipation for any other mode.
 */
package com.pelromex.rezerotensura.skills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.pririrex.iseng.events.MelancholyAndVaingloryHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Melancholy Sin — Clind
 *
 * Toggling switches the Hector field flag and syncs the Melancholy sphere.
 * Modes: 0 — Instant Teleportation, 1 — Dissipation and Crushing.
 */
public class MelancholyClindSkill extends Skill {

    public MelancholyClindSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/skill/melancholy.png");
    }

    public MutableComponent getSkillDescription() {
        return Component.empty();
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        entity.getPersistentData().putBoolean("rezero_hector_field_active", true);
        // The flag is written before the sync call, so the sphere sync sees the updated state.
        if (entity instanceof ServerPlayer sp) MelancholyAndVaingloryHandler.syncMelancholySphere(sp);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // Turning this off clears the shared key even if MelancholyHectorSkill is toggled on,
        // since both skills write the same flag.
        entity.getPersistentData().putBoolean("rezero_hector_field_active", false);
        if (entity instanceof ServerPlayer sp) MelancholyAndVaingloryHandler.syncMelancholySphere(sp);
    }

    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    public String getModeId(ManasSkillInstance instance, int ringNumber) {
        return switch (ringNumber) {
            case 0 -> "instant_teleportation";
            case 1 -> "dissipation_and_crushing";
            default -> "default";
        };
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int ringNumber, boolean scrollUp) {
        int newMode;
        if (scrollUp) {
            // Wraps over two modes: up from 1 gives (1 + 1) % 2 = 0, and down from 0 gives 1.
            newMode = (ringNumber + 1) % 2;
        } else {
            newMode = ringNumber - 1 < 0 ? 1 : ringNumber - 1;
        }
        // The new mode goes under the same tag key that onPressed writes, so scrolling and
        // pressing leave the same record.
        instance.getOrCreateTag().putInt("mode", newMode);
        return newMode;
    }

    public Component getModeName(ManasSkillInstance instance, int ringNumber) {
        return switch (ringNumber) {
            case 0 -> Component.literal("Compression: Instant Teleportation");
            case 1 -> Component.literal("Dissipation and Crushing");
            default -> Component.empty();
        };
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) return;
        // The pressed mode is stored before dispatch, so the tag holds the mode whose action runs.
        instance.getOrCreateTag().putInt("mode", mode);

        // Every mode other than 0 falls through to dissipation, so an out-of-range mode still runs
        // that action.
        if (mode == 0) {
            MelancholyAndVaingloryHandler.useInstantTeleportation(
                    instance, player, 80.0, false);
        } else {
            MelancholyAndVaingloryHandler.useDissipationAndCrushing(
                    instance, player, false);
        }
    }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // No magicule or aura cost is charged in any mode.
        return 0.0;
    }

    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0;
    }
}
