// Stand-in for Minecraft's FireBlock: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class FireBlock extends Block {
    public FireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        level.scheduleTick(pos, this, 30 + level.random.nextInt(10));
    }

    // Plain fire: its tick burns away every block beside it that burns, then it goes out (the game's odds, ages and spread are left out).
    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        for (Direction dir : Direction.values()) {
            checkBurnOut(level, pos.relative(dir), 300, random, 0, dir.getOpposite());
        }
        level.removeBlock(pos, false);
    }

    private void checkBurnOut(Level level, BlockPos pos, int chance, RandomSource random, int age, Direction face) {
        if (level.getBlockState(pos).ignitedByLava()) {
            level.removeBlock(pos, false);
        }
    }
}
