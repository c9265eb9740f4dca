// Stand-in for ManasCore's ManasRaceInstance: only what this mod calls.
package io.github.manasmods.manascore.race.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public class ManasRaceInstance {
    private final ResourceLocation raceId;

    public ManasRaceInstance(ResourceLocation raceId) {
        this.raceId = raceId;
    }

    public ResourceLocation getRaceId() {
        return raceId;
    }

    public CompoundTag toNBT() {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("race", raceId.toString());
        return nbt;
    }

    public static ManasRaceInstance fromNBT(CompoundTag nbt) {
        ResourceLocation id = ResourceLocation.tryParse(nbt.getString("race"));
        if (id == null) throw new IllegalArgumentException("Bad race id: " + nbt.getString("race"));
        return new ManasRaceInstance(id);
    }
}
