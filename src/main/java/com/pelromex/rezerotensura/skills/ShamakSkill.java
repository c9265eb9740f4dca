/*
 * Defines an extra skill with one mode. When pressed on the server, it gives four 10-second
 * debuffs to every other living entity near the caster. Targets are gathered once per press from
 * the caster's level, and each one gets blindness, darkness, slowness and nausea. A player caster
 * then sees a short action-bar message. This class defines no toggle and no per-tick behaviour.
 */
package com.pelromex.rezerotensura.skills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

public class ShamakSkill extends Skill {

    public ShamakSkill() {
        super(SkillType.EXTRA);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/skill/shamak.png");
    }

    public MutableComponent getSkillDescription() {
        return Component.empty();
    }

    // Hanya 1 mode
    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.literal("Cast Shamak");
    }

    // Aktifkan Shamak: beri efek debuff area ke semua entity sekitar (kecuali caster)
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // Mode 0 is the only mode, so a press with any other mode does nothing.
        if (mode != 0) return;

        // Area always 15 blocks around caster
        double radius = 15.0;
        // Inflating the bounding box by 15 on every side makes a box rather than a sphere, so
        // entities near its corners, more than 15 blocks away diagonally, are also hit.
        AABB area = entity.getBoundingBox().inflate(radius);
        // The predicate leaves out only the caster and dead entities, so allies and other players
        // in range are hit as well.
        List<LivingEntity> targets = entity.level().getEntitiesOfClass(
                LivingEntity.class,
                area,
                e -> e != entity && e.isAlive()
        );

        for (LivingEntity target : targets) {
            // Each effect lasts 200 ticks, which is 10 seconds at 20 ticks per second, with
            // ambient off and particles hidden. Amplifier 0 means level I.
            target.addEffect(new MobEffectInstance(
                    MobEffects.BLINDNESS,
                    200,
                    0,
                    false,
                    false
            ));
            target.addEffect(new MobEffectInstance(
                    MobEffects.DARKNESS,
                    200,
                    0,
                    false,
                    false
            ));
            // Amplifier 1 makes slowness and nausea level II, one level above blindness and
            // darkness.
            target.addEffect(new MobEffectInstance(
                    MobEffects.MOVEMENT_SLOWDOWN,
                    200,
                    1,
                    false,
                    false
            ));
            target.addEffect(new MobEffectInstance(
                    MobEffects.CONFUSION,
                    200,
                    1,
                    false,
                    false
            ));
        }

        // Non-player casters still apply the effects but get no message.
        if (entity instanceof ServerPlayer player) {
            player.displayClientMessage(
                    Component.literal("A 5[Shamak] Darkness envelops the area..."),
                    true // action bar
            );
        }
    }
}
