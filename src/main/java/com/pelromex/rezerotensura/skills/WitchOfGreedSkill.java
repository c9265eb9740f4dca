/*
 * Defines an ultimate skill with two modes. Its toggle and key presses run only on the server and
 * work by writing boolean flags into the entity's persistent data and calling GreedSkillHandler.
 * Toggling on sets the lion-heart and cor-leonis-burden flags. Toggling off clears those and the
 * gravity-kick flag, so a kick state never survives a toggle cycle. A mode-0 press flips gravity
 * kick only while toggled, and a mode-1 press flips the vision flag and syncs it to a server
 * player. While toggled, damage handling defers to a living-subordinate check.
 */
package com.pelromex.rezerotensura.skills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.List;

import net.pririrex.iseng.events.GreedSkillHandler;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class WitchOfGreedSkill extends Skill {

    public WitchOfGreedSkill() {
        super(SkillType.ULTIMATE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/skill/greed.png");
    }

    public MutableComponent getSkillDescription() {
        return Component.empty();
    }

    /**
     * This count must agree with getModeId, getModeName, getModeLearningList and nextMode, which
     * all assume mode indices 0 and 1.
     */
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        if (mode == 0) return "lion_heart";
        if (mode == 1) return "cor_leonis";
        // Any index outside 0 and 1 falls back to the shared id "default".
        return "default";
    }

    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        // A new list is built on each call, so a caller that changes it does not affect other
        // calls.
        List<Integer> list = new ArrayList<>();
        list.add(0);
        list.add(1);
        return list;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean forward) {
        // Wraps in both directions over two modes: forward from 1 gives (1+1)%2 = 0, and backward
        // from 0 gives 1 because 0-1 is negative.
        if (forward) return (currentMode + 1) % 2;
        return (currentMode - 1 < 0) ? 1 : currentMode - 1;
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        if (mode == 0) return Component.literal("Lion's Heart (Gravity Kick)");
        if (mode == 1) return Component.literal("Cor Leonis (Subordinate Vision)");
        return Component.empty();
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        
        // Unlock all recipes and schematics when Witch of Greed is learned
        if (!entity.level().isClientSide() && entity instanceof ServerPlayer serverPlayer) {
            GreedSkillHandler.unlockAllRecipesAndSchematicsSilently(serverPlayer);
        }
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Client-side calls return early, so the flags are only written on the server copy of the
        // entity.
        if (entity.level().isClientSide()) return;
        entity.getPersistentData().putBoolean("rezero_lion_heart_immortal", true);
        // Gravity kick is not turned on here; it stays off until a mode-0 press flips it.
        entity.getPersistentData().putBoolean("rezero_cor_leonis_burden", true);
        
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.literal("[Witch of Greed] Lion's Heart & Cor Leonis: ON").withStyle(ChatFormatting.RED), true);
        }
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        entity.getPersistentData().putBoolean("rezero_lion_heart_immortal", false);
        // Clearing gravity kick as well means a later toggle-on starts with the kick off.
        entity.getPersistentData().putBoolean("rezero_gravity_kick", false);
        entity.getPersistentData().putBoolean("rezero_cor_leonis_burden", false);
        
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.literal("[Witch of Greed] Lion's Heart & Cor Leonis: OFF").withStyle(ChatFormatting.RED), true);
        }
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;

        if (mode == 0) {
            // Without the toggle, the kick flag is forced false and the press ends, so a press
            // made while untoggled can never leave the kick active.
            if (!instance.isToggled()) {
                entity.getPersistentData().putBoolean("rezero_gravity_kick", false);
                if (entity instanceof Player player) player.displayClientMessage(Component.literal("[Witch of Greed] Toggle Lion's Heart ON first to use Gravity Kick!").withStyle(ChatFormatting.RED), true);
                return;
            }
            // getBoolean reads a missing key as false, so the first press turns the kick on.
            boolean newState = !entity.getPersistentData().getBoolean("rezero_gravity_kick");
            entity.getPersistentData().putBoolean("rezero_gravity_kick", newState);
            if (entity instanceof Player player) player.displayClientMessage(Component.literal("[Witch of Greed] Gravity Kick: " + (newState ? "ON" : "OFF")).withStyle(ChatFormatting.RED), true);
        } else if (mode == 1) {
            // Vision flips whether or not the skill is toggled, and neither toggle method resets
            // it.
            boolean newVision = !entity.getPersistentData().getBoolean("rezero_cor_leonis_vision");
            entity.getPersistentData().putBoolean("rezero_cor_leonis_vision", newVision);
            // The flag is stored for any living entity, but only server players get the sync and
            // the message.
            if (entity instanceof ServerPlayer serverPlayer) {
                GreedSkillHandler.syncCorLeonisVision(serverPlayer, newVision);
                serverPlayer.displayClientMessage(Component.literal("[Witch of Greed] Cor Leonis Vision: " + (newVision ? "ON" : "OFF")).withStyle(ChatFormatting.RED), true);
            }
        }
    }
    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // While toggled, a living subordinate decides the result instead of the default handling
        if (!entity.level().isClientSide() && instance.isToggled()) {
            // If no living subordinate is found, the call falls through to the superclass result.
            if (GreedSkillHandler.hasAliveSubordinate(entity)) {
                return true;
            }
        }
        return super.onBeingDamaged(instance, entity, source, amount);
    }
}
