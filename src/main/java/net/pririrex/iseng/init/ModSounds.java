/*
 * Registers the mod's sound events under the "iseng" namespace with a NeoForge deferred register.
 * Each static holder is filled through registerSoundEvent, which builds the id and defers creating
 * the SoundEvent until the registry event fires, so SOUND_EVENTS must be registered on the mod
 * event bus for any holder to resolve.
 */
package net.pririrex.iseng.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * SOUND_EVENTS must stay declared above the holders: static fields initialise in source order, so
 * moving it below them would make registerSoundEvent call register on a null field.
 */
public class ModSounds {
    // 1. Ini 'Gudang' (Registry) buat sound
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, "iseng");

    // 2. Daftar Sound-sound lu
    public static final DeferredHolder<SoundEvent, SoundEvent> INTRO_TICK = registerSoundEvent("intro_tick");
    public static final DeferredHolder<SoundEvent, SoundEvent> RETURN_BY_DEATH = registerSoundEvent("return_by_death");
    public static final DeferredHolder<SoundEvent, SoundEvent> HORROR_LURKING = registerSoundEvent("horror_lurking");
    public static final DeferredHolder<SoundEvent, SoundEvent> HORROR_CLOCK = registerSoundEvent("horror_clock");
    /**
     * The registry name is "static_noise", not the field name, so that string is what sound
     * definitions must use.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> STATIC_BUZZER = registerSoundEvent("static_noise");
    public static final DeferredHolder<SoundEvent, SoundEvent> HEARTBEAT = registerSoundEvent("heartbeat_in_ears");
    public static final DeferredHolder<SoundEvent, SoundEvent> HORROR_WHISPER = registerSoundEvent("whispering");
    public static final DeferredHolder<SoundEvent, SoundEvent> WITCH_LAUGH = registerSoundEvent("witch_laugh");

    // 3. Fungsi Helper buat daftarin sound
    private static DeferredHolder<SoundEvent, SoundEvent> registerSoundEvent(String name) {
        // The id path equals the registry name, so "intro_tick" becomes iseng:intro_tick.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("iseng", name);
        // A variable-range event has no fixed hearing distance; its range follows the played
        // volume.
        return SOUND_EVENTS.register(name, () -> SoundEvent.createVariableRangeEvent(id));
    }
}
