// Stand-in for ManasCore's Races: only what this mod calls.
package io.github.manasmods.manascore.race.api;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public interface Races {
    Optional<ManasRaceInstance> getRace();

    boolean setRace(ManasRaceInstance race, boolean evolution, boolean notify, @Nullable Component message);

    boolean setRace(ResourceLocation raceId, boolean evolution, @Nullable Component message);

    void markDirty();
}
