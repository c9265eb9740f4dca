/*
 * Defines a unique skill that can be toggled and ticked, and has its own icon, an empty
 * description and three modes. Turning it on or off writes a boolean under
 * "rezero_hector_field_active" in the entity's persistent data. For server players it then calls
 * MelancholyAndVaingloryHandler.syncMelancholySphere. Pressing the skill stores the pressed mode
 * in the instance tag and passes the mode's ability to the same handler. All of this work runs
 * only on the server side, and activation costs no magicule or aura.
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

public class MelancholyPetraSkill extends Skill {

    public MelancholyPetraSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/skill/melancholy.png");
    }

    public MutableComponent getSkillDescription() {
        return Component.empty();
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    // Aktifkan toggle sphere sekali saat skill ON
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Client-side calls return early, so the flag is written only on the server's copy of the
        // entity.
        if (entity.level().isClientSide()) return;
        entity.getPersistentData().putBoolean("rezero_hector_field_active", true);
        // Non-player entities still get the flag, but only a ServerPlayer is passed to the sync
        // call.
        if (entity instanceof ServerPlayer sp) {
            MelancholyAndVaingloryHandler.syncMelancholySphere(sp);
        }
    }

    // Matikan toggle sphere sekali saat skill OFF
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // Writing false instead of removing the key keeps the flag readable as a plain boolean in
        // both states.
        entity.getPersistentData().putBoolean("rezero_hector_field_active", false);
        if (entity instanceof ServerPlayer sp) {
            MelancholyAndVaingloryHandler.syncMelancholySphere(sp);
        }
    }

    public int getModes(ManasSkillInstance instance) {
        // This count must match the modulus and the wrap value in nextMode and the cases in
        // getModeId and getModeName.
        return 3;
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "instant_teleportation";
            case 1 -> "process_compression";
            case 2 -> "sensation_compression";
            // Any mode outside 0..2 falls back to the id "default", and getModeName returns an
            // empty component for it.
            default -> "default";
        };
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean forward) {
        // The index wraps within 0..2: forward from 2 gives (2+1)%3 = 0, and backward from 0 gives
        // 2. The result is also stored under "mode" in the instance tag.
        int next = forward ? (currentMode + 1) % 3 : ((currentMode - 1) < 0 ? 2 : (currentMode - 1));
        instance.getOrCreateTag().putInt("mode", next);
        return next;
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.literal("Compression: Instant Teleportation");
            case 1 -> Component.literal("Compress Agony: Process Compression");
            case 2 -> Component.literal("Compress Agony: Sensation Compression");
            default -> Component.empty();
        };
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    // Tekan tombol skill: jalankan ability sesuai mode
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // The handler methods take a ServerPlayer, so other living entities that press the skill
        // do nothing.
        if (!(entity instanceof ServerPlayer serverPlayer)) return;

        // Simpan mode ke tag agar persist
        instance.getOrCreateTag().putInt("mode", mode);

        // Each of modes 0 to 2 calls one handler method with a final argument of false, and mode 0
        // also passes the fixed value 100.0. Any other mode matches no case, so only the tag write
        // above takes effect.
        switch (mode) {
            case 0 -> MelancholyAndVaingloryHandler.useInstantTeleportation(instance, serverPlayer, 100.0, false);
            case 1 -> MelancholyAndVaingloryHandler.useProcessCompression(instance, serverPlayer, false);
            case 2 -> MelancholyAndVaingloryHandler.useSensationCompression(instance, serverPlayer, false);
        }
    }

    // Biaya magicule per aktivasi
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Both cost methods return 0 for every mode, so pressing the skill never spends energy.
        return 0.0D;
    }

    // Biaya aura per aktivasi
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }
}
