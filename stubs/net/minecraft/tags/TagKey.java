// Stand-in for Minecraft's TagKey: only what this mod calls.
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    // Tag contents, as the loaded data packs would bind them to the registry's holders.
    private static final Map<TagKey<?>, Set<Object>> CONTENTS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    public void bind(T value) {
        CONTENTS.computeIfAbsent(this, k -> ConcurrentHashMap.newKeySet()).add(value);
    }

    public boolean contains(T value) {
        Set<Object> set = CONTENTS.get(this);
        return set != null && set.contains(value);
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.location() + " / " + location + "]";
    }
}
