// Stand-in for Architectury's Registrar: only what this mod calls.
package dev.architectury.registry.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registrar<T> {
    T get(ResourceLocation id);

    ResourceLocation getId(T value);

    <E extends T> E register(ResourceLocation id, E value);

    // A registrar over the game registry named by the key (vanilla ones and those added to BuiltInRegistries.REGISTRY).
    static <T> Registrar<T> of(ResourceKey<? extends Registry<T>> key) {
        Registry<T> registry = BuiltInRegistries.get(key);
        if (registry == null) throw new IllegalArgumentException("Unknown registry " + key.location());
        return new Registrar<>() {
            @Override
            public T get(ResourceLocation id) {
                return id == null ? null : registry.get(id);
            }

            @Override
            public ResourceLocation getId(T value) {
                return registry.getKey(value);
            }

            @Override
            public <E extends T> E register(ResourceLocation id, E value) {
                return Registry.register(registry, id, value);
            }
        };
    }
}
