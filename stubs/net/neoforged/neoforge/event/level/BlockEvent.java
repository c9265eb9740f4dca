// Stand-in for NeoForge's BlockEvent: only what this mod calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;

public abstract class BlockEvent extends Event {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    public static class BreakEvent extends BlockEvent implements ICancellableEvent {
        private final Player player;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() {
            return player;
        }
    }

    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final Entity entity;
        private final BlockSnapshot blockSnapshot;

        public EntityPlaceEvent(Level level, BlockPos pos, BlockState placedBlock, Entity entity, BlockSnapshot blockSnapshot) {
            super(level, pos, placedBlock);
            this.entity = entity;
            this.blockSnapshot = blockSnapshot;
        }

        public Entity getEntity() {
            return entity;
        }

        public BlockState getPlacedBlock() {
            return getState();
        }

        // The position as it was before the placement: what the placed block replaced.
        public BlockSnapshot getBlockSnapshot() {
            return blockSnapshot;
        }
    }

    /**
     * Unlike NeoForge's event, which is cancellable and lets a listener set the final state, this
     * stub cannot be cancelled and gives no way to change the state the tool leaves.
     */
    public static class BlockToolModificationEvent extends BlockEvent {
        private final UseOnContext context;
        private final boolean simulate;

        public BlockToolModificationEvent(BlockState originalState, UseOnContext context, boolean simulate) {
            super(context.getLevel(), context.getClickedPos(), originalState);
            this.context = context;
            this.simulate = simulate;
        }

        public UseOnContext getContext() {
            return context;
        }

        public boolean isSimulated() {
            return simulate;
        }
    }
}
