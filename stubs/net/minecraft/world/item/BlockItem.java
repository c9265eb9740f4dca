// Stand-in for Minecraft's BlockItem: only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    // Places into the clicked block when it can be replaced (air, water), else next to it; the place event comes after the
    // block is set, with a snapshot of what it replaced, and a cancel puts the old state back.
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        BlockPos pos = level.getBlockState(context.getClickedPos()).canBeReplaced() ? context.getClickedPos() : context.getClickedPos().relative(context.getClickedFace());
        BlockState old = level.getBlockState(pos);
        if (!old.canBeReplaced() || player != null && !player.getAbilities().mayBuild) return InteractionResult.FAIL;
        BlockState placed = block.defaultBlockState();
        BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
        if (!level.setBlock(pos, placed, Block.UPDATE_ALL)) return InteractionResult.FAIL;
        if (!level.isClientSide() && NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, placed, player, snapshot)).isCanceled()) {
            level.setBlock(pos, old, Block.UPDATE_ALL);
            return InteractionResult.FAIL;
        }
        if (player == null || !player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
