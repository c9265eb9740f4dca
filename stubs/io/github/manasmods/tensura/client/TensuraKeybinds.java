// Stand-in for Tensura's TensuraKeybinds: only what this mod calls.
package io.github.manasmods.tensura.client;

import net.minecraft.client.KeyMapping;
import org.lwjgl.glfw.GLFW;

public final class TensuraKeybinds {
    public static final String CATEGORY = "tensura.category.skills";
    public static final KeyMapping ACTIVATE_SLOT_1 = new KeyMapping("tensura.key.activate_slot_1", GLFW.GLFW_KEY_Z, CATEGORY);
    public static final KeyMapping ACTIVATE_SLOT_2 = new KeyMapping("tensura.key.activate_slot_2", GLFW.GLFW_KEY_X, CATEGORY);
    public static final KeyMapping ACTIVATE_SLOT_3 = new KeyMapping("tensura.key.activate_slot_3", GLFW.GLFW_KEY_C, CATEGORY);

    private TensuraKeybinds() {
    }
}
