// Stand-in for Minecraft's Font: only what this mod calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    private static final int ADVANCE = 6;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int width(Component text) {
        return width(text.getString());
    }
}
