// Stand-in for Minecraft's ServerPlayerGameMode: only what this mod calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

// The player's actions on blocks, as the packet handlers call them.
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    void setGameModeForPlayer(GameType mode) {
        gameModeForPlayer = mode;
    }

    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || gameModeForPlayer == GameType.SPECTATOR || gameModeForPlayer == GameType.ADVENTURE) return false;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        // The block is only removed here: nothing drops and the held tool is not worn, whereas the
        // game drops the block's items for a player not in creative and damages the tool.
        // Adventure mode is always refused here, but the game lets a tool that may break the block
        // do so.
        return level.removeBlock(pos, false);
    }

    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos())).isCanceled()) {
            return InteractionResult.PASS;
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        Item item = stack.getItem();
        int count = stack.getCount();
        InteractionResult result = item.useOn(new UseOnContext(level, player, hand, hit));
        if (result.consumesAction()) player.awardStat(Stats.ITEM_USED.get(item));
        if (player.isCreative()) stack.setCount(count);
        return result;
    }
}
