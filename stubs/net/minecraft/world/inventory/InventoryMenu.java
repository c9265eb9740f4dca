// Stand-in for Minecraft's InventoryMenu: only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

// No client menu here: nothing is synced, the inventory itself is what a run reads.
public class InventoryMenu {
    public InventoryMenu(Player owner) {
    }

    public void broadcastChanges() {
    }

    public void sendAllDataToRemote() {
    }
}
