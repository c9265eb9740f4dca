// Stand-in for NeoForge's RegisterEvent: only what this mod calls.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

// Posted once per registry; what listeners register goes into that game registry, and is kept in order.
public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Map<ResourceLocation, Object> entries = new LinkedHashMap<>();

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this.registryKey = registryKey;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    /**
     * Returns the registered value, unlike NeoForge's register, which returns void;
     * DeferredRegister here binds its holders from this return.
     */
    public <T> T register(ResourceKey<? extends Registry<T>> key, ResourceLocation id, Supplier<? extends T> valueSupplier) {
        if (!key.equals(registryKey)) {
            return null;
        }
        if (entries.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + registryKey);
        }
        T value = valueSupplier.get();
        entries.put(id, value);
        Registry.register(BuiltInRegistries.get(key), id, value);
        return value;
    }
}
