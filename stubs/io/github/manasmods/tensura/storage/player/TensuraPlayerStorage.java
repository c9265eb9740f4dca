// Stand-in for Tensura's player data storage: only what this mod calls.
package io.github.manasmods.tensura.storage.player;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import io.github.manasmods.manascore.storage.EntityStorage;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import org.jetbrains.annotations.Nullable;

public class TensuraPlayerStorage implements ITensuraPlayer, EntityStorage.Entry {
    public static final String ID = "tensura:player";
    private final Map<ResourceLocation, Double> reputations = new LinkedHashMap<>();
    private final Set<ResourceLocation> schematics = new LinkedHashSet<>();
    private ResourceLocation trackedEvolution;

    @Override
    public double getReputation(ResourceLocation group) {
        return reputations.getOrDefault(group, 0.0D);
    }

    @Override
    public void setReputation(ResourceLocation group, double value) {
        reputations.put(group, value);
        markDirty();
    }

    @Override
    public Map<ResourceLocation, Double> getReputations() {
        return Collections.unmodifiableMap(reputations);
    }

    @Override
    public void setTrackedEvolution(@Nullable ResourceLocation evolution) {
        trackedEvolution = evolution;
    }

    @Override
    public boolean hasSchematic(Item item) {
        return hasSchematic(BuiltInRegistries.ITEM.getKey(item));
    }

    @Override
    public boolean hasSchematic(ResourceLocation schematic) {
        return schematics.contains(schematic);
    }

    @Override
    public void unlockSchematic(Item item) {
        unlockSchematic(BuiltInRegistries.ITEM.getKey(item));
    }

    @Override
    public void unlockSchematic(ResourceLocation schematic) {
        if (schematic != null) schematics.add(schematic);
    }

    // Saved with its entity's NBT: nothing here waits for the mark.
    @Override
    public void markDirty() {
    }

    @Override
    public void save(CompoundTag tag) {
        ListTag reps = new ListTag();
        reputations.forEach((id, value) -> {
            CompoundTag e = new CompoundTag();
            e.putString("Id", id.toString());
            e.putDouble("Value", value);
            reps.add(e);
        });
        tag.put("Reputations", reps);
        ListTag schem = new ListTag();
        for (ResourceLocation id : schematics) {
            CompoundTag e = new CompoundTag();
            e.putString("Id", id.toString());
            schem.add(e);
        }
        tag.put("Schematics", schem);
        if (trackedEvolution != null) tag.putString("TrackedEvolution", trackedEvolution.toString());
    }

    @Override
    public void load(CompoundTag tag) {
        reputations.clear();
        schematics.clear();
        ListTag reps = tag.getList("Reputations", Tag.TAG_COMPOUND);
        for (int i = 0; i < reps.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(reps.getCompound(i).getString("Id"));
            if (id != null) reputations.put(id, reps.getCompound(i).getDouble("Value"));
        }
        ListTag schem = tag.getList("Schematics", Tag.TAG_COMPOUND);
        for (int i = 0; i < schem.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(schem.getCompound(i).getString("Id"));
            if (id != null) schematics.add(id);
        }
        trackedEvolution = tag.contains("TrackedEvolution") ? ResourceLocation.tryParse(tag.getString("TrackedEvolution")) : null;
        markDirty();
    }
}
