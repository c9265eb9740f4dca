// Stand-in for NeoForge's BlockSnapshot: only what this mod calls.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final BlockState state;

    private BlockSnapshot(BlockState state) {
        this.state = state;
    }

    // Taken before a change: keeps the state the position held then.
    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) {
        return new BlockSnapshot(level.getBlockState(pos));
    }

    public BlockState getState() {
        return state;
    }
}
