// Stand-in for Minecraft's FireBlock: only what this mod calls.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class FireBlock extends Block {
    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 15);
    private final Map<Block, Integer> burnOdds = new HashMap<>();

    public FireBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(AGE, 0));
    }

    private int getBurnOdds(BlockState state) {
        return burnOdds.getOrDefault(state.getBlock(), 0);
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        level.scheduleTick(pos, this, 30 + level.random.nextInt(10));
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int age = state.getValue(AGE);
        for (Direction dir : Direction.values()) {
            int chance = dir.getAxis() == Direction.Axis.Y ? 250 : 300;
            checkBurnOut(level, pos.relative(dir), chance, random, age, dir.getOpposite());
        }
        if (age >= 15) {
            level.removeBlock(pos, false);
            return;
        }
        level.setBlock(pos, state.setValue(AGE, Math.min(15, age + random.nextInt(3) / 2 + 1)), Block.UPDATE_INVISIBLE);
        level.scheduleTick(pos, this, 30 + random.nextInt(10));
    }

    private void checkBurnOut(Level level, BlockPos pos, int chance, RandomSource random, int age, Direction face) {
        BlockState target = level.getBlockState(pos);
        if (random.nextInt(chance) < getBurnOdds(target)) {
            if (random.nextInt(age + 10) < 5) {
                level.setBlock(pos, defaultBlockState().setValue(AGE, Math.min(15, age + random.nextInt(5) / 4)), Block.UPDATE_ALL);
            } else {
                level.removeBlock(pos, false);
            }
        }
    }
}
