/*
 * Server-side event hooks that pass WorldJournal.recordChange the block state a position held
 * before a player or an explosion changed it. Breaks, placements, tool edits, explosions and
 * right-clicks on block entities each hand over the pre-change state. Breaks and placements also
 * record adjacent chests, whose single or double pairing can change with the edit.
 */
package net.pririrex.iseng.events;

import net.pririrex.iseng.world.WorldJournal;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public class WorldTraceHandler {

    /**
     * Only the four horizontal neighbours are checked because chests pair only sideways. Each
     * chest found is recorded in its current state, so its single or double type is captured
     * before the edit alters it.
     */
    private static void scanAndRecordChestNeighbors(Level level, BlockPos centerPos) {
        for (Direction dir : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
            BlockPos neighborPos = centerPos.relative(dir);
            BlockState neighborState = level.getBlockState(neighborPos);
            if (neighborState.getBlock() instanceof ChestBlock) {
                WorldJournal.recordChange(level, neighborPos, neighborState);
            }
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Breaks without a player are ignored. event.getState() is the state being broken,
        // recorded before the block disappears.
        if (event.getPlayer() != null && !event.getLevel().isClientSide()) {
            Level level = (Level) event.getLevel();
            BlockPos pos = event.getPos();
            WorldJournal.recordChange(level, pos, event.getState());
            scanAndRecordChestNeighbors(level, pos);
        }
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof Player && !event.getLevel().isClientSide()) {
            Level level = (Level) event.getLevel();
            BlockPos pos = event.getPos();
            // The world may already hold the placed block when this runs, so its prior state
            // cannot be read back from the world. In that case the replaced state (air, water, grass)
            // is taken from the event's block snapshot. Placing where a block of the same type
            // already stood is treated the same way.
            BlockState currentWorldState = level.getBlockState(pos);
            BlockState placedState = event.getPlacedBlock();

            boolean isTooLate;
            // Jika block di dunia sudah sama dengan yang dipasang, catat block yang digantikan dari snapshot
            isTooLate = currentWorldState.getBlock() == placedState.getBlock();

            if (isTooLate) {
                WorldJournal.recordChange(level, pos, event.getBlockSnapshot().getState());
            } else {
                WorldJournal.recordChange(level, pos, currentWorldState);
            }
            // Placing a chest beside a single chest joins the two, so the neighbour is recorded
            // too.
            scanAndRecordChestNeighbors(level, pos);
        }
    }

    @SubscribeEvent
    public static void onToolModification(BlockEvent.BlockToolModificationEvent event) {
        // Simulated events only ask what a tool would produce without changing the block, so they
        // are skipped. getState() is the state before the modification.
        if (!event.getContext().getLevel().isClientSide() && !event.isSimulated()) {
            WorldJournal.recordChange(event.getContext().getLevel(), event.getPos(), event.getState());
        }
    }

    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (event.getLevel().isClientSide()) return;
        // Detonate fires while the affected blocks are still in the world, so reading them here
        // gets their pre-explosion state. Air positions are skipped because there is no block to
        // record.
        for (BlockPos pos : event.getAffectedBlocks()) {
            BlockState oldState = event.getLevel().getBlockState(pos);
            if (oldState.isAir()) continue;
            WorldJournal.recordChange(event.getLevel(), pos, oldState);
        }
    }

    @SubscribeEvent
    public static void onInteractBlock(PlayerInteractEvent.RightClickBlock event) {
        // The right-click event fires once per hand, so limiting it to the main hand avoids
        // recording the same block twice per click.
        if (event.getLevel().isClientSide() || event.getHand() != InteractionHand.MAIN_HAND) return;

        BlockPos pos = event.getPos();
        Level level = event.getLevel();
        BlockState state = level.getBlockState(pos);

        // Only blocks with a block entity, such as chests or furnaces, are recorded, since using
        // them can change their contents without changing the block state.
        if (level.getBlockEntity(pos) != null) {
            WorldJournal.recordChange(level, pos, state);

            if (state.getBlock() instanceof ChestBlock) {
                ChestType type = state.getValue(ChestBlock.TYPE);
                // A double chest spreads its contents across both halves, so the connected half is
                // recorded too. It is found from the clicked half's facing and type.
                if (type != ChestType.SINGLE) {
                    Direction connectedDirection = ChestBlock.getConnectedDirection(state);
                    BlockPos neighborPos = pos.relative(connectedDirection);
                    WorldJournal.recordChange(level, neighborPos, level.getBlockState(neighborPos));
                }
            }
        }
    }
}
