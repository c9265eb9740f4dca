/*
 * Keeps one 41-slot item list as saved data in the overworld's data storage. get looks it up there
 * or creates it through FACTORY. On a load, load rebuilds the list from the "Items" NBT list, and
 * save writes the non-empty slots back with their slot index.
 */
package net.pririrex.iseng.world;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The shared inventory: 41 slots (0-35 main, 36-39 armor, 40 offhand), kept once in overworld
 * storage.
 */
public class SharedData extends SavedData {
    private static final String DATA_NAME = "iseng_shared_inventory";

    /**
     * The third argument is the data-fix type, which is null here.
     */
    public static final Factory<SharedData> FACTORY = new Factory<>(
            SharedData::new,
            SharedData::load,
            null
    );

    public final NonNullList<ItemStack> items = NonNullList.withSize(41, ItemStack.EMPTY);

    public static SharedData load(CompoundTag tag, HolderLookup.Provider provider) {
        SharedData data = new SharedData();
        // Only non-empty slots are stored.
        ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag itemTag = list.getCompound(i);
            // The & 255 reads the signed byte back as 0-255; for example, a byte of -56 becomes
            // slot 200. Slots at 41 or above fail the size check and are dropped, and their stacks
            // are never set.
            int slot = itemTag.getByte("Slot") & 255;
            if (slot < data.items.size()) data.items.set(slot, ItemStack.parseOptional(provider, itemTag));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (!stack.isEmpty()) {
                CompoundTag itemTag = new CompoundTag();
                // Indices 0-40 fit in one byte without sign trouble.
                itemTag.putByte("Slot", (byte) i);
                stack.save(provider, itemTag);
                list.add(itemTag);
            }
        }
        tag.put("Items", list);
        return tag;
    }

    public static SharedData get(ServerLevel level) {
        // Always resolved through the overworld, so a level from any dimension reaches the same
        // instance.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }
}
