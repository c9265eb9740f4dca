// Stand-in for Architectury's DeferredRegister: only what this mod calls.
package dev.architectury.registry.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredRegister<T> {
    private final String modId;
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Entry<T>> entries = new ArrayList<>();
    private boolean registered;

    private DeferredRegister(String modId, ResourceKey<? extends Registry<T>> key) {
        this.modId = modId;
        this.key = key;
    }

    public static <T> DeferredRegister<T> create(String modId, ResourceKey<? extends Registry<T>> key) {
        return new DeferredRegister<>(modId, key);
    }

    public RegistrySupplier<T> register(String name, Supplier<? extends T> supplier) {
        return register(ResourceLocation.fromNamespaceAndPath(modId, name), supplier);
    }

    public RegistrySupplier<T> register(ResourceLocation id, Supplier<? extends T> supplier) {
        Entry<T> entry = new Entry<>(id, supplier);
        entries.add(entry);
        if (registered) entry.bind(Registrar.of(key));
        return entry;
    }

    // Creates each queued value and puts it in the registry; entries added later register at once.
    public void register() {
        if (registered) throw new IllegalStateException("DeferredRegister for " + key.location() + " of " + modId + " registered twice");
        registered = true;
        Registrar<T> registrar = Registrar.of(key);
        for (Entry<T> entry : entries) entry.bind(registrar);
    }

    private static final class Entry<T> implements RegistrySupplier<T> {
        private final ResourceLocation id;
        private final Supplier<? extends T> supplier;
        private T value;

        Entry(ResourceLocation id, Supplier<? extends T> supplier) {
            this.id = id;
            this.supplier = supplier;
        }

        /**
         * In this stub the supplier runs at once, inside register() or, for later entries, inside
         * register(id, supplier). In Architectury on NeoForge the value is created later, when the
         * platform fires its registry event.
         */
        void bind(Registrar<T> registrar) {
            value = registrar.register(id, supplier.get());
        }

        @Override
        public ResourceLocation getId() {
            return id;
        }

        @Override
        public boolean isPresent() {
            return value != null;
        }

        @Override
        public T get() {
            if (value == null) throw new NullPointerException("Registry object not present: " + id);
            return value;
        }

        @Override
        public String toString() {
            return "RegistrySupplier[" + id + "]";
        }
    }
}
