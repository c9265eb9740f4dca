/*
 * Gives a four-mode unique skill whose work happens in GluttonySkillHandler. This class tracks the
 * selected mode and records which eating mode was last chosen. Both nextMode and onPressed write
 * the chosen mode into the instance tag under "mode". When that mode is 0 or 1, they also copy it
 * into the entity's persistent data as the last eat mode, so the scroll path and the press path
 * keep that value in step. Presses act only on the server for a ServerPlayer and charge neither
 * magicules nor aura.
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

/**
 * The main interface for Gluttony. It handles mode cycling but delegates
 * the actual logic to GluttonySkillHandler.
 */
public class GluttonySkill extends Skill {

    public GluttonySkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/skill/gluttony.png");
    }

    public MutableComponent getSkillDescription() {
        return Component.empty();
    }

    public int getModes(ManasSkillInstance instance) {
        // Modes: 0=Memory, 1=Name, 2=Eclipse, 3=Beast Control
        return 4;
    }

    public String getModeId(ManasSkillInstance instance, int ringNumber) {
        // Any ring number outside 0 to 3 maps to the id "default".
        return switch (ringNumber) {
            case 0 -> "memory_eater";
            case 1 -> "name_eater";
            case 2 -> "solar_eclipse";
            case 3 -> "beast_control";
            default -> "default";
        };
    }

    /**
     * Lists all four modes, 0 to 3, as learnable, in a new list built on each call.
     */
    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        List<Integer> list = new ArrayList<>();
        list.add(0); list.add(1); list.add(2); list.add(3);
        return list;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int ringNumber, boolean scrollUp) {
        int newMode;
        if (scrollUp) {
            // Scrolling wraps both ways: up from 3 gives (3 + 1) % 4 = 0, and down from 0 gives 3
            // instead of -1.
            newMode = (ringNumber + 1) % 4;
        } else {
            newMode = ringNumber - 1 < 0 ? 3 : ringNumber - 1;
        }

        instance.getOrCreateTag().putInt("mode", newMode);

        // Only the two eating modes update the last eat mode. Scrolling to 2 or 3 leaves the
        // earlier value, so it still names the eater selected last.
        if (newMode == 0 || newMode == 1) {
            entity.getPersistentData().putInt("rezero_gluttony_last_eat_mode", newMode);
        }
        
        return newMode;
    }

    public Component getModeName(ManasSkillInstance instance, int ringNumber) {
        return switch (ringNumber) {
            case 0 -> Component.literal("Memory Eater");
            case 1 -> Component.literal("Name Eater");
            case 2 -> Component.literal("Solar Eclipse");
            case 3 -> Component.literal("Beast Control");
            default -> Component.empty();
        };
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true; 
    }

    /**
     * Delegate skill usage to the GluttonySkillHandler logic.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) return;

        // The pressed mode is stored before the handler runs, so the tag already matches the mode
        // the handler is given.
        instance.getOrCreateTag().putInt("mode", mode);

        if (mode == 0 || mode == 1) {
            player.getPersistentData().putInt("rezero_gluttony_last_eat_mode", mode);
        }

        GluttonySkillHandler.handleSkillPressed(instance, player, mode);
    }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // No magicule or aura cost is charged in any mode.
        return 0.0; 
    }

    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0;
    }
}
