/*
 * Defines a five-mode ultimate skill that delegates its work to MelancholyAndVaingloryHandler.
 * Toggling writes the hector-field flag into persistent data on the server, then asks the handler
 * to sync the sphere for server players. A key press from a server player stores the mode in the
 * instance tag and dispatches to one of five handler methods, each given true as its last
 * argument. Mode cycling also writes the new index to that tag, and both resource costs are zero.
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

public class WitchOfMelancholySkill extends Skill {

    public WitchOfMelancholySkill() {
        super(SkillType.ULTIMATE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/skill/witch_of_melancholy.png");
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
        // The flag is written before the sync, so any read of it during the sync sees the new
        // value.
        entity.getPersistentData().putBoolean("rezero_hector_field_active", true);
        if (entity instanceof ServerPlayer sp) {
            MelancholyAndVaingloryHandler.syncMelancholySphere(sp);
        }
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        entity.getPersistentData().putBoolean("rezero_hector_field_active", false);
        if (entity instanceof ServerPlayer sp) {
            MelancholyAndVaingloryHandler.syncMelancholySphere(sp);
        }
    }

    public int getModes(ManasSkillInstance instance) {
        // Indices 0 to 4 must stay aligned across getModeId, getModeName, nextMode and the
        // onPressed switch.
        return 5;
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "long_range_force_field";
            case 1 -> "instant_teleportation";
            case 2 -> "dissipation_and_crushing";
            case 3 -> "process_compression";
            case 4 -> "sensation_compression";
            default -> "default";
        };
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean forward) {
        // Wraps over five modes: forward from 4 gives (4+1)%5 = 0, and backward from 0 gives 4;
        // the result is also stored under "mode".
        int next = forward ? ((currentMode + 1) % 5) : (currentMode - 1 < 0 ? 4 : currentMode - 1);
        instance.getOrCreateTag().putInt("mode", next);
        return next;
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.literal("Long-Range Force Field");
            case 1 -> Component.literal("Compression: Instant Teleportation");
            case 2 -> Component.literal("Dissipation and Crushing");
            case 3 -> Component.literal("Compress Agony: Process Compression");
            case 4 -> Component.literal("Compress Agony: Sensation Compression");
            default -> Component.empty();
        };
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        if (entity instanceof ServerPlayer serverPlayer) {
            // The pressed mode is stored before dispatch, even for an index the switch below does
            // not handle.
            instance.getOrCreateTag().putInt("mode", mode);
            // The switch has no default branch, so a mode outside 0 to 4 only updates the tag.
            switch(mode) {
                case 0 -> MelancholyAndVaingloryHandler.useLongRangeForceField(instance, serverPlayer, true);
                // Only teleportation takes an extra fixed argument, 120.0, alongside the instance
                // and the player.
                case 1 -> MelancholyAndVaingloryHandler.useInstantTeleportation(instance, serverPlayer, 120.0D, true);
                case 2 -> MelancholyAndVaingloryHandler.useDissipationAndCrushing(instance, serverPlayer, true);
                case 3 -> MelancholyAndVaingloryHandler.useProcessCompression(instance, serverPlayer, true);
                case 4 -> MelancholyAndVaingloryHandler.useSensationCompression(instance, serverPlayer, true);
            }
        }
    }

    /**
     * Zero for every mode index, like the aura cost below.
     */
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0;
    }

    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0;
    }
}
