// Stand-in for NeoForge's DeferredSpawnEggItem: only what this mod calls.
package net.neoforged.neoforge.common;

import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class DeferredSpawnEggItem extends Item {
    private final Supplier<? extends EntityType<? extends Mob>> type;

    /**
     * backgroundColor and highlightColor are ignored in this stub, whereas NeoForge's class
     * extends SpawnEggItem and passes both colors on for the egg's tint.
     */
    public DeferredSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor, Item.Properties props) {
        super(props);
        this.type = type;
    }

    public EntityType<? extends Mob> getDefaultType() {
        return type.get();
    }

    // Spawns in the clicked block when nothing there collides, else next to it on the clicked face.
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // Clicking a spawner block doesn't set the spawner's mob type in this stub; it spawns a
        // mob like any other block, unlike vanilla's spawn egg.
        BlockPos clicked = context.getClickedPos();
        BlockPos pos = level.getBlockState(clicked).getBlock().hasCollision() ? clicked.relative(context.getClickedFace()) : clicked;
        ItemStack stack = context.getItemInHand();
        Mob mob = getDefaultType().create(level);
        if (mob == null) return InteractionResult.PASS;
        mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.random.nextFloat() * 360.0F, 0.0F);
        // No difficulty setting in the stand-ins: normal difficulty's base value.
        if (level instanceof ServerLevelAccessor sl) mob.finalizeSpawn(sl, new DifficultyInstance(1.5F), MobSpawnType.SPAWN_EGG, null);
        if (!mob.isRemoved()) level.addFreshEntity(mob);
        Player player = context.getPlayer();
        if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.CONSUME;
    }
}
