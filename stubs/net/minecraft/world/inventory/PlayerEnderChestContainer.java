// Stand-in for Minecraft's PlayerEnderChestContainer: only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class PlayerEnderChestContainer {
    private final NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);

    public int getContainerSize() {
        return items.size();
    }

    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        // Minecraft also caps the count to the slot's limit here and marks the container changed.
        items.set(slot, stack);
    }

    public void clearContent() {
        items.clear();
    }
}
