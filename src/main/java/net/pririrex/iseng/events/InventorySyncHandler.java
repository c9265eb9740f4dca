/*
 * Keeps each online player's inventory mirrored to one shared 41-slot list in SharedData, laid out
 * as main slots 0–35, armor 36–39 and offhand 40. On login, the player either seeds an empty
 * shared list or has their inventory replaced by it. On each server tick, slots that differ from
 * that player's previous snapshot are pushed to the shared list, every slot that differs from the
 * shared list is pulled back, and a fresh snapshot is taken. The config flag gates the syncing,
 * and the snapshot map is the per-player state the handlers share.
 */
package net.pririrex.iseng.events;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.pririrex.iseng.config.IsengConfig;
import net.pririrex.iseng.world.SharedData;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class InventorySyncHandler {

    /**
     * Holds, per player UUID, a copy of that player's 41 slots as of their last sync or login; the
     * tick compares against it to find which slots the player changed.
     */
    private static final Map<UUID, NonNullList<ItemStack>> lastTickSnapshots = new HashMap<>();
    private static final int INV_SIZE = 41; // 36 Main + 4 Armor + 1 Offhand

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!IsengConfig.COMMON.enableSharedInventory.get()) return;
        lastTickSnapshots.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        if (player instanceof ServerPlayer serverPlayer) {
            if (!IsengConfig.COMMON.enableSharedInventory.get()) {
                // The snapshot is still taken when sharing is off; the tick drops it again, so
                // switching sharing on later starts from the inventory of that time.
                saveSnapshot(serverPlayer);
                return;
            }

            ServerLevel level = serverPlayer.serverLevel();
            SharedData sharedData = SharedData.get(level);
            Inventory playerInv = serverPlayer.getInventory();

            boolean isSharedEmpty = true;
            for (ItemStack stack : sharedData.items) {
                if (!stack.isEmpty()) {
                    isSharedEmpty = false;
                    break;
                }
            }

            boolean playerHasItems = !playerInv.isEmpty();

            // The player seeds the shared list only when it is entirely empty and they carry
            // something; in every other case their own inventory is overwritten. For example, the
            // first player to join with items fills the list, and each later joiner receives those
            // items in place of their own.
            if (isSharedEmpty && playerHasItems) {
                // Seed shared inventory from first player
                for (int i = 0; i < playerInv.items.size(); i++) {
                    sharedData.items.set(i, playerInv.items.get(i).copy());
                }
                for (int i = 0; i < playerInv.armor.size(); i++) {
                    sharedData.items.set(36 + i, playerInv.armor.get(i).copy());
                }
                sharedData.items.set(40, playerInv.offhand.get(0).copy());
                sharedData.setDirty();
            } else {
                // Replace player inventory with shared data
                copyFromSharedToPlayer(sharedData, playerInv);
            }

            // Taking the snapshot after the copy means the first tick sees no local change and
            // pushes nothing back.
            saveSnapshot(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity().level().isClientSide || !(event.getEntity() instanceof ServerPlayer serverPlayer)) return;
        // While sharing is off no snapshot is kept, so switching sharing on later starts with a
        // fresh one and pushes no stale change of this player's over the shared list.
        if (!IsengConfig.COMMON.enableSharedInventory.get()) {
            lastTickSnapshots.remove(serverPlayer.getUUID());
            return;
        }

        ServerLevel level = (ServerLevel) serverPlayer.level();
        SharedData sharedData = SharedData.get(level);
        Inventory playerInv = serverPlayer.getInventory();
        UUID uuid = serverPlayer.getUUID();
        net.minecraft.core.NonNullList<ItemStack> snapshot = lastTickSnapshots.get(uuid);

        // Safety: If snapshot is missing, save and exit to avoid double sync
        if (snapshot == null) {
            saveSnapshot(serverPlayer);
            return;
        }

        // STEP 1: DETEKSI PERUBAHAN PEMAIN -> UPDATE SHARED
        boolean pushedToShared = false;
        // A slot is pushed when ItemStack.matches finds that it differs from the snapshot. Players
        // tick one after another, so if two players change the same slot in one tick, the one
        // ticked later overwrites the shared slot, and the earlier one pulls that value in step 2
        // of its next tick.
        for (int i = 0; i < playerInv.items.size(); i++) {
            ItemStack current = playerInv.items.get(i);
            ItemStack last = snapshot.get(i);
            if (!ItemStack.matches(current, last)) {
                sharedData.items.set(i, current.copy());
                pushedToShared = true;
            }
        }
        for (int i = 0; i < playerInv.armor.size(); i++) {
            ItemStack current = playerInv.armor.get(i);
            ItemStack last = snapshot.get(36 + i);
            if (!ItemStack.matches(current, last)) {
                sharedData.items.set(36 + i, current.copy());
                pushedToShared = true;
            }
        }
        ItemStack currentOff = playerInv.offhand.get(0);
        ItemStack lastOff = snapshot.get(40);
        if (!ItemStack.matches(currentOff, lastOff)) {
            sharedData.items.set(40, currentOff.copy());
            pushedToShared = true;
        }

        // The save data is marked for writing only when a slot actually changed.
        if (pushedToShared) sharedData.setDirty();

        // STEP 2: FORCE SYNC SHARED -> PEMAIN (Berlaku untuk semua, kecuali stack lokal di Step 1)
        for (int i = 0; i < playerInv.items.size(); i++) {
            ItemStack current = playerInv.items.get(i);
            ItemStack shared = sharedData.items.get(i);
            // Stacks are copied in both directions so the player and the shared list never hold
            // the same ItemStack instance. A change to the player's stack therefore leaves the
            // shared list alone until step 1 detects and pushes it.
            if (!ItemStack.matches(current, shared)) {
                playerInv.items.set(i, shared.copy());
            }
        }
        for (int i = 0; i < playerInv.armor.size(); i++) {
            ItemStack current = playerInv.armor.get(i);
            ItemStack shared = sharedData.items.get(36 + i);
            if (!ItemStack.matches(current, shared)) {
                playerInv.armor.set(i, shared.copy());
            }
        }
        ItemStack currentOffHand = playerInv.offhand.get(0);
        ItemStack sharedOffHand = sharedData.items.get(40);
        if (!ItemStack.matches(currentOffHand, sharedOffHand)) {
            playerInv.offhand.set(0, sharedOffHand.copy());
        }

        // The new snapshot equals what the player now holds, so the next tick's step 1 catches
        // only changes made after this sync.
        saveSnapshot(serverPlayer);
    }

    private static void saveSnapshot(ServerPlayer player) {
        // Starting from EMPTY fills any slot the loops do not write.
        net.minecraft.core.NonNullList<ItemStack> list = net.minecraft.core.NonNullList.withSize(INV_SIZE, ItemStack.EMPTY);
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.items.size(); i++) list.set(i, inv.items.get(i).copy());
        for (int i = 0; i < inv.armor.size(); i++) list.set(36 + i, inv.armor.get(i).copy());
        list.set(40, inv.offhand.get(0).copy());
        lastTickSnapshots.put(player.getUUID(), list);
    }

    /**
     * Overwrites every slot, empty ones included, rather than merging.
     */
    private static void copyFromSharedToPlayer(SharedData data, Inventory inv) {
        for (int i = 0; i < inv.items.size(); i++) inv.items.set(i, data.items.get(i).copy());
        for (int i = 0; i < inv.armor.size(); i++) inv.armor.set(i, data.items.get(36 + i).copy());
        inv.offhand.set(0, data.items.get(40).copy());
    }
}
