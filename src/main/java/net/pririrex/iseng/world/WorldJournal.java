/*
 * Records the earlier state of changed blocks in a static in-memory log and can restore them
 * across all dimensions. recordChange and onEnvironmentBlockChange add the old block state and any
 * block entity NBT to the log. performRollback restores the oldest state for each position from
 * the bottom up, then empties the log, and the isRollingBack flag keeps the restore's own block
 * changes out of the log.
 */
package net.pririrex.iseng.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class WorldJournal {

    public record BlockTransaction(
            ResourceKey<Level> dimension,
            BlockPos pos,
            BlockState previousState,
            CompoundTag previousNbt
    ) {}

    private static final List<BlockTransaction> TRANSACTION_LOG = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set only while performRollback runs; both record methods return early while it is true.
     */
    public static boolean isRollingBack = false;

    public static void recordChange(Level level, BlockPos pos, BlockState oldState) {
        if (isRollingBack) return;
        if (level.isClientSide || pos == null) return;
        
        // Copies the position, because the caller may pass a mutable position that changes after
        // this returns.
        BlockPos safePos = new BlockPos(pos.getX(), pos.getY(), pos.getZ());
        CompoundTag oldNbt = null;

        // The NBT comes from whatever block entity is at the position at call time, so this must
        // run before the block changes to capture the old one.
        BlockEntity be = level.getBlockEntity(pos);
        if (be != null) {
            oldNbt = be.saveWithFullMetadata(level.registryAccess());
        }

        TRANSACTION_LOG.add(new BlockTransaction(
                level.dimension(),
                safePos,
                oldState,
                oldNbt
        ));
    }

    public static void clearJournal() {
        TRANSACTION_LOG.clear();
    }

    public static void performRollback(MinecraftServer server) {
        isRollingBack = true;
        try {
            Map<List<Object>, BlockTransaction> uniqueRestoreMap = new HashMap<>();
            for (BlockTransaction transaction : TRANSACTION_LOG) {
                // Keeps only the first, oldest entry per position, so the state before the
                // earliest change is restored. The key is the dimension and the position, so the
                // same position in two dimensions keeps one entry in each.
                uniqueRestoreMap.putIfAbsent(List.of(transaction.dimension, transaction.pos), transaction);
            }

            List<BlockTransaction> sortedRestoration = new ArrayList<>(uniqueRestoreMap.values());
            // Ascending y places lower blocks first, so a block at y 64 is back in place before
            // the one at y 65 that may rest on it.
            sortedRestoration.sort(Comparator.comparingInt(t -> t.pos().getY()));

            for (BlockTransaction transaction : sortedRestoration) {
                ServerLevel targetLevel = server.getLevel(transaction.dimension);
                if (targetLevel == null) continue;

                // These flags send the change to clients at once, without the neighbour-update
                // flag.
                targetLevel.setBlock(transaction.pos, transaction.previousState, Block.UPDATE_CLIENTS | Block.UPDATE_IMMEDIATE);

                if (transaction.previousNbt != null) {
                    BlockEntity be = targetLevel.getBlockEntity(transaction.pos);
                    if (be != null) {
                        try {
                            // The block entity made by setBlock gets the saved NBT, is marked
                            // changed, and its update is sent to clients.
                            be.loadWithComponents(transaction.previousNbt, targetLevel.registryAccess());
                            be.setChanged();
                            targetLevel.sendBlockUpdated(transaction.pos, be.getBlockState(), be.getBlockState(), Block.UPDATE_ALL);
                        } catch (Exception e) {}
                    }
                }
            }
        } finally {
            // This runs even if a restore throws, so recording resumes and the log is emptied
            // either way.
            isRollingBack = false;
            clearJournal();
        }
    }

    public static void onEnvironmentBlockChange(Level level, BlockPos pos, BlockState oldState) {
        if (isRollingBack) return;
        if (level.isClientSide) return;
        recordChange(level, pos, oldState);
    }
}
