// Stand-in for ManasCore's entity storage: only what this mod calls.
package io.github.manasmods.manascore.storage;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

// Per-entity storages, written into the entity's NBT under "ManasCoreStorage", one sub-tag per storage id.
public final class EntityStorage {
    public static final String NBT_KEY = "ManasCoreStorage";
    // Keyed by entity identity and held weakly, so a dropped entity takes its storages with it.
    private static final Map<Key, Holder> HOLDERS = new HashMap<>();
    private static final ReferenceQueue<Entity> QUEUE = new ReferenceQueue<>();

    public interface Entry {
        void save(CompoundTag tag);

        void load(CompoundTag tag);
    }

    private static final class Holder {
        final Map<String, Entry> entries = new LinkedHashMap<>();
        CompoundTag pending = new CompoundTag();
    }

    private EntityStorage() {
    }

    private static final class Key extends WeakReference<Entity> {
        private final int hash;

        Key(Entity entity, ReferenceQueue<Entity> queue) {
            super(entity, queue);
            this.hash = System.identityHashCode(entity);
        }

        @Override
        public boolean equals(Object o) {
            return this == o || o instanceof Key k && hash == k.hash && get() != null && get() == k.get();
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    private static Holder holder(Entity entity) {
        for (Reference<? extends Entity> ref; (ref = QUEUE.poll()) != null; ) HOLDERS.remove(ref);
        return HOLDERS.computeIfAbsent(new Key(entity, QUEUE), k -> new Holder());
    }

    @SuppressWarnings("unchecked")
    public static synchronized <E extends Entry> E get(Entity entity, String id, Function<Entity, E> factory) {
        Holder holder = holder(entity);
        Entry entry = holder.entries.get(id);
        if (entry == null) {
            entry = factory.apply(entity);
            holder.entries.put(id, entry);
            if (holder.pending.contains(id)) entry.load(holder.pending.getCompound(id));
        }
        return (E) entry;
    }

    public static synchronized void save(Entity entity, CompoundTag entityTag) {
        Holder holder = HOLDERS.get(new Key(entity, null));
        if (holder == null) return;
        CompoundTag all = holder.pending.copy();
        for (Map.Entry<String, Entry> e : holder.entries.entrySet()) {
            CompoundTag tag = new CompoundTag();
            e.getValue().save(tag);
            all.put(e.getKey(), tag);
        }
        entityTag.put(NBT_KEY, all);
    }

    // Carries every storage over to a new entity object standing for the same one (a respawned player).
    public static synchronized void copy(Entity from, Entity to) {
        CompoundTag tag = new CompoundTag();
        save(from, tag);
        load(to, tag);
    }

    public static synchronized void load(Entity entity, CompoundTag entityTag) {
        if (!entityTag.contains(NBT_KEY)) return;
        Holder holder = holder(entity);
        holder.pending = entityTag.getCompound(NBT_KEY).copy();
        for (Map.Entry<String, Entry> e : holder.entries.entrySet()) {
            e.getValue().load(holder.pending.contains(e.getKey()) ? holder.pending.getCompound(e.getKey()) : new CompoundTag());
        }
    }
}
