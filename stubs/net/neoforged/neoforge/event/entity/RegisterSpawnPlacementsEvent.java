// Stand-in for NeoForge's RegisterSpawnPlacementsEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterSpawnPlacementsEvent extends Event implements IModBusEvent {
    private final Map<EntityType<?>, Placement<?>> placements = new LinkedHashMap<>();

    public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacementType placementType, Heightmap.Types heightmap,
            SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        Placement<?> old = placements.get(entityType);
        if (old != null && operation != Operation.REPLACE) {
            @SuppressWarnings("unchecked")
            SpawnPlacements.SpawnPredicate<T> prev = (SpawnPlacements.SpawnPredicate<T>) old.predicate();
            SpawnPlacements.SpawnPredicate<T> added = predicate;
            predicate = operation == Operation.AND
                    ? (t, l, r, p, rnd) -> prev.test(t, l, r, p, rnd) && added.test(t, l, r, p, rnd)
                    : (t, l, r, p, rnd) -> prev.test(t, l, r, p, rnd) || added.test(t, l, r, p, rnd);
            placementType = old.placementType();
            heightmap = old.heightmap();
        }
        placements.put(entityType, new Placement<>(placementType, heightmap, predicate));
    }

    public Map<EntityType<?>, Placement<?>> getPlacements() {
        return Collections.unmodifiableMap(placements);
    }

    public record Placement<T extends Entity>(SpawnPlacementType placementType, Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate) {
    }

    public enum Operation {
        OR,
        AND,
        REPLACE
    }
}
