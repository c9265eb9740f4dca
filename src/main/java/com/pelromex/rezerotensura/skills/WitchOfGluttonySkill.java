/*
 * Implements an ultimate skill with six modes whose presses all go to
 * GluttonySkillHandler.handleSkillPressed. The selected mode is kept in the instance tag under
 * "mode". Whenever mode 0 or 1 is picked, by scrolling or pressing, that number is also written to
 * the entity's rezero_gluttony_last_eat_mode, so the last eater mode is kept while other modes are
 * selected. The toggle drives a separate persistent flag, rezero_witch_famine_toggle, and turning
 * it off also clears the famine gaze target.
 */
package com.pelromex.rezerotensura.skills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.List;

import net.pririrex.iseng.events.GluttonySkillHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public class WitchOfGluttonySkill extends Skill {
    public WitchOfGluttonySkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/skill/gluttony.png");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.empty();
    }
    
    @Override
    public int getModes(ManasSkillInstance instance) {
        return 6;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int modeNumber) {
        // Ids cover modes 0 to 5; other numbers give "default".
        return switch (modeNumber) {
            case 0 -> "memory_eater";
            case 1 -> "name_eater"; 
            case 2 -> "solar_eclipse"; 
            case 3 -> "beast_control";
            case 4 -> "predation";
            case 5 -> "life_creation";
            default -> "default";
        };
    }
    @Override
    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        List<Integer> list = new ArrayList<>();
        // All six modes, 0 to 5, are returned as learnable.
        for (int j = 0; j < 6; j++) {
            list.add(j);
        }
        return list;
    }    
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean forward) {
        // Six-mode wrap-around: forward from 5 gives 0 and backward from 0 gives 5; only a result
        // of 0 or 1 updates the last eat mode.
        int next = forward ? (currentMode + 1) % 6 : (currentMode - 1 < 0 ? 5 : currentMode - 1);
        instance.getOrCreateTag().putInt("mode", next);
        
        if (next == 0 || next == 1) {
            entity.getPersistentData().putInt("rezero_gluttony_last_eat_mode", next);
        }
        return next;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int modeNumber) {
        return switch (modeNumber) {
            case 0 -> Component.literal("Memory Eater");
            case 1 -> Component.literal("Name Eater");
            case 2 -> Component.literal("Solar Eclipse");
            case 3 -> Component.literal("Beast Control");
            case 4 -> Component.literal("Predation");
            case 5 -> Component.literal("Life Creation");
            default -> Component.empty();
        };
    }
    
    @Override 
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { 
        return true; 
    }    
    @Override 
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { 
        return true; 
    }    
    @Override 
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // Server-side only; turning the toggle on sets the famine flag.
        entity.getPersistentData().putBoolean("rezero_witch_famine_toggle", true);
    }
    
    @Override 
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        entity.getPersistentData().putBoolean("rezero_witch_famine_toggle", false);
        // Besides clearing the flag, turning the toggle off asks the handler to drop the current
        // famine gaze target.
        GluttonySkillHandler.clearFamineGazeTarget(entity);
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Any mode can be activated.
        return true;
    }
    
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int key, int modeNumber) {
        if (entity.level().isClientSide()) return;
        if (!(entity instanceof ServerPlayer serverPlayer)) return;
        // The mode is recorded before delegating, so the tag matches the pressed mode when
        // handleSkillPressed runs.
        instance.getOrCreateTag().putInt("mode", modeNumber);
        if (modeNumber == 0 || modeNumber == 1) {
            serverPlayer.getPersistentData().putInt("rezero_gluttony_last_eat_mode", modeNumber);
        }
        GluttonySkillHandler.handleSkillPressed(instance, serverPlayer, modeNumber);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int modeNumber) {
        return 0.0D;
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int modeNumber) {
        return 0;
    }
}
