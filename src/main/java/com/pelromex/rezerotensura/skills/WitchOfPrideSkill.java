/*
 * Defines a two-mode ultimate skill that keeps its state in NBT and hands its actions to
 * PrideSkillHandler. On the server, learning the skill passes a server player to the handler's
 * ring-clearing call, and toggling flips a pride flag in persistent data. Each key press from a
 * server player records the mode in the instance tag and then delegates, with true as the final
 * argument. Mode cycling writes the new index to the same "mode" tag entry, and both costs are
 * zero for every mode.
 */
package com.pelromex.rezerotensura.skills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.pririrex.iseng.events.PrideSkillHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public class WitchOfPrideSkill extends Skill {

    public WitchOfPrideSkill() {
        super(SkillType.ULTIMATE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/skill/pride.png");
    }

    public MutableComponent getSkillDescription() {
        return Component.empty();
    }

    /**
     * getModeId, getModeName and nextMode assume indices 0 and 1; other indices fall back to
     * "default" or an empty name.
     */
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "guilt_perception";
            case 1 -> "body_shattering";
            default -> "default";
        };
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean forward) {
        // Wraps over two modes: forward from 1 gives (1+1)%2 = 0, and backward from 0 gives 1; the
        // index is then stored under "mode".
        int next = forward ? ((currentMode + 1) % 2) : (currentMode - 1 < 0 ? 1 : currentMode - 1);
        instance.getOrCreateTag().putInt("mode", next);
        return next;
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.literal("Guilt Perception");
            case 1 -> Component.literal("Body Shattering");
            default -> Component.empty();
        };
    }

    /** Clears any active rings when the skill is learned. */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The superclass step runs first, on both sides, before the server-only check.
        super.onLearnSkill(instance, entity);
        // Client-side calls and entities that are not server players return here, so only a server
        // player reaches the handler.
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer serverPlayer)) return;
        PrideSkillHandler.clearAllActiveRings(serverPlayer);
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // The flag is only written on the server; client calls leave persistent data unchanged.
        if (entity.level().isClientSide()) return;
        entity.getPersistentData().putBoolean("rezero_witch_pride_toggle", true);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        entity.getPersistentData().putBoolean("rezero_witch_pride_toggle", false);
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;

        if (entity instanceof ServerPlayer serverPlayer) {
            // Storing the mode before the handler call means the tag already holds the pressed
            // mode while the handler runs.
            instance.getOrCreateTag().putInt("mode", mode);
            PrideSkillHandler.handleSkillPressed(instance, serverPlayer, mode, true);
        }
    }

    /**
     * Zero for every mode index, like the aura cost below.
     */
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0;
    }

    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0;
    }
}
