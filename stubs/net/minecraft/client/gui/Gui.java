// Stand-in for Minecraft's Gui: the HUD layers, drawn in the order the host registered them.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.components.BossHealthOverlay;

public class Gui {
    public final LayeredDraw layers = new LayeredDraw();
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    public void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        layers.render(guiGraphics, deltaTracker);
        bossOverlay.render(guiGraphics);
    }
}
