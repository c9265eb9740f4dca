// Stand-in for Minecraft's BlockEntity: only what this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The saved id is the block's registry id, where the game writes the block entity type's id, and
 * there is no type or level link.
 */
public class BlockEntity {
    protected final BlockPos worldPosition;
    private BlockState blockState;
    private CompoundTag persistentData = new CompoundTag();

    public BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos;
        this.blockState = state;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    // Nothing here waits for the mark.
    public void setChanged() {
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (!persistentData.isEmpty()) tag.put("NeoForgeData", persistentData.copy());
    }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        persistentData = tag.contains("NeoForgeData") ? tag.getCompound("NeoForgeData").copy() : new CompoundTag();
    }

    public CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(blockState.getBlock());
        if (id != null) tag.putString("id", id.toString());
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    public void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }
}
