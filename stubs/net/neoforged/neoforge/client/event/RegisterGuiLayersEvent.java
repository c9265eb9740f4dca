// Stand-in for NeoForge's RegisterGuiLayersEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final List<Layer> layers = new ArrayList<>();

    public record Layer(ResourceLocation id, LayeredDraw.Layer layer) {
    }

    // Seeded with the vanilla layer ids (no drawing of their own) so registerAbove can place after them.
    public RegisterGuiLayersEvent(List<ResourceLocation> vanillaLayers) {
        for (ResourceLocation id : vanillaLayers) {
            layers.add(new Layer(id, null));
        }
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        if (indexOf(id) >= 0) {
            throw new IllegalArgumentException("GUI layer " + id + " is already registered");
        }
        int at = indexOf(other);
        if (at < 0) {
            throw new IllegalArgumentException("GUI layer " + other + " is not registered");
        }
        layers.add(at + 1, new Layer(id, layer));
    }

    private int indexOf(ResourceLocation id) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).id().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public List<Layer> getLayers() {
        return Collections.unmodifiableList(layers);
    }
}
