// Stand-in for Minecraft's Window: only what this mod calls.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width;
    private final int height;
    /**
     * Always 2 here; Minecraft sets it through setGuiScale.
     */
    private double guiScale = 2.0;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }
}
