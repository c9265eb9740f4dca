// Stand-in for Minecraft's ParticleType: only what this mod calls.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;

public class ParticleType<T extends ParticleOptions> {
    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.PARTICLE_TYPE.getKey(this));
    }
}
