/*
 * Declares the mod's custom sound events in a NeoForge deferred register and attaches that
 * register to the mod event bus through init. Each sound is a variable-range event, so how far it
 * is heard follows the volume it is played at.
 */
package com.pelromex.rezerotensura.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModSounds {

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "rezero_tensura");

    /**
     * Stored under the field name RETURN_BY_DEATH but registered with the short id rbd, which is
     * the name the sound definitions must use.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> RETURN_BY_DEATH =
            SOUNDS.register("rbd",
                    () -> SoundEvent.createVariableRangeEvent(
                            ResourceLocation.fromNamespaceAndPath("rezero_tensura", "rbd")
                    )
            );

    /**
     * Five boss sounds follow, one each for greed, sloth, wrath, lust and gluttony, each with a
     * registry name equal to its sound path.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BOSS_GREED =
            SOUNDS.register("boss_greed",
                    () -> SoundEvent.createVariableRangeEvent(
                            ResourceLocation.fromNamespaceAndPath("rezero_tensura", "boss_greed")));

    public static final DeferredHolder<SoundEvent, SoundEvent> BOSS_SLOTH =
            SOUNDS.register("boss_sloth",
                    () -> SoundEvent.createVariableRangeEvent(
                            ResourceLocation.fromNamespaceAndPath("rezero_tensura", "boss_sloth")));

    public static final DeferredHolder<SoundEvent, SoundEvent> BOSS_WRATH =
            SOUNDS.register("boss_wrath",
                    () -> SoundEvent.createVariableRangeEvent(
                            ResourceLocation.fromNamespaceAndPath("rezero_tensura", "boss_wrath")));

    public static final DeferredHolder<SoundEvent, SoundEvent> BOSS_LUST =
            SOUNDS.register("boss_lust",
                    () -> SoundEvent.createVariableRangeEvent(
                            ResourceLocation.fromNamespaceAndPath("rezero_tensura", "boss_lust")));

    public static final DeferredHolder<SoundEvent, SoundEvent> BOSS_GLUTTONY =
            SOUNDS.register("boss_gluttony",
                    () -> SoundEvent.createVariableRangeEvent(
                            ResourceLocation.fromNamespaceAndPath("rezero_tensura", "boss_gluttony")));

    /**
     * Needs the mod event bus; the holders resolve only after that bus has fired the register's
     * registration event.
     */
    public static void init(IEventBus bus) {
        SOUNDS.register(bus);
    }
}
