/*
 * Wraps a plain MobEffect in its built-in registry holder, then builds a 100-tick (five-second)
 * effect instance from that holder.
 */
package com.pelromex.rezerotensura;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public class TestEffect {
    public static void test(MobEffect effect) {
        // MobEffectInstance takes a Holder rather than the raw effect, so the effect is wrapped
        // first.
        Holder<MobEffect> holder = BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect);
        new MobEffectInstance(holder, 100);
    }
}
