// Stand-in for Minecraft's ItemEntity: only what this mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    // A player touching the item takes what fits once the pickup delay is over.
    public void playerTouch(Player player) {
        // Unlike the game's, there is no owner check, pickup event or pickup animation.
        if (!level().isClientSide() && pickupDelay == 0 && player.getInventory().add(item) && item.isEmpty()) discard();
    }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) {
            pickupDelay--;
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (!item.isEmpty()) tag.put("Item", item.save(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        setItem(ItemStack.parseOptional(registryAccess(), tag.getCompound("Item")));
    }
}
