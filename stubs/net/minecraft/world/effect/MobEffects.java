// Stand-in for Minecraft's MobEffects: only what this mod calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed", MobEffectCategory.BENEFICIAL, 3402751);
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness", MobEffectCategory.HARMFUL, 9154528);
    public static final Holder<MobEffect> DIG_SPEED = register("haste", MobEffectCategory.BENEFICIAL, 14270531);
    public static final Holder<MobEffect> DAMAGE_BOOST = register("strength", MobEffectCategory.BENEFICIAL, 16762624);
    public static final Holder<MobEffect> REGENERATION = register("regeneration", MobEffectCategory.BENEFICIAL, 13458603);
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = register("resistance", MobEffectCategory.BENEFICIAL, 9520880);
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", MobEffectCategory.BENEFICIAL, 16750848);
    public static final Holder<MobEffect> WATER_BREATHING = register("water_breathing", MobEffectCategory.BENEFICIAL, 10017472);
    public static final Holder<MobEffect> BLINDNESS = register("blindness", MobEffectCategory.HARMFUL, 2039587);
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", MobEffectCategory.BENEFICIAL, 12779366);
    public static final Holder<MobEffect> HUNGER = register("hunger", MobEffectCategory.HARMFUL, 5797459);
    public static final Holder<MobEffect> WEAKNESS = register("weakness", MobEffectCategory.HARMFUL, 4738376);
    public static final Holder<MobEffect> POISON = register("poison", MobEffectCategory.HARMFUL, 8889187);
    public static final Holder<MobEffect> WITHER = register("wither", MobEffectCategory.HARMFUL, 7561558);
    public static final Holder<MobEffect> ABSORPTION = register("absorption", MobEffectCategory.BENEFICIAL, 2445989);
    public static final Holder<MobEffect> GLOWING = register("glowing", MobEffectCategory.NEUTRAL, 9740385);
    public static final Holder<MobEffect> LEVITATION = register("levitation", MobEffectCategory.HARMFUL, 13565951);
    public static final Holder<MobEffect> CONFUSION = register("nausea", MobEffectCategory.HARMFUL, 5578058);
    public static final Holder<MobEffect> HERO_OF_THE_VILLAGE = register("hero_of_the_village", MobEffectCategory.BENEFICIAL, 4521796);
    public static final Holder<MobEffect> DARKNESS = register("darkness", MobEffectCategory.HARMFUL, 2696993);

    /**
     * Every effect here is a plain MobEffect with no attribute modifiers or tick behaviour, so
     * speed, strength, regeneration, poison and wither change nothing, unlike Minecraft, where
     * they alter attributes or health.
     */
    private static Holder<MobEffect> register(String id, MobEffectCategory category, int color) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, ResourceLocation.withDefaultNamespace(id), new MobEffect(category, color));
    }
}
