// Stand-in for Minecraft's InventoryMenu: only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

public class InventoryMenu {
    private int stateId;
    private int fullSyncs;

    public InventoryMenu(Player owner) {
    }

    public void broadcastChanges() {
        stateId++;
    }

    public void sendAllDataToRemote() {
        stateId++;
        fullSyncs++;
    }
}
