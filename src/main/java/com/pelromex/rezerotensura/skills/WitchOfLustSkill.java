/*
 * Defines a three-mode ultimate skill whose own logic is small. Toggling flips a regen flag in the
 * entity's persistent data on the server. Each key press from a server player records the mode in
 * the skill instance's tag and then hands the instance, the player and the mode to
 * LustSkillHandler. Mode cycling writes the chosen index to the same "mode" tag entry, so the tag
 * holds the latest selection or press. Magicule and aura costs are zero for every mode.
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

public class WitchOfLustSkill extends Skill {

    public WitchOfLustSkill() {
        super(SkillType.ULTIMATE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/skill/lust.png");
    }

    public MutableComponent getSkillDescription() {
        return Component.empty();
    }

    public int getModes(ManasSkillInstance instance) {
        // getModeId, getModeName, getModeLearningList and nextMode all assume mode indices 0 to 2.
        return 3;
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "transmutation_and_transfiguration";
            case 1 -> "faceless_bride";
            case 2 -> "understanding_of_love";
            default -> "default";
        };
    }

    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        List<Integer> list = new ArrayList<>();
        list.add(0);
        list.add(1);
        list.add(2);
        return list;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean forward) {
        // Wraps over three modes: forward from 2 gives (2+1)%3 = 0, and backward from 0 gives 2.
        int next = forward ? ((currentMode + 1) % 3) : (currentMode - 1 < 0 ? 2 : currentMode - 1);
        // The next index is stored under "mode" before it is returned, overwriting any earlier
        // value.
        instance.getOrCreateTag().putInt("mode", next);
        return next;
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.literal("Transmutation and Transfiguration");
            case 1 -> Component.literal("Faceless Bride");
            case 2 -> Component.literal("Understanding of Love");
            default -> Component.empty();
        };
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // The toggle flag is only written on the server; client calls return without effect.
        if (entity.level().isClientSide()) return;
        entity.getPersistentData().putBoolean("rezero_lust_regen_toggle", true);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        entity.getPersistentData().putBoolean("rezero_lust_regen_toggle", false);
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;

        // Entities that are not server players pass the side check but nothing happens for them.
        if (entity instanceof ServerPlayer serverPlayer) {
            // The pressed mode is recorded first, so the tag already holds it when the handler is
            // called.
            instance.getOrCreateTag().putInt("mode", mode);
            LustSkillHandler.handleSkillPressed(instance, serverPlayer, mode);
        }
    }

    /**
     * Both costs are zero whatever the mode, so these getters charge nothing.
     */
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0;
    }

    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0;
    }
}
