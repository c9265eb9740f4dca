// Stand-in for Minecraft's InventoryMenu: only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

public class InventoryMenu {
    private final Player owner;
    private int stateId;
    private int fullSyncs;

    public InventoryMenu(Player owner) {
        this.owner = owner;
    }

    public void broadcastChanges() {
        stateId++;
    }

    public void sendAllDataToRemote() {
        stateId++;
        fullSyncs++;
    }
}
