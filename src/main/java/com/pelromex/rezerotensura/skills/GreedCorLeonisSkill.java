/*
 * Gives a one-mode unique skill with two independent server-side switches, kept as booleans in the
 * entity's persistent data. Toggling the skill on sets the burden-sharing flag, and toggling it
 * off clears it. Each key press flips the vision flag, whatever the toggle state is. Vision
 * changes are sent to the player's client through GreedSkillHandler, and each change of either
 * flag is also shown to a player entity as an action-bar message.
 */
package com.pelromex.rezerotensura.skills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.pririrex.iseng.events.GreedSkillHandler;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Greed — Cor Leonis
 * 
 * Toggling switches burden sharing on or off; pressing the key
 * switches the Cor Leonis vision on or off.
 */
public class GreedCorLeonisSkill extends Skill {

    public GreedCorLeonisSkill() {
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
        return Component.literal("Cor Leonis");
    }

    // ==================== Toggle ====================

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Returns true even while toggled off, so ticking is not tied to the toggle here.
        return true;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Server-only
        if (entity.level().isClientSide()) return;
        // Client-side calls return before this write, so only the server's entity data holds the
        // burden flag.
        entity.getPersistentData().putBoolean("rezero_cor_leonis_burden", true);
        if (entity instanceof Player player) {
            // Passing true shows the text above the hotbar rather than in chat.
            player.displayClientMessage(
                Component.literal("[Greed] Cor Leonis Burden Sharing: ")
                    .withStyle(ChatFormatting.GOLD)
                    .append(Component.literal("ON").withStyle(ChatFormatting.GREEN)),
                true
            );
        }
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // The flag is set to false rather than removed, which reads the same as a key that was
        // never written.
        entity.getPersistentData().putBoolean("rezero_cor_leonis_burden", false);

        if (entity instanceof Player player) {
            player.displayClientMessage(
                Component.literal("[Greed] Cor Leonis Burden Sharing: ")
                    .withStyle(ChatFormatting.GOLD)
                    .append(Component.literal("OFF").withStyle(ChatFormatting.RED)),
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

        // Toggle the vision state
        boolean currentState = entity.getPersistentData().getBoolean("rezero_cor_leonis_vision");
        // A missing key reads as false, so the first press ever turns vision on.
        boolean newState = !currentState;
        entity.getPersistentData().putBoolean("rezero_cor_leonis_vision", newState);

        // Sync to client via GreedSkillHandler
        if (entity instanceof ServerPlayer player) {
            // Only a ServerPlayer gets the new state sent to its client; other living entities
            // just keep the flag in their data.
            GreedSkillHandler.syncCorLeonisVision(player, newState);
        }

        // Visual feedback
        if (entity instanceof ServerPlayer player) {
            // The message uses the same newState as the sync, so the text always agrees with what
            // the client was sent.
            player.displayClientMessage(
                Component.literal("[Greed] Cor Leonis Vision: ")
                    .withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(newState ? "ON" : "OFF")
                        .withStyle(newState ? ChatFormatting.GREEN : ChatFormatting.RED)),
                true
            );
        }
    }
}
