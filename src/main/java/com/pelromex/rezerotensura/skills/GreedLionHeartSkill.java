/*
 * Gives a toggleable unique skill built on two persistent-data flags. Toggling sets or clears the
 * immortality flag, and key presses flip the gravity-kick flag only while the skill is toggled on.
 * Turning the toggle off clears both flags together, and a press while off also forces the kick
 * flag to false, so this class never leaves the kick flag true while the toggle is off. While
 * toggled on, incoming damage is answered with true whenever GreedSkillHandler reports a living
 * subordinate; otherwise the superclass decides. GreedSkill inherits all of this unchanged.
 */
package com.pelromex.rezerotensura.skills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.pririrex.iseng.events.GreedSkillHandler;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Greed — Lion's Heart (Immortality + Gravity Kick)
 * 
 * Toggle that grants immortality while a subordinate is alive.
 * Pressing the key switches the Gravity Kick on or off while the toggle is on.
 */
public class GreedLionHeartSkill extends Skill {

    public GreedLionHeartSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/skill/greed.png");
    }

    public MutableComponent getSkillDescription() {
        return Component.empty();
    }

    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.literal("Lion's Heart (Gravity Kick)");
    }

    // ==================== Toggle ====================

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticks only while the toggle is on, unlike Cor Leonis, which ticks always.
        return instance.isToggled();
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // The immortality flag mirrors the toggle for code that reads persistent data rather than
        // the skill instance.
        entity.getPersistentData().putBoolean("rezero_lion_heart_immortal", true);
        if (entity instanceof Player player) {
            player.displayClientMessage(
                Component.literal("[Greed] Lion's Heart Immortality: ")
                    .withStyle(ChatFormatting.GOLD)
                    .append(Component.literal("ON").withStyle(ChatFormatting.GREEN)),
                true
            );
        }
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        entity.getPersistentData().putBoolean("rezero_lion_heart_immortal", false);
        // Disabling the skill also turns off the gravity kick
        entity.getPersistentData().putBoolean("rezero_gravity_kick", false);
        
        if (entity instanceof Player player) {
            player.displayClientMessage(
                Component.literal("[Greed] Lion's Heart Immortality: ")
                    .withStyle(ChatFormatting.GOLD)
                    .append(Component.literal("OFF (Gravity Kick Disabled)").withStyle(ChatFormatting.RED)),
                true
            );
        }
    }

    // ==================== Activation ====================

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        
        // Ensure the main skill is toggled on before allowing the kick
        if (!instance.isToggled()) {
            // The kick flag is reset even on a refused press, so it reads false whenever this
            // check fails.
            entity.getPersistentData().putBoolean("rezero_gravity_kick", false);
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.literal("[Greed] Toggle Lion's Heart Immortality ON first to use Gravity Kick!").withStyle(ChatFormatting.RED), true);
            }
            return;
        }

        // Toggle gravity kick state
        boolean newState = !entity.getPersistentData().getBoolean("rezero_gravity_kick");
        // An absent key reads as false, so the first press while toggled on enables the kick, and
        // the next press disables it.
        entity.getPersistentData().putBoolean("rezero_gravity_kick", newState);

        if (entity instanceof Player player) {
            player.displayClientMessage(
                Component.literal("[Greed] Gravity Kick: ")
                    .withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(newState ? "ON" : "OFF")
                        .withStyle(newState ? ChatFormatting.GREEN : ChatFormatting.RED)),
                true
            );
        }
    }

    // ==================== Event Hook ====================

    /**
     * Intercepts incoming damage while the skill is toggled on and a subordinate is alive.
     */
    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // Client-side calls skip the subordinate check and return the superclass result unchanged.
        if (entity.level().isClientSide()) return super.onBeingDamaged(instance, entity, source, amount);

        // Both conditions are needed. With the toggle off, or with no living subordinate, the
        // superclass result is returned instead of true.
        if (instance.isToggled() && GreedSkillHandler.hasAliveSubordinate(entity)) {
            return true;
        }

        return super.onBeingDamaged(instance, entity, source, amount);
    }
}
