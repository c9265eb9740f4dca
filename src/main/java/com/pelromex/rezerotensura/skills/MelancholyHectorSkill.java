/*
 * Gives a one-mode unique skill that pairs a toggled field flag with a single key action. Its
 * toggle code matches MelancholyClindSkill's: on the server it writes the shared
 * "rezero_hector_field_active" key, then resyncs the Melancholy sphere for a ServerPlayer. Because
 * of that shared key, either skill's toggle changes what the other's sync reads. Each server-side
 * press by a ServerPlayer goes straight to the handler's long-range force field, without reading
 * or storing a mode.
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
 * Melancholy Sin — Hector
 *
 * Toggling switches the Hector field flag and syncs the Melancholy sphere.
 * Pressing the key uses the Long-Range Force Field.
 */
public class MelancholyHectorSkill extends Skill {

    public MelancholyHectorSkill() {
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
        // Ticks regardless of toggle state.
        return true;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        entity.getPersistentData().putBoolean("rezero_hector_field_active", true);
        // The sync follows the write, so the sphere reflects the flag just set.
        if (entity instanceof ServerPlayer sp) MelancholyAndVaingloryHandler.syncMelancholySphere(sp);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // Clearing here also clears the flag MelancholyClindSkill relies on, since both use the
        // same key.
        entity.getPersistentData().putBoolean("rezero_hector_field_active", false);
        if (entity instanceof ServerPlayer sp) MelancholyAndVaingloryHandler.syncMelancholySphere(sp);
    }

    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    public String getModeId(ManasSkillInstance instance, int ringNumber) {
        return "long_range_force_field";
    }

    public Component getModeName(ManasSkillInstance instance, int ringNumber) {
        return Component.literal("Long-Range Force Field");
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) return;
        // The mode argument is ignored; the one action runs on every server-side player press.
        MelancholyAndVaingloryHandler.useLongRangeForceField(
                instance, player, false);
    }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Costs are zero, so presses charge neither magicules nor aura.
        return 0.0;
    }

    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0;
    }
}
