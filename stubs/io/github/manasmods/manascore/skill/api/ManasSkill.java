// Stand-in for ManasCore's ManasSkill: only what this mod calls.
package io.github.manasmods.manascore.skill.api;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class ManasSkill {
    public ResourceLocation getRegistryName() {
        return SkillAPI.getSkillRegistry().getId(this);
    }

    public MutableComponent getName() {
        ResourceLocation id = getRegistryName();
        return id == null ? Component.literal(getClass().getSimpleName()) : Component.translatable(id.getNamespace() + ".skill." + id.getPath());
    }

    public ManasSkillInstance createDefaultInstance() {
        return new ManasSkillInstance(this);
    }

    public int getMaxMastery() {
        return 100;
    }

    public boolean isMastered(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= getMaxMastery();
    }

    public void addMasteryPoint(ManasSkillInstance instance, LivingEntity entity, double multiplier) {
        if (isMastered(instance, entity)) return;
        instance.setMastery(Math.min(getMaxMastery(), instance.getMastery() + multiplier));
    }

    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        return "default";
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        return getName();
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean forward) {
        int modes = Math.max(1, getModes(instance));
        return Math.floorMod(currentMode + (forward ? 1 : -1), modes);
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return getModes(instance) > 1;
    }

    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return mode >= 0 && mode < Math.max(1, getModes(instance));
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
    }

    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
    }

    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
    }

    // true keeps the hold going.
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        return false;
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode, int heldTicks) {
    }

    // true cancels the death.
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        return false;
    }

    // true cancels the damage.
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        return false;
    }

    @Override
    public String toString() {
        ResourceLocation id = getRegistryName();
        return id == null ? getClass().getSimpleName() : id.toString();
    }
}
