/*
 * Makes a passive unique skill whose one effect runs when the skill is learned. It has a single
 * mode, and the player can neither scroll it nor activate it by key. On the server, learning it as
 * a ServerPlayer passes that player to ReturnByDeathHandler twice: first to save a snapshot, then
 * to schedule the next checkpoint.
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

public class EnvySkill extends Skill {

    public EnvySkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/skill/envy.png");
    }

    public MutableComponent getSkillDescription() {
        return Component.empty();
    }

    @Override
    public int getMaxMastery() {
        // Mastery for this skill caps at 1000.
        return 1000;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Scrolling is refused, so the single mode reported by getModes stays selected.
        return false;
    }

    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.literal("Return by Death"); 
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity livingEntity) {
        super.onLearnSkill(instance, livingEntity);
        
        // Client-side calls and learners that are not server players are skipped. The snapshot is
        // saved before the next checkpoint is scheduled, so scheduling always runs after a
        // snapshot exists for this player.
        if (!livingEntity.level().isClientSide() && livingEntity instanceof ServerPlayer serverPlayer) {
            ReturnByDeathHandler.saveSnapshot(serverPlayer);
            ReturnByDeathHandler.scheduleNextCheckpoint(serverPlayer);
        }
    }
    
    /**
     * The skill cannot be activated by key press; it works passively.
     */
    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return false; 
    }
}
