// Stand-in for Minecraft's Inventory: only what this mod calls.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    public ItemStack getItem(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                return list.get(slot);
            }
            slot -= list.size();
        }
        return ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || count <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = stack.split(count);
        if (stack.isEmpty()) {
            setItem(slot, ItemStack.EMPTY);
        }
        setChanged();
        return taken;
    }

    public ItemStack getSelected() {
        return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY;
    }

    public boolean isEmpty() {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack stack : list) {
                if (!stack.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    public void clearContent() {
        for (NonNullList<ItemStack> list : compartments) {
            list.clear();
        }
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unlike the game's, this fills matching stacks from slot 0 up, with no preference for the
     * selected or offhand slot, and has no creative-mode case.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack existing = items.get(i);
            if (!existing.isEmpty() && existing.isStackable() && ItemStack.isSameItemSameComponents(existing, stack)) {
                int moved = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
                if (moved > 0) {
                    existing.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) {
                break;
            }
            int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
            items.set(free, stack.copyWithCount(moved));
            stack.shrink(moved);
        }
        setChanged();
        return stack.isEmpty();
    }

    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) {
            player.drop(stack, false);
        }
    }

    // Nothing here watches for changes: the inventory is read as it is.
    public void setChanged() {
    }

    public ListTag save(ListTag list) {
        for (int i = 0; i < items.size(); i++) {
            saveSlot(list, items.get(i), i);
        }
        for (int i = 0; i < armor.size(); i++) {
            saveSlot(list, armor.get(i), 100 + i);
        }
        for (int i = 0; i < offhand.size(); i++) {
            saveSlot(list, offhand.get(i), 150 + i);
        }
        return list;
    }

    private void saveSlot(ListTag list, ItemStack stack, int slot) {
        if (!stack.isEmpty()) {
            CompoundTag tag = new CompoundTag();
            tag.putByte("Slot", (byte) slot);
            list.add(stack.save(player.registryAccess(), tag));
        }
    }

    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            int slot = tag.getByte("Slot") & 255;
            ItemStack stack = ItemStack.parseOptional(player.registryAccess(), tag);
            if (slot < items.size()) {
                items.set(slot, stack);
            } else if (slot >= 100 && slot < 100 + armor.size()) {
                armor.set(slot - 100, stack);
            } else if (slot >= 150 && slot < 150 + offhand.size()) {
                offhand.set(slot - 150, stack);
            }
        }
    }
}
