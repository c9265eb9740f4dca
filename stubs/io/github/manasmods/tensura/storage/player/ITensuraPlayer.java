// Stand-in for Tensura's ITensuraPlayer: only what this mod calls.
package io.github.manasmods.tensura.storage.player;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import org.jetbrains.annotations.Nullable;

public interface ITensuraPlayer {
    double getReputation(ResourceLocation group);

    void setReputation(ResourceLocation group, double value);

    Map<ResourceLocation, Double> getReputations();

    void setTrackedEvolution(@Nullable ResourceLocation evolution);

    boolean hasSchematic(Item item);

    boolean hasSchematic(ResourceLocation schematic);

    void unlockSchematic(Item item);

    void unlockSchematic(ResourceLocation schematic);

    void markDirty();
}
