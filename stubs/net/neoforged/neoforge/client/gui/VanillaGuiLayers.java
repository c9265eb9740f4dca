// Stand-in for NeoForge's VanillaGuiLayers: only what this mod calls.
package net.neoforged.neoforge.client.gui;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

public final class VanillaGuiLayers {
    public static final ResourceLocation HOTBAR = ResourceLocation.withDefaultNamespace("hotbar");
    public static final List<ResourceLocation> ALL = List.of(HOTBAR);

    private VanillaGuiLayers() {
    }
}
