// Stand-in for Tensura's TensuraMobEffects: only what this mod calls.
package io.github.manasmods.tensura.registry.effect;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public final class TensuraMobEffects {
    private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create("tensura", Registries.MOB_EFFECT);
    public static final RegistrySupplier<MobEffect> INSANITY = EFFECTS.register("insanity", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x4B0F5C, 0, 0));
    public static final RegistrySupplier<MobEffect> INSTANT_REGENERATION = EFFECTS.register("instant_regeneration", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0xFF6F9C, 5, 2.0F));
    public static final RegistrySupplier<MobEffect> SELF_REGENERATION = EFFECTS.register("self_regeneration", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0xE86F9C, 20, 1.0F));

    static {
        EFFECTS.register();
    }

    private TensuraMobEffects() {
    }

    // Heals healPerAmplifier * (amplifier + 1) every interval ticks; an interval of 0 means no tick work.
    private static final class TensuraMobEffect extends MobEffect {
        private final int interval;
        private final float healPerAmplifier;

        TensuraMobEffect(MobEffectCategory category, int color, int interval, float healPerAmplifier) {
            super(category, color);
            this.interval = interval;
            this.healPerAmplifier = healPerAmplifier;
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            return interval > 0 && duration % interval == 0;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            if (entity.getHealth() < entity.getMaxHealth()) entity.heal(healPerAmplifier * (amplifier + 1));
            return true;
        }
    }
}
