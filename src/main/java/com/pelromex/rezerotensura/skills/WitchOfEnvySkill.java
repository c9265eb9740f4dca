/*
 * Implements an ultimate skill with two modes built around ReturnByDeathHandler checkpoints.
 * Learning the skill on the server saves a first snapshot and schedules the next checkpoint. Only
 * mode 1 can be activated, and pressing it repeats that same pair of calls and grants mastery.
 */
package com.pelromex.rezerotensura.skills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.pririrex.iseng.events.ReturnByDeathHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public class WitchOfEnvySkill extends Skill {
    public WitchOfEnvySkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/skill/envy.png");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.empty();
    }
    
    /**
     * Mastery caps at 1000; the points added in onPressed count toward it.
     */
    @Override public int getMaxMastery() { return 1000; }
    
    /**
     * Scrolling between modes is allowed in either mode.
     */
    @Override 
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true; 
    }
    
    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2; 
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean forward) {
        // Two modes with wrap-around: forward from 1 gives 0 and backward from 0 gives 1.
        return forward ? (currentMode + 1) % 2 : (currentMode - 1 < 0 ? 1 : currentMode - 1);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int modeNumber) {
        if (modeNumber == 0) return Component.literal("Return by Death");
        if (modeNumber == 1) return Component.literal("Checkpoint Manifestation");
        return Component.empty();
    }
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        if (entity.level().isClientSide()) return;
        if (entity instanceof ServerPlayer serverPlayer) {
            // The snapshot is saved before scheduling, in the same order as in onPressed, so a
            // checkpoint exists from the moment the skill is learned.
            ReturnByDeathHandler.saveSnapshot(serverPlayer);
            ReturnByDeathHandler.scheduleNextCheckpoint(serverPlayer);
        }
    }
    @Override public void addMasteryPoint(ManasSkillInstance instance, LivingEntity entity, double multiplier) { super.addMasteryPoint(instance, entity, multiplier); }
    /**
     * Mode 0 can never be activated by key; only mode 1 passes.
     */
    @Override public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {return mode == 1;}
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int key, int modeNumber) {
        if (entity.level().isClientSide()) return;
        if (!(entity instanceof ServerPlayer serverPlayer)) return;
        if (modeNumber == 1) {
            ReturnByDeathHandler.saveSnapshot(serverPlayer);
            ReturnByDeathHandler.scheduleNextCheckpoint(serverPlayer);
            // Each manual checkpoint adds mastery with a multiplier of 10.
            this.addMasteryPoint(instance, serverPlayer, 10.0);
        }
    }
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int modeNumber) { return 0.0D; }
    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int modeNumber) { return 0; }
}
