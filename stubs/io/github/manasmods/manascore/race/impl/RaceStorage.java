// Stand-in for ManasCore's race storage: only what this mod calls.
package io.github.manasmods.manascore.race.impl;

import java.util.Optional;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.Races;
import io.github.manasmods.manascore.storage.EntityStorage;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

public class RaceStorage implements Races, EntityStorage.Entry {
    public static final String ID = "manascore:race";
    private final LivingEntity owner;
    private ManasRaceInstance race;

    public RaceStorage(LivingEntity owner) {
        this.owner = owner;
    }

    @Override
    public Optional<ManasRaceInstance> getRace() {
        return Optional.ofNullable(race);
    }

    @Override
    public boolean setRace(ManasRaceInstance race, boolean evolution, boolean notify, @Nullable Component message) {
        this.race = race;
        markDirty();
        if (notify && message != null && owner instanceof ServerPlayer player) player.sendSystemMessage(message);
        return true;
    }

    @Override
    public boolean setRace(ResourceLocation raceId, boolean evolution, @Nullable Component message) {
        return setRace(new ManasRaceInstance(raceId), evolution, true, message);
    }

    // Saved with its entity's NBT: nothing here waits for the mark.
    @Override
    public void markDirty() {
    }

    @Override
    public void save(CompoundTag tag) {
        if (race != null) tag.put("race", race.toNBT());
    }

    @Override
    public void load(CompoundTag tag) {
        race = tag.contains("race") ? ManasRaceInstance.fromNBT(tag.getCompound("race")) : null;
        markDirty();
    }
}
