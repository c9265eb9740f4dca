/*
 * Implements an ultimate skill with four manipulation modes, each of which forwards its work to
 * MelancholyAndVaingloryHandler. The skill is toggleable and ticks, and its toggle state is
 * mirrored into the entity's persistent boolean rezero_vainglory_resurrection, which learning the
 * skill also turns on. The chosen mode is written into the instance tag under "mode" both when
 * scrolling and when pressing.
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

public class VainglorySkill extends Skill {
    public VainglorySkill() { super(SkillType.ULTIMATE); }
    @Override public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/skill/vainglory.png"); }
    @Override public MutableComponent getSkillDescription() { return Component.empty(); }
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        if (entity.level().isClientSide()) return;
        // Learning switches the skill on at once and sets the resurrection flag, so a new owner
        // starts with it active without toggling.
        instance.setToggled(true); 
        entity.getPersistentData().putBoolean("rezero_vainglory_resurrection", true);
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
        // On the server, the flag follows the toggle: true here and false in onToggleOff.
        entity.getPersistentData().putBoolean("rezero_vainglory_resurrection", true);
    }
    
    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        entity.getPersistentData().putBoolean("rezero_vainglory_resurrection", false);
    }
    
    @Override public int getModes(ManasSkillInstance instance) { return 4; }
    @Override public String getModeId(ManasSkillInstance instance, int modeNumber) { return switch (modeNumber) { case 0 -> "phenomenon_manipulation"; case 1 -> "memory_manipulation"; case 2 -> "sense_manipulation"; case 3 -> "witchbeast_manipulation"; default -> "default"; }; }
    @Override public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean forward) {
        // Cycles through four modes with wrap-around: forward from 3 gives 0 and backward from 0
        // gives 3. The result is also stored in the tag, so the tag matches the selected mode.
        int next = forward ? (currentMode + 1) % 4 : (currentMode - 1 < 0 ? 3 : currentMode - 1);
        instance.getOrCreateTag().putInt("mode", next);
        return next;
    }
    @Override public Component getModeName(ManasSkillInstance instance, int modeNumber) { return switch (modeNumber) { case 0 -> Component.literal("Phenomenon Manipulation"); case 1 -> Component.literal("Memory Manipulation"); case 2 -> Component.literal("Sense Manipulation"); case 3 -> Component.literal("Witchbeast Manipulation"); default -> Component.empty(); }; }
    /**
     * Every mode can be activated, and none has a magicule or aura cost.
     */
    @Override public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) { return true; }
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int key, int mode) {
        if (entity.level().isClientSide()) return;
        if (!(entity instanceof ServerPlayer serverPlayer)) return;
        // The pressed mode is saved before dispatch, and any mode number outside 0 to 3 does
        // nothing.
        instance.getOrCreateTag().putInt("mode", mode);
        switch (mode) {
            case 0 -> MelancholyAndVaingloryHandler.usePhenomenonManipulation(instance, serverPlayer);
            case 1 -> MelancholyAndVaingloryHandler.useMemoryManipulation(instance, serverPlayer);
            case 2 -> MelancholyAndVaingloryHandler.useSenseManipulation(instance, serverPlayer);
            case 3 -> MelancholyAndVaingloryHandler.useWitchbeastManipulation(instance, serverPlayer);
            default -> {}
        }
    }
    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0.0D; }
    @Override public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0; }
}
