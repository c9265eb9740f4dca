// Stand-in for Minecraft's MouseHandler: only what this mod calls.
package net.minecraft.client;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

// The window's mouse input in the world (no screen open), posted as NeoForge's input events before the game acts on it.
public class MouseHandler {
    private final Minecraft minecraft;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    // Uncancelled, the wheel moves the hotbar selection.
    public void onScroll(double xOffset, double yOffset) {
        if (minecraft.screen != null || minecraft.player == null) return;
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(yOffset)).isCanceled() || yOffset == 0) return;
        Inventory inventory = minecraft.player.getInventory();
        inventory.selected = Math.floorMod(inventory.selected - (int) Math.signum(yOffset), 9);
    }

    // The left button is the attack key; the arm swings unless a listener asked it not to.
    public void onPress(int button, int action) {
        if (minecraft.screen != null || minecraft.player == null || action != GLFW.GLFW_PRESS || button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return;
        InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(button));
        if (event.shouldSwingHand()) minecraft.player.swing(InteractionHand.MAIN_HAND);
    }
}
