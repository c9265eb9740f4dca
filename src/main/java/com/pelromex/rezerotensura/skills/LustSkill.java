/*
 * Gives a unique skill with a single mode, Transmutation and Transfiguration, whose key-press work
 * happens in LustSkillHandler. The toggle is separate from presses: on the server it only sets or
 * clears a regeneration flag in the entity's persistent data. Presses act only on the server for a
 * ServerPlayer and always pass mode 0. Neither magicules nor aura are charged.
 */
package com.pelromex.rezerotensura.skills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.List;

import net.pririrex.iseng.events.LustSkillHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Lust Sin — Modes:
 * 0 — Transmutation and Transfiguration
 * Toggling switches the regeneration flag on or off.
 */
public class LustSkill extends Skill {

    public LustSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/skill/lust.png");
    }

    public MutableComponent getSkillDescription() {
        return Component.empty();
    }

    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    public String getModeId(ManasSkillInstance instance, int ringNumber) {
        return "transmutation_and_transfiguration";
    }

    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        // Only mode 0 is learnable, matching the single mode from getModes.
        List<Integer> list = new ArrayList<>();
        list.add(0);
        return list;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int ringNumber, boolean scrollUp) {
        // Scrolling in either direction returns 0, the only mode, and writes nothing to the tag.
        return 0;
    }

    public Component getModeName(ManasSkillInstance instance, int ringNumber) {
        return Component.literal("Transmutation and Transfiguration");
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticks whether or not the toggle is on.
        return true;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide()) {
            // Only the server writes the regeneration flag; a client-side toggle leaves persistent
            // data untouched.
            entity.getPersistentData().putBoolean("rezero_lust_regen_toggle", true);
        }
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide()) {
            entity.getPersistentData().putBoolean("rezero_lust_regen_toggle", false);
        }
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) return;
        // Mode 0 is passed whatever mode was given, since 0 is the only mode listed.
        LustSkillHandler.handleSkillPressed(instance, player, 0);
    }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Costs are zero for every mode.
        return 0.0;
    }

    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0;
    }
}
