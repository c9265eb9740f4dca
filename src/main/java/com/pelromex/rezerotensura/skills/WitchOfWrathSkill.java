/*
 * Implements an ultimate two-mode skill that keeps a wrath toggle flag in the entity's persistent
 * data and passes server-side key presses to WrathSkillHandler.handleSkillPressed. Mode cycling
 * and key presses both write the current mode under "mode" in the instance tag, so the instance
 * always records the last mode chosen either way.
 */
package com.pelromex.rezerotensura.skills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.pririrex.iseng.events.WrathSkillHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public class WitchOfWrathSkill extends Skill {

    public WitchOfWrathSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/skill/wrath.png");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.empty();
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Modes 0 and 1 have ids; any other value yields "default".
        return switch (mode) {
            case 0 -> "range";
            case 1 -> "soul_washing";
            default -> "default";
        };
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean forward) {
        // Unlike the sloth skill, cycling is not locked by mastery. Forward gives 0→1 and 1→0;
        // backward wraps -1 to 1, so both directions toggle.
        int next = forward ? (currentMode + 1) % 2 : currentMode - 1 < 0 ? 1 : currentMode - 1;
        // The chosen mode is saved on the instance tag, the same key onPressed writes.
        instance.getOrCreateTag().putInt("mode", next);
        return next;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.literal("Range");
            case 1 -> Component.literal("SoulWashing");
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
        // Only the server writes the flag, so client toggles leave persistent data alone.
        if (entity.level().isClientSide()) return;

        // Flag the player as wrath-toggled
        entity.getPersistentData().putBoolean("rezero_wrath_toggle", true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;

        // Off stores false rather than removing the key, so the key stays present after the first
        // toggle.
        entity.getPersistentData().putBoolean("rezero_wrath_toggle", false);
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity livingEntity, int keyNumber, int mode) {
        if (livingEntity.level().isClientSide()) return;

        if (livingEntity instanceof ServerPlayer serverPlayer) {
            // The tag is updated before the handler runs, so it matches the pressed mode even when
            // the mode was set without cycling.
            instance.getOrCreateTag().putInt("mode", mode);
            WrathSkillHandler.handleSkillPressed(instance, serverPlayer, mode);
        }
    }


    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // No magicule or aura cost in any mode.
        return 0;
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0;
    }
}
