// Stand-in for Minecraft's SimpleSoundInstance: only what this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {
    private final SoundEvent sound;

    /**
     * Volume and pitch are dropped in this stub; Minecraft's sound instance keeps both.
     */
    public SimpleSoundInstance(SoundEvent sound, float volume, float pitch) {
        this.sound = sound;
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, volume, pitch);
    }

    @Override
    public ResourceLocation getLocation() {
        return sound.getLocation();
    }
}
